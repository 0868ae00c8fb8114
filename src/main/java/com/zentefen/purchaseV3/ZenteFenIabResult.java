package com.zentefen.purchaseV3;

/**
 * The result of an in-app billing operation: Google Play's response code (0 is OK) or the
 * helper's own negative code, with a message.
 */
public class ZenteFenIabResult {

    private int mResponse;

    private String mMessage;

    public ZenteFenIabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
