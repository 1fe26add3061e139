/*
 * Reads and writes strings in one private preferences file, opened again from the SDK activity on
 * each call. Writes use apply(), which updates memory at once and the disk later, so a read right
 * after a write already sees the new value.
 */
package com.torbenix.ejoysdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK-wide key-value store (SharedPreferences of the SDK's activity context).
 */
public class EjoyPreference {

    private static final String PREFS_NAME = "ejoysdk_preference";

    private static SharedPreferences prefs() {
        return EjoySDK.getInstance().getCtx().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
