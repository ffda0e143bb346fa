/*
 * Handles Google+ sign-in through PlusClient and reports outcomes to native code through four
 * native callbacks. Initialize builds the client with the given context as both connection
 * listener and failure listener. The owning activity then forwards its lifecycle events,
 * connection events and activity results here. Login connects the client; the first successful
 * connect with a non-empty account fetches an OAuth token in the background and reports it as
 * logged in. Cases that need user action start resolution activities with REQUEST_CODE_SIGN_IN,
 * and their results come back through HandleActivityResult to reconnect or to report a cancel or
 * an error. m_LoggedIn gates reconnects on start and stop and prevents repeated token fetches.
 */
package com.galrotix.PLTMobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;

import java.io.IOException;

public class GooglePlusSolver {

    private final static int REQUEST_CODE_SIGN_IN = 1;
    private final static int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;

    private PlusClient      m_GPlusClient = null;
    private boolean         m_LoggedIn    = false;
    private String          m_AccountName = "";

    /**
     * Returns false, and shows the numeric status code in a toast, for any Play Services
     * availability result other than SUCCESS.
     */
    public static boolean IsSupported(Context context) {
        boolean bIsSupported = true;
        int nResCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (nResCode != ConnectionResult.SUCCESS) {
            Toast.makeText(
                    context,
                    "Google Play Service Error " + nResCode,
                    Toast.LENGTH_LONG).show();

            bIsSupported = false;
        }

        return bIsSupported;
    }

    public void Initialize(Context context) {
        // These activity types and scopes are requested when the client is built; the same three
        // scopes are asked for again as the token scope string in GetUserInfoAsync.
        final String[] actions = new String[]{
                "http://schemas.google.com/AddActivity",
                "http://schemas.google.com/BuyActivity"};

        // The casts throw ClassCastException unless the context implements both
        // ConnectionCallbacks and OnConnectionFailedListener.
        m_GPlusClient = new PlusClient.Builder(
                context,
                (GooglePlayServicesClient.ConnectionCallbacks)context,
                (GooglePlayServicesClient.OnConnectionFailedListener)context).
                setActions(actions).
                setScopes("https://www.googleapis.com/auth/plus.login",
                        "profile",
                        "https://www.googleapis.com/auth/plus.me").build();
    }

    public void onStart() {
        // Reconnects only for a user who has logged in, so starting the activity never begins a
        // sign-in by itself.
        if (m_GPlusClient != null && m_LoggedIn) {
            m_GPlusClient.connect();
        }
    }

    public void onStop() {
        if (m_GPlusClient != null && m_LoggedIn) {
            m_GPlusClient.disconnect();
        }
    }

