package com.zentefen.sevens.Data;

import android.util.Log;

/**
 * The player's data that the game engine shares. The engine's scenes are not here: what would go to
 * them is written to the log.
 */
public class ProfileData {

    private static final String TAG = "ProfileData";

    private static String sSessionKey = "";

    public static String getSessionKey() {
        return sSessionKey;
    }

    // Set by the engine at the game's login.
    public static void setSessionKey(String sessionKey) {
        sSessionKey = sessionKey;
    }

    public static void setTMoney(long tmoney) {
        Log.i(TAG, "setTMoney " + tmoney);
    }

    public static void postNotificationMessage(String message) {
        Log.i(TAG, "postNotificationMessage " + message);
    }

    public static void postNotificationMessageWithValue(String message, String value) {
        Log.i(TAG, "postNotificationMessageWithValue " + message + " " + value);
    }

    public static void goQuickPlay() {
        Log.i(TAG, "goQuickPlay");
    }
}
