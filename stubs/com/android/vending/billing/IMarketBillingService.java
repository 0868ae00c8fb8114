/*
 * Stand-in for Google Play's legacy in-app billing service v2 (the AIDL interface
 * com.android.vending.billing.IMarketBillingService): sendBillingRequest(Bundle) only.
 * No Google Play answers the bind here, so Stub.asInterface hands back the stand-in store
 * (StubGooglePlay), which answers unpaid.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub {

        // Whatever binder the bind gave (Robolectric gives null), the stand-in store answers.
        public static IMarketBillingService asInterface(IBinder obj) {
            return StubGooglePlay.sStore;
        }
    }
}
