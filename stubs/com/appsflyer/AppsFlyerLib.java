// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): attribution is not here; it keeps the dev
// key, the customer user ID and each tracked event (for tests: getAppsFlyerKey(), getCustomerUserId(),
// getTrackedEvents()) and writes one android.util.Log line (tag "AppsFlyer") for each call.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method is static and runs at once on the caller's thread; trackEvent records a copy of the
 * values, so later changes to the caller's map leave recorded events unchanged.
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    public static final class TrackedEvent {
        public final String name;
        public final Map<String, Object> values;

        TrackedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static String sAppsFlyerKey;

    private static String sCustomerUserId;

    private static final List<TrackedEvent> sTrackedEvents = new ArrayList<TrackedEvent>();

    public static void setAppsFlyerKey(String key) {
        sAppsFlyerKey = key;
        Log.i(TAG, "setAppsFlyerKey " + key);
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "sendTracking " + context.getPackageName() + " key=" + sAppsFlyerKey);
    }

    public static void setCustomerUserId(String id) {
        sCustomerUserId = id;
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        sTrackedEvents.add(new TrackedEvent(eventName, new HashMap<String, Object>(eventValues)));
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public static void onActivityPause(Activity activity) {
        Log.i(TAG, "onActivityPause " + activity.getClass().getName());
    }

    public static void onActivityResume(Activity activity) {
        Log.i(TAG, "onActivityResume " + activity.getClass().getName());
    }

    public static String getAppsFlyerKey() {
        return sAppsFlyerKey;
    }

    public static String getCustomerUserId() {
        return sCustomerUserId;
    }

    public static List<TrackedEvent> getTrackedEvents() {
        return sTrackedEvents;
    }
}
