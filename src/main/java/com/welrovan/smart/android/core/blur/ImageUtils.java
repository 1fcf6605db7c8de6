/*
 * Records which wallpaper the blurred copy was made from in private preferences, and names where
 * that copy lives in the app's files directory.
 */
package com.welrovan.smart.android.core.blur;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;

public class ImageUtils {
    public static volatile boolean isWallpaperBlurInProgress = false;

    /**
     * Remembers which wallpaper the blurred copy belongs to.
     */
    public static void setWallpaperId(Context context, Bitmap bitmap) {
        // The bitmap's generation id is the fallback. On API 24 and up the system wallpaper's id
        // replaces it, and any exception from that call keeps the fallback.
        int id = bitmap.getGenerationId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                id = WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            } catch (Exception ignored) {
            }
        }
        context.getSharedPreferences("_pref_wallpaper", Context.MODE_PRIVATE).edit().putInt("wallpaper_id", id).apply();
    }

    public static File getBlurFile(Context context) {
        return new File(context.getFilesDir(), "blur_wallpaper.png");
    }
}
