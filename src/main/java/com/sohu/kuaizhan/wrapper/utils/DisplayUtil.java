/*
 * Converts dp to pixels using the screen density; adding 0.5 rounds positive results, so 3dp at
 * density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;

public class DisplayUtil {
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
