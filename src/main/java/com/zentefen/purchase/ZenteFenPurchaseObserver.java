package com.zentefen.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

/**
 * What the store hears from Google Play's legacy billing (v2). The callbacks run through the
 * given Handler; the Activity shows the market's buy page.
 */
public abstract class ZenteFenPurchaseObserver {

    private final Activity mActivity;

    final Handler mHandler;

    public ZenteFenPurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    // One order of the market's signed data.
    public abstract void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState,
            String itemId, int quantity, long purchaseTime, String developerPayload);

    // The market's signed data and its signature, as the market reported them.
    public abstract void onPurchaseStateChange(String signedData, String signature);

    public abstract void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
            ZenteFenPurchaseConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
            ZenteFenPurchaseConsts.ResponseCode responseCode);

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
        }
    }
}
