/*
 * Carries the error code and message that the load and show listeners receive on failure.
 */
package com.kwai.network.sdk.constant;

/**
 * An error the network reports: a code and a message.
 */
public class KwaiError {
    private final int code;
    private final String msg;

    public KwaiError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /** Both parts, since the listeners log the error as a whole. */
    @Override
    public String toString() {
        // For example, code 3 with msg timeout prints KwaiError{code=3, msg=timeout}; a null msg
        // prints as null.
        return "KwaiError{code=" + code + ", msg=" + msg + "}";
    }
}
