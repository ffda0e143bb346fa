/*
 * Stand-in for Facebook's Android SDK 3 AppEventsLogger: Facebook's app events service can't be
 * reached, so an app activation is logged and counted per app id in the app's preferences.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        SharedPreferences prefs = context.getSharedPreferences("com.facebook.AppEventsLogger", Context.MODE_PRIVATE);
        int activations = prefs.getInt(applicationId, 0) + 1;
        prefs.edit().putInt(applicationId, activations).commit();
        Log.i("AppEventsLogger", "app " + applicationId + " activated " + activations + " times");
    }
}
