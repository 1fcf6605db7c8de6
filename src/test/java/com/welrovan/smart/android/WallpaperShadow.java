package com.welrovan.smart.android;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow sets a wallpaper through a class that only
 * SDK 36 has, so on SDK 35 this shadow (named in robolectric.properties) keeps the wallpaper.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    public static Bitmap wallpaper;

    /**
     * Same signature as the platform method, so the calls made through WallpaperManager land here.
     */
    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = fullImage;
        // A non-zero wallpaper id means success; 0 would mean failure.
        return 1;
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper == null ? null : new BitmapDrawable(null, wallpaper);
    }

    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
    }

    @Implementation
    protected int getWallpaperId(int which) {
        // 0 until a wallpaper is set, matching the id setBitmap gives.
        return wallpaper == null ? 0 : 1;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }
}
