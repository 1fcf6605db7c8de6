package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.themepack.DyThemeHelper
import com.welrovan.smart.android.diy.themepack.ThemePack
import java.io.File

/** A downloaded theme's wallpaper: its file and the path its thumbnail loads from. */
data class DyWallpaper(val title: String, val id: String, val file: File, val thumb: String)

/** A wallpaper bundled with the app as a resource, with a decoded thumbnail. */
data class WallpaperResource(val title: String, val id: String, val resource: Resources, val resId: Int, val thumbRes: Bitmap?)

object WallpaperLoader {
    fun interface Callback {
        fun onLoaded(wallpapers: List<DyWallpaper>, wallpaperResources: List<WallpaperResource>)
    }

    /**
     * Downloaded themes are the folders under the app's theme directory; each one's wallpaper is
     * images/<wallpaper>.jpg, under the name that ThemePack takes from its theme.xml, as
     * DyThemeHelper.getWallpaper reads it. Bundled wallpapers are the drawables of the array
     * R.array.wallpapers.
     */
    fun loadDownloadsThemesInForeground(context: Context, callback: Callback) {
        // A missing or unlistable theme directory gives no downloads. Folders are sorted by name
        // so the order is stable.
        val downloads = ThemeUtils.getAppDir(context, "theme").listFiles()?.sortedBy { it.name }.orEmpty()
            .mapNotNull { dir ->
                val file = File(dir, "images/${ThemePack(DyThemeHelper(context, dir.name, "theme")).wallpaperName}.jpg")
                // Themes without the wallpaper file are skipped. Leading underscores leave the
                // title only, e.g. folder _ocean gives title ocean and id _ocean.
                if (file.isFile) DyWallpaper(dir.name.trimStart('_'), dir.name, file, file.absolutePath) else null
            }
        val res = context.resources
        val array = res.obtainTypedArray(R.array.wallpapers)
        val bundled = (0 until array.length()).map { i ->
            val resId = array.getResourceId(i, 0)
            // Decoded on the calling thread; a resource that can't be decoded gives a null
            // thumbnail.
            val thumb = BitmapFactory.decodeResource(res, resId)
            WallpaperResource(res.getResourceEntryName(resId), resId.toString(), res, resId, thumb)
        }
        // Recycled only after every id has been read; the array must not be used afterwards.
        array.recycle()
        callback.onLoaded(downloads, bundled)
    }
}
