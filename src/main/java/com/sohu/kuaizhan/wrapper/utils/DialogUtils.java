/*
 * Builds, shows and returns a two-button AlertDialog in one call, so callers can keep the dialog
 * and dismiss it later.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
    public static AlertDialog showDoubleButtonDialog(Context context, String title, String message,
                                                     String positive, String negative,
                                                     DialogInterface.OnClickListener positiveListener,
                                                     DialogInterface.OnClickListener negativeListener) {
        // A null listener on either button still dismisses the dialog when that button is tapped.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .create();
        dialog.show();
        return dialog;
    }
}
