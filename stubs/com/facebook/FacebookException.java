// Stand-in for com.facebook.FacebookException (Facebook SDK for Android 3.x): the SDK's unchecked error.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
