package com.welrovan.smart.android.core.blur

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import com.welrovan.smart.androidx.utils.ListUtils
import com.welrovan.smart.android.core.api.AppExecutors
import java.io.FileOutputStream

/**
 * Keeps a blurred copy of the current wallpaper in the app's files for the app's own backgrounds.
 */
class BlurImageTask {
    companion object {
        fun fetchAndUpdateWallpaper(context: Context) {
            ImageUtils.isWallpaperBlurInProgress = true
            AppExecutors.executeOnIoThread {
                try {
                    val wallpaper = WallpaperManager.getInstance(context).drawable
                    val bitmap = ListUtils.drawableToBitmap(wallpaper)
                    if (bitmap != null) {
                        ImageUtils.setWallpaperId(context, bitmap)
                        FileOutputStream(ImageUtils.getBlurFile(context)).use {
                            blur(bitmap).compress(Bitmap.CompressFormat.PNG, 100, it)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    ImageUtils.isWallpaperBlurInProgress = false
                }
            }
        }

        /**
         * Scaling down to an eighth and back up with filtering averages each 8x8 block.
         */
        fun blur(bitmap: Bitmap): Bitmap {
            val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / 8), maxOf(1, bitmap.height / 8), true)
            return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
        }
    }
}
