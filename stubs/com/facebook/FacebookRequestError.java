/*
 * Stand-in for Facebook's Android SDK 3 FacebookRequestError: why a Graph request failed, from the
 * HTTP status and the Graph "error" object (status -1 when no answer came).
 */
package com.facebook;

public class FacebookRequestError {
    private final int requestStatusCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
