/*
 * A process-wide holder that builds the current theme on first use and swaps it on reload.
 * get(Context) stores a context only the first time. The no-argument get() uses LauncherAppState's
 * context while none is stored. current() loads lazily under the instance lock.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Holds the current theme: the chosen "dy_theme" pack when its folder exists, else the default.
 */
public class ThemeFactory {
    public static final ThemeFactory INSTANCE = new ThemeFactory();
    private Context mContext;
    private ThemeInterface mTheme;

    private ThemeFactory() {
    }

    public static ThemeFactory get(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.mContext == null) {
                // Only the first context is kept, and its application context is preferred so that
                // no activity is held.
                INSTANCE.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }
        }
        return INSTANCE;
    }

    public ThemeFactory get() {
        return mContext == null ? get(LauncherAppState.getInstance().getContext()) : this;
    }

    private synchronized ThemeInterface current() {
        if (mTheme == null) mTheme = load();
        return mTheme;
    }

    private ThemeInterface load() {
        String pack = CustomIconUtils.getCurrentPack(mContext);
        if ("dy_theme".equals(AppSettings.get(mContext).getIconPackType()) && BaseThemeHelper.hasDynamicTheme(mContext, pack)) {
            return new ThemePack(new DyThemeHelper(mContext, pack, "theme"));
        }
        return new DefaultThemePack(mContext);
    }

    public void reload(Runnable callback) {
        get();
        // The earlier get() makes sure mContext is set before load reads it. Loading runs outside
        // the lock, so readers keep the old theme until the swap. The callback then runs on the
        // calling thread.
        ThemeInterface theme = load();
        synchronized (this) {
            if (mTheme != null) mTheme.clear();
            mTheme = theme;
        }
        if (callback != null) callback.run();
    }

    /**
     * The current downloaded theme, or null while the default theme is in use.
     */
    public ThemePack getTheme() {
        ThemeInterface theme = get().current();
        return theme instanceof ThemePack ? (ThemePack) theme : null;
    }

    public LockInterface getLock() {
        return get().current().getLock();
    }
}
