/*
 * Turns any Drawable into a Bitmap, reusing a BitmapDrawable's own bitmap and otherwise drawing
 * onto a new ARGB_8888 canvas.
 */
package com.welrovan.smart.androidx.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object ListUtils {
    /**
     * A drawable without its own size is drawn at 1x1; null gives null.
     */
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) return null
        // Returned as is, not copied.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Drawables without a size report -1, and createBitmap rejects sizes below 1.
        val bitmap = Bitmap.createBitmap(
            maxOf(1, drawable.intrinsicWidth), maxOf(1, drawable.intrinsicHeight), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
