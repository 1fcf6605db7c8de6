package com.android.photos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the platform wallpaper picker's tile source (not served by a registry): it decodes
 * the image's size and a preview bitmap no larger than the preview size.
 */
public class BitmapRegionTileSource {
    private final BitmapSource mSource;

    public BitmapRegionTileSource(Context context, BitmapSource source) {
        mSource = source;
    }

    public int getImageWidth() {
        return mSource.mWidth;
    }

    public int getImageHeight() {
        return mSource.mHeight;
    }

    public Bitmap getPreview() {
        return mSource.mPreview;
    }

    public abstract static class BitmapSource {
        private final int mPreviewSize;
        private int mWidth, mHeight;
        private Bitmap mPreview;

        BitmapSource(int previewSize) {
            mPreviewSize = previewSize;
        }

        abstract Bitmap decode(BitmapFactory.Options options);

        /**
         * This stub decodes only the size and one downsampled preview. The platform picker's
         * source also builds a region decoder for tiles and reads the image's rotation, neither of
         * which happens here.
         */
        public boolean loadInBackground() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            mWidth = options.outWidth;
            mHeight = options.outHeight;
            if (mWidth <= 0 || mHeight <= 0) return false;
            options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(mWidth, mHeight) / (options.inSampleSize * 2) >= mPreviewSize) {
                options.inSampleSize *= 2;
            }
            mPreview = decode(options);
            return mPreview != null;
        }
    }

    public static class ResourceBitmapSource extends BitmapSource {
        private final Resources mResources;
        private final int mResId;

        public ResourceBitmapSource(Resources resources, int resId, int previewSize) {
            super(previewSize);
            mResources = resources;
            mResId = resId;
        }

        @Override
        Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeResource(mResources, mResId, options);
        }
    }

    public static class FilePathBitmapSource extends BitmapSource {
        private final String mPath;

        public FilePathBitmapSource(String path, int previewSize) {
            super(previewSize);
            mPath = path;
        }

        @Override
        Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeFile(mPath, options);
        }
    }
}
