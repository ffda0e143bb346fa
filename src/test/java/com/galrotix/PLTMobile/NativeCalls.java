/*
 * Stands in for the native game library in Robolectric tests: each shadow below replaces a native
 * method of an app class and turns the call into a string such as "FBStatusChanged(1)", appended
 * to one shared list. Tests read that list through all and named, and set sOverrideUrlLoading to
 * choose what the web view shadow answers. sBitmap keeps the pixel buffer last handed to
 * nativeInitBitmap. Every access to the list goes through static synchronized methods, so shadows
 * fired on background threads and a test polling the list share one lock. clear has to run between
 * scenarios, since the list and both fields are static and outlive a single test.
 */
package com.galrotix.PLTMobile;

import com.galrotix.PLTMobile.extensions.CCPlatformGraphicContext;
import com.galrotix.PLTMobile.extensions.CCVideoPlayer;
import com.galrotix.PLTMobile.extensions.CCWebView;
import com.galrotix.PLTMobile.extensions.PlatformAlertView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native game's side as the tests see it: shadows of the Java classes' native methods that
 * record each call as "Name(arg, arg)". Register them with @Config(shadows = NativeCalls.ALL...).
 */
public final class NativeCalls {
    /**
     * Grows until clear is called, and is guarded by the class lock that the synchronized methods
     * below take.
     */
    private static final List<String> sCalls = new ArrayList<String>();
    /**
     * The Web shadow returns this value to the app; it is volatile so that a value set on the test
     * thread is seen by whichever thread asks.
     */
    public static volatile boolean sOverrideUrlLoading = false;
    /**
     * Holds the buffer by reference, so a test can read the pixels drawn into it.
     */
    public static volatile byte[] sBitmap = null;

