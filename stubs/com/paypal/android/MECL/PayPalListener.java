// Stand-in for PayPal MECL's PayPalListener (com.paypal.android.MECL): the two callbacks of a device
// reference token request, which PurchaseLayout implements.
package com.paypal.android.MECL;

public interface PayPalListener {
    void receivedDeviceReferenceToken(String token);

    void couldNotFetchDeviceReferenceToken();
}
