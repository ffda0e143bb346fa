/*
 * Checks how MainActivity hands events and install referrer data to the AppsFlyer library and to
 * the native side. The static record of tracked events and the conversion data are reset before
 * each test, because both persist between tests. One test maps an event's argument array to named
 * values. The other shows referrer values held back until the application reports it is
 * initialized, with only the latest one sent, and the install conversion reported through a native
 * custom event.
 */
package com.galrotix.PLTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.galrotix.PLTMobile.extensions.CCPlatformUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class AttributionTest extends AppTestBase {
    @Before
    public void resetAppsFlyer() {
        AppsFlyerLib.sTrackedEvents.clear();
        AppsFlyerLib.sConversionData = null;
    }

    @Test
    public void logEventTracksMappedValues() {
        start();
        // Element 0 is the event name and the other 13 map to named values: for example element 1
        // to af_param_1, element 5 to af_level, element 12 to af_date_d and the last to
        // af_param_10.
        MainActivity.LogEvent("level_up", "[\"af_level_achieved\",\"a\",\"b\",\"c\",5,6,7,8,\"h\",\"i\",\"j\",\"d1\",\"d2\",\"k\"]", "u1");
        assertEquals(1, AppsFlyerLib.sTrackedEvents.size());
        AppsFlyerLib.TrackedEvent e = AppsFlyerLib.sTrackedEvents.get(0);
        assertEquals("af_level_achieved", e.name);
        assertEquals("u1", e.customerUserId);
        assertEquals(14 - 1, e.values.size());
        assertEquals(5, e.values.get("af_level"));
        assertEquals(8, e.values.get("af_param_6"));
        assertEquals("a", e.values.get("af_param_1"));
        assertEquals("d2", e.values.get("af_date_d"));
        assertEquals("k", e.values.get("af_param_10"));

        // A two-element array records no event.
        MainActivity.LogEvent("level_up", "[\"af_level_achieved\",\"a\"]", "u2");
        assertEquals(1, AppsFlyerLib.sTrackedEvents.size());
    }

    @Test
    public void referrerHeldUntilInitializedAndConversionReported() {
        start();
        activity.LogReferrerValue("r0");
        activity.LogReferrerValue("r1");
        idle();
        // Before initialization neither value reaches the native side.
        assertTrue(NativeCalls.named("NativeLogReferrerValue").isEmpty());

        AppsFlyerLib.sConversionData = Collections.singletonMap("campaign", "spring");
        CCPlatformUtils.OnApplicationInitialized();
        idle();
        // Only the latest held value, r1, is sent.
        assertEquals(Collections.singletonList("NativeLogReferrerValue(r1)"), NativeCalls.named("NativeLogReferrerValue"));
        String uid = AppsFlyerLib.getAppsFlyerUID(activity);
        assertEquals(Collections.singletonList("OnLogCustomEvent(app-install-referrer, , , 0, 0, {\"campaign\":\"spring\"}, "
                + uid + ", , spring)"), NativeCalls.named("OnLogCustomEvent"));

        // After initialization a value is sent at once.
        activity.LogReferrerValue("r2");
        List<String> sent = NativeCalls.named("NativeLogReferrerValue");
        assertEquals("NativeLogReferrerValue(r2)", sent.get(sent.size() - 1));
    }
}
