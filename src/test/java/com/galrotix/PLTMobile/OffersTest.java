/*
 * Checks the interstitial, reward-video and offer-wall flows of CCEveryplayUtils against a
 * SponsorPayPublisher whose offers the test queues in static lists. Each flow calls the utility,
 * catches the activity it starts and feeds back a result. It then compares the OnGESP and
 * SetCanShow calls that NativeCalls recorded, in order.
 */
package com.galrotix.PLTMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galrotix.PLTMobile.extensions.CCEveryplayUtils;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.interstitial.SPInterstitialAdCloseReason;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OffersTest extends AppTestBase {
    @Before
    public void resetOffers() {
        SponsorPayPublisher.sInterstitialOffers.clear();
        SponsorPayPublisher.sRewardVideoOffers.clear();
    }

    /**
     * Keeps only the offer-related calls, in the order they were recorded.
     */
    private static List<String> offerCalls() {
        List<String> calls = new ArrayList<String>();
        for (String c : NativeCalls.all()) if (c.startsWith("OnGESP") || c.startsWith("SetCanShow")) calls.add(c);
        return calls;
    }

    /**
     * Pops the next activity the app started and asserts its class; if none was started, the call
     * fails.
     */
    private Intent started(String activityClass) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityClass, i.getComponent().getClassName());
        return i;
    }

    /**
     * Delivers the result as if the started activity had finished, then lets the posted callbacks
     * run.
     */
    private void result(Intent request, int code, Intent data) {
        shadowOf(activity).receiveResult(request, code, data);
        idle();
    }

    @Test
    public void interstitialShownHiddenOrFailed() {
        start();
        NativeCalls.clear();
        // With one queued offer the check reports true, and a close by the user after the ad shows
        // records a show and then a hide.
        SponsorPayPublisher.sInterstitialOffers.add("i1");
        CCEveryplayUtils.CheckInterstitialAvailable();
        idle();
        CCEveryplayUtils.ShowAdvertDialog();
        idle();
        Intent shown = started("com.sponsorpay.publisher.interstitial.SPInterstitialActivity");
        result(shown, Activity.RESULT_OK, new Intent().putExtra("AD_STATUS", SPInterstitialAdCloseReason.ReasonUserClosedAd));
        assertEquals(Arrays.asList("SetCanShowInterstitial(true)", "OnGESPInterstitialDidShow()", "OnGESPInterstitialDidHide()"), offerCalls());

        NativeCalls.clear();
        // The first offer has been used up, so the check reports false, and showing starts no
        // activity but still records a hide.
        CCEveryplayUtils.CheckInterstitialAvailable();
        idle();
        CCEveryplayUtils.ShowAdvertDialog();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        SponsorPayPublisher.sInterstitialOffers.add("i2");
        CCEveryplayUtils.CheckInterstitialAvailable();
        idle();
        CCEveryplayUtils.ShowAdvertDialog();
        idle();
        // A canceled result after a successful start is reported as a show followed by a fail.
        result(started("com.sponsorpay.publisher.interstitial.SPInterstitialActivity"), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("SetCanShowInterstitial(false)", "OnGESPInterstitialDidHide()", "SetCanShowInterstitial(true)",
                "OnGESPInterstitialDidShow()", "OnGESPInterstitialDidFail()"), offerCalls());
    }

    @Test
    public void rewardVideoPlayedAndRewarded() {
        start();
        NativeCalls.clear();
        // With two videos queued, the expected sequence alternates availability reports with one
        // reward report per play; the canceled second play still ends in a reward report followed
        // by availability false.
        SponsorPayPublisher.sRewardVideoOffers.addAll(Arrays.asList("v1", "v2"));
        CCEveryplayUtils.GetRewardVideos("u1");
        idle();
        CCEveryplayUtils.PlayRewardVideo();
        idle();
        Intent video = started("com.sponsorpay.publisher.mbe.SPBrandEngageActivity");
        // The user ID passed in reaches the started activity as "uid" in its CUSTOM_PARAMS map.
        assertEquals("u1", ((HashMap<?, ?>) video.getSerializableExtra("CUSTOM_PARAMS")).get("uid"));
        result(video, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        CCEveryplayUtils.PlayRewardVideo();
        idle();
        result(started("com.sponsorpay.publisher.mbe.SPBrandEngageActivity"), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("OnGESPRewardVideosAvailable(true)", "OnGESPRewardVideosAvailable(false)",
                "OnGESPActivityAdRewardVideoCoinsReceived(2)", "OnGESPRewardVideosAvailable(true)",
                "OnGESPRewardVideosAvailable(false)", "OnGESPActivityAdRewardVideoCoinsReceived(1)",
                "OnGESPRewardVideosAvailable(false)"), offerCalls());
    }

    @Test
    public void offerWallLaunchedAndFinished() {
        start();
        NativeCalls.clear();
        CCEveryplayUtils.LaunchOfferWall("u1");
        idle();
        Intent wall = started("com.sponsorpay.publisher.ofw.SPOfferWallActivity");
        assertEquals("u1", ((HashMap<?, ?>) wall.getSerializableExtra("CUSTOM_PARAMS")).get("uid"));
        // An OK result with no data is enough to report the wall as finished.
        result(wall, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("OnGESPOfferWallFinished(1)"), offerCalls());
    }
}
