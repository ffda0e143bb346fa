/*
 * Wraps the binding to the billing service and every call made through it. startSetup binds the
 * service and sets mSetupDone once the service has connected and reported in-app support; queries,
 * purchases and consumption check that flag first and throw while it is clear. Inventory queries
 * and consumption each run on a new thread and post their listener call through mMainHandler. A
 * purchase spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, which the activity must call from its result callback, reads them back and
 * clears the listener. dispose unbinds and resets this state.
 */
package com.galrotix.Billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3: binds it, checks in-app billing is
 * supported, queries owned purchases and SKU details off the main thread, runs the purchase flow
 * and consumes purchases. Every purchase must carry a valid signature for the app's public key;
 * one that does not is refused. Listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Passed with every service call; setup ends with the service's code when isBillingSupported
     * rejects this version for in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used when no billing service can be found or bound, not only when the service returns
     * it.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own failures.
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Largest number of SKUs sent in one getSkuDetails request; longer lists are split into
     * batches of this size.
     */
    private static final int SKU_DETAILS_PER_CALL = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so listener calls posted from worker threads run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * Set only after the service has connected and confirmed billing support; cleared by dispose.
     */
    private boolean mSetupDone = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code of the pending purchase flow; it only matters while mPurchaseListener is
     * non-null.
     */
    private int mRequestCode;
    /**
     * Set when a purchase screen is started; cleared when its result is handled, when sending the
     * intent fails, or by dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to an activity
        // passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the billing service and checks in-app billing support; the listener gets the
     * outcome. Throws IllegalStateException when setup is already done.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the intent to the Play Store package, because binding a service through an
        // implicit intent is refused on current Android.
        serviceIntent.setPackage("com.android.vending");
        // Checks that some service answers the intent before binding; when none does, the listener
        // is called at once on the calling thread.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // ServiceConnection callbacks run on the main thread, so on this path the setup
                // listener is called there.
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Any nonzero code ends setup with that code and leaves mSetupDone false, so
                    // other operations keep throwing.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener can start a query straight away.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // No connection callback will come, so the connection object is dropped here and
            // dispose does not try to unbind it.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Later operations throw until startSetup succeeds again.
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // A purchase result arriving after dispose then makes handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Reads owned purchases, and with querySkuDetails the details of the owned SKUs and moreSkus,
     * on a worker thread; the listener gets the inventory on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Throws on the caller's thread before any worker thread starts.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // SKU details are read only when purchases were read successfully.
                    int response = queryPurchases(inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // On failure the listener gets null, even if some purchases or details were
                // already added.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // The first page is requested with a null token, and each later page with the token
            // that the previous page returned.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists must be present; a missing list counts as a bad response for the whole
            // query.
            if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < dataList.size(); i++) {
                // The Purchase is built before verification, so purchase JSON without productId
                // throws JSONException and ends the whole query as a bad response.
                Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                // Purchases that fail verification are logged and left out of the inventory,
                // without failing the query.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(purchase);
                } else {
                    logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                }
            }
            // A missing or empty token means the last page has been read.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the owned SKUs and adds each extra SKU not already listed, so no SKU is
        // requested twice.
        ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // Example: 45 SKUs give three requests, for indices 0 to 19, 20 to 39 and 40 to 44.
        for (int i = 0; i < skus.size(); i += SKU_DETAILS_PER_CALL) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_PER_CALL, skus.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            // The first failing batch ends the query; details from earlier batches stay in an
            // inventory that the caller then discards.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList == null) return IABHELPER_BAD_RESPONSE;
            for (String json : detailsList) {
                // Details for a SKU that appears again replace the earlier entry.
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Gets a buy intent for the SKU and starts Play's purchase screen for result; the result comes
     * back through handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so handleActivityResult can match the result
            // whenever it arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Play's screen reports back through the activity's result callback, which must pass
            // the data on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // No screen was started, so no result will come and the pending listener is dropped.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns true when the result belongs to the running purchase flow, which it then ends:
     * the listener gets the purchase if Play returned one with a valid signature.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving with no flow pending, are left for the
        // caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result is ignored and the listener may
        // start a new flow.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first, so a cancelled flow reports cancellation even when data
        // is null.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // The response code travels in the result extras; when it is absent, getResponseCode
            // treats it as OK.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsed before verifying so the SKU can go into the failure message; JSON
                    // that cannot be parsed ends as a bad response.
                    purchase = new Purchase(purchaseData, dataSignature);
                    if (verifyPurchase(purchaseData, dataSignature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                "Signature verification failed for sku " + purchase.getSku());
                        // A purchase that fails verification never reaches the listener.
                        purchase = null;
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    purchase = null;
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase by its token on a worker thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                // An empty token, which is also what Purchase stores when the JSON has none, is
                // reported without calling the service.
                if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        // Here the response code is the return value, not a bundle.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                    }
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The same purchase object is handed back so the listener can tell which
                        // purchase was consumed.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    // The service sends the response code as an Integer or a Long; a missing one means OK.
    private int getResponseCode(Bundle b) {
        Object o = (b != null ? b.get("RESPONSE_CODE") : null);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        // Any other type counts as a bad response.
        logError("Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    // True only when the signature is a valid SHA1withRSA signature of the data under the app's key.
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty key, data or signature fails without any verification being attempted.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            logError("Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is decoded from base64 into an X.509-encoded RSA public key on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the raw string
            // must be passed, never a re-serialized copy.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true, ...); errors are logged
        // regardless.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    private void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
