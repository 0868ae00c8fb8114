package com.zentefen.sevens.Communication;

import android.content.Context;
import android.net.Uri;

import com.zentefen.sevens.android.R;

/**
 * The portal's settings (res/values/settings.xml): its host and whether it asks for a PayPal device
 * reference token.
 */
public class GetHost {

    private static String sPortalHost = null;

    private final int mNeedDrt;

    public GetHost(Context context) {
        sPortalHost = context.getString(R.string.zentefen_portal_host);
        mNeedDrt = context.getResources().getInteger(R.integer.zentefen_need_drt);
    }

    public int getNeedDrt() {
        return mNeedDrt;
    }

    // Puts the portal host in place of the URL's host.
    public static String getChangeUrl(String url) {
        if (sPortalHost == null) {
            return url;
        }
        return Uri.parse(url).buildUpon().encodedAuthority(sPortalHost).build().toString();
    }
}