    /**
     * Writes the name, then the arguments joined by ", " inside parentheses. A null prints as
     * "null" and an argument that is itself an object array prints its elements, so add("F", 1,
     * null) records "F(1, null)" and add("G") records "G()".
     */
    public static synchronized void add(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
        }
        sCalls.add(sb.append(')').toString());
    }

    /**
     * Returns a copy taken under the lock, so the caller can iterate over it while shadows keep
     * adding.
     */
    public static synchronized List<String> all() {
        return new ArrayList<String>(sCalls);
    }

    /** The recorded calls of that name. */
    public static synchronized List<String> named(String name) {
        List<String> found = new ArrayList<String>();
        // The match includes the "(", so a name never picks up a longer name that starts with it:
        // named("FBLoggedIn") skips a call recorded as "FBLoggedInX(...)".
        for (String call : sCalls) if (call.startsWith(name + "(")) found.add(call);
        return found;
    }

    /**
     * Resets the two fields as well, so the next scenario starts with the web view shadow
     * answering false and no bitmap.
     */
    public static synchronized void clear() {
        sCalls.clear();
        sOverrideUrlLoading = false;
        sBitmap = null;
    }

    /**
     * Extends ShadowActivity so that MainActivity keeps the usual activity shadow while only these
     * native methods are replaced.
     */
    @Implements(MainActivity.class)
    public static class Main extends ShadowActivity {
        /** A native method of a library that failed to load throws, as on a device. */
        @Implementation protected boolean IsDebug() { if (!ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "m_loadNativOk")) throw new UnsatisfiedLinkError("IsDebug"); return false; }
        /**
         * Each method records its own name and its arguments in declaration order and does nothing
         * else, so no native code runs.
         */
        @Implementation protected void FBRequestFacebookFriends(String fbFriends) { add("FBRequestFacebookFriends", fbFriends); }
        @Implementation protected void FBOpenGraphAPIResult(String APIName, String value) { add("FBOpenGraphAPIResult", APIName, value); }
        @Implementation protected void FBSendRequestDialogStatus(int nStatus) { add("FBSendRequestDialogStatus", nStatus); }
        @Implementation protected void FBStatusChanged(int nOpen) { add("FBStatusChanged", nOpen); }
        @Implementation protected void FBLoggedIn() { add("FBLoggedIn"); }
        @Implementation protected void FBLoggedOut() { add("FBLoggedOut"); }
        @Implementation protected void FBGetServer(String roomID, String fromUserID) { add("FBGetServer", roomID, fromUserID); }
        @Implementation protected void NativePerformPayment(String jsonData) { add("NativePerformPayment", jsonData); }
        @Implementation protected void NativeClearRegisteredProductForPurchase() { add("NativeClearRegisteredProductForPurchase"); }
        @Implementation protected void IABProductListReceived(String[] jsonData) { add("IABProductListReceived", jsonData); }
        @Implementation protected void ShowTransactionDialog(boolean bShow) { add("ShowTransactionDialog", bShow); }
        @Implementation protected void SetCanShowInterstitial(boolean bCan) { add("SetCanShowInterstitial", bCan); }
        @Implementation protected void NativeLogReferrerValue(String ReferrerValue) { add("NativeLogReferrerValue", ReferrerValue); }
        @Implementation protected void OnLogCustomEvent(String sEventName, String sCategory, String sLabel, long lValue1, long lValue2, String sJsonData, String sUserID, String sExtra, String sCampaign) { add("OnLogCustomEvent", sEventName, sCategory, sLabel, lValue1, lValue2, sJsonData, sUserID, sExtra, sCampaign); }
        @Implementation protected void SetPushToken(String sToken) { add("SetPushToken", sToken); }
        @Implementation protected void OnSessionDidChangeState(int nOldState, String sPeerId, String sPeerDisplayName) { add("OnSessionDidChangeState", nOldState, sPeerId, sPeerDisplayName); }
        @Implementation protected void OnReceivedData(String sJsonData) { add("OnReceivedData", sJsonData); }
        @Implementation protected void OnReceivedConnectionRequestFromPeer(String PeerId, String PeerDisplayName) { add("OnReceivedConnectionRequestFromPeer", PeerId, PeerDisplayName); }
        @Implementation protected void OnGESPRewardVideosAvailable(boolean bAvailable) { add("OnGESPRewardVideosAvailable", bAvailable); }
        @Implementation protected void OnGESPActivityAdRewardVideoCoinsReceived(int nNumCoins) { add("OnGESPActivityAdRewardVideoCoinsReceived", nNumCoins); }
        @Implementation protected void OnGESPOfferWallFinished(int nNumCoins) { add("OnGESPOfferWallFinished", nNumCoins); }
        @Implementation protected void OnGESPInterstitialDidShow() { add("OnGESPInterstitialDidShow"); }
        @Implementation protected void OnGESPInterstitialDidHide() { add("OnGESPInterstitialDidHide"); }
        @Implementation protected void OnGESPInterstitialDidFail() { add("OnGESPInterstitialDidFail"); }
        @Implementation protected void OnDownloadComplete(int nReturnCode, long lDownLoadID, byte[] byMD5) { add("OnDownloadComplete", nReturnCode, lDownLoadID, byMD5); }
        @Implementation protected void SystemBundleDisplayName(String value) { add("SystemBundleDisplayName", value); }
        @Implementation protected void SystemBundleShortVersionString(String value) { add("SystemBundleShortVersionString", value); }
        @Implementation protected void SystemBundleVersion(String value) { add("SystemBundleVersion", value); }
        @Implementation protected void SystemGetSystemVersion(String value) { add("SystemGetSystemVersion", value); }
        @Implementation protected void SystemGetPlatform(String value) { add("SystemGetPlatform", value); }
        @Implementation protected void SystemGetScaledTouchSlop(int value) { add("SystemGetScaledTouchSlop", value); }    }

    @Implements(GooglePlusSolver.class)
    public static class GooglePlus {
        @Implementation protected void NativeOnSessionLoggedIn(String accessToken, String accountName) { add("NativeOnSessionLoggedIn", accessToken, accountName); }
        @Implementation protected void NativeOnSessionLoggedOut() { add("NativeOnSessionLoggedOut"); }
        @Implementation protected void NativeOnSessionCancel() { add("NativeOnSessionCancel"); }
        @Implementation protected void NativeOnSessionError() { add("NativeOnSessionError"); }
    }

    @Implements(CCVideoPlayer.class)
    public static class Video {
        /**
         * The recorded pointer is the one the player was constructed with, which lets a test tell
         * players apart.
         */
        @Implementation protected static void onPlayerMovieStartsPlaying(int pointer) { add("onPlayerMovieStartsPlaying", pointer); }
        @Implementation protected static void onClickOnPlayer(int pointer) { add("onClickOnPlayer", pointer); }
        @Implementation protected static void onPlayerMovieFinished(int pointer) { add("onPlayerMovieFinished", pointer); }
    }

    @Implements(CCWebView.class)
    public static class Web {
        /**
         * Records the request and then returns the current sOverrideUrlLoading, which is how a
         * test makes the game claim or decline a link.
         */
        @Implementation protected static boolean shouldOverrideUrlLoading(int obj_ptr, String url) { add("shouldOverrideUrlLoading", obj_ptr, url); return sOverrideUrlLoading; }
        @Implementation protected static void popupsHide() { add("popupsHide"); }
    }

    @Implements(CCPlatformGraphicContext.class)
    public static class Graphics {
        /**
         * Keeps the buffer but records only its length, or null for a null buffer, so a 64 by 32
         * context at four bytes per pixel shows as "nativeInitBitmap(64, 32, 8192)".
         */
        @Implementation protected static void nativeInitBitmap(int width, int height, byte[] data) { sBitmap = data; add("nativeInitBitmap", width, height, data == null ? null : data.length); }
    }

    @Implements(PlatformAlertView.class)
    public static class Alert {
        /**
         * which is recorded just as the app passes it; NativeViewsTest expects the clicked list
         * position here.
         */
        @Implementation protected static void onButtonClicked(int pointer, int which) { add("onButtonClicked", pointer, which); }
    }
}
