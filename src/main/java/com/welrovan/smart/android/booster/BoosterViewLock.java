package com.welrovan.smart.android.booster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;

/**
 * Shows how much memory is in use and frees memory by ending other apps' background processes.
 */
public class BoosterViewLock extends TextView {
    public interface BoostCallback {
        void onBoosted(String result);
    }

    private boolean mTextEnabled = true;
    private boolean mBoosting = false;

    public BoosterViewLock(Context context) {
        this(context, null);
    }

    public BoosterViewLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    private ActivityManager.MemoryInfo memory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public void update() {
        if (!mTextEnabled) return;
        ActivityManager.MemoryInfo info = memory();
        long percent = info.totalMem > 0 ? (info.totalMem - info.availMem) * 100 / info.totalMem : 0;
        setText(getContext().getString(R.string.boost_memory_used, percent));
    }

    public void setTextDisable() {
        mTextEnabled = false;
        setText("");
    }

    /**
     * False while a boost is running; otherwise starts one and calls back on the main thread.
     */
    public boolean boost(BoostCallback callback) {
        if (mBoosting) return false;
        mBoosting = true;
        Context context = getContext().getApplicationContext();
        long before = memory().availMem;
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int ended = 0;
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.packageName.equals(context.getPackageName())) continue;
                am.killBackgroundProcesses(app.packageName);
                ended++;
            }
            long freed = Math.max(0, memory().availMem - before) / (1024 * 1024);
            String result = context.getString(R.string.boost_result, ended, freed);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                mBoosting = false;
                update();
                callback.onBoosted(result);
            });
        });
        return true;
    }
}
