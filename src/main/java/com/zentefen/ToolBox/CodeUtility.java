/*
 * Device helpers: a screen-size test, the Wi-Fi MAC address as text, and a choice of hardware or
 * software layer for a view.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import java.net.NetworkInterface;

public class CodeUtility {

    // A large screen or more.
    public static boolean isPad(Context context) {
        // The mask keeps only the size bits of screenLayout, so both large and extra-large screens
        // compare at or above SCREENLAYOUT_SIZE_LARGE.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The wlan0 interface's address as "aa:bb:cc:dd:ee:ff", null when there is none.
    public static String getWifiMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder address = new StringBuilder();
            for (byte b : mac) {
                if (address.length() > 0) {
                    address.append(':');
                }
                // %02x gives two lowercase hex digits per byte. A byte of -1 becomes ff because %x
                // treats a Byte as unsigned, and 10 becomes 0a.
                address.append(String.format("%02x", b));
            }
            return address.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void setViewLayerTypeHardwareAccelerated(View view, boolean accelerated) {
        // setLayerType exists only from API 11, the level after GINGERBREAD_MR1, so older devices
        // skip the call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            view.setLayerType(accelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
