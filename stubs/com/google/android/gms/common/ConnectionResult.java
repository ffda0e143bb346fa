/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a client connection, with
 * the intent that lets the user resolve a failure.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int m_StatusCode;
    private final PendingIntent m_Resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        m_StatusCode = statusCode;
        m_Resolution = resolution;
    }

    public boolean hasResolution() {
        return m_Resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(m_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
