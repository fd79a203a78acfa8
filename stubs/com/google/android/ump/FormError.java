/*
 * Stand-in for the consent platform's error (there is no consent server here). It only
 * carries a message; the stand-ins never report one.
 */
package com.google.android.ump;

/**
 * A consent request or form error.
 */
public class FormError {

    private final String message;

    FormError(String message) {
        this.message = message;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
