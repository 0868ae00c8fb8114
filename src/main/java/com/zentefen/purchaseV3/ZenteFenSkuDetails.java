/*
 * Parses a Google Play SKU details JSON string once, in the constructor, into four fields that the
 * getters then return unchanged.
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play's SKU details JSON gives them.
 */
public class ZenteFenSkuDetails {

    private String mSku;

    private String mPrice;

    /**
     * Price in micro-units of the currency: a price of 1.99 is 1990000.
     */
    private long mAmountMicro;

    private String mCurrency;

    /**
     * Missing keys give "" for the strings and 0 for the amount; only text that is not a JSON
     * object makes it throw JSONException.
     */
    ZenteFenSkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mAmountMicro = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getAmountMicro() {
        return mAmountMicro;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
