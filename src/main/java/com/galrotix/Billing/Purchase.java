/*
 * Parses the purchase JSON once, in the constructor, into order id, SKU and token. The raw JSON
 * and the signature are kept exactly as received.
 */
package com.galrotix.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service returns it: the purchase JSON and its signature.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        // getString throws JSONException when productId is missing, so no purchase can be built
        // without a SKU; a missing orderId becomes an empty string.
        mSku = o.getString("productId");
        // Reads token, falls back to purchaseToken, and ends with an empty string when neither
        // exists; consumeAsync refuses an empty token.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
