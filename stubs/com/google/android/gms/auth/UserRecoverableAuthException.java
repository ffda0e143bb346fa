/*
 * Stand-in for Google Play services' UserRecoverableAuthException: the user has to act (grant
 * access, pick the account) through the intent it carries.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent m_Intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        m_Intent = intent;
    }

    public Intent getIntent() {
        return m_Intent;
    }
}
