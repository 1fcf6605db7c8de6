package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.photos.BitmapRegionTileSource;

/**
 * Shows a tile source's image at a scale of image pixels to view pixels, centred; with touch
 * enabled a drag moves it.
 */
public class CropView extends View {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private BitmapRegionTileSource mSource;
    private float mScale = 1f;
    private boolean mTouchEnabled = true;
    private float mOffsetX, mOffsetY, mLastX, mLastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTileSource(BitmapRegionTileSource source, Runnable isReadyCallback) {
        mSource = source;
        mOffsetX = mOffsetY = 0;
        invalidate();
        if (isReadyCallback != null) isReadyCallback.run();
    }

    public BitmapRegionTileSource getTileSource() {
        return mSource;
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mOffsetX += event.getX() - mLastX;
            mOffsetY += event.getY() - mLastY;
            invalidate();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap preview = mSource == null ? null : mSource.getPreview();
        if (preview == null) return;
        float scale = mScale * mSource.getImageWidth() / (float) preview.getWidth();
        canvas.save();
        canvas.translate(getWidth() / 2f + mOffsetX, getHeight() / 2f + mOffsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(preview, -preview.getWidth() / 2f, -preview.getHeight() / 2f, mPaint);
        canvas.restore();
    }
}
