// Stand-in for com.facebook.SessionState (Facebook SDK for Android 3.x): the state a Session is in.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
