// Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar): push is not here; it only
// reads the registration ID the GCM client keeps in its SharedPreferences "com.google.android.gcm"
// under "regId" ("" when the device never registered).
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";

    private static final String PROPERTY_REG_ID = "regId";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
