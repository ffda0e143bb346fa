package com.galrotix.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing service returns them (id, price, title ...), kept as JSON.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;

    SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    String getSku() { return mSku; }
    public String getJson() { return mJson; }
}
