/*
 * Outcome of an operation: a numeric code, a success flag and a message.
 */
package com.zenmerix.connect.model;

public interface IMCResult
{
    int getCode();
    boolean isOk();
    String getMessage();
}
