// Stand-in for com.facebook.FacebookRequestError (Facebook SDK for Android 3.x): the error a Graph API
// request answered with.
package com.facebook;

public class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{errorCode: " + mErrorCode + ", errorType: " + mErrorType
                + ", errorMessage: " + mErrorMessage + "}";
    }
}
