/*
 * Every request goes through BillingRequest.runRequest, which runs it at once on a connected
 * service or binds and queues it; onServiceConnected then drains the queue in order. All requests
 * share the outer object's state: the context, the bound flag, the service stub and the pending
 * queue. setContext must come before any request, and unbind undoes both the receiver registration
 * and the binding.
 */
package com.zentefen.purchase;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.LinkedList;

/**
 * Google Play's legacy in-app billing (v2): binds the market's billing service and sends it the
 * store's requests; requests made before the service connects wait and run on connect. Each
 * request's response code, and the purchases the market reports by broadcast, go on to
 * ZenteFenPurchaseResponseHandler.
 */
public class ZenteFenBillingService {

    /**
     * The bind intent is pinned to the com.android.vending package, so only that app's billing
     * service can answer it.
     */
    private static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    private static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private Context mContext;

    private IMarketBillingService mService;

    private boolean mBound = false;

    /**
     * Requests made while no service is connected wait here, first in, first out. unbind clears
     * them without running them.
     */
    private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IMarketBillingService.Stub.asInterface(service);
            // mService is checked on each pass because a RemoteException inside a request nulls
            // it. The drain then stops, and the rest stay queued until the next connect.
            while (mService != null && !mPendingRequests.isEmpty()) {
                mPendingRequests.removeFirst().run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the stub is dropped and mBound stays true. Later requests therefore queue
            // instead of binding again, and they wait for the service to reconnect.
            mService = null;
        }
    };

    private BroadcastReceiver mPurchaseStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ZenteFenPurchaseResponseHandler.purchaseResponse(
                    intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        }
    };

    public ZenteFenBillingService() {
    }

    public void setContext(Context context) {
        mContext = context;
        // The purchase-state receiver is registered here, so unbind's unregisterReceiver needs an
        // earlier setContext call.
        context.registerReceiver(mPurchaseStateReceiver,
                new IntentFilter(ACTION_PURCHASE_STATE_CHANGED));
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public void unbind() {
        mContext.unregisterReceiver(mPurchaseStateReceiver);
        // unbindService runs only for a binding that succeeded. Clearing the queue drops requests
        // that never ran, without reporting them.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
        mPendingRequests.clear();
    }

    abstract class BillingRequest {

        // Sends the request now, or when the service connects; false when it cannot go out.
        boolean runRequest() {
            // For example, the first requestPurchase with no connection binds, queues the request
            // and returns true, and the request runs when onServiceConnected drains the queue. If
            // bindService fails, mBound stays false, nothing is queued and the call returns false.
            if (mService != null) {
                run();
                return true;
            }
            if (!mBound) {
                mBound = mContext.bindService(new Intent(MARKET_BILLING_SERVICE_ACTION)
                        .setPackage("com.android.vending"), mConnection,
                        Context.BIND_AUTO_CREATE);
            }
            if (mBound) {
                mPendingRequests.add(this);
            }
            return mBound;
        }

        abstract void run();

        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", mContext.getPackageName());
            return request;
        }

        // The service's answer; when the service is gone, RESULT_SERVICE_UNAVAILABLE.
        Bundle sendRequest(Bundle request) {
            try {
                return mService.sendBillingRequest(request);
            } catch (RemoteException e) {
                mService = null;
                Bundle response = new Bundle();
                // The code is stored as the enum's ordinal, the same form
                // ResponseCode.valueOf(int) reads back.
                response.putInt(RESPONSE_CODE,
                        ZenteFenPurchaseConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal());
                return response;
            }
        }
    }

    class CheckBillingSupported extends BillingRequest {

        @Override
        void run() {
            Bundle response = sendRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
            // Only RESULT_OK counts as supported. Any other code, including the
            // service-unavailable code from a failed call, reports false.
            ZenteFenPurchaseResponseHandler.checkBillingSupportedResponse(
                    response.getInt(RESPONSE_CODE) == ZenteFenPurchaseConsts.ResponseCode.RESULT_OK.ordinal());
        }
    }

    public class RequestPurchase extends BillingRequest {

        final String mProductId;

        final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void run() {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", mProductId);
            // When there is no payload, the key is left out of the request entirely.
            if (mDeveloperPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
            Bundle response = sendRequest(request);
            // The buy page starts only when the market returned a PendingIntent, but the response
            // code is reported either way. valueOf turns an out-of-range code into RESULT_ERROR,
            // and a bundle with no RESPONSE_CODE reads as 0, which is RESULT_OK.
            PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
            if (pendingIntent != null) {
                ZenteFenPurchaseResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            }
            ZenteFenPurchaseResponseHandler.responseCodeReceived(this,
                    ZenteFenPurchaseConsts.ResponseCode.valueOf(response.getInt(RESPONSE_CODE)));
        }
    }

    // Carried by ZenteFenPurchaseObserver.onRestoreTransactionsResponse; the store sends none.
    public class RestoreTransactions {

        RestoreTransactions() {
        }
    }
}
