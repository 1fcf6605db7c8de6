/*
 * Static shortcuts over ThemeFactory. Both get methods return ThemeFactory.get's result, init
 * calls it and drops the result, and resetToDefault passes applyIconPack a callback that fetches
 * and updates the blurred wallpaper.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;

import com.welrovan.smart.android.core.blur.BlurImageTask;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;

public class ThemeHelper {

    public static ThemeFactory get() {
        return ThemeFactory.INSTANCE.get();
    }

    public static ThemeFactory get(Context context) {
        return ThemeFactory.get(context);
    }

    public static void resetToDefault(final Context context) {
        CustomIconUtils.applyIconPack(context, () -> BlurImageTask.Companion.fetchAndUpdateWallpaper(context));
    }

    public static void init(Context context) {
        ThemeFactory.get(context);
    }

}
