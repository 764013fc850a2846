/*
 * A plain value that holds a result code and a message. Both are fixed at construction because
 * there are no setters. The no-argument constructor gives a success with a null message, and
 * toString prints both, for example "[MCResult] code: 1, message: Not in a room".
 */
package com.zenmerix.connect.internal.model;

import com.zenmerix.connect.model.IMCResult;

/**
 * Code 0 is a success; any other code is a failure described by the message.
 */
public class MCResult implements IMCResult {

    private int code;

    private String message;

    public MCResult() {
        this(0, null);
    }

    public MCResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String toString() {
        String s = "[MCResult]";
        s += " code: " + this.code;
        s += ", message: " + this.message;

        return s;
    }

    public int getCode() {
        return this.code;
    }
    public boolean isOk() {
        return this.code == 0;
    }
    public String getMessage() {
        return this.message;
    }

}
