package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it (its purchase data JSON and signature). The JSON may be
 * empty: purchases to consume are built from a token and a SKU alone.
 */
public class ZenteFenPurchase {

    private String mItemType;

    private String mSku;

    private String mToken;

    private String mOriginalJson;

    private String mSignature;

    public ZenteFenPurchase(String itemType, String jsonPurchaseInfo, String signature)
            throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        if (jsonPurchaseInfo.length() > 0) {
            JSONObject o = new JSONObject(jsonPurchaseInfo);
            mSku = o.optString("productId");
            mToken = o.optString("purchaseToken");
        }
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
