/*
 * Stand-in for Play Billing's older SkuDetails, read from its JSON as the real class does. The
 * billing stand-in never hands one out; the SDK still sells one when given it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    /** Fields: productId, type, price, price_amount_micros, price_currency_code. */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    /** One of BillingClient.ProductType. */
    public String getType() {
        return json.optString("type");
    }

    /** The formatted price, e.g. "$0.99". */
    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
