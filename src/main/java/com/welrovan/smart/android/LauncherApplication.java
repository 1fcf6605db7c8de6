package com.welrovan.smart.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.AppOpenManager;

public class LauncherApplication extends Application {
    public static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";
    public static boolean isProInstalled = false;
    private AppOpenManager appOpenManager;

    /**
     * Applies the theme package that DialogUtils.showThemeDialog broadcasts.
     */
    private final BroadcastReceiver themeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("package");
            if (packageName == null) return;
            CustomIconUtils.setCurrentPack(context, packageName, "package");
            CustomIconUtils.applyIconPack(context, () -> { });
        }
    };

    /**
     * Without notification access the listener that hosts the lock does not run, so LockService
     * hosts it: started at screen off and handed the screen events.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LockSetting.canLock(context) || INotificationController.isEnabled(context)) return;
            boolean off = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
            if (off && !LockService.isStarted) {
                try {
                    context.startService(new Intent(context, LockService.class));
                } catch (Exception ignored) {
                }
            }
            context.sendBroadcast(new Intent("com.welrovan.smart.android.screenlock.lockerService."
                    + (off ? "SCREEN_OFF" : "SCREEN_ON")).setPackage(context.getPackageName()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LauncherAppState.getInstance(this);
        LAUNCHER_SHOW_ADS();
        LockSetting.init(this);
        ThemeHelper.init(this);
        appOpenManager = new AppOpenManager();
        ThemeUtils.registerReceiver(this, themeChangeReceiver,
                new IntentFilter("com.welrovan.smart.android.intent.action.THEME_CHANGE"), false);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SCREEN_ON);
        ThemeUtils.registerReceiver(this, screenReceiver, screen, true);
    }

    /**
     * Ads show only while the pro package is not installed; the package manager is asked again on
     * every call.
     */
    public static boolean LAUNCHER_SHOW_ADS() {
        LauncherAppState state = LauncherAppState.getInstance();
        if (state != null) {
            isProInstalled = Utilities.isPackageInstalled(state.getContext(), PRO_PACKAGE);
        }
        return !isProInstalled;
    }

    public static boolean SHOW_ADMOB() {
        return LAUNCHER_SHOW_ADS();
    }

    public void showOpenAd(AppOpenManager.OnAdDismissListener listener) {
        appOpenManager.showAdIfAvailable(listener);
    }
}
