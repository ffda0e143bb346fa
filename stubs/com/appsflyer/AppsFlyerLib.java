/*
 * Stand-in for AppsFlyer's old static Android SDK (com.appsflyer.AppsFlyerLib; the attribution
 * server can't be reached): it keeps the dev key, the customer user id and every event it was asked
 * to track (name, values, customer user id) in sTrackedEvents, in order. A purchase is tracked only
 * when its signature checks out against the given Base64 RSA public key. The install conversion data
 * is the attribution server's answer: its caller sets sConversionData; with none set sendTracking
 * reports a conversion failure to the registered listener.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";

    public static class TrackedEvent {
        public final String name;
        public final Map<String, Object> values;
        public final String customerUserId;

        TrackedEvent(String name, Map<String, Object> values, String customerUserId) {
            this.name = name;
            this.values = values;
            this.customerUserId = customerUserId;
        }
    }

    public static final List<TrackedEvent> sTrackedEvents = new ArrayList<TrackedEvent>();
    public static Map<String, String> sConversionData = null;
    public static String sDevKey = null;
    public static String sCustomerUserId = null;
    public static Activity sResumedActivity = null;
    private static AppsFlyerConversionListener sConversionListener = null;

    public static void setAppsFlyerKey(String key) {
        sDevKey = key;
    }

    public static void onActivityResume(Activity activity) {
        sResumedActivity = activity;
    }

    public static void onActivityPause(Activity activity) {
        if (sResumedActivity == activity)
            sResumedActivity = null;
    }

    public static void setCustomerUserId(String id) {
        sCustomerUserId = id;
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
        sTrackedEvents.add(new TrackedEvent(eventName, new HashMap<String, Object>(eventValues), sCustomerUserId));
    }

    public static void validateAndTrackInAppPurchase(Context context, String publicKey, String signature,
            String purchaseData, String price, String currency, Map<String, String> additionalParameters) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.w(TAG, "purchase signature does not verify, not tracked");
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "purchase not validated, not tracked: " + e);
            return;
        }
        Map<String, Object> values = new HashMap<String, Object>(additionalParameters);
        values.put("af_revenue", price);
        values.put("af_currency", currency);
        trackEvent(context, "af_purchase", values);
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        sConversionListener = listener;
    }

    /** The id is made on first use and kept in the app's preferences. */
    public static String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    /** Reports the launch; a registered listener gets the install conversion data or a failure. */
    public static void sendTracking(Context context) {
        Log.d(TAG, "sendTracking key " + sDevKey + " uid " + getAppsFlyerUID(context));
        if (sConversionListener == null)
            return;
        if (sConversionData != null)
            sConversionListener.onInstallConversionDataLoaded(new HashMap<String, String>(sConversionData));
        else
            sConversionListener.onInstallConversionFailure("no conversion data");
    }
}
