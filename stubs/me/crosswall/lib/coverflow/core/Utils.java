package me.crosswall.lib.coverflow.core;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Stand-in for the coverflow library's Utils (not served by a registry).
 */
public class Utils {
    public static float dpToPx(Resources resources, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
