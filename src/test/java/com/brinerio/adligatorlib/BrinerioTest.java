/*
 * Drives the ad library end to end on a MainActivity under the test runner, with a local web
 * server answering its list, image and tracking requests. The server's dispatcher records every
 * path in served, hands out queued list responses, and serves image bytes decoded from the
 * library's resources, optionally held at a gate and counted for concurrency. Each test resets the
 * library singleton through reflection and starts the activity. It then alternates between waiting
 * for server-side effects and advancing the main looper clock frame by frame, since the
 * Choreographer is paused. The tests check fetch and retry timing, badge placement and fade,
 * tracking calls, interstitial and store taps, and the Unity entry points.
 */
package com.brinerio.adligatorlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrotix.PLTMobile.AppTestBase;
import com.galrotix.PLTMobile.MainActivity;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okio.Buffer;

public class BrinerioTest extends AppTestBase {
    /**
     * Local HTTP server whose URL replaces the library's base URL in setUp; its dispatcher answers
     * requests on server threads, not on the test thread.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Every request path in arrival order, appended by dispatcher threads; it is a synchronized
     * list so that count can lock it while iterating.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Queued answers to list requests. The dispatcher polls while more than one is queued and
     * otherwise peeks, so the last answer repeats: with a 500 and then an ok list queued, the
     * first request gets the 500, and the retry and every later request get the ok list.
     */
    private final ConcurrentLinkedDeque<MockResponse> lists = new ConcurrentLinkedDeque<MockResponse>();
    /**
     * Image requests block on this latch. A count of zero lets them through at once, and a test
     * sets a count of one to hold images until it counts down. It is volatile because dispatcher
     * threads read it after the test replaces it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Image requests currently inside the dispatcher and the highest number seen at once, both
     * changed only under the lock on the test instance.
     */
    private int inFlight, maxInFlight;
    /**
     * Previous value of the base URL property, so tearDown can put it back.
     */
    private String oldUrl;

