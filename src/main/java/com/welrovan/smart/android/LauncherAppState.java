package com.welrovan.smart.android;

import android.content.Context;

/**
 * Process-wide state: the application context and the icon cache.
 */
public class LauncherAppState {
    private static LauncherAppState INSTANCE;
    private final Context mContext;
    private final IconCache mIconCache;

    public static LauncherAppState getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LauncherAppState(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static LauncherAppState getInstance() {
        return INSTANCE;
    }

    private LauncherAppState(Context context) {
        mContext = context;
        mIconCache = new IconCache(context);
    }

    public Context getContext() {
        return mContext;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }
}
