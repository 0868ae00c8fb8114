/*
 * Writes one warning-level log line that joins the package name, version name and message with
 * spaces.
 */
package com.zentefen.ToolBox;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void sendDebugLog(String packageName, String versionName, String message) {
        Log.w(TAG, packageName + " " + versionName + " " + message);
    }
}