    @Before
    public void setUp() throws Exception {
        BrinerioResources.initAll();
        // The decoded bytes become the bodies of image responses: badge paths get the first array
        // and every other image path gets the second.
        final byte[] badge = Base64.decode(BrinerioResources.FRAME_CLOSE, Base64.DEFAULT);
        final byte[] creative = Base64.decode(BrinerioResources.FRAME_PORTRAIT, Base64.DEFAULT);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                String p = r.getPath();
                served.add(p);
                // List requests match by prefix, so the query string does not change which answer
                // is given.
                if (p.startsWith("/v1/get")) return lists.size() > 1 ? lists.poll() : lists.peek();
                // Anything else, such as tracking calls, gets a default empty response but is
                // still recorded in served.
                if (!p.startsWith("/img/")) return new MockResponse();
                // Counting happens before the gate, so requests held at the gate together show up
                // in maxInFlight.
                synchronized (BrinerioTest.this) { maxInFlight = Math.max(maxInFlight, ++inFlight); }
                gate.await();
                // The pause keeps each image request open long enough that two overlapping
                // downloads would push maxInFlight to 2.
                Thread.sleep(50);
                synchronized (BrinerioTest.this) { inFlight--; }
                return new MockResponse().setBody(new Buffer().write(p.startsWith("/img/badge") ? badge : creative));
            }
        });
        server.start();
        // The property gets the server root followed by a %s format slot, so library requests go
        // to this server; setProperty returns the earlier value for tearDown.
        oldUrl = System.setProperty("brinerio.base.url", server.url("/").toString() + "%s/");
        // Starts from no library instance, whatever an earlier test left in the static field.
        newSession();
        // At Warning level the verbose badge messages are not logged; the badge test relies on
        // this before it raises the level.
        Brinerio.setLogLevel(BrinerioConst.LogLevel.Warning);
        // Cleared so that only the Unity test, which sets it itself, gives the wrapper an
        // activity.
        UnityPlayer.currentActivity = null;
        ShadowChoreographer.setPaused(true); // the badge pulses forever: frames only as time is advanced
    }

    @After
    public void tearDown() throws Exception {
        // Clears the property when none existed before, instead of leaving the server URL set for
        // later tests.
        if (oldUrl == null) System.clearProperty("brinerio.base.url");
        else System.setProperty("brinerio.base.url", oldUrl);
        // Releases any image request still waiting on the gate, so its dispatcher thread can
        // return before the server shuts down.
        gate.countDown();
        server.shutdown();
    }

    /**
     * Sets the static gInstance field to null through reflection, so the next session start builds
     * a new instance.
     */
    private static void newSession() throws Exception {
        Field f = Brinerio.class.getDeclaredField("gInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Reads networkMgr from the current gInstance through reflection. With no instance the first
     * get returns null and reading the instance field from null throws NullPointerException, so a
     * session must be running.
     */
    private static NetworkMgr mgr() throws Exception {
        Field f = Brinerio.class.getDeclaredField("gInstance");
        f.setAccessible(true);
        Field m = Brinerio.class.getDeclaredField("networkMgr");
        m.setAccessible(true);
        return (NetworkMgr) m.get(f.get(null));
    }

    /**
     * Absolute URL for an image path on the local server, so the dispatcher's /img/ branch serves
     * it.
     */
    private String img(String name) {
        return server.url("/img/" + name).toString();
    }

    private String unit(int n, String interstitial) {
        return ("{'campaignId':'c" + n + "','appStoreUrl':'market://details?id=app" + n + "','creativeId':'k" + n
                + "','creativeBadge':'" + img("badge" + n) + "','creativePortrait':'','creativeLandscape':'"
                + img("creative" + n) + "','showInterstitial':'" + interstitial + "'}").replace('\'', '"');
    }

    /**
     * A list response of type ok with empty frame fields and units 1 and 2, whose showInterstitial
     * values are first and second.
     */
    private MockResponse twoUnits(String first, String second) {
        return new MockResponse().setBody(("{'type':'ok','data':{'framePortrait':'','frameLandscape':'','frameClose':'',"
                + "'units':[" + unit(1, first) + "," + unit(2, second) + "]}}").replace('\'', '"'));
    }

    /**
     * Counts recorded paths that contain part; the lock on served keeps dispatcher threads from
     * appending during the loop.
     */
    private int count(String part) {
        int n = 0;
        synchronized (served) { for (String p : served) if (p.contains(part)) n++; }
        return n;
    }

    /** Waits for the server side, without running the main looper. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about 10 s in all; the final assert then fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Like await, but moves the clock a frame each round, so the paused Choreographer lets the UI catch up. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 500 rounds advances the main looper 16 ms and sleeps 20 ms of real time,
        // so both server threads and posted UI work can make progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idleFor(16);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Frame by frame: the Choreographer is paused, so animations move only as the clock passes each frame. */
    private static void idleFor(long ms) {
        // Splits ms into 16 ms steps with a shorter last step: idleFor(100) runs six steps of 16
        // ms and one of 4 ms.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /**
     * True when any log entry under the Brinerio tag contains msg.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Brinerio")) if (item.msg.contains(msg)) return true;
        return false;
    }

    /**
     * Last child of the content view, which is the most recently added overlay, such as the badge
     * or the interstitial.
     */
    private ViewGroup top() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Takes either the ImageView itself or the first child of a group; any other layout throws
     * ClassCastException.
     */
    private static Bitmap bitmap(View frame) {
        ImageView v = (ImageView) (frame instanceof ImageView ? frame : ((ViewGroup) frame).getChildAt(0));
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * Formats as "left,top widthxheight bitmap": "16,374 96x96 48x48" means margins of 16 and 374,
     * a 96 by 96 layout and a 48 by 48 bitmap.
     */
    private static String place(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        return lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height + " " + size(v);
    }

    private static String size(View frame) {
        Bitmap b = bitmap(frame);
        return b.getWidth() + "x" + b.getHeight();
    }

    /** Shows the badge and taps it; returns the interstitial that opens. */
    private ViewGroup tapBadgeForInterstitial() throws InterruptedException {
        MainActivity.showBadge();
        settle(Brinerio::isBadgeVisible);
        ((ViewGroup) top()).getChildAt(0).performClick();
        // An open interstitial gives the overlay a second child: the dim layer at index 0 and the
        // frame at index 1.
        settle(() -> top().getChildCount() == 2);
        return top();
    }

    private void assertStore(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails with NullPointerException when no activity was started, so it also checks that one
        // was.
        assertEquals(Intent.ACTION_VIEW + " " + url, intent.getAction() + " " + intent.getDataString());
    }

    @Test
    public void sessionFetchesListRetriesAndDownloadsFirstUnit() throws Exception {
        // This id becomes client_id in the list request checked below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        // The first list request gets a server error and the retry gets two units.
        lists.add(new MockResponse().setResponseCode(500));
        lists.add(twoUnits("true", "false"));
        long t0 = SystemClock.uptimeMillis();
        start();
        // Waits until the looper holds a task scheduled at least 5 s after the start, which is the
        // retry after the failed list.
        await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= t0 + 5000);
        assertEquals("/v1/get?app_id=YOUR_BRINERIO_APP_KEY&client_id=dev-1&platform=android", served.get(0));
        // At 4.9 s the retry has not run yet.
        idleFor(4900);
        assertEquals(1, count("/v1/get"));
        // Crossing 5 s runs the retry, whose ok list then starts the downloads.
        idleFor(100);
        await(() -> count("/img/creative1") == 1);
        // Gives late requests time to arrive, so the counts below are final.
        Thread.sleep(300);
        assertEquals(2, count("/v1/get"));
        // After the two list requests only the first unit's images are fetched, badge before
        // creative.
        assertEquals("[/img/badge1, /img/creative1]", served.subList(2, served.size()).toString());
        // Each image request stays open 50 ms, so a peak of one shows that the downloads ran one
        // after another.
        assertEquals(1, maxInFlight);
        List<DataModel.NetworkItem> items = mgr().networkItems;
        assertEquals(2, items.size());
        // The second unit is parsed and kept even though its images were not downloaded.
        assertEquals("c2 market://details?id=app2 false", items.get(1).campaignId + " " + items.get(1).appStoreUrl + " " + items.get(1).showInterstitial);

        // a list of type error shuts the session down: no retry
        newSession();
        lists.clear();
        lists.add(new MockResponse().setBody("{\"type\":\"error\",\"message\":\"bad app\"}"));
        Brinerio.initSession("app2", activity);
        // The error message becomes the shutdown reason.
        await(() -> logged("shutting down. Reason: bad app"));
        // This is well past the 5 s retry delay, yet only one request names app2.
        idleFor(12000);
        Thread.sleep(200);
        assertEquals(1, count("app_id=app2"));
    }

    @Test
    public void badgeShowsWhenImageArrivesTracksViewAndHides() throws Exception {
        lists.add(twoUnits("true", "false"));
        // Holds the badge image back so that showBadge runs before the image exists.
        gate = new CountDownLatch(1);
        Brinerio.setBadgeFadeInOutTime(0.3f, 2f);
        start();
        await(() -> count("/img/badge1") == 1);
        MainActivity.showBadge();
        idle();
        // Nothing is shown yet: the badge waits for its image.
        assertFalse(Brinerio.isBadgeVisible());
        gate.countDown();
        settle(Brinerio::isBadgeVisible);
        View badge = top();
        // Place of the badge once its image has arrived.
        assertEquals("16,374 96x96 48x48", place(badge));
        // Through the first 5 s of clock after showing, no view is tracked; one more second brings
        // exactly one view call for c1 and creative k1.
        idleFor(5000);
        Thread.sleep(300);
        assertEquals(0, count("action=view"));
        idleFor(1000);
        until(() -> count("/v1/track?app_id=YOUR_BRINERIO_APP_KEY&client_id=") == 1);
        assertEquals(1, count("&action=view&target_campaign_id=c1&target_creative_id=k1"));

        // At Warning level the showing message was not logged.
        assertFalse(logged("Showing badge"));
        Brinerio.setLogLevel(BrinerioConst.LogLevel.Verbose);
        MainActivity.hideBadge();
        // Visibility drops at once, while the fade still runs.
        assertFalse(Brinerio.isBadgeVisible());
        idleFor(1000);
        assertTrue(logged("Hiding badge"));
        // With a fade-out of 2 the view is still attached after 1000 ms and removed by 2500 ms.
        assertNotNull(badge.getParent());
        idleFor(1500);
        assertNull(badge.getParent());
        // the pulse ends with the badge
        View image = ((ViewGroup) badge).getChildAt(0);
        // The image's scale is read after the badge is detached; an unchanged value 500 ms later
        // shows that the pulse no longer runs.
        idleFor(2000);
        float scale = image.getScaleX();
        idleFor(500);
        assertEquals(scale, image.getScaleX(), 0f);
    }

    @Test
    public void unitsMissingOptionalFieldsOrABadgeUrlLeaveTheOthersShowable() throws Exception {
        // Unit 1 loses its badge URL, unit 2 loses its creativePortrait key, and the data has no
        // frame fields at all.
        String noBadge = unit(1, "true").replace(img("badge1"), "");
        String noPortrait = unit(2, "true").replace("\"creativePortrait\":\"\",", "");
        lists.add(new MockResponse().setBody("{\"type\":\"ok\",\"data\":{\"units\":[" + noBadge + "," + noPortrait + "]}}"));
        start();
        MainActivity.showBadge();
        settle(Brinerio::isBadgeVisible);
        List<DataModel.NetworkItem> items = mgr().networkItems;
        // Only unit 2 is kept, it still shows, and the list is not fetched again.
        assertEquals(1, items.size());
        assertEquals("c2", items.get(0).campaignId);
        assertEquals(1, count("/v1/get"));
    }

    @Test
    public void tapOpensInterstitialOrStore() throws Exception {
        lists.add(twoUnits("true", "false"));
        start();
        List<DataModel.NetworkItem> items = mgr().networkItems;
        // Waits for both units and for the first creative, so the interstitial can open.
        until(() -> items.size() == 2 && items.get(0).creativeLandscape != null);
        ViewGroup dialog = tapBadgeForInterstitial();
        ViewGroup frame = (ViewGroup) dialog.getChildAt(1);
        // Its child 1 holds the creative and its child 2 the close button, as the clicks below
        // show.
        assertEquals("112,24 576x432 80x60", place(frame));
        assertEquals("60x80 48x48", size(frame.getChildAt(1)) + " " + size(frame.getChildAt(2)));
        // Opening the interstitial is tracked and leaves the badge visible behind it.
        until(() -> count("action=interstitial_open&target_campaign_id=c1") == 1);
        assertTrue(Brinerio.isBadgeVisible());
        ((ViewGroup) frame.getChildAt(1)).getChildAt(0).performClick();
        // Clicking the creative opens the first unit's store page, tracks the click, removes the
        // dialog and hides the badge.
        assertStore("market://details?id=app1");
        until(() -> count("action=click_interstitial&target_campaign_id=c1") == 1);
        assertNull(dialog.getParent());
        assertFalse(Brinerio.isBadgeVisible());

        // a unit without interstitial opens the store at once
        until(() -> items.get(1).creativeBadge != null);
        // The next badge shows unit 2, whose tap goes straight to its store page and tracks a
        // badge click.
        MainActivity.showBadge();
        settle(Brinerio::isBadgeVisible);
        ((ViewGroup) top()).getChildAt(0).performClick();
        settle(() -> !Brinerio.isBadgeVisible());
        assertStore("market://details?id=app2");
        until(() -> count("action=click_badge&target_campaign_id=c2") == 1);
        // Lets the hide finish before the badge is shown again.
        idleFor(1000);

        // close button
        dialog = tapBadgeForInterstitial();
        ((ViewGroup) ((ViewGroup) dialog.getChildAt(1)).getChildAt(2)).getChildAt(0).performClick();
        // The badge after unit 2 is unit 1 again, since only unit 1 opens an interstitial; its
        // close button removes the dialog and hides the badge without starting any activity.
        idleFor(1000);
        assertNull(dialog.getParent());
        assertFalse(Brinerio.isBadgeVisible());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSecondTapWhileTheInterstitialClosesDoesNotCloseTheNextOne() throws Exception {
        lists.add(twoUnits("true", "true"));
        start();
        List<DataModel.NetworkItem> items = mgr().networkItems;
        until(() -> items.size() == 2 && items.get(0).creativeLandscape != null);
        ViewGroup dialog = tapBadgeForInterstitial();
        // The second creative must be ready before the next interstitial can open.
        until(() -> items.get(1).creativeLandscape != null);
        ((ViewGroup) ((ViewGroup) dialog.getChildAt(1)).getChildAt(2)).getChildAt(0).performClick();
        // 200 ms into the close animation.
        idleFor(200);
        dialog.getChildAt(0).performClick(); // the dim layer, while the close animation runs
        idleFor(150);
        // By 350 ms the first dialog is gone.
        assertNull(dialog.getParent());

        ViewGroup next = tapBadgeForInterstitial();
        idleFor(400);
        // 400 ms later the next interstitial is still attached and the badge still visible, so the
        // late tap did not close it.
        assertTrue(Brinerio.isBadgeVisible());
        assertNotNull(next.getParent());
    }

    @Test
    public void unityWrapperUsesCurrentActivity() throws Exception {
        // The activity's own session gets the error list and shuts down; the Unity session gets
        // the ok list.
        lists.add(new MockResponse().setBody("{\"type\":\"error\",\"message\":\"\"}"));
        lists.add(twoUnits("false", "false"));
        start();
        until(() -> count("/v1/get") == 1);
        newSession();
        // The Unity wrapper is given no activity, so it needs this to attach views.
        UnityPlayer.currentActivity = activity;
        BrinerioUnity.initSession("unity-app");
        until(() -> count("app_id=unity-app") == 1);
        BrinerioUnity.showBadge(3, 0, 5f, 10f);
        settle(BrinerioUnity::isBadgeVisible);
        View badge = top();
        // With these arguments the badge sits at 616,48 with a 144 by 144 layout, unlike the
        // default 16,374 and 96 by 96.
        assertEquals("616,48 144x144 48x48", place(badge));
        BrinerioUnity.hideBadge();
        assertFalse(BrinerioUnity.isBadgeVisible());
        idleFor(1000);
        // Gone after one second of clock.
        assertNull(badge.getParent());
    }
}
