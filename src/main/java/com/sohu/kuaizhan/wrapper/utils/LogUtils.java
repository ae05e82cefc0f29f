/*
 * Writes debug logs under a fixed tag; String.valueOf logs a null message as "null".
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "kuaizhan";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
