// Stand-in for PayPal MECL (com.paypal.android.MECL.PayPal): PayPal is not here, so a device reference
// token request answers couldNotFetchDeviceReferenceToken(), unless a test gave a token with
// PayPal.testSetDeviceReferenceToken(token), which the next request hands out once.
package com.paypal.android.MECL;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PayPal {

    private static PayPal sInstance;

    private static String sTestToken;

    private String mLanguage;

    /**
     * For tests only: the next token request receives this token.
     */
    public static void testSetDeviceReferenceToken(String token) {
        sTestToken = token;
    }

    public static PayPal fetchDeviceReferenceTokenWithAppID(Context context, String appId, int server,
            final PayPalListener listener) {
        if (sInstance == null) {
            sInstance = new PayPal();
        }
        final String token = sTestToken;
        sTestToken = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (token == null) {
                    listener.couldNotFetchDeviceReferenceToken();
                }
                else {
                    listener.receivedDeviceReferenceToken(token);
                }
            }
        });
        return sInstance;
    }

    public static PayPal getInstance() {
        return sInstance;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }
}
