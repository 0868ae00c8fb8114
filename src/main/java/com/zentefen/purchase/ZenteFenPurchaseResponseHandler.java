/*
 * The observer lives in one static slot. register replaces it, unregister clears it only if it
 * holds the given observer, and every response is dropped while the slot is empty. Three of the
 * four entry points copy the slot into a local and post to that observer's Handler, so a later
 * unregister does not stop a post already queued. The buy page alone is started directly on the
 * calling thread.
 */
package com.zentefen.purchase;

import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands what Google Play's legacy billing (v2) answers on to the registered observer, through the
 * observer's Handler.
 */
public class ZenteFenPurchaseResponseHandler {

    private static ZenteFenPurchaseObserver sPurchaseObserver;

    public static void register(ZenteFenPurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static void unregister(ZenteFenPurchaseObserver observer) {
        // The identity check stops an older observer's unregister from removing a newer one that
        // was registered after it.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static void checkBillingSupportedResponse(final boolean supported) {
        // The static is read once so the null check and the post use the same observer, even if
        // the slot changes in between.
        final ZenteFenPurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            // No Handler is used here; the buy page starts from whatever thread delivered the
            // billing response.
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    static void responseCodeReceived(final ZenteFenBillingService.RequestPurchase request,
            final ZenteFenPurchaseConsts.ResponseCode responseCode) {
        final ZenteFenPurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    // The market's PURCHASE_STATE_CHANGED report: the signed data as a whole, then each order.
    static void purchaseResponse(final String signedData, final String signature) {
        final ZenteFenPurchaseObserver observer = sPurchaseObserver;
        if (observer == null) {
            return;
        }
        observer.mHandler.post(new Runnable() {

            @Override
            public void run() {
                observer.onPurchaseStateChange(signedData, signature);
                try {
                    // For example, {"orders":[{"productId":"gem","purchaseState":0}]} gives one
                    // call with PURCHASED, item gem, quantity 1, purchaseTime 0 and a null
                    // payload. With no "orders" array there are no per-order calls. An order
                    // missing productId or purchaseState throws and ends the loop, so later orders
                    // are skipped.
                    JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
                    for (int i = 0; orders != null && i < orders.length(); i++) {
                        JSONObject order = orders.getJSONObject(i);
                        observer.onPurchaseStateChange(
                                ZenteFenPurchaseConsts.PurchaseState.valueOf(order.getInt("purchaseState")),
                                order.getString("productId"), 1, order.optLong("purchaseTime"),
                                order.optString("developerPayload", null));
                    }
                } catch (JSONException e) {
                }
            }
        });
    }
}
