/*
 * Hosts the Cocos2d-x game and connects its native code to Android services: in-app billing,
 * Facebook login and requests, push registration, install attribution and event tracking, Google
 * Plus callbacks, an overlay layout for extra views, and system UI handling. Native code calls the
 * public and static Java methods here, and results go back through the `native` callbacks declared
 * near the top. Billing calls from native code are wrapped in message objects and posted to the
 * main-looper handler that onCreate creates, so the static billing entry points work only after
 * the supported startup path has run. Purchases share one map of unvalidated purchases keyed by
 * order ID. It is filled when a purchase finishes or an inventory query finds an owned item, and
 * it is drained when native code confirms an order and consumption succeeds. Product setup
 * (GetInAppProductIdentifiers) has to come before purchases, because the billing helper is set up
 * only there.
 */
package com.galrotix.PLTMobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.brinerio.adligatorlib.Brinerio;
import com.brinerio.adligatorlib.BrinerioConst;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.galrotix.Billing.IabHelper;
import com.galrotix.Billing.IabResult;
import com.galrotix.Billing.Inventory;
import com.galrotix.Billing.Purchase;
import com.galrotix.Billing.SkuDetails;
import com.galrotix.PLTMobile.extensions.CCPlatformUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.onesignal.OneSignal;
import com.sponsorpay.utils.StringUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * Scene kinds whose integer values are compared with what OnSceneLoaded receives: 1 is the
     * menu and 2 is the game.
     */
    private enum E_SceneType {
        E_ST_MENU	(1),
        E_ST_GAME	(2);

        private final int m_Value;
        private E_SceneType(int nValue) {m_Value = nValue;}
        public int GetValue() {return m_Value;}
    }

    /**
     * Set by the constructor and read by the static helpers and the listeners; the static helpers
     * check it for null before using it.
     */
    private static MainActivity           m_Instance    = null;
    private View                          m_RootView    = null;
    /**
     * Becomes false when the "main" library fails to load; onCreate then skips every native call
     * and shows an exit dialog instead.
     */
    private static boolean                m_loadNativOk = true;
    private      Marketing                m_Marketing   = new Marketing();
    /**
     * Built on the main looper in onCreate's supported path. The static billing entry points post
     * their messages here, so they depend on that path having run.
     */
    static Handler                        mainThreadHandler;
    /**
     * Data URI captured by onResume; FB_checkIncomingNotification reads it and then empties it, so
     * a stored URI is handled once.
     */
    private      String                   m_fbURL    = "";
    /**
     * Buffer that FBFriendDownloader and myRequestCallback fill with a JSON array of friends. It
     * is emptied after each delivery so the next download starts from nothing.
     */
    private      StringBuilder            m_fbFriends     = new StringBuilder();
    private      IabHelper                m_InAppBillingHelper = null;
    private      Inventory                m_InAppBillingInventory = null;
    /**
     * SKU IDs last passed to GetInAppProducts; the setup and inventory listeners read it to decide
     * which products to query and report.
     */
    private      String[]                 m_InAppProductList = null;
    /**
     * JSON SKU detail strings from the last successful inventory query; GetInAppProducts sends
     * them to native again if helper setup throws.
     */
    private      String[]                 m_InAppProductDetailList = null;
    /**
     * Purchases already sent to native code for validation but not yet consumed, keyed by order
     * ID. An entry leaves the map only after a successful consume.
     */
    private      Map<String, Purchase>    m_UnvalidatedPurchaseSet = new HashMap<String, Purchase>();
    private      GooglePlusSolver         m_GPlusSolver = null;
    private      BluetoothManager         m_rBluetoothManager = null;
    static AbsoluteLayout                 overLayout;

    private GoogleCloudMessaging m_gcm;
    private AtomicInteger m_msgId = new AtomicInteger();
    String SENDER_ID                     = "YOUR_GCM_SENDER_ID";
    /**
     * Preference keys for the stored push registration ID and the app version code that was
     * current when it was stored.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for the Play services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Replaced in onCreate by the native IsDebug answer. It is also false when the library failed
     * to load, so the true default holds only until then.
     */
    public boolean C_DEBUG = true;

    public  static MainActivity GetInstance()                                     {return m_Instance; }
    public BluetoothManager     GetBluetoothManager()                             {return m_rBluetoothManager;}
    public String[]             GetInAppProductList()                             {return m_InAppProductList;}
    public GooglePlusSolver     GetGooglePlusSolver()                             {return m_GPlusSolver;}
    /**
     * Stores the detail list and forwards it to native code straight away; the inventory listener
     * calls this after each successful query.
     */
    public void                 SetInAppProductDetailList(String[] ProductDetailList)    {
        m_InAppProductDetailList = ProductDetailList;
        IABProductListReceived(m_InAppProductDetailList);
    }
    public Marketing            GetMarketing()                                    {return m_Marketing;}
    public void                 AddUnvalidatedPurchase(String OrderID, Purchase rPurchase) {m_UnvalidatedPurchaseSet.put(OrderID, rPurchase);}
    /**
     * Returns whether the order ID was pending before the call, so a second call for the same
     * purchase returns false.
     */
    public boolean              RemoveValidPurchase(Purchase rPurchase)           {
        boolean bExists = m_UnvalidatedPurchaseSet.containsKey(rPurchase.getOrderId());
        if(bExists)   m_UnvalidatedPurchaseSet.remove(rPurchase.getOrderId());

        return bExists;
    }
    /**
     * These native methods are implemented in the "main" library; calling any of them after a
     * failed load throws UnsatisfiedLinkError.
     */
    public native boolean       IsDebug();

    public native void    FBRequestFacebookFriends	(String fbFriends);
    public native void    FBOpenGraphAPIResult     	(String APIName, String value);
    public native void    FBSendRequestDialogStatus (int nStatus);
    public native void    FBStatusChanged (int nOpen);
    public native void    FBLoggedIn ();
    public native void    FBLoggedOut ();
    public native void    FBGetServer (String roomID, String fromUserID);

    /**
     * Receives a purchase's original JSON so native code can validate it; it later answers through
     * PurchaseValidated with the order ID.
     */
    public native void    NativePerformPayment(String jsonData);
    /**
     * Tells native code to drop the product it registered for the purchase in progress; used on
     * launch errors and failed purchase flows.
     */
    public native void    NativeClearRegisteredProductForPurchase();
    public native void    IABProductListReceived(String[] jsonData);

    public native void    ShowTransactionDialog(boolean bShow);

    public native void    SetCanShowInterstitial(boolean bCan);
    public native void    NativeLogReferrerValue(String ReferrerValue);

    public native void    OnLogCustomEvent(String sEventName, String sCategory, String sLabel, long lValue1, long lValue2, String sJsonData, String sUserID, String sExtra, String sCampaign);

    public native void    SetPushToken(String sToken);

    //BT Manager
    public native void    OnSessionDidChangeState         (int nOldState, String sPeerId, String sPeerDisplayName);
    public native void    OnReceivedData                  (String sJsonData);
    public native void    OnReceivedConnectionRequestFromPeer	(String PeerId,	String PeerDisplayName);

    //ESP
    public native void    OnGESPRewardVideosAvailable           (boolean bAvailable);
    public native void    OnGESPActivityAdRewardVideoCoinsReceived(int nNumCoins);
    public native void    OnGESPOfferWallFinished                 (int nNumCoins);
    public native void    OnGESPInterstitialDidShow();
    public native void    OnGESPInterstitialDidHide();
    public native void    OnGESPInterstitialDidFail();

    public native void    OnDownloadComplete                  (int nReturnCode, long lDownLoadID, byte[] byMD5);

    //Platform utils
    public native void    SystemBundleDisplayName  (String value);
    public native void    SystemBundleShortVersionString (String value);
    public native void    SystemBundleVersion (String value);
    public native void    SystemGetSystemVersion (String value);
    public native void    SystemGetPlatform (String value);
    public native void    SystemGetScaledTouchSlop (int value);

    static {
        // The UnsatisfiedLinkError is caught so the class still loads; onCreate then reads
        // m_loadNativOk to show the failure dialog instead of crashing.
        m_loadNativOk = true;
        try
        {
            System.loadLibrary("main");
            m_loadNativOk = true;
        }
        catch(UnsatisfiedLinkError ex)
        {
            m_loadNativOk = false;
        }
    }

    /**
     * Records itself as the singleton that the static entry points and listeners reach through
     * GetInstance.
     */
    public MainActivity(){
        super();
        m_Instance = this;
    }

    /**
     * Compares the longer screen side against 480 and the shorter against 320, so the result does
     * not depend on orientation. For example, a 480x800 portrait screen gives width 800 and height
     * 480 and passes, while 240x400 fails on height 240.
     */
    public boolean deviceHasSupportedResolution() {
        int deviceWidth = Math.max(getWindowManager().getDefaultDisplay().getHeight(), getWindowManager().getDefaultDisplay().getWidth());
        int deviceHeight = Math.min(getWindowManager().getDefaultDisplay().getHeight(), getWindowManager().getDefaultDisplay().getWidth());

        if (deviceHeight < 320)
        {
            return false;
        }

        if (deviceWidth < 480)
        {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = null;

        // Debug builds pause for a few seconds at startup
        // IsDebug is native, so it is asked only when the library loaded.
        C_DEBUG = m_loadNativOk && IsDebug();
        if (C_DEBUG)
        {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");

        // Either an unsupported screen or a missing native library takes this branch; Cocos2d-x
        // starts without native init, so no native method is called here.
        if (!deviceHasSupportedResolution() || !m_loadNativOk)
        {
            super.onCreateWithoutInitNative(savedInstanceState);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The library loaded, so the failing check must have been the screen size, and that
            // message is chosen.
            if (m_loadNativOk)
            {
                System.out.println("Device has non supported resolution less than 480x320");
                alertDialogBuilder.setTitle("You have too low screen resolution");
                alertDialogBuilder.setMessage("We are sorry, Pool Live Tour does not support your screen resolution. The game will now quit.");
            }
            else
            {
                alertDialogBuilder.setTitle("Fail load library");
                alertDialogBuilder.setMessage("We are sorry, Pool Live Tour does not support your device. The game will now quit.");
            }
            // The dialog cannot be cancelled, so OK, which ends the process, is the only way past
            // it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    System.exit(0);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
        else
        {
            super.onCreate(savedInstanceState);

            // A full-screen AbsoluteLayout added over the game view; addViewOnPos and removeView
            // place and remove extra views in it at pixel coordinates.
            overLayout = new AbsoluteLayout(this);
            addContentView(overLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            mainThreadHandler = new MainThreadHandler(Looper.getMainLooper());

            window = this.getWindow();
            if (window != null)
            {
                // Keeps the display on while the game runs and turns it on when the activity is
                // shown.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            else
            {
                Log.e("onCreate", "window != null");
            }

            // Sends the app and device description strings to native code once at startup.
            SystemBundleDisplayName(CCPlatformUtils.GetBundleDisplayName());
            SystemBundleShortVersionString(CCPlatformUtils.GetBundleShortVersionString());
            SystemBundleVersion(CCPlatformUtils.GetBundleVersion());
            SystemGetSystemVersion(CCPlatformUtils.GetSystemVersion());
            SystemGetPlatform(CCPlatformUtils.GetDeviceName());

            // Native code gets the touch slop in pixels for this device's density, the distance a
            // touch must move before it counts as a drag.
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            SystemGetScaledTouchSlop(vc.getScaledTouchSlop());

            Log.i("Billing", "Creating IAB helper.");
            // The helper is only created here; its asynchronous setup starts later in
            // GetInAppProducts, after native code supplies the product IDs.
            m_InAppBillingHelper = new IabHelper(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
            m_InAppBillingHelper.enableDebugLogging(C_DEBUG, "Billing");

            // The Google Plus solver exists only on supported devices; the lifecycle and callback
            // methods below check it for null.
            if(GooglePlusSolver.IsSupported(this)) {
                m_GPlusSolver = new GooglePlusSolver();
                m_GPlusSolver.Initialize(this);
            }

            // Registers the update manager for debug builds only.
            CheckForUpdates (C_DEBUG);

            m_rBluetoothManager = new BluetoothManager();

            // Logs a Base64 "SHA" (SHA-1) digest of each signing certificate of this package; a
            // missing package or algorithm is silently ignored.
            try {
                PackageInfo info = getPackageManager().getPackageInfo("com.galrotix.PLTMobile", PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            } catch (PackageManager.NameNotFoundException e) {

            } catch (NoSuchAlgorithmException e) {

            }

            // Push setup needs Play services. getRegistrationId returns an empty string when
            // nothing is stored or the stored ID belongs to another app version, and in that case
            // a new registration runs in the background.
            if (checkPlayServices()) {
                m_gcm = GoogleCloudMessaging.getInstance(this);
                String sRetValue = getRegistrationId(getApplicationContext());

                if (sRetValue.isEmpty()) {
                    registerInBackground();
                }

                // Exceptions from the push SDK's init are printed and ignored so that startup
                // continues.
                try
                {
                    OneSignal.init(this, "YOUR_GOOGLE_PROJECT_NUMBER", "YOUR_ONESIGNAL_APP_ID");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else {
                Log.i("onCreate", "No valid Google Play Services APK found.");
            }

            // Starts the badge SDK's session at the end of the supported path; showBadge and
            // hideBadge rely on it.
            Brinerio.initSession("YOUR_BRINERIO_APP_KEY", this);
        }
        // Keep the system UI in low profile mode
        listenOnVisibilityChangesAndSetLowProfile();
    }

    /**
     * Ignores its context argument and uses this activity's private preferences file named after
     * the class ("MainActivity").
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed versionCode. Failing to find its own package is turned into a
     * RuntimeException rather than returning a fallback value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the stored registration ID, or an empty string when there is none or when it was
     * saved under another versionCode; callers treat empty as "register again".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("PushNotification", "Registration not found.");
            return "";
        }

        // A registration stored by another app version is not reused.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A missing version reads as Integer.MIN_VALUE and never matches a real version code. For
        // example, an ID stored under version 12 and read under version 13 also returns "".
        if (registeredVersion != currentVersion) {
            Log.i("PushNotification", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Writes the ID and the current version code together so getRegistrationId can reject the ID
     * after an update; commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("PushNotification", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Registers with GCM on a background thread, then stores the token and passes it to native
     * code on the main thread.
     */
    private void registerInBackground() {
        AsyncTask<Integer, Integer, String> RegisterTask = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                // An IOException leaves the result empty, so nothing is stored and the next launch
                // tries again.
                String sRetValue = "";
                try {
                    sRetValue = m_gcm.register(SENDER_ID);
                } catch (IOException e) {
                    Log.i("PushNotification", e.getMessage());
                }
                return sRetValue;
            }

            @Override
            protected void onPostExecute(final String result) {
                Log.i("PushNotification", "Token: " + result);
                // Only a non-empty token is saved and passed to native code through SetPushToken.
                if(!result.equals("")) {
                    storeRegistrationId(Cocos2dxActivity.getContext(), result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SetPushToken(result);
                        }
                    });
                }
            }
        };

        RegisterTask.execute();
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows the
     * resolution dialog with request code 9000; any other error finishes the activity. Both cases
     * return false, so push setup is skipped for this launch.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("checkPlayServices", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void listenOnVisibilityChangesAndSetLowProfile() {
        m_RootView = getWindow().getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            m_RootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            m_RootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A visibility of 0 (SYSTEM_UI_FLAG_VISIBLE) means the user brought the bars
                    // back.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        SetUIFlagLowProfile(true);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            Log.i("Billing", "Destroying helper.");
            if (m_InAppBillingHelper != null) {
                m_InAppBillingHelper.dispose();
                m_InAppBillingHelper = null;
            }
        }catch(Exception e) {
            Log.e("Billing", "Billing dispose failed");
        }

        // Exceptions here, including a manager that was never created, are logged so that
        // destruction completes.
        try {
            m_rBluetoothManager.onDestroy();
            m_rBluetoothManager = null;
        }catch(Exception e){
            Log.e("BTManager", "onDestroy failed");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (m_InAppBillingHelper != null) {
            if (!m_InAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                }
            } else {
                Log.i("Billing", "onActivityResult handled by IABUtil.");
            }
        }

        // The Google Plus solver and Marketing receive every result whether or not billing handled
        // it.
        if(m_GPlusSolver != null)
            m_GPlusSolver.HandleActivityResult(requestCode, resultCode, data);

        m_Marketing.HandleActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void SetUIFlagLowProfile(boolean delay) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!delay) {
                m_RootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                final Timer timer = new Timer();
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        // One-shot: cancelling ends the timer's thread.
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_RootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }
                        });
                    }
                };
                timer.schedule(tt, 1000);
            }
        }
    }

    /**
     * Marks the app as initialized, sends any referrer that LogReferrerValue stored earlier, then
     * registers the attribution listener and sends tracking.
     */
    public void OnApplicationInitialized() {
        Log.d("MainActivity", "OnApplicationInitialized");
        m_ApplicationInitialized = true;

        if (m_ReferrerValue != null) {
            NativeLogReferrerValue(m_ReferrerValue);
        }

        AppsFlyerLib.registerConversionListener(this.getApplicationContext(), new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyerTest", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                // The conversion map becomes one JSON object, and its "campaign" value, if
                // present, is passed separately. For example,
                // {"campaign":"spring","media_source":"x"} gives sCampaign "spring"; without that
                // key it stays "".
                String JSONData = new JSONObject(conversionData).toString();
                String AppsUID = AppsFlyerLib.getAppsFlyerUID(getApplicationContext());
                String sCampaign = "";
                if (conversionData.containsKey("campaign")) {
                    sCampaign = conversionData.get("campaign");
                }

                // Reported to native code as the custom event "app-install-referrer" with empty
                // category and label and zero values.
                OnLogCustomEvent("app-install-referrer", "", "", 0, 0, JSONData, AppsUID, "", sCampaign);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("AppsFlyerTest", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {    }

            @Override
            public void onAttributionFailure(String errorMessage) {    }
        });

        AppsFlyerLib.sendTracking(this.getApplicationContext());
    }

    /**
     * Holds a referrer that arrives before OnApplicationInitialized; a later early call overwrites
     * it, so only the latest is sent.
     */
    private String  m_ReferrerValue = null;
    private boolean m_ApplicationInitialized = false;
    /**
     * After initialization the referrer goes to native code at once; before it, the value waits in
     * m_ReferrerValue.
     */
    public void LogReferrerValue(String referrerValue) {
        if (m_ApplicationInitialized) {
            NativeLogReferrerValue(referrerValue);
        } else {
            m_ReferrerValue = referrerValue;
        }
    }

    /**
     * Does nothing before an instance exists; otherwise shows a small badge in the bottom-left
     * corner at offset (2, 2).
     */
    public static void showBadge() {
        if (m_Instance != null)
            Brinerio.showBadge(m_Instance, BrinerioConst.DisplayCorner.BottomLeft, BrinerioConst.BadgeSize.Small, new PointF(2, 2));
    }

    public static void hideBadge() {
        if (m_Instance != null)
            Brinerio.hideBadge();
    }

    private void CheckForUpdates(boolean bDebugBuild) {
        if (bDebugBuild) {
            UpdateManager.register(this, "00000000000000000000000000000000");
        }
    }

    /**
     * Called on every onResume so the crash manager is registered whenever the activity returns.
     */
    private void CheckForCrashes() {
        CrashManager.register(this, "00000000000000000000000000000000");
    }

    /**
     * The menu scene (1) allows both landscape directions by sensor; any other value, including
     * the game scene (2), locks one landscape orientation.
     */
    public void OnSceneLoaded(int nSceneType) {
        if(nSceneType == E_SceneType.E_ST_MENU.GetValue()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    //Facebook functions
    Session.StatusCallback myCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            if(session.isOpened()) {
                FBStatusChanged(1);
                FBLoggedIn();
            }
            else if(session.isClosed()){
                FBStatusChanged(0);
                FBLoggedOut();
            }
        }
    };

    /**
     * Sorts the returned friends and appends each one to m_fbFriends as a JSON object followed by
     * a comma; FBFriendDownloader adds the brackets and removes the last comma.
     */
    Request.Callback myRequestCallback = new Request.Callback() {
        private void SortList(List<GraphUser> rUsers) {
            // Collator gives locale-aware name ordering; a new instance is fetched for each
            // comparison.
            Collections.sort(rUsers, new Comparator<GraphUser>() {
                public int compare(GraphUser rGraphUser1, GraphUser rGraphUser2)
                {
                    Collator myCollator = Collator.getInstance();

                    return myCollator.compare(rGraphUser1.getName(), rGraphUser2.getName());
                }
            });
        }

        // The picture may arrive as an object {"data":{"url":...}} or as a plain string; any other
        // form, or a parse error, leaves it "". A missing "installed" property is written as 0.
        // For example, id 42, name Ann, installed true gives
        // {"fb_id":"42","name":"Ann","picture":"","installed":1}, and only the name is escaped
        // through JSONObject.quote.
        private void CreateJSONFromGraphUser(GraphUser rGraphUser, StringBuilder jsonUsers) {
            String id = rGraphUser.getId();
            String name = rGraphUser.getName();
            String picture = "";
            if (rGraphUser.getProperty("picture") instanceof JSONObject) {
                JSONObject oPicture = (JSONObject)rGraphUser.getProperty("picture");
                try {
                    picture = ((JSONObject)oPicture.get("data")).getString("url");
                }
                catch (JSONException e) {}
            }
            else if (rGraphUser.getProperty("picture") instanceof String) {
                picture = (String)rGraphUser.getProperty("picture");
            }
            boolean installed = false;
            if (rGraphUser.getProperty("installed") != null) {
                installed = (Boolean) rGraphUser.getProperty("installed");
            }

            jsonUsers.append("{");
            jsonUsers.append("\"fb_id\":" + "\"" + id + "\",");
            jsonUsers.append("\"name\":" + JSONObject.quote(name) + ",");
            jsonUsers.append("\"picture\":" + "\"" + picture + "\",");
            jsonUsers.append("\"installed\":" + (installed ? 1 : 0));
            jsonUsers.append("},");
        }

        @Override
        public void onCompleted(Response response) {
            List<GraphUser> friends = getResults(response);
            List<GraphUser> friendsUsingApp = new ArrayList();
            List<GraphUser> friendsNotUsingApp = new ArrayList();
            // split friends into those using the app and the rest
            for (GraphUser rGraphUser:friends) {
                if (rGraphUser.getName() != null) {
                    if (rGraphUser.getProperty("installed") != null && ((Boolean)rGraphUser.getProperty("installed")) == true) {
                        friendsUsingApp.add(rGraphUser);
                    }
                    else {
                        friendsNotUsingApp.add(rGraphUser);
                    }
                }
            }
            SortList(friendsUsingApp);
            SortList(friendsNotUsingApp);

            for (GraphUser rGraphUser:friendsUsingApp) {
                CreateJSONFromGraphUser(rGraphUser, m_fbFriends);
            }

            for (GraphUser rGraphUser:friendsNotUsingApp) {
                CreateJSONFromGraphUser(rGraphUser, m_fbFriends);
            }
        }

    };

    /**
     * Runs on its own thread. executeAndWait blocks until the callback has filled the buffer, so
     * the trimming and delivery after it see the complete list.
     */
    class FBFriendDownloader implements Runnable {
        public void run() {
            m_fbFriends.append("[");

            Set<String> fields = new HashSet<String>();
            String[] requiredFields = new String[] {
                    "id",
                    "name",
                    "picture",
                    "installed"
            };
            // The fields go through a HashSet, so their order in the request's "fields" parameter
            // is unspecified.
            fields.addAll(Arrays.asList(requiredFields));
            Request requestHaveInstalled = Request.newGraphPathRequest(Session.getActiveSession(), "me/friends", null);
            Bundle parameters = requestHaveInstalled.getParameters();
            // A single "me/friends" request asks for up to 250 entries.
            parameters.putInt("limit", 250);
            parameters.putString("fields", TextUtils.join(",", fields));
            requestHaveInstalled.setParameters(parameters);
            requestHaveInstalled.setCallback(myRequestCallback);
            requestHaveInstalled.executeAndWait();

            // drop the trailing comma after the last friend
            if (m_fbFriends.length() != 0 && m_fbFriends.charAt(m_fbFriends.length()-1) == ',') {
                m_fbFriends.delete(m_fbFriends.length()-1, m_fbFriends.length());
            }
            // With two friends the buffer becomes "[{...},{...}]"; with none it is "[]".
            m_fbFriends.append("]");

            FBRequestFacebookFriends(m_fbFriends.toString());
            m_fbFriends.delete(0, m_fbFriends.length());
        }
    };

    /**
     * An empty or failed response has no multi-result, and this gives an empty list, so
     * onCompleted emits no friends.
     */
    private List<GraphUser> getResults(Response response) {
        GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
        List<GraphUser> results;

        if (multiResult == null) {
            results = new ArrayList<GraphUser>();
        } else {
            GraphObjectList<GraphObject> data = multiResult.getData();
            results = data.castToListOf(GraphUser.class);
        }

        return results;
    }

    /**
     * Opens the active session with the user_friends permission; withUI tells the SDK whether it
     * may show login UI. Results arrive through myCallback.
     */
    public void FB_login(boolean withUI) {
        List<String> permissions = Arrays.asList("user_friends");
        Session.openActiveSession(this, withUI, permissions, myCallback);
    }

    public String FB_accessToken() {
        if(Session.getActiveSession() != null) {
            return Session.getActiveSession().getAccessToken();
        }
        return "";
    }

    public String FB_appID() {
        if(Session.getActiveSession() != null) {
            return Session.getActiveSession().getApplicationId();
        }
        return "";
    }

    /**
     * Converts the expiry from milliseconds to whole seconds, so 5,000 ms becomes 5; 0 means there
     * is no active session.
     */
    public int FB_expirationDate() {
        if(Session.getActiveSession() != null) {
            return (int) (Session.getActiveSession().getExpirationDate().getTime()/1000);
        }
        return 0;
    }
    /**
     * Closes the session and clears its cached token, unsets the active session and clears the
     * SDK's cookies, so the next FB_login starts without stored credentials.
     */
    public void FB_Logout() {
        if(Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        Utility.clearFacebookCookies(this);
    }

    /**
     * Opens a feed dialog for a fixed link and adds caption, description and picture only when
     * they are non-empty. The completion is only logged; native code gets no result.
     */
    public void FB_share(String caption, String description, String picture) {
        Bundle bundle = new Bundle();
        bundle.putString("link", "https://apps.facebook.com/pool-live");
        if(!StringUtils.nullOrEmpty(caption)) {
            bundle.putString("name", caption);
        }
        if(!StringUtils.nullOrEmpty(description)) {
            bundle.putString("description", description);
        }
        if(!StringUtils.nullOrEmpty(picture)) {
            bundle.putString("picture", picture);
        }

        WebDialog shareDialog = (new WebDialog.FeedDialogBuilder(this,
                Session.getActiveSession(),
                bundle))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    public void onComplete(Bundle values, FacebookException error) {
                        Log.i("FB_share", "Complete " + error + "Values " + values);
                    }
                })
                .build();
        shareDialog.show();
    }

    /**
     * Downloads friends on a new thread; the JSON array reaches native code through
     * FBRequestFacebookFriends.
     */
    public void FB_requestFacebookFriends() {
        Thread fbDownloadFriends = new Thread(new FBFriendDownloader(), "fb friends download");
        fbDownloadFriends.start();
    }

    /**
     * With a recipient the dialog targets that user and reports status to native code; without one
     * it lists friends not yet using the app and reports nothing.
     */
    public void FB_sendRequestDialog(String message, String data, String to, String title) {
        Bundle rBundleParams = new Bundle();

        rBundleParams.putString("message", message);
        rBundleParams.putString("data",    data);

        final boolean sendToMode = (to!=null && to.length()>0);
        if (sendToMode) {
            rBundleParams.putString ("to",to);
        }else{
            //    offer only friends not using the app
           rBundleParams.putString ("filters", "app_non_users");
        }

        if( null != title && title.length()>0 ){
            rBundleParams.putString("title", title);
        }

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(GetInstance(),
                Session.getActiveSession(),
                rBundleParams))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // Status 1 needs a returned request ID. An error or a dialog closed
                        // without an ID (values carries none) gives 0.
                        if (sendToMode) {
                            if (error != null) {
                                FBSendRequestDialogStatus(0);
                            } else {
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                                    FBSendRequestDialogStatus(1);
                                } else {
                                    FBSendRequestDialogStatus(0);
                                }
                            }
                        }
                    }
                })
                .build();
        requestsDialog.show();
    }
    /**
     * Runs a GET on "me/<apiName>" synchronously on its own thread and passes the raw response to
     * FBOpenGraphAPIResult, or null on error.
     */
    class FBGraphApi implements Runnable {
        String apiName;

        public FBGraphApi(String apiName) {
            super();
            this.apiName = apiName;
        }

        public void run() {
            String graphPath = "me/"+apiName;
            Request request = Request.newGraphPathRequest(Session.getActiveSession(), graphPath, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    Log.d("FB", "OnCompleted response="+response.getError());
                    if (response.getError() == null) {
                        Log.d("FB", String.format("graphAPI %s result: %s", apiName, response.getRawResponse()));
                        FBOpenGraphAPIResult(apiName, response.getRawResponse());
                    }
                    else {
                        FBOpenGraphAPIResult(apiName, null);
                    }
                }
            });
            request.executeAndWait();
        }
    }

    /**
     * Starts an FBGraphApi thread; the result comes back through FBOpenGraphAPIResult with the
     * same apiName.
     */
    public void FB_openGraphApi(String apiName) {
        Log.d("FB", "FB_openGraphApi graphPath="+apiName);
        Thread fbOpenGraphApi = new Thread(new FBGraphApi(apiName),"fb graph api");
        fbOpenGraphApi.start();
    }

    /**
     * Handles a URI stored by onResume that carries both "request_ids" and "ref=notif". It fetches
     * the first request, and a "data" payload of type "inviteToMatch" with a room ID starts
     * FBGetServer on the UI thread. For example, request_ids=111,222 fetches 111 and then deletes
     * both 111 and 222.
     */
    public void FB_checkIncomingNotification() {
        Log.d("FB", "FB_checkIncomingNotification m_fbURL="+m_fbURL);
        if (m_fbURL.length() != 0) {
            Uri rUri = Uri.parse(m_fbURL);

            String uriRequestIds = rUri.getQueryParameter("request_ids");
            String uriRef = rUri.getQueryParameter("ref");

            if (uriRequestIds != null && uriRef != null) {

                if (uriRef.equals("notif") == true) {
                    String[] requestIdsToDelete = uriRequestIds.split(",");
                    String requestId = requestIdsToDelete[0];
                    Log.i("FB_HandleOpenUrl", "Request id: "+requestId);

                    Request rRequest = new Request(Session.getActiveSession(), requestId, null,
                            HttpMethod.GET, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            GraphObject rGraphObject = response.getGraphObject();
                            FacebookRequestError rFacebookRequestError = response.getError();

                            // Nothing happens when the response has no graph object. The error is
                            // logged only when an object came back without "data".
                            if (rGraphObject != null) {
                                Log.d("FB_checkIncomingNotification rGraphObject=", rGraphObject.toString());
                                String roomID = "";
                                String fromUserIDs = "";

                                if (rGraphObject.getProperty("uid") != null ) {
                                    fromUserIDs = rGraphObject.getProperty("uid").toString();
                                }

                                if (rGraphObject.getProperty("data") != null) {
                                    try {
                                        Log.d("FB_checkIncomingNotification data=", rGraphObject.getProperty("data").toString());
                                        JSONObject jsonObject = new JSONObject((String) rGraphObject.getProperty("data"));
                                        String type = jsonObject.getString("type");

                                        if (type.equals("inviteToMatch") == true) {
                                            roomID = jsonObject.getString("roomID");
                                            Log.d("FB_checkIncomingNotification inviteToMatch roomID=", roomID);

                                            // An empty room ID starts no server lookup, but the
                                            // request deletions below still run.
                                            if (roomID.length() > 0) {
                                                final String fRoomID = roomID;
                                                final String fFromUserIDs = fromUserIDs;

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        try {
                                                            Log.d("FB_checkIncomingNotification", "FBGetServer start");
                                                            FBGetServer(fRoomID, fFromUserIDs);
                                                            Log.d("FB_checkIncomingNotification", "FBGetServer end");
                                                        } catch (NullPointerException e) {
                                                            Log.e("FB_checkIncomingNotification", e.toString());
                                                        }

                                                    }
                                                });
                                            }
                                        }

                                        // Each listed request is deleted in its own asynchronous
                                        // batch; this runs only after "data" parsed, since a
                                        // JSONException skips it.
                                        for (final String reqIDToDel:requestIdsToDelete) {
                                            Log.d("FB_checkIncomingNotification delete=", reqIDToDel);
                                            Request rDelRequest = new Request(Session.getActiveSession(), reqIDToDel, null, HttpMethod.DELETE, new Request.Callback() {
                                                @Override
                                                public void onCompleted(Response response) {
                                                    Log.i("FB_HandleOpenUrl", "Request deleted");
                                                }
                                            });
                                            Request.executeBatchAsync(rDelRequest);
                                        }
                                    } catch (JSONException e) {
                                        Log.e("FB_HandleOpenUrl", e.toString());
                                    }
                                } else if (rFacebookRequestError != null) {
                                    Log.e("FB_HandleOpenUrl", rFacebookRequestError.toString());
                                }

                                // The invite event is tracked whenever a graph object came back,
                                // with empty room and user values if they were not found.
                                try {
                                    HashMap<String, Object> eventValue = new HashMap<String, Object>();
                                    eventValue.put("af_param_1", roomID);
                                    eventValue.put("af_param_2", fromUserIDs);
                                    AppsFlyerLib.trackEvent(MainActivity.GetInstance().getApplicationContext(), "af_invite", eventValue);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    Request.executeBatchAsync(rRequest);
                }
            }
            // Cleared whether or not the URI matched, so the same stored URI is not processed
            // twice.
            m_fbURL = "";
        }
    }
    // application life cycle events
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is allowed but empty.
        return true;
    }

    public static int getDisplayWidth() {
        // Casts the Cocos2d-x context to an Activity and returns the width in pixels for the
        // current orientation.
        Display display = ((Activity)MainActivity.getContext()).getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    public static int getDisplayHeight() {
        Display display = ((Activity)MainActivity.getContext()).getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Places the view at pixel position (x, y) with the given size in the overlay; overLayout
     * exists only after onCreate's supported path.
     */
    public static void addViewOnPos(View v,int x,int y,int width,int height){
        AbsoluteLayout.LayoutParams rParams= new AbsoluteLayout.LayoutParams(width,height,x,y);
        overLayout.addView( v, rParams);

    }
    public static void removeView(View  v){
        overLayout.removeView( v);
    }
    public static  Handler GetMainThreadHandler() {
        return mainThreadHandler;
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("FB", "onResume FBURL");
        m_Marketing.onResume(this);

        CheckForCrashes();
        try {
            Log.i("FB", "onResume FBURL 2");
            Uri rUri = GetInstance().getIntent().getData();
            if (rUri != null) {
                Log.i("onResume FBURL", rUri.toString());
                m_fbURL = rUri.toString();
            }
        } catch (Exception e) {
            Log.e("onResume", e.getMessage());
        }
        if(overLayout!=null ){
            // The overlay is raised again on each resume so added views stay above the game view.
            overLayout.bringToFront();
        }

        SetUIFlagLowProfile(false);
        if(Session.getActiveSession() != null) {
            String appId = Session.getActiveSession().getApplicationId();
            AppEventsLogger.activateApp(this.getApplicationContext(), appId);
        }

        AppsFlyerLib.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppsFlyerLib.onActivityPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (m_GPlusSolver != null) {
            m_GPlusSolver.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (m_GPlusSolver != null) {
            m_GPlusSolver.onStop();
        }
    }

    //Apps flyer
    public static void LogEvent(final String eventName, final String jsonArray, final String userID) {
        if (m_Instance != null) {
            Log.d("AppsFlyer", "LogEvent jsonArray : " + jsonArray);
            try {
                HashMap<String, Object> map = new HashMap<String, Object>();

                JSONArray array = new JSONArray(jsonArray);

                String AfEventType = array.getString(0);

                map.put( "af_param_1", array.getString(1));
                map.put( "af_param_2", array.getString(2));
                map.put( "af_param_3", array.getString(3));
                map.put( "af_level", array.getInt(4));
                map.put( "af_param_4", array.getInt(5));
                map.put( "af_param_5", array.getInt(6));
                map.put( "af_param_6", array.getInt(7));
                map.put( "af_param_7", array.getString(8));
                map.put( "af_param_8", array.getString(9));
                map.put( "af_param_9", array.getString(10));
                map.put( "af_date_a", array.getString(11));
                map.put( "af_date_d", array.getString(12));
                map.put( "af_param_10", array.getString(13));
                Log.d("AppsFlyer", "map : " + map);

                // The customer ID is set before tracking, so this event is attributed to that
                // user.
                AppsFlyerLib.setCustomerUserId(userID);
                AppsFlyerLib.trackEvent(m_Instance.getApplicationContext(), AfEventType, map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a key/value tag to the push service; any exception is ignored.
     */
    public void SendTag(String key, String value){
        try {
            OneSignal.sendTag(key, value);
        } catch(Exception e) {

        }
    }

    //In App Billing
    static final int RC_REQUEST = 10001;
    /**
     * Native code may call this from any thread; the request is posted as a message to the
     * main-looper handler instead of starting the purchase here.
     */
    public static void PurchaseProduct(final String sProductID, final String sPayload) {
        Message msg = Message.obtain();
        msg.obj = new MakeAndroidPurchaseMsg(sProductID, sPayload);
        GetMainThreadHandler().sendMessage(msg);
    }
    /**
     * Native code's answer for an order is also posted to the main-looper handler, to be matched
     * against m_UnvalidatedPurchaseSet.
     */
    public static void PurchaseValidated(final String sOrderID, final boolean bValid) {
        Message msg = Message.obtain();
        msg.obj = new AndroidPurchaseValidatedMsg(sOrderID, bValid);
        GetMainThreadHandler().sendMessage(msg);
    }

    /**
     * An IllegalStateException is logged and native code drops its pending product. A
     * NullPointerException, such as from a missing helper, also shows an alert.
     */
    public void MakeAndroidPurchase(MakeAndroidPurchaseMsg msg) {
        String sku = msg.m_ProductID;
        String payload = msg.m_Payload;

        try {
            Log.i("Billing", "START: launchPurchaseFlow for item: " + sku + " with payload: " + payload);
            // The outcome of this flow reaches m_PurchaseFinishedListener after the billing
            // activity returns through onActivityResult.
            m_InAppBillingHelper.launchPurchaseFlow(this, sku, "inapp", RC_REQUEST,m_PurchaseFinishedListener, payload);
            Log.i("Billing", "END: launchPurchaseFlow for item: " + sku + " with payload: " + payload);
        }catch (IllegalStateException e) {
            Log.e("Billing", e.getMessage());
            NativeClearRegisteredProductForPurchase();
        }catch (NullPointerException nullEx) {
            Alert("Unsupported operation");
            Log.e("Billing", String.valueOf(nullEx.getMessage()));
        }
    }

    /**
     * A pending order ID is consumed asynchronously; the map entry is removed only in
     * m_ConsumeFinishedListener when consumption succeeds. An unknown ID is only logged.
     */
    public void PurchaseValidated(AndroidPurchaseValidatedMsg msg) {
        try {
            boolean bContain = m_UnvalidatedPurchaseSet.containsKey(msg.m_OrderID);
            if (!bContain) {
                Log.e("Billing", "Purchase with OrderID: " + msg.m_OrderID+" is not inside Unvalidated purchases!");
            } else {
                Purchase rPurchase = m_UnvalidatedPurchaseSet.get(msg.m_OrderID);
                m_InAppBillingHelper.consumeAsync(rPurchase, m_ConsumeFinishedListener);
                Log.i("Billing", "Consume purchase OrderID: "+msg.m_OrderID);
            }
        }catch (IllegalStateException e) {
            Log.e("Billing", e.getMessage());
        }
    }

    /**
     * Shows a message dialog whose OK button just closes it; it builds views, so it has to run on
     * the UI thread.
     */
    void Alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i("Billing", "Showing alert dialog: " + message);
        bld.create().show();
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure makes native code drop its pending product, and response code -1008 also shows
        // the message in an alert. On success the purchase JSON goes to native code, is kept as
        // unvalidated and is reported with its price.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i("Billing", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (m_InAppBillingHelper == null) return;

            if (result.isFailure()) {
                if(result.getResponse() == -1008)
                {
                    Alert(result.getMessage());
                }

                Log.i("Billing", "Error purchasing: " + result.getMessage());
                GetInstance().NativeClearRegisteredProductForPurchase();
                return;
            }

            String sPurchase = purchase.getOriginalJson();
            // The purchase is sent to native code and recorded before tracking, so a tracking
            // exception does not lose it.
            GetInstance().NativePerformPayment(sPurchase);

            GetInstance().AddUnvalidatedPurchase(purchase.getOrderId(), purchase);
            try {
                // Without an inventory the price is reported as "0" USD; otherwise it comes from
                // the SKU details, and missing details throw into the catch below, which skips
                // only the tracking.
                String sMicros = "0";
                String sCurrency = "USD";
                if (m_InAppBillingInventory != null)
                {
                    SkuDetails rSkuDetails = m_InAppBillingInventory.getSkuDetails(purchase.getSku());
                    JSONObject rDetailsJson = new JSONObject(rSkuDetails.getJson());

                    long nMicros = rDetailsJson.optLong("price_amount_micros");
                    // Micros are divided by one million in float, so 1990000 gives "1.99".
                    sMicros = Float.toString(nMicros / 1000000f);
                    sCurrency = rDetailsJson.optString("price_currency_code");
                }

                HashMap<String, String> rEventValues = new HashMap<String, String>();
                rEventValues.put("af_content_type", "category_a");
                rEventValues.put("af_content_id", purchase.getSku());

                AppsFlyerLib.validateAndTrackInAppPurchase(
                        m_Instance.getApplicationContext(),"YOUR_GOOGLE_PLAY_LICENSE_KEY",
                        purchase.getSignature(),
                        purchase.getOriginalJson(),
                        sMicros,
                        sCurrency,
                        rEventValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // A successful consume removes the purchase from the unvalidated map; a failed one leaves
        // it there and logs the error.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i("Billing", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (m_InAppBillingHelper == null) return;

            if (result.isSuccess()) {
                GetInstance().RemoveValidPurchase(purchase);
                Log.i("Billing", "Consumption successful. Provisioning.");
            } else {
                Log.e("Billing", "Error while consuming: " + result);
            }
            Log.i("Billing", "End consumption flow.");
        }
    };

    /**
     * Native code's product ID list is posted to the main-looper handler; it is the step that
     * starts billing setup.
     */
    public static void GetInAppProductIdentifiers(final String[] sProductIDs) {
        Message msg = Message.obtain();
        msg.obj = new GetInAppProductIdMsg(sProductIDs);
        GetMainThreadHandler().sendMessage(msg);
    }
    /**
     * Stores the SKU list and starts asynchronous helper setup; when setup succeeds, an inventory
     * query with details runs for those SKUs. If startSetup throws, the detail list from an
     * earlier query, if any, is sent to native code again.
     */
    public void GetInAppProducts(GetInAppProductIdMsg msg) {
        m_InAppProductList = msg.m_ProductList;

        try {
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            m_InAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.i("Billing", "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e("Billing", "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    // if we were disposed of in the meantime, quit.
                    if (m_InAppBillingHelper == null) return;
                    Log.i("Billing", "Setup successful. Querying inventory.");

                    String[]     sProdList = GetInstance().GetInAppProductList();
                    // A null product list queries zero SKUs.
                    int          nCount    = (sProdList != null ? sProdList.length : 0);
                    ArrayList<String> ItemSkus  = new ArrayList<String>();

                    for (int i = 0; i < nCount; i++) {
                        String sGoogleProdID = sProdList[i];
                        ItemSkus.add(sGoogleProdID);
                        Log.i("Billing", "Product ID: " + sGoogleProdID);
                    }

                    try {
                        // The true argument asks for SKU details as well as owned purchases.
                        m_InAppBillingHelper.queryInventoryAsync(true, ItemSkus, m_GotInventoryListener);
                    }catch (IllegalStateException e) {
                        Log.e("Billing", e.getMessage());
                    }
                }
            });
        }catch (Exception e) {
            Log.i("Billing", e.getMessage());

            if (m_InAppProductDetailList != null) {
                IABProductListReceived(m_InAppProductDetailList);
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Saves the inventory for price lookups. Each owned purchase of a listed SKU is sent to
        // native code and recorded as unvalidated, since it was never consumed. Details are
        // gathered in list order, and SKUs without details are left out: for [a, b] where b is
        // unknown, one JSON string is sent.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i("Billing", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (m_InAppBillingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("Billing", "Failed to query inventory: " + result);
                return;
            }

            Log.i("Billing", "Query inventory was successful.");

            m_InAppBillingInventory = inventory;
            String[] sProdList = GetInstance().GetInAppProductList();
            int      nCount = (sProdList != null ? sProdList.length : 0);
            List<String> jsonDetailsList = new ArrayList<String>();

            for (int i = 0; i < nCount; i++) {
                Purchase purchase = inventory.getPurchase(sProdList[i]);
                if (purchase != null) {
                    NativePerformPayment(purchase.getOriginalJson());
                    AddUnvalidatedPurchase(purchase.getOrderId(), purchase);
                    Log.i("Billing", "Send Unconsumed purchase: " + purchase.getOrderId() + "to Server.");
                }

                SkuDetails skuDetail = inventory.getSkuDetails(sProdList[i]);

                if(skuDetail !=null) {
                    jsonDetailsList.add(skuDetail.getJson());
                }
            }
            String[] jsonDetailsArray = new String[jsonDetailsList.size()];
            jsonDetailsList.toArray(jsonDetailsArray);
            GetInstance().SetInAppProductDetailList(jsonDetailsArray);
            Log.i("Billing", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Slave ones for Google Plus login handling
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if(m_GPlusSolver != null) {
            m_GPlusSolver.HandleOnConnectionFailed(this, result);
        }
    }
    @Override
    public void onConnected(Bundle connectionHint) {
        if(m_GPlusSolver != null) {
            m_GPlusSolver.HandleOnConnected(connectionHint);
        }
    }
    @Override
    public void onDisconnected() {
        if(m_GPlusSolver != null) {
            m_GPlusSolver.HandleOnDisconnected();
        }
    }
}
