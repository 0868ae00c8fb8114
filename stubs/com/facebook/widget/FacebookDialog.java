// Stand-in for com.facebook.widget.FacebookDialog (Facebook SDK for Android 3.x): the native share dialog of
// the Facebook app. The app is not installed unless a test says so with setAppInstalledForTest. present()
// starts nothing; it gives a PendingCall (request code 0xface, its request intent's extras hold the share
// fields "name", "caption", "description", "link", "picture") that a test takes with takePresentedForTest.
// The dialog's result Bundle (the extras of the result Intent) holds "didComplete" (boolean) and "postId"
// (String).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
    private static final int REQUEST_CODE = 0xface;
    private static boolean sAppInstalled = false;
    private static PendingCall sPresented = null;

    private final Bundle mParams;

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {
        private final int mRequestCode;
        private final Intent mRequestIntent;

        PendingCall(int requestCode, Intent requestIntent) {
            mRequestCode = requestCode;
            mRequestIntent = requestIntent;
        }

        public int getRequestCode() {
            return mRequestCode;
        }

        public Intent getRequestIntent() {
            return mRequestIntent;
        }
    }

    public static class ShareDialogBuilder {
        private final Bundle mParams = new Bundle();

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            mParams.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            mParams.putString("caption", caption);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            mParams.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            mParams.putString("link", link);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            mParams.putString("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(mParams);
        }
    }

    private FacebookDialog(Bundle params) {
        mParams = params;
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return sAppInstalled;
    }

    public PendingCall present() {
        sPresented = new PendingCall(REQUEST_CODE, new Intent().putExtras(mParams));
        return sPresented;
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean("didComplete", false);
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString("postId");
    }

    /** Test only: says whether the Facebook app (and so the native share dialog) is installed. */
    public static void setAppInstalledForTest(boolean installed) {
        sAppInstalled = installed;
    }

    /** Test only: the PendingCall last given by present(), or null; clears it. */
    public static PendingCall takePresentedForTest() {
        PendingCall presented = sPresented;
        sPresented = null;
        return presented;
    }
}
