package com.welrovan.smart.android.core.utils;

import android.content.Context;

import com.welrovan.smart.android.Utilities;

/**
 * The launcher's own theme apps: installed packages under the com.welrovan.smart prefix other
 * than the launcher itself.
 */
public class LocalThemeManager {
    /**
     * Null is never a theme. The launcher's own package also starts with the prefix, so it is
     * excluded before the install check.
     */
    public static boolean isPackageCMMTheme(Context context, String packageName) {
        return packageName != null && packageName.startsWith("com.welrovan.smart")
                && !packageName.equals(context.getPackageName())
                && Utilities.isPackageInstalled(context, packageName);
    }
}
