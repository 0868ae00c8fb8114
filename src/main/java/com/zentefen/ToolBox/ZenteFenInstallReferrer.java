/*
 * Keeps the referrer string from an install broadcast in private SharedPreferences and later
 * parses it into a map of URL-decoded key=value pairs.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives Google Play's install referrer (com.android.vending.INSTALL_REFERRER) and keeps it.
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver {

    private static final String SP_NAME = "ZenteFenInstallReferrer";

    private static final String SP_KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // commit writes synchronously, so the value is stored before onReceive returns. A
            // broadcast without the extra leaves any earlier value in place.
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                    .putString(SP_KEY_REFERRER, referrer).commit();
        }
    }

    /**
     * The kept referrer's URL-decoded key=value pairs; empty before any referrer came.
     */
    public static Map<String, String> getInstallReferrerValues(Context context) {
        Map<String, String> values = new HashMap<String, String>();
        String referrer = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(SP_KEY_REFERRER, "");
        // With nothing stored, the default "" splits into one empty piece with no '=', so the map
        // comes back empty. For example, "utm_source=a&utm_medium=b%20c" gives utm_source→a and
        // utm_medium→"b c".
        for (String pair : referrer.split("&")) {
            int pos = pair.indexOf('=');
            // pos > 0 drops pieces with no '=' and pieces with an empty key such as "=x". A
            // repeated key keeps its last value.
            if (pos > 0) {
                try {
                    values.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"),
                            URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return values;
    }
}
