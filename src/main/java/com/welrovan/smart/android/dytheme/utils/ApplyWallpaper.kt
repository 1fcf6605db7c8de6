package com.welrovan.smart.android.dytheme.utils

import android.app.Activity
import android.graphics.Bitmap
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.diy.themepack.CustomIconUtils

object ApplyWallpaper {
    /**
     * Sets the system wallpaper off the main thread, then runs the callback on the main thread.
     */
    fun setWallpaperBitmap(activity: Activity, bitmap: Bitmap, callback: Runnable?) {
        // The background task holds the application context, not the Activity.
        val context = activity.applicationContext
        AppExecutors.executeOnIoThread {
            CustomIconUtils.setWallpaperContext(context, bitmap)
            // Skipped if setting the wallpaper throws, so the callback runs only after the
            // wallpaper call returns.
            if (callback != null) AppExecutors.executeOnMainThread(callback)
        }
    }
}
