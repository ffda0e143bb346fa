/*
 * Checks CCFacebookKit's login, friend list, request and share dialogs, Graph API calls and
 * incoming invites. A MockWebServer stands in for the Graph API through the facebook.graph.url
 * system property. Responses are enqueued before each call and served in order, and the test
 * inspects the requests the server recorded afterwards. Results reach the test as FB calls
 * recorded by NativeCalls, and dialogs are read and clicked through their TextViews by lines and
 * click. The active session is cleared before and after each test so no login carries over.
 */
package com.galrotix.PLTMobile.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.Session;
import com.galrotix.PLTMobile.AppTestBase;
import com.galrotix.PLTMobile.MainActivity;
import com.galrotix.PLTMobile.NativeCalls;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void serveGraph() throws Exception {
        Session.setActiveSession(null);
        server.start();
        System.setProperty("facebook.graph.url", server.url("/").toString());
    }

    @After
    public void stopGraph() throws Exception {
        Session.setActiveSession(null);
        System.clearProperty("facebook.graph.url");
        server.shutdown();
    }

    private void login() {
        CCFacebookKit.FB_login(true);
        idle();
    }

    @Test
    public void loginOpensTheSessionAndLogoutClosesIt() {
        start();
        // Before login, the token getter answers the empty string.
        assertEquals("", CCFacebookKit.FB_accessToken());
        login();
        // Login reports the status change to 1 before the logged-in call.
        assertEquals(Arrays.asList("FBStatusChanged(1)", "FBLoggedIn()"), fb());
        assertFalse(CCFacebookKit.FB_accessToken().isEmpty());
        assertEquals("YOUR_FACEBOOK_APP_ID", CCFacebookKit.FB_appID());
        assertTrue(CCFacebookKit.FB_expirationDate() > System.currentTimeMillis() / 1000);

        NativeCalls.clear();
        CCFacebookKit.FB_logout();
        idle();
        // Logout reports status 0 and then the logged-out call, and the getters fall back to "",
        // "" and 0.
        assertEquals(Arrays.asList("FBStatusChanged(0)", "FBLoggedOut()"), fb());
        assertEquals("", CCFacebookKit.FB_accessToken());
        assertEquals("", CCFacebookKit.FB_appID());
        assertEquals(0, CCFacebookKit.FB_expirationDate());
        // Logging in with false after a logout adds no FB call, so only the two logout calls
        // remain.
        CCFacebookKit.FB_login(false);
        idle();
        assertEquals(2, fb().size());
    }

    @Test
    public void friendsComeAppUsersFirstThenByName() throws Exception {
        start();
        login();
        // Zed is the only user with the app installed, Bob has no picture, and Amy's picture is a
        // plain string rather than a nested object.
        server.enqueue(new MockResponse().setBody("{\"data\":["
                + "{\"id\":\"1\",\"name\":\"Zed\",\"installed\":true,\"picture\":{\"data\":{\"url\":\"http://p/1\"}}},"
                + "{\"id\":\"2\",\"name\":\"Bob\"},{\"id\":\"3\",\"name\":\"Amy\",\"picture\":\"http://p/3\"}]}"));
        // This empty list answers the second request for friends.
        server.enqueue(new MockResponse().setBody("{\"data\":[]}"));
        CCFacebookKit.FB_requestFacebookFriends();
        idle();
        await(() -> NativeCalls.named("FBRequestFacebookFriends").size() == 1);
        // Users with the app come first and the rest follow by name, so Amy precedes Bob. Pictures
        // are taken from either form, a missing picture becomes "", and installed becomes 1 or 0.
        assertEquals("FBRequestFacebookFriends([{\"fb_id\":\"1\",\"name\":\"Zed\",\"picture\":\"http://p/1\",\"installed\":1},"
                + "{\"fb_id\":\"3\",\"name\":\"Amy\",\"picture\":\"http://p/3\",\"installed\":0},"
                + "{\"fb_id\":\"2\",\"name\":\"Bob\",\"picture\":\"\",\"installed\":0}])",
                NativeCalls.named("FBRequestFacebookFriends").get(0));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // Only the path is compared here; the query holds the limit and the token, which are
        // checked next.
        assertEquals("/me/friends", request.getPath().split("\\?")[0]);
        assertTrue(request.getPath().contains("limit=250"));
        assertTrue(request.getPath().contains("access_token=" + CCFacebookKit.FB_accessToken()));

        CCFacebookKit.FB_requestFacebookFriends();
        idle();
        await(() -> NativeCalls.named("FBRequestFacebookFriends").size() == 2);
        // An empty data array reaches the game as "[]".
        assertEquals("FBRequestFacebookFriends([])", NativeCalls.named("FBRequestFacebookFriends").get(1));
    }

    @Test
    public void requestDialogToOneUserReportsSendAndCancel() {
        start();
        login();
        CCFacebookKit.FB_sendRequestDialog("Play with me", "{}", "42", "Invite");
        idle();
        // When the request goes to a single user, the dialog shows the recipient as a "to:" line.
        assertTrue(lines(ShadowDialog.getLatestDialog()).contains("to: 42"));
        click(ShadowDialog.getLatestDialog(), "Send");
        CCFacebookKit.FB_sendRequestDialog("Play with me", "{}", "42", "Invite");
        idle();
        click(ShadowDialog.getLatestDialog(), "Cancel");
        // Send reports 1 and Cancel reports 0.
        assertEquals(Arrays.asList("FBSendRequestDialogStatus(1)", "FBSendRequestDialogStatus(0)"),
                NativeCalls.named("FBSendRequestDialogStatus"));
    }

    @Test
    public void graphCallHandsBackTheRawBodyOrNullOnError() throws Exception {
        start();
        login();
        server.enqueue(new MockResponse().setBody("{\"data\":[{\"score\":5}]}"));
        server.enqueue(new MockResponse().setResponseCode(400)
                .setBody("{\"error\":{\"message\":\"bad token\",\"type\":\"OAuthException\"}}"));
        // The queue is served in order, so the first call gets the score body and the second gets
        // the 400 error.
        CCFacebookKit.FB_openGraphApi("scores");
        idle();
        await(() -> NativeCalls.named("FBOpenGraphAPIResult").size() == 1);
        assertEquals("/me/scores", server.takeRequest().getPath().split("\\?")[0]);
        CCFacebookKit.FB_openGraphApi("scores");
        idle();
        await(() -> NativeCalls.named("FBOpenGraphAPIResult").size() == 2);
        // A successful body is passed through unchanged, while an error response yields the string
        // null.
        assertEquals(Arrays.asList("FBOpenGraphAPIResult(scores, {\"data\":[{\"score\":5}]})",
                "FBOpenGraphAPIResult(scores, null)"), NativeCalls.named("FBOpenGraphAPIResult"));
    }

    @Test
    public void shareShowsTheLinkAndTheNonEmptyFields() {
        start();
        login();
        // The empty description gets no line, which leaves the link, name, picture and the two
        // buttons, five lines in all.
        CCFacebookKit.FB_share("Big win", "", "http://img/1.png");
        idle();
        List<String> lines = lines(ShadowDialog.getLatestDialog());
        assertTrue(lines.containsAll(Arrays.asList("link: https://apps.facebook.com/pool-live", "name: Big win",
                "picture: http://img/1.png", "Send", "Cancel")));
        assertEquals(5, lines.size());
    }

    @Test
    public void incomingInviteAsksNativeForTheServerAndDeletesTheRequests() throws Exception {
        AppsFlyerLib.sTrackedEvents.clear();
        // The invite link carries two request IDs; only the first is fetched, and both are
        // deleted.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://apps.facebook.com/pool-live/?request_ids=111,222&ref=notif"));
        signApp();
        // The activity is built from this intent instead of through start(), so it is opened with
        // the invite link.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        login();
        // This answers GET /111 with sender uid 7 and, inside the data string, room r1; the two
        // "true" bodies answer the deletes.
        server.enqueue(new MockResponse().setBody(
                "{\"id\":\"111\",\"uid\":7,\"data\":\"{\\\"type\\\":\\\"inviteToMatch\\\",\\\"roomID\\\":\\\"r1\\\"}\"}"));
        server.enqueue(new MockResponse().setBody("true"));
        server.enqueue(new MockResponse().setBody("true"));
        CCFacebookKit.FB_checkIncomingNotification();
        idle();
        // The work is asynchronous, so the test waits for all three requests and for the tracked
        // event.
        await(() -> server.getRequestCount() == 3 && !AppsFlyerLib.sTrackedEvents.isEmpty());
        assertEquals(Arrays.asList("FBGetServer(r1, 7)"), NativeCalls.named("FBGetServer"));
        assertEquals("GET /111", server.takeRequest().getRequestLine().split("\\?")[0]);
        // The two deletes may arrive in either order, so containsAll is used.
        List<String> deleted = Arrays.asList(server.takeRequest().getRequestLine().split("\\?")[0],
                server.takeRequest().getRequestLine().split("\\?")[0]);
        assertTrue(deleted.containsAll(Arrays.asList("DELETE /111", "DELETE /222")));
        AppsFlyerLib.TrackedEvent event = AppsFlyerLib.sTrackedEvents.get(0);
        assertEquals("af_invite", event.name);
        assertEquals("r1", event.values.get("af_param_1"));
        // The uid is tracked as text, "7".
        assertEquals("7", event.values.get("af_param_2"));
    }

    private static List<String> fb() {
        List<String> calls = new ArrayList<String>();
        for (String call : NativeCalls.all()) if (call.startsWith("FB")) calls.add(call);
        return calls;
    }

    /**
     * A depth-first collection of every TextView, which includes Buttons because they extend
     * TextView.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> lines(Dialog dialog) {
        List<String> lines = new ArrayList<String>();
        for (TextView view : texts(dialog.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            lines.add(view.getText().toString());
        }
        return lines;
    }

    /**
     * Clicks every view whose text matches exactly, then lets the work started by the click run.
     */
    private static void click(Dialog dialog, String text) {
        for (TextView view : texts(dialog.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            if (view.getText().toString().equals(text)) view.performClick();
        }
        idle();
    }
}
