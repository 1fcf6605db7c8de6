/*
 * Runs the lock screen as a plain service without notification access. Its notification service
 * ignores every update and clear request. Each start command starts the screen, and broadcasts in
 * this service's namespace show it, hide it or pass it screen events. Unlocking calls stopSelf,
 * and onDestroy then stops the screen and unregisters the receiver. The static isStarted flag
 * gates SHOW and HIDE here, and BaseNotificationService reads it before restoring its own screen.
 */
package com.welrovan.smart.android.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.akexorcist.localizationactivity.ui.LocalizationService;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;

public class LockService extends LocalizationService {
    /**
     * Public and static: SHOW acts only while it is false and HIDE only while it is true;
     * onDestroy and BaseNotificationService.removeLockScreen clear it.
     */
    public static boolean isStarted = false;
    private ScreenLock mScreenLock;
    /**
     * Every method is empty, so notification requests from this screen have no effect.
     */
    private final INotificationService mNotificationService = new INotificationService() {
        @Override
        public void onUpdateAll() {

        }
        @Override
        public void onClearAll() {
        }
        @Override
        public void onClear(int key, String pkg, String tag) {
        }
    };

    private final ILockerService mLockerService = new ILockerService() {
        @Override
        public void onUnlock() {
            // Stopping the service triggers onDestroy, which stops the screen.
            stopSelf();
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }

        @Override
        public INotificationController notificationController() {
            return controller;
        }
    };
    /**
     * Static, so it refers to the receiver registered by the most recent onCreate; onDestroy
     * unregisters it and sets it to null.
     */
    private static BroadcastReceiver mLockerBroadcastReceiver;
    protected INotificationController controller;

    {
        // Always the view-based controller, whatever the SDK version.
        controller = new NotificationViewController();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here, so onStartCommand reuses this screen unless onDestroy has cleared it.
        mScreenLock = new ScreenLockImpl(mLockerService, mNotificationService);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovan.smart.android.screenlock.lockerService.HIDE");
        filter.addAction("com.welrovan.smart.android.screenlock.lockerService.SHOW");
        filter.addAction("com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON");
        filter.addAction("com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF");
        mLockerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while no screen exists, so the later null checks and the
                // rebuild branch never act.
                if (mScreenLock == null) return;
                String action = intent.getAction();
                if (action.equals("com.welrovan.smart.android.screenlock.lockerService.SHOW")) {
                    if (!isStarted) {
                        mScreenLock.show();
                    }
                } else if (action.equals("com.welrovan.smart.android.screenlock.lockerService.HIDE")) {
                    if (isStarted) mScreenLock.hide();
                } else if (action.equals("com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON")) {
                    if (mScreenLock != null)
                        mScreenLock.onScreenOn();
                } else if (action.equals("com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF")) {
                    if (mScreenLock != null)
                        mScreenLock.onScreenOff();
                    else {
                        mScreenLock = new ScreenLockImpl(mLockerService, mNotificationService);
                        mScreenLock.onStart();
                    }
                }
            }
        };
        ThemeUtils.registerReceiver(this, mLockerBroadcastReceiver, filter, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command calls onStart again, including repeated starts. START_STICKY asks
        // the system to recreate the service if it is killed.
        if (mScreenLock == null)
            mScreenLock = new ScreenLockImpl(mLockerService, mNotificationService);
        mScreenLock.onStart();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isStarted = false;
        // Passing true also removes any foreground notification.
        stopForeground(true);
        if (mScreenLock != null) {
            mScreenLock.onStop(false);
            mScreenLock = null;
        }
        // unregisterReceiver throws if the receiver is not registered; that is ignored so
        // super.onDestroy always runs.
        try {
            if (mLockerBroadcastReceiver != null) {
                unregisterReceiver(mLockerBroadcastReceiver);
            }
            mLockerBroadcastReceiver = null;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
