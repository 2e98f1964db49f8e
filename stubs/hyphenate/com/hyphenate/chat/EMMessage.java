// Stand-in for the chat SDK's message (the SDK is native code talking to its cloud and can't run
// here): a type and string attributes.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    public enum Type {
        TXT, CMD
    }

    private final Type mType;
    private final Map<String, String> mAttributes = new HashMap<>();

    private EMMessage(Type type) {
        mType = type;
    }

    /** A message as the service delivers it to this device. */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    /** @throws HyphenateException when the message has no such attribute */
    public String getStringAttribute(String name) throws HyphenateException {
        String value = mAttributes.get(name);
        if (value == null) {
            throw new HyphenateException("no attribute " + name);
        }
        return value;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "EMMessage" + mAttributes;
    }
}
