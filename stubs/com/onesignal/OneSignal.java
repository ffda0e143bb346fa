/*
 * Stand-in for OneSignal's Android SDK (push notifications): init starts the service for the app,
 * sendTag keeps the device's tags that the service targets pushes by.
 */
package com.onesignal;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    private static String sAppId = null;
    private static final Map<String, String> sTags = new HashMap<String, String>();

    public static synchronized void init(Activity activity, String googleProjectNumber, String oneSignalAppId) {
        sAppId = oneSignalAppId;
        Log.i("OneSignal", "init " + oneSignalAppId + " for " + activity.getPackageName() + ", project " + googleProjectNumber);
    }

    public static synchronized void sendTag(String key, String value) {
        if (sAppId == null) {
            Log.e("OneSignal", "sendTag before init");
            return;
        }
        sTags.put(key, value);
    }

    /** The tags the service holds for this device. */
    public static synchronized Map<String, String> getTags() {
        return new HashMap<String, String>(sTags);
    }
}
