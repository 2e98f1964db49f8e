// Stand-in for the chat SDK's chat manager (the SDK is native code talking to its cloud and can't
// run here): its listeners, and the service's side that delivers messages to them.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final List<EMMessageListener> mListeners = new CopyOnWriteArrayList<>();

    public void addMessageListener(EMMessageListener listener) {
        mListeners.add(listener);
    }

    /** Loads the local conversations; the stand-in keeps none. */
    public void loadAllConversations() {
    }

    /** What the service does when messages for this user arrive: cmd messages apart from the rest. */
    public void deliverMessages(List<EMMessage> messages) {
        List<EMMessage> cmd = new ArrayList<>();
        List<EMMessage> other = new ArrayList<>();
        for (EMMessage message : messages) {
            (message.getType() == EMMessage.Type.CMD ? cmd : other).add(message);
        }
        for (EMMessageListener listener : mListeners) {
            if (!cmd.isEmpty()) {
                listener.onCmdMessageReceived(Collections.unmodifiableList(cmd));
            }
            if (!other.isEmpty()) {
                listener.onMessageReceived(Collections.unmodifiableList(other));
            }
        }
    }
}
