/*
 * Declares the named lookups the lock screen makes: time and date typefaces, colours with a
 * default, bitmaps and drawables, and filling an image view with a fallback resource id.
 */
package com.welrovan.smart.android.diy.theme;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * What the lock screen asks of the current theme.
 */
public interface LockInterface {
    Typeface getTimeTypeface();

    Typeface getDateTypeface();

    void setImageDrawable(ImageView imageView, String name, int defaultId);

    int getColor(String name, int defaultColor);

    Bitmap loadBitmap(String name);

    Drawable loadDrawable(String name);
}
