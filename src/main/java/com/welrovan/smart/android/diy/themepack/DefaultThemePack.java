/*
 * Fallback theme with no assets of its own: every lookup returns the caller's default value,
 * Typeface.DEFAULT or null. The lock screen is served by one shared DefaultLockPack. It reports a
 * dark theme and a custom folder style, yet returns null for the folder background drawable.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.snakegame.GameColor;

public class DefaultThemePack implements ThemeInterface {
    private final DefaultLockPack defaultLockPack;

    /**
     * The context is not used; the lock pack is created once and returned by every getLock call.
     */
    public DefaultThemePack(Context context) {
        defaultLockPack = new DefaultLockPack();
    }

    @Override
    public void clear() {

    }

    @Override
    public Drawable loadFolderBgDrawable() {
        return null;
    }

    @Override
    public boolean hasCustomFolder() {
        return true;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public LockInterface getLock() {
        return defaultLockPack;
    }

    @Override
    public int getColor(String name, int defaultColor) {
        return defaultColor;
    }

    @Override
    public Bitmap loadBitmap(String name) {
        return null;
    }

    @Override
    public Bitmap loadWeather(String name) {
        return null;
    }

    @Override
    public Drawable loadDrawable(String name) {
        return null;
    }

    @Override
    public Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public Typeface getWidgetTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public Typeface getWidgetDateTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public boolean isLight() {
        return false;
    }

    /**
     * A new GameColor is built on each call, so callers never share one instance.
     */
    @Override
    public GameColor getGameColor() {
        return new GameColor();
    }
}
