package com.zentefen.ToolBox;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 strings, without line breaks. Map type false is the standard map ("+" and "/"), true
 * the URL-safe map ("-" and "_").
 */
public class Base64Coder {

    private static int sFlags = Base64.NO_WRAP;

    public static void setMapType(boolean urlSafe) {
        sFlags = urlSafe ? (Base64.NO_WRAP | Base64.URL_SAFE) : Base64.NO_WRAP;
    }

    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), sFlags);
    }

    public static String decodeString(String s) {
        return new String(Base64.decode(s, sFlags), Charset.forName("UTF-8"));
    }
}
