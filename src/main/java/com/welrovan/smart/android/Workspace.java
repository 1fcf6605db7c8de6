package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The home screen. A long press shrinks it into overview mode; back leaves overview mode.
 */
public class Workspace extends FrameLayout {
    private boolean mOverviewMode = false;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(v -> {
            setOverviewMode(true);
            return true;
        });
    }

    public boolean isInOverviewMode() {
        return mOverviewMode;
    }

    public void setOverviewMode(boolean overview) {
        mOverviewMode = overview;
        setScaleX(overview ? 0.8f : 1f);
        setScaleY(overview ? 0.8f : 1f);
    }
}
