package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App icons by component; a dynamic theme's "app_<label>" image replaces the app's own icon.
 */
public class IconCache {
    private final Context mContext;
    private final Map<ComponentName, Drawable> mCache = new HashMap<>();

    IconCache(Context context) {
        mContext = context;
    }

    public synchronized Drawable getIcon(ActivityInfo info) {
        ComponentName component = new ComponentName(info.packageName, info.name);
        Drawable icon = mCache.get(component);
        if (icon == null) {
            ThemePack theme = ThemeFactory.get(mContext).getTheme();
            if (theme != null) {
                String label = String.valueOf(info.loadLabel(mContext.getPackageManager()));
                icon = theme.getThemeHelper().getAppIconDrawable("app_" + label.toLowerCase(Locale.ROOT).replace(" ", ""));
            }
            if (icon == null) icon = info.loadIcon(mContext.getPackageManager());
            mCache.put(component, icon);
        }
        return icon;
    }

    public synchronized void flush() {
        mCache.clear();
    }
}
