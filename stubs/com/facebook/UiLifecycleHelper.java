// Stand-in for com.facebook.UiLifecycleHelper (Facebook SDK for Android 3.x): keeps the pending native
// dialog call and completes it from the activity result with the same request code. A test reads what the
// callback was given with takeCompletedForTest.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private static Bundle sCompleted = null;

    private FacebookDialog.PendingCall mPendingCall = null;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (mPendingCall == null || mPendingCall.getRequestCode() != requestCode) {
            return;
        }
        FacebookDialog.PendingCall pendingCall = mPendingCall;
        mPendingCall = null;
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        sCompleted = extras;
        if (callback != null) {
            callback.onComplete(pendingCall, extras);
        }
    }

    /** Test only: the data Bundle last handed to a FacebookDialog.Callback's onComplete, or null; clears it. */
    public static Bundle takeCompletedForTest() {
        Bundle completed = sCompleted;
        sCompleted = null;
        return completed;
    }
}
