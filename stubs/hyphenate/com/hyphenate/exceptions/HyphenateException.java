// Stand-in for the chat SDK's exception (the SDK is native code talking to its cloud and can't
// run here).
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String description) {
        super(description);
    }
}
