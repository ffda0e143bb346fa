/*
 * Stand-in for Google Play's in-app billing service (version 3): it holds a product catalog and
 * owned purchases that its caller sets, answers the service calls from them, and plays Play's
 * purchase screen. The screen answers unpaid (a user cancel) unless the caller approved that SKU;
 * an approved purchase comes back owned and signed with this stand-in's own RSA key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static class Owned {
        String orderId, token, json, signature;
    }

    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();
    private final Map<String, Owned> mOwned = new LinkedHashMap<String, Owned>();
    private final Set<String> mApproved = new HashSet<String>();
    private final List<String> mConsumedOrders = new ArrayList<String>();
    private String mScreenSku, mScreenPayload, mScreenPackage;
    private int mNextOrder = 1;

    public InAppBillingService(Context context) {
        mContext = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            // A fresh key pair is made for each instance, not the app's Play licence key, so only
            // this instance's public key verifies its signatures.
            mKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts a product in the catalog. */
    public synchronized void addProduct(String sku, String title, long priceMicros, String currency) {
        try {
            // The price string is the amount with two decimals followed by the currency code:
            // 990000 micros in USD give "0.99 USD". Play instead gives a localized price string
            // with a currency symbol.
            mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1000000.0, currency))
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                    .put("title", title).put("description", "").toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes the app own an unconsumed purchase of the SKU, signed with this stand-in's key. */
    public synchronized void addOwnedPurchase(String sku, String orderId) {
        own(sku, orderId, mContext.getPackageName(), "");
    }

    /** The caller's approval (payment) for the next purchase screen of this SKU. */
    public synchronized void approve(String sku) {
        mApproved.add(sku);
    }

    /** Order ids of the purchases consumed so far. */
    public synchronized List<String> getConsumedOrders() {
        return new ArrayList<String>(mConsumedOrders);
    }

    /**
     * Closes the purchase screen of the last buy intent and gives what it returns to the app's
     * onActivityResult: a user cancel, or, if approved, the purchase it now owns.
     */
    public synchronized Instrumentation.ActivityResult closePurchaseScreen() {
        if (mScreenSku == null) throw new IllegalStateException("No purchase screen open");
        String sku = mScreenSku;
        mScreenSku = null;
        if (!mApproved.remove(sku)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        }
        Owned p = own(sku, "GPA.0000-" + mNextOrder++, mScreenPackage, mScreenPayload);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", p.json)
                .putExtra("INAPP_DATA_SIGNATURE", p.signature));
    }

    private Owned own(String sku, String orderId, String packageName, String payload) {
        Owned p = new Owned();
        p.orderId = orderId;
        p.token = "token." + orderId;
        try {
            p.json = new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", payload)
                    .put("purchaseToken", p.token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKeys.getPrivate());
            signer.update(p.json.getBytes("UTF-8"));
            p.signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        mOwned.put(sku, p);
        return p;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is answered with OK. Play on version 3 also answers OK for "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mCatalog.containsKey(sku)) details.add(mCatalog.get(sku));
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!mCatalog.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (mOwned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            mScreenSku = sku;
            mScreenPayload = developerPayload;
            mScreenPackage = packageName;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, Owned> e : mOwned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue().json);
            signatures.add(e.getValue().signature);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, Owned> e : mOwned.entrySet()) {
            if (e.getValue().token.equals(purchaseToken)) {
                mOwned.remove(e.getKey());
                mConsumedOrders.add(e.getValue().orderId);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
