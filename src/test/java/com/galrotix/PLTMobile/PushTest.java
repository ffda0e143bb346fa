/*
 * Checks push registration. After start, the registration ID is stored in the "MainActivity"
 * preferences with app version 12 and handed to the native game, and a stored version that differs
 * makes the next start register again. A tag sent through CCPlatformUtils must also reach
 * OneSignal.
 */
package com.galrotix.PLTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.galrotix.PLTMobile.extensions.CCPlatformUtils;
import com.onesignal.OneSignal;

import org.junit.Test;

public class PushTest extends AppTestBase {
    @Test
    public void registrationStoredReusedAndRenewedOnNewVersion() {
        GooglePlusTest.installPlayServices();
        start();
        // Registration finishes off the test thread, so the test waits for the call to be
        // recorded.
        await(() -> !NativeCalls.named("SetPushToken").isEmpty());
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", 0);
        String id = prefs.getString("registration_id", "");
        assertEquals("[SetPushToken(" + id + ")]", NativeCalls.named("SetPushToken").toString());
        assertEquals(12, prefs.getInt("appVersion", 0));

        NativeCalls.clear();
        start();
        // Lowering the stored version to 11 makes the following start register again; the list
        // then holds exactly one SetPushToken, carrying the new ID.
        prefs.edit().putInt("appVersion", 11).commit();
        start();
        await(() -> !NativeCalls.named("SetPushToken").isEmpty());
        String id2 = prefs.getString("registration_id", "");
        assertNotEquals(id, id2);
        assertEquals("[SetPushToken(" + id2 + ")]", NativeCalls.named("SetPushToken").toString());
        assertEquals(12, prefs.getInt("appVersion", 0));
    }

    @Test
    public void sendTagReachesPushService() {
        GooglePlusTest.installPlayServices();
        start();
        // The tag is set directly first, so the check shows SendTag overwriting it with "7".
        OneSignal.sendTag("level", "1");
        CCPlatformUtils.SendTag("level", "7");
        idle();
        assertEquals("7", OneSignal.getTags().get("level"));
    }
}
