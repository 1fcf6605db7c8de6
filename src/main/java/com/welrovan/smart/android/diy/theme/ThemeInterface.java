/*
 * Declares the named lookups the launcher makes of a theme: colours and booleans with defaults,
 * bitmaps, weather images, drawables, the folder background, text and widget typefaces, lightness,
 * the lock part and game colours. ThemeFactory calls clear on a theme before replacing it.
 */
package com.welrovan.smart.android.diy.theme;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.snakegame.GameColor;

/**
 * What the launcher asks of its current theme.
 */
public interface ThemeInterface {
    void clear();

    Drawable loadFolderBgDrawable();

    boolean hasCustomFolder();

    boolean getBoolean(String name, boolean defaultValue);

    LockInterface getLock();

    int getColor(String name, int defaultColor);

    Bitmap loadBitmap(String name);

    Bitmap loadWeather(String name);

    Drawable loadDrawable(String name);

    Typeface getTypeface();

    Typeface getWidgetTypeface();

    Typeface getWidgetDateTypeface();

    boolean isLight();

    GameColor getGameColor();
}
