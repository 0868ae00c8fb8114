/*
 * Stand-in for Google Play's in-app billing service v3 (the AIDL interface
 * com.android.vending.billing.IInAppBillingService): only the calls ZenteFenIabHelper makes.
 * No Google Play answers the bind here, so Stub.asInterface hands back the stand-in store
 * (StubGooglePlay), which answers unpaid.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub {

        // Whatever binder the bind gave (Robolectric gives null), the stand-in store answers.
        public static IInAppBillingService asInterface(IBinder obj) {
            return StubGooglePlay.sStore;
        }
    }
}
