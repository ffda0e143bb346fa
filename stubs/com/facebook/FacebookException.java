/*
 * Stand-in for Facebook's Android SDK 3 FacebookException: what a dialog reports when it is cancelled.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
