/*
 * Reads and writes values in one private SharedPreferences file named config, with typed helpers
 * for strings, booleans and the shakeVoice integer. Every write uses commit(), which blocks the
 * calling thread until the write finishes. Its boolean result is ignored.
 */
package com.jaldavo.express.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void setShakeVoice(Context context, int value) {
        getPrefs(context).edit().putInt("shakeVoice", value).commit();
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getShakeVoice(Context context) {
        // Returns 0 when no value has been stored.
        return getPrefs(context).getInt("shakeVoice", 0);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }
}
