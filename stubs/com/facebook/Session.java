/*
 * Stand-in for Facebook's Android SDK 3 Session: the sign-in to Facebook. Facebook's login can't be
 * reached, so the login (allowed when the login UI may show) makes the access token and its expiry
 * here and keeps them in the app's preferences; a later open without the login UI uses the kept
 * token. The application id is the app manifest's com.facebook.sdk.ApplicationId meta-data.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final String TAG = "FacebookSession";
    private static final String PREFS = "com.facebook.Session";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private final Context context;
    private final StatusCallback callback;
    private SessionState state;
    private String accessToken;
    private Date expirationDate;

    private Session(Context context, StatusCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens a session and makes it active when the login UI may show or a token is kept; returns
     * null and opens nothing otherwise.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        long expires = prefs.getLong("expires", 0);
        if (token == null || expires <= System.currentTimeMillis()) {
            if (!allowLoginUI) {
                Log.i(TAG, "no kept token and no login UI, nothing opened");
                return null;
            }
            token = UUID.randomUUID().toString().replace("-", "");
            expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
            prefs.edit().putString("token", token).putLong("expires", expires).commit();
            Log.i(TAG, "logged in with permissions " + permissions);
        }
        Session session = new Session(activity, callback);
        session.accessToken = token;
        session.expirationDate = new Date(expires);
        setActiveSession(session);
        session.setState(SessionState.OPENED);
        return session;
    }

    public void closeAndClearTokenInformation() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        accessToken = null;
        expirationDate = null;
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, null);
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getApplicationId() {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application id: " + e);
            return null;
        }
    }

    /** The login needs no activity of its own here, so no result is Facebook's. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
