/*
 * Stand-in for Google Play services' PlusClient (Google+ sign-in): connect signs in with the
 * device's Google account from Android's AccountManager; with none it fails with SIGN_IN_REQUIRED
 * and a resolution that opens the account chooser. Callbacks arrive on the main looper.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {
    private static final String ACCOUNT_TYPE = "com.google";

    private final Context m_Context;
    private final GooglePlayServicesClient.ConnectionCallbacks m_Callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener m_FailedListener;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private String  m_DefaultAccount = null;
    private Account m_Account = null;
    private boolean m_Connecting = false;

    private PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                       GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        m_Context = context;
        m_Callbacks = callbacks;
        m_FailedListener = failedListener;
    }

    public void connect() {
        if (m_Account != null || m_Connecting) {
            return;
        }
        m_Connecting = true;
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_Connecting = false;
                Account[] accounts = AccountManager.get(m_Context).getAccountsByType(ACCOUNT_TYPE);
                for (Account account : accounts) {
                    if (m_DefaultAccount == null || account.name.equals(m_DefaultAccount)) {
                        m_Account = account;
                        break;
                    }
                }
                if (m_Account == null) {
                    Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{ACCOUNT_TYPE}, null, null, null, null);
                    m_FailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(m_Context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
                    return;
                }
                m_DefaultAccount = m_Account.name;
                m_Callbacks.onConnected(null);
            }
        });
    }

    /** Signs out; a disconnect that the app asks for gives no onDisconnected callback. */
    public void disconnect() {
        m_Account = null;
    }

    public boolean isConnected() {
        return m_Account != null;
    }

    public boolean isConnecting() {
        return m_Connecting;
    }

    public String getAccountName() {
        // Before a connect this throws NullPointerException, where PlusClient throws
        // IllegalStateException when not connected.
        return m_Account.name;
    }

    /** The signed-in person, as the device knows them: their Google account. */
    public Account getCurrentPerson() {
        // PlusClient gives a Person model of the Google+ profile; this gives the device's Account
        // instead.
        return m_Account;
    }

    public void clearDefaultAccount() {
        m_DefaultAccount = null;
    }

    public static class Builder {
        private final Context m_Context;
        private final GooglePlayServicesClient.ConnectionCallbacks m_Callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener m_FailedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                       GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            m_Context = context;
            m_Callbacks = callbacks;
            m_FailedListener = failedListener;
        }

        /**
         * The actions are dropped, unlike PlusClient, which asks for them at sign-in.
         */
        public Builder setActions(String... actions) {
            return this;
        }

        /**
         * The scopes are dropped too, so connect grants none of them.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(m_Context, m_Callbacks, m_FailedListener);
        }
    }
}
