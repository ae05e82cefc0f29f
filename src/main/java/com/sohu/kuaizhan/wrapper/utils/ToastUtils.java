/*
 * Shows a short toast; as with any Toast, call it from a thread that has a Looper.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
