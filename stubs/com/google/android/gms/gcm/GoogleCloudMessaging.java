/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM push): register gives this app a
 * registration id for the senders, as the GCM server would; it needs Play services.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context m_Context;

    private GoogleCloudMessaging(Context context) {
        m_Context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return m_Context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
