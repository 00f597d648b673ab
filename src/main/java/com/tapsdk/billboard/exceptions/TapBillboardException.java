/*
 * A checked exception that pairs a numeric code with a message, keeping the message in its own
 * final field as well.
 */
package com.tapsdk.billboard.exceptions;

public class TapBillboardException extends Exception {
    public final int code;
    public final String message;

    public TapBillboardException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
