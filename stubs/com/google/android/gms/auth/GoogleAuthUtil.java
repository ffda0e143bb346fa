/*
 * Stand-in for Google Play services' GoogleAuthUtil: OAuth tokens of the device's Google accounts,
 * kept by Android's AccountManager. A token the user has not granted gives a
 * UserRecoverableAuthException whose intent asks the user.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(status, "GooglePlayServicesNotAvailable", null);
        }
        Account account = new Account(accountName, ACCOUNT_TYPE);
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission", AccountManager.newChooseAccountIntent(
                    account, null, new String[]{ACCOUNT_TYPE}, null, scope, null, null));
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