    public void HandleOnConnectionFailed(Activity ownerActivity, ConnectionResult result) {
        // Failures without a resolution produce no native callback. A resolution is started with
        // REQUEST_CODE_SIGN_IN and finishes through HandleActivityResult.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(ownerActivity, REQUEST_CODE_SIGN_IN);
            }
            catch (IntentSender.SendIntentException e) {
                // If there was an error on the connection attempt, retry the connection
                m_GPlusClient.connect();
            }
        }
    }

    /**
     * GoogleAuthUtil.getToken blocks, so this runs inside an AsyncTask's doInBackground rather
     * than on the UI thread. A null activity or account name makes it do nothing and report
     * nothing.
     */
    private void GetUserInfoAsync(final Activity activity, final String accountName)
    {
        // GoogleAuthUtil expects "oauth2:" followed by a space-separated scope list.
        String scopeString = "oauth2:https://www.googleapis.com/auth/plus.login profile https://www.googleapis.com/auth/plus.me";
        if (activity != null && accountName != null)
        {
            try
            {
                // retrieve the Google access token in background
                String accessToken = GoogleAuthUtil.getToken(activity, accountName, scopeString);
                // The account name is stored only after a token has been obtained.
                m_AccountName = accountName;
                NativeOnSessionLoggedIn(accessToken, accountName);
            }
            catch (final GooglePlayServicesAvailabilityException playEx)
            {
                // The dialog has to be built and shown on the UI thread, like the consent screen
                // below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(
                                playEx.getConnectionStatusCode(), activity,
                                REQUEST_CODE_SIGN_IN).show();
                    }
                });

                // The error is reported to native code straight away, without waiting for the user
                // to act on the dialog.
                this.NativeOnSessionError();
            }
            catch (final UserRecoverableAuthException userAuthEx)
            {
                // No native callback happens here unless the consent screen fails to launch; its
                // result returns through HandleActivityResult with REQUEST_CODE_SIGN_IN.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Start the user recoverable action using the intent returned by getIntent()
                        try {
                            activity.startActivityForResult(
                                    userAuthEx.getIntent(),
                                    REQUEST_CODE_SIGN_IN);
                        }
                        catch (java.lang.NullPointerException e1) {
                            NativeOnSessionError();
                        }
                    }
                });
            }
            catch (IOException transientEx)
            {
                // Network failures and other auth failures both end as a session error.
                this.NativeOnSessionError();
            }
            catch (GoogleAuthException authEx)
            {
                this.NativeOnSessionError();
            }
        }
    }

    public void HandleOnConnected(Bundle connectionHint)
    {
        // Invoked when the client is connected to Google Play services
        if (m_GPlusClient != null && m_LoggedIn == false)
        {
            String accountName = m_GPlusClient.getAccountName();
            final Activity activity = MainActivity.GetInstance();
            // With an empty account name, no token is fetched and m_LoggedIn stays false.
            if (!accountName.isEmpty())
            {
                m_GPlusClient.getCurrentPerson();

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg) {
                        GetUserInfoAsync(activity, accountName);
                        return null;
                    }
                };

                task.execute();

                Log.d("Google+", "connected");
                // Set as soon as the fetch is scheduled, before the token arrives, so onStart and
                // onStop manage the connection even if the fetch later fails.
                m_LoggedIn = true;
            }
        }
    }

    public void HandleOnDisconnected()
    {
        if (m_GPlusClient != null) {
            Log.d("Google+", "disconnected");
            m_LoggedIn = false;

            // Any disconnect, expected or not, is reported to native code as a logout.
            this.NativeOnSessionLoggedOut();
        }
    }

    public void HandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (m_GPlusClient != null) {
            boolean bConnecting = m_GPlusClient.isConnecting();
            boolean bConnected = m_GPlusClient.isConnected();
            // For sign-in results: OK with an idle client reconnects; cancel while not connected
            // reports a cancel; cancel while connected reports an error and disconnects. For
            // example, dismissing the consent screen while the client is connected gives an error
            // and then a disconnect. Other result codes are ignored.
            if ((requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES)) {
                if (resultCode == Activity.RESULT_OK && bConnected == false && bConnecting == false) {
                    // If we have not previously has a connection and the error was
                    // completed, then re-call connect.
                    m_GPlusClient.connect();
                }
                else if(resultCode == Activity.RESULT_CANCELED && bConnected==false) {
                    this.NativeOnSessionCancel();
                }
                else if(resultCode == Activity.RESULT_CANCELED && bConnected==true) {
                    this.NativeOnSessionError();
                    m_GPlusClient.disconnect();
                }
            }
        }
    }

    public static void ShowErrorMessage() {
        Toast.makeText(
                MainActivity.GetInstance(),
                "Google Play Service Unsupported",
                Toast.LENGTH_LONG).show();
    }

    public void Login() {
        if (m_GPlusClient != null) {

            m_GPlusClient.connect();
        }
    }


    public void Logout() {
        // Needs Initialize to have run, since the client is used without a null check. The logout
        // is reported whether or not the client was connected.
        if (m_GPlusClient.isConnected()) {
            // Clearing the default account before disconnecting stops the next connect from
            // signing straight back into the same account.
            m_GPlusClient.clearDefaultAccount();
            m_GPlusClient.disconnect();
        }
        m_LoggedIn = false;

        this.NativeOnSessionLoggedOut();
    }

    public void TryGooglePlusSilentAuthentication(String accessToken, final String accountName)
    {
        try
        {
            final Activity activity = MainActivity.GetInstance();
            // Invalidating the old token first makes the background getToken return a new token
            // rather than the cached one.
            GoogleAuthUtil.invalidateToken(activity, accessToken);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg) {
                    GetUserInfoAsync(activity, accountName);
                    return null;
                }
            };

            task.execute();
        }
        catch(Exception e)
        {
            this.NativeOnSessionLoggedOut();
        }
    }

    /**
     * Implemented in native code; each call reports one session outcome back to it.
     */
    public native void NativeOnSessionLoggedIn(String accessToken, String accountName);
    public native void NativeOnSessionLoggedOut();
    public native void NativeOnSessionCancel();
    public native void NativeOnSessionError();




}
