package com.galrotix.Billing;

/**
 * The outcome of a billing operation: a response code of Google Play's billing service (0 and
 * up, 0 being success) or one of IabHelper's own failures (negative, from -1001 on).
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
