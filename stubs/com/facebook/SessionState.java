/*
 * Stand-in for Facebook's Android SDK 3 SessionState: the states a Session reports to its callback.
 */
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED
}
