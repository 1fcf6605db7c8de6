/*
 * Adapts a DyThemeHelper to ThemeInterface, passing each named lookup straight to the helper.
 * Fonts go through font(), which tries a specific attribute first and then the theme's "font". The
 * lock interface is a single anonymous object made in the constructor that shares the same helper.
 */
package com.welrovan.smart.android.diy.themepack;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.snakegame.GameColor;

/**
 * A downloaded theme: every lookup goes to its helper. Typefaces that the theme does not name are
 * null on the lock, so the lock falls back to its own font.
 */
public class ThemePack implements ThemeInterface {
    private final DyThemeHelper helper;
    private final LockInterface lock;
    public final String wallpaperName;

    public ThemePack(DyThemeHelper helper) {
        this.helper = helper;
        // The root attribute "wallpaper" when the theme gives one, else the literal name
        // "wallpaper".
        this.wallpaperName = helper.getAttribute("wallpaper") != null ? helper.getAttribute("wallpaper") : "wallpaper";
        this.lock = new LockInterface() {
            @Override
            public Typeface getTimeTypeface() {
                return font("lock_time_font");
            }

            @Override
            public Typeface getDateTypeface() {
                return font("lock_date_font");
            }

            @Override
            public void setImageDrawable(ImageView imageView, String name, int defaultId) {
                // A null drawable means the theme has none for this name, so the caller's default
                // resource is shown instead.
                Drawable drawable = helper.getDrawable(name);
                if (drawable != null) imageView.setImageDrawable(drawable);
                else imageView.setImageResource(defaultId);
            }

            @Override
            public int getColor(String name, int defaultColor) {
                return helper.getColor(name, defaultColor);
            }

            @Override
            public Bitmap loadBitmap(String name) {
                return helper.getBitmap(name);
            }

            @Override
            public Drawable loadDrawable(String name) {
                return helper.getDrawable(name);
            }
        };
    }

    public DyThemeHelper getThemeHelper() {
        return helper;
    }

    /**
     * The named font attribute, else the theme's "font"; null when neither is given.
     */
    private Typeface font(String attribute) {
        String name = helper.getAttribute(attribute);
        if (name == null) name = helper.getAttribute("font");
        // With lock_time_font absent and font="a.ttf", this asks the helper for the typeface
        // "a.ttf".
        return name == null ? null : helper.getTypeface(name);
    }

    /**
     * Does nothing, so ThemeFactory.reload drops this theme without releasing anything from it.
     */
    @Override
    public void clear() {
    }

    @Override
    public Drawable loadFolderBgDrawable() {
        return helper.drawableUserFolder("folder");
    }

    @Override
    public boolean hasCustomFolder() {
        // True exactly when the helper yields a folder drawable; the drawable is loaded and
        // discarded on each call.
        return loadFolderBgDrawable() != null;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return helper.getBool(name, defaultValue);
    }

    @Override
    public LockInterface getLock() {
        return lock;
    }

    @Override
    public int getColor(String name, int defaultColor) {
        return helper.getColor(name, defaultColor);
    }

    @Override
    public Bitmap loadBitmap(String name) {
        return helper.getBitmap(name);
    }

    @Override
    public Bitmap loadWeather(String name) {
        // Weather images are looked up by name in the same way as any other bitmap.
        return helper.getBitmap(name);
    }

    @Override
    public Drawable loadDrawable(String name) {
        return helper.getDrawable(name);
    }

    @Override
    public Typeface getTypeface() {
        // Unlike the lock's fonts, a font missing here becomes Typeface.DEFAULT, so callers never
        // get null.
        Typeface typeface = font("font");
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    @Override
    public Typeface getWidgetTypeface() {
        Typeface typeface = font("widget_font");
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    @Override
    public Typeface getWidgetDateTypeface() {
        Typeface typeface = font("widget_date_font");
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    @Override
    public boolean isLight() {
        // Read from the key bool:light, so a theme without it is not light.
        return helper.getBool("light", false);
    }

    @Override
    public GameColor getGameColor() {
        // Returns a new GameColor on each call and reads nothing from the theme.
        return new GameColor();
    }
}
