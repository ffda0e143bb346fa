package com.brinerio.adligatorlib;

import android.app.Activity;
import android.provider.Settings;

public class DeviceIdentifier
{
    public interface IdentifierHandler
    {
        void onSuccess(String deviceId);
    }


    /**
     * Hands the device's Android ID to the handler, on the calling thread.
     */
    public static void getDeviceIdentifier(Activity activity, IdentifierHandler handler)
    {
        handler.onSuccess(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
