/*
 * Lock-screen theme with no assets: fonts are Typeface.DEFAULT, colors are the given default,
 * bitmaps and drawables are null, and images are set from the default resource id the caller
 * passes.
 */
package com.welrovan.smart.android.diy.themepack;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.diy.theme.LockInterface;

public class DefaultLockPack implements LockInterface {
    public DefaultLockPack() {

    }

    @Override
    public Typeface getTimeTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public Typeface getDateTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public void setImageDrawable(ImageView imageView, String name, int defaultId) {
        imageView.setImageResource(defaultId);
    }


    @Override
    public int getColor(String name,int defaultColor) {
        return defaultColor;
    }

    @Override
    public Bitmap loadBitmap(String name) {
        return null;
    }

    @Override
    public Drawable loadDrawable(String name) {
        return null;
    }
}
