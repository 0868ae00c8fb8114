/*
 * startSetup binds to the billing service, and on connect it keeps the service only if the service
 * supports billing v3 for in-app items; every other public operation throws until then.
 * launchPurchaseFlow hands the purchase to an Activity and holds the listener until the Activity
 * passes its result to handleActivityResult, and the async flag stays set over that gap. Inventory
 * and consume calls post their work to the main-thread Handler and clear the flag before calling
 * their listener.
 */
package com.zentefen.purchaseV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (v3) for the store: binds Google Play's billing service, buys,
 * consumes and lists items. An async operation makes its service calls later on the main looper
 * and calls its listener there; only one runs at a time (flagEndAsync ends the one under way).
 * The purchase is checked by the portal from its data and signature, so no signature check here.
 */
public class ZenteFenIabHelper {

    private static final int API_VERSION = 3;

    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Reported when bindService fails. The negative codes below come from the helper itself, not
     * from the service.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    private static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private Context mContext;

    /**
     * Because this Handler is on the main looper, async work and its listener callback run on the
     * main thread whatever thread started them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ServiceConnection mServiceConn;

    private IInAppBillingService mService;

    /**
     * flagStartAsync sets this and flagEndAsync clears it. A second start while it is set throws
     * IllegalStateException.
     */
    private boolean mAsyncInProgress = false;

    /**
     * Together with mPurchaseListener, this describes the purchase under way, and
     * handleActivityResult matches against both.
     */
    private int mRequestCode;

    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(ZenteFenIabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results);
    }

    // base64PublicKey is not used: there is no signature check here.
    public ZenteFenIabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding use the application context, which outlives the caller's Activity.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Setup succeeds only on response 0. A RemoteException becomes -1001, and any
                    // non-zero result unbinds through dispose before the listener is told.
                    response = billingService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response == 0) {
                    mService = billingService;
                }
                else {
                    dispose();
                }
                listener.onIabSetupFinished(new ZenteFenIabResult(response,
                        response == 0 ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When bindService returns false no connection callback will come, so the listener is told
        // here with code 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new ZenteFenIabResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // dispose can run more than once; after the first call the null check skips unbinding and
        // only the fields are cleared again.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // After a successful launch the flag stays set until handleActivityResult or flagEndAsync
        // clears it.
        flagStartAsync("launchPurchaseFlow");
        int response;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A non-zero code from getBuyIntent falls through to the failure report below and
            // keeps the service's own value.
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // These are saved before the buy page starts so that handleActivityResult can
                // match its result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        // Every failure path clears the flag and reports a null purchase; for example, a code of 4
        // from getBuyIntent reaches the listener as 4.
        flagEndAsync();
        listener.onIabPurchaseFinished(new ZenteFenIabResult(response, "Unable to buy item"), null);
    }

    // Google Play's answer to the buy page; false when the request code is not that of a purchase
    // under way.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving when no purchase is under way, is
        // returned as false for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // Missing data gives -1002, and a missing RESPONSE_CODE extra reads as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
        ZenteFenPurchase purchase = null;
        // Cancel wins over any code. Next, 0 with a result other than RESULT_OK gives -1006, and
        // only 0 with RESULT_OK parses the purchase. For example, RESULT_OK with code 0 and both
        // extras gives 0 and a purchase, and RESULT_CANCELED gives -1005 even when the code is 0.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        }
        else if (response == 0 && resultCode != Activity.RESULT_OK) {
            response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        }
        else if (response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (purchaseData != null && dataSignature != null) {
                    purchase = new ZenteFenPurchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                }
            } catch (JSONException e) {
            }
            // Missing extras and purchase data that fail to parse both end as -1002 with a null
            // purchase.
            if (purchase == null) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(new ZenteFenIabResult(response,
                response == 0 ? "Success" : "Problem purchasing item."), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The work is posted, not run inline, so the listener is called later on the main thread
        // and never from inside this call.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                ZenteFenInventory inv = new ZenteFenInventory();
                int response = queryInventory(inv, querySkuDetails, moreSkus);
                // The flag is cleared before the listener runs so the listener can start another
                // operation. On a non-zero code the inventory is withheld and null is passed.
                flagEndAsync();
                listener.onQueryInventoryFinished(new ZenteFenIabResult(response,
                        response == 0 ? "Inventory refresh successful." : "Error refreshing inventory."),
                        response == 0 ? inv : null);
            }
        });
    }

    public void consumeAsync(ZenteFenPurchase purchase, OnConsumeFinishedListener listener) {
        // A single purchase is wrapped in a one-item list so both consume forms share one path.
        List<ZenteFenPurchase> purchases = new ArrayList<ZenteFenPurchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    public void consumeAsync(List<ZenteFenPurchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    /**
     * Clears the flag unconditionally; calling it with nothing under way has no other effect.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    private void checkSetupDone(String operation) {
        // mService is set only by a successful setup and is cleared by dispose, a failed setup or
        // a disconnect. Each of those makes the next operation throw here.
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: "
                    + operation);
        }
    }

    // The owned purchases and, when asked, the details of moreSkus; returns the response code.
    private int queryInventory(ZenteFenInventory inv, boolean querySkuDetails, List<String> moreSkus) {
        try {
            // A null continuation token asks the service for the first page of owned purchases.
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, null);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != 0) {
                return response;
            }
            List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read at the same index, one purchase per pair.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inv.addPurchase(new ZenteFenPurchase(ITEM_TYPE_INAPP, purchaseDataList.get(i),
                        signatureList.get(i)));
            }
            // Without querySkuDetails, the owned purchases alone make a success.
            if (!querySkuDetails) {
                return 0;
            }

            Bundle querySkus = new Bundle();
            // putStringArrayList needs an ArrayList, so the list is copied into one; a null
            // moreSkus sends an empty list.
            querySkus.putStringArrayList("ITEM_ID_LIST", moreSkus == null
                    ? new ArrayList<String>() : new ArrayList<String>(moreSkus));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, querySkus);
            response = skuDetails.getInt(RESPONSE_CODE);
            if (response != 0) {
                return response;
            }
            for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new ZenteFenSkuDetails(json));
            }
            return 0;
        } catch (RemoteException e) {
            // A remote failure gives -1001 and a JSON parse failure gives -1002. inv may still
            // hold purchases added before the failure, but the caller passes null for any non-zero
            // code.
            return IABHELPER_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            return IABHELPER_BAD_RESPONSE;
        }
    }

    private void consumeAsyncInternal(final List<ZenteFenPurchase> purchases,
            final OnConsumeFinishedListener singleListener,
            final OnConsumeMultiFinishedListener multiListener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                List<ZenteFenIabResult> results = new ArrayList<ZenteFenIabResult>();
                // Each purchase is consumed by its token in turn, and one failure does not stop
                // the others, so the results line up one-to-one with the purchases.
                for (ZenteFenPurchase purchase : purchases) {
                    int response;
                    try {
                        response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
                                purchase.getToken());
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    results.add(new ZenteFenIabResult(response, (response == 0 ? "Successful consume of sku "
                            : "Error consuming sku ") + purchase.getSku()));
                }
                flagEndAsync();
                if (singleListener != null) {
                    // The single form reads index 0, which the one-item list built by consumeAsync
                    // provides.
                    singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                }
                if (multiListener != null) {
                    multiListener.onConsumeMultiFinished(purchases, results);
                }
            }
        });
    }
}
