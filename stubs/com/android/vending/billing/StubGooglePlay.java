/*
 * Stand-in for Google Play, the store behind both billing services: one store that answers
 * IInAppBillingService (v3) and IMarketBillingService (v2). Billing is supported, it sells nothing
 * a test did not add, owns nothing, and a purchase request ends unpaid (user cancelled). Only a
 * test's own call (the static ...ForTest methods, for tests only) adds a product, owns a purchase
 * or makes a purchase pay; nothing in the app calls them. It signs nothing for real: a
 * "signature" is the Base64 of the data's SHA-256.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubGooglePlay implements IInAppBillingService, IMarketBillingService {

    static final StubGooglePlay sStore = new StubGooglePlay();

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    // sku -> Google Play's SKU details JSON
    private static final Map<String, String> sProducts = new LinkedHashMap<String, String>();

    // purchase token -> {sku, purchase JSON, signature}
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();

    // set by payNextPurchaseForTest: the next purchase pays
    private static Context sPayContext;

    private static boolean sV3Unsupported;

    private static Intent sAnswer;

    private static long sNextId = 1;

    private StubGooglePlay() {
    }

    /** For tests only: the store sells this product. */
    public static void addProductForTest(String sku, String price, String currencyCode,
            long priceAmountMicros) {
        JSONObject details = new JSONObject();
        try {
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", price);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            details.put("title", sku);
            details.put("description", "");
        } catch (JSONException e) {
        }
        sProducts.put(sku, details.toString());
    }

    /**
     * For tests only: the next purchase request of a product the store sells pays. A v3 purchase
     * then keeps Google Play's answer for takeAnswerForTest; a v2 purchase is reported by the
     * PURCHASE_STATE_CHANGED broadcast, sent with this context.
     */
    public static void payNextPurchaseForTest(Context context) {
        sPayContext = context;
    }

    /** For tests only: the store owns a purchase of this app (v3); returns its purchase token. */
    public static String ownPurchaseForTest(Context context, String sku, String developerPayload) {
        return own(context.getPackageName(), sku, developerPayload);
    }

    /** For tests only: v3 billing is not supported (v3 setup fails); v2 still is. */
    public static void makeV3BillingUnsupportedForTest() {
        sV3Unsupported = true;
    }

    /**
     * For tests only: Google Play's answer to the last paid v3 purchase (the Intent the buy page
     * returns to onActivityResult with RESULT_OK), or null; it is handed out once.
     */
    public static Intent takeAnswerForTest() {
        Intent answer = sAnswer;
        sAnswer = null;
        return answer;
    }

    /** For tests only: back to the unpaid store that sells and owns nothing. */
    public static void resetForTest() {
        sProducts.clear();
        sOwned.clear();
        sPayContext = null;
        sV3Unsupported = false;
        sAnswer = null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return sV3Unsupported ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (sProducts.containsKey(sku)) {
                details.add(sProducts.get(sku));
            }
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle response = response(answerPurchase(sku));
        if (response.getInt("RESPONSE_CODE") == RESULT_OK) {
            Context context = sPayContext;
            sPayContext = null;
            String[] purchase = sOwned.get(own(packageName, sku, developerPayload));
            sAnswer = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[1])
                    .putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
            response.putParcelable("BUY_INTENT", buyPage(context, packageName));
        }
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : sOwned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response(RESULT_OK);
        }
        if (!"REQUEST_PURCHASE".equals(method)) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = response(answerPurchase(request.getString("ITEM_ID")));
        response.putLong("REQUEST_ID", sNextId++);
        if (response.getInt("RESPONSE_CODE") == RESULT_OK) {
            Context context = sPayContext;
            sPayContext = null;
            response.putParcelable("PURCHASE_INTENT", buyPage(context, packageName));
            JSONObject signedData = new JSONObject();
            try {
                signedData.put("nonce", new Random().nextLong());
                signedData.put("orders", new JSONArray().put(order(packageName,
                        request.getString("ITEM_ID"), request.getString("DEVELOPER_PAYLOAD"))));
            } catch (JSONException e) {
            }
            String data = signedData.toString();
            context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .setPackage(packageName)
                    .putExtra("inapp_signed_data", data)
                    .putExtra("inapp_signature", sign(data)));
        }
        return response;
    }

    // 4 when the store does not sell the sku, else 1 (user cancelled) unless a test made it pay.
    private static int answerPurchase(String sku) {
        if (!sProducts.containsKey(sku)) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        return sPayContext == null ? RESULT_USER_CANCELED : RESULT_OK;
    }

    private static Bundle response(int responseCode) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", responseCode);
        return response;
    }

    private static PendingIntent buyPage(Context context, String packageName) {
        return PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)), PendingIntent.FLAG_IMMUTABLE);
    }

    private static JSONObject order(String packageName, String sku, String developerPayload) {
        JSONObject order = new JSONObject();
        try {
            order.put("orderId", "GPA.STANDIN-" + sNextId++);
            order.put("packageName", packageName);
            order.put("productId", sku);
            order.put("purchaseTime", System.currentTimeMillis());
            order.put("purchaseState", 0);
            order.put("developerPayload", developerPayload);
        } catch (JSONException e) {
        }
        return order;
    }

    // Records an owned v3 purchase with a fresh token; returns the token.
    private static String own(String packageName, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        JSONObject order = order(packageName, sku, developerPayload);
        try {
            order.put("purchaseToken", token);
        } catch (JSONException e) {
        }
        String data = order.toString();
        sOwned.put(token, new String[] { sku, data, sign(data) });
        return token;
    }

    private static String sign(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
