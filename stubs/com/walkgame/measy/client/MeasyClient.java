// Stand-in for the Measy carrier billing client (com.walkgame.measy.client.MeasyClient): carrier billing
// is not here, so every transaction ends unpaid with an error message, unless a test called
// MeasyClient.testPayNextTrx(). The end goes to the Activity when it implements OnTrxFinishedListener.
package com.walkgame.measy.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MeasyClient {

    public interface OnTrxFinishedListener {
        void onTrxFinished(boolean paid, String errorMessage);
    }

    public static final String ERROR_NOT_AVAILABLE = "measy_not_available";

    private static boolean sPayNextTrx = false;

    private Activity mActivity;

    /**
     * For tests only: the next transaction ends paid.
     */
    public static void testPayNextTrx() {
        sPayNextTrx = true;
    }

    public MeasyClient(String account, String appKey, String serviceCode, Activity activity) {
        mActivity = activity;
    }

    public void isRequireUI(boolean requireUI) {
    }

    public void executeTrx(String trxNo, double price, String productName, boolean production) {
        final boolean paid = sPayNextTrx;
        sPayNextTrx = false;
        if (!(mActivity instanceof OnTrxFinishedListener)) {
            return;
        }
        final OnTrxFinishedListener listener = (OnTrxFinishedListener) mActivity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                listener.onTrxFinished(paid, paid ? null : ERROR_NOT_AVAILABLE);
            }
        });
    }

    public void release() {
        mActivity = null;
    }
}
