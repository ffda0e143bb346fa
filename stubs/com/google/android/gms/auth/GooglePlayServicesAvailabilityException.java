/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException: no token because
 * Play services are not usable; carries their status code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int m_ConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        m_ConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return m_ConnectionStatusCode;
    }
}
