/*
 * Keeps the lock screen's clock and battery indicator current. onInit applies theme colors and
 * fonts to the date, AM and battery views and then calls register. register draws the time and the
 * last battery state at once, then listens for time tick, time change, time zone and battery
 * broadcasts. The receiver turns each broadcast into a message on mHandler, which forwards it to
 * the shared _instance. The registered flag pairs register with unRegister.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.booster.DigitalClockView;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.utils.TypefaceHelper;

/**
 * The private constructor means _instance is the only instance.
 */
public class DynamicHandler {
    /**
     * Constant for private messages
     */
    private static final int MSG_TIME_UPDATE = 301;
    private static final int MSG_BATTERY_UPDATE = 302;

    private DigitalClockView mClockView;

    private TextView mBattery;
    private ImageView imageBattery;

    /**
     * Created when the class loads, so mHandler is bound to the looper of the thread that loads
     * this class.
     */
    static DynamicHandler _instance = new DynamicHandler();
    /**
     * Theme source set in onInit; while it is null, setImage uses the built-in resources only.
     */
    LockInterface lp;

    private DynamicHandler() {
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_UPDATE:
                    _instance.handleTimeUpdate();
                    break;
                case MSG_BATTERY_UPDATE:
                    // arg1 carries the battery status and arg2 the level, as packed by the
                    // receiver.
                    _instance.handleBatteryUpdate(msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                Message msg = mHandler.obtainMessage(MSG_TIME_UPDATE);
                mHandler.sendMessage(msg);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A missing level becomes 0, which shows "0%" and, unless charging, leaves the
                // previous icon because no range matches.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Message msg = mHandler.obtainMessage(MSG_BATTERY_UPDATE, status, level);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Guards against registering mReceiver twice and against unregistering when not registered.
     */
    private boolean registered = false;

    /**
     * Charging overrides the level. Otherwise the level picks a range, for example 45 falls in
     * 31–50 and shows battery_3 or lock_battery_40. mBattery is assumed set whenever imageBattery
     * is, since onInit assigns both.
     */
    protected void handleBatteryUpdate(int status, int level) {
        if (imageBattery == null) return;
        mBattery.setText(level + "%");
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            setImage(imageBattery, "battery_0", R.drawable.lock_battery_charging);
        } else if (level > 0 && level <= 10) {
            setImage(imageBattery, "battery_1", R.drawable.lock_battery_0);
        } else if (level > 10 && level <= 30) {
            setImage(imageBattery, "battery_2", R.drawable.lock_battery_20);
        } else if (level > 30 && level <= 50) {
            setImage(imageBattery, "battery_3", R.drawable.lock_battery_40);
        } else if (level > 50 && level <= 70) {
            setImage(imageBattery, "battery_4", R.drawable.lock_battery_60);
        } else if (level > 70 && level <= 90) {
            setImage(imageBattery, "battery_5", R.drawable.lock_battery_80);
        } else if (level > 90) {
            setImage(imageBattery, "battery_6", R.drawable.lock_battery_100);
        }
    }

    /**
     * With a theme, the bitmap for key loads on an IO thread and is applied on the main thread,
     * falling back to res when it is missing or recycled. Without a theme, res is set directly.
     */
    public void setImage(ImageView image, String key, int res) {
        if (lp != null) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Bitmap bitmap = lp.loadBitmap(key);
                if (image == null) return;
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        image.setImageBitmap(bitmap);
                    } else {
                        image.setImageResource(res);
                    }
                });
            });
        } else {
            image.setImageResource(res);
        }
    }

    protected void handleTimeUpdate() {
        if (mClockView != null) {
            mClockView.setCurrentTime(true);
        }
    }

    public void onInit(final Context context, View parent) {
        // getColor is called on lp directly below, so the theme lookup must return a lock theme
        // here.
        lp = ThemeHelper.get(context).getLock();
        mClockView = parent.findViewById(R.id.digitalClockView);
        TextView mDate = parent.findViewById(R.id.date_view);
        TextView mAm = parent.findViewById(R.id.am_view);
        ImageButton mCamera = parent.findViewById(R.id.image_camera);
        mBattery = parent.findViewById(R.id.text_battery_value);
        imageBattery = parent.findViewById(R.id.image_battery_indicator);

        mDate.setTextColor(lp.getColor("clock_date", 0xFFFAFAFA));
        mAm.setTextColor(lp.getColor("clock_am", 0xFFFAFAFA));
        mBattery.setTextColor(lp.getColor("battery_text", 0xFFFAFAFA));
        try {
            // The camera drawable and fonts load on an IO thread. The date font falls back to the
            // bundled Helvetica file, and it is applied to the AM, date and battery text on the
            // main thread.
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Drawable camera = lp.loadDrawable("camera");
                Typeface typeface = lp.getDateTypeface();
                if (typeface == null)
                    typeface = TypefaceHelper.get(context, "font/helveticanue.ttf");
                Typeface finalTypeface = typeface;
                Typeface time = lp.getTimeTypeface();
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (time != null && mClockView != null) mClockView.setTypeface(time);
                    if (camera != null && mCamera != null) mCamera.setImageDrawable(camera);
                    if (finalTypeface != null) {
                        if (mAm != null) mAm.setTypeface(finalTypeface);
                        if (mDate != null) mDate.setTypeface(finalTypeface);
                        if (mBattery != null) mBattery.setTypeface(finalTypeface);
                    }
                });
            });
        } catch (Exception ignored) {
        }
        register(context);
    }

    /**
     * The time is refreshed on every call, even when already registered. Registering a null
     * receiver only returns the last battery broadcast, so the indicator is filled before the
     * first live broadcast arrives.
     */
    public void register(Context context) {
        handleTimeUpdate();
        try {
            if (registered) return;
            IntentFilter battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent;
            // RECEIVER_EXPORTED exists only on Android 13+, so older versions use the plain
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent = context.registerReceiver(null, battery, Context.RECEIVER_EXPORTED);
            } else intent = context.registerReceiver(null, battery);
            // -1 marks "no battery data", and the update is skipped in that case.
            int level = -1, status = -1;
            if (intent != null) {
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            }
            if (level != -1) {
                handleBatteryUpdate(status, level);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registered = true;
            ThemeUtils.registerReceiver(context, mReceiver, filter, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * An exception from unregisterReceiver is swallowed and leaves registered set to true.
     */
    public void unRegister(Context context) {
        try {
            if (!registered) return;
            context.unregisterReceiver(mReceiver);
            registered = false;
        } catch (Exception ignored) {
        }
    }

    public void release() {
    }
}
