/*
 * Static getters and setters over one private preferences file named "kuaizhan_wrapper"; writes
 * use apply, so they return before reaching disk while later reads in the same process already see
 * the new value.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的SharedPreferences读写
 */
public class SharedPreferencesUtils {
    private static final String SP_NAME = "kuaizhan_wrapper";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    /**
     * Throws ClassCastException if the key holds a value of another type.
     */
    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }
}
