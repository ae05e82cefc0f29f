/*
 * Null-tolerant visibility helpers: a null view counts as not visible, and hiding uses GONE, so
 * the view also gives up its layout space.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.view.View;

public class ViewUtils {
    public static boolean getVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
