/*
 * Converts density-independent pixels to pixels at the screen's density, rounded to the nearest.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;

public class Tool {
    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
