/*
 * Holds lock-screen and app-lock preferences for the launcher in a single lazily created instance
 * built on AppSettingsBase, with "_pref_screenlock" as its store name. get() creates the instance
 * from the LauncherAppState context when nothing exists yet, and init lets a caller supply a
 * context earlier. Whichever of the two runs first fixes the context for the life of the process.
 * canLock is static and reads the SharedPreferences file of that name directly, so it works
 * without the instance.
 */
package com.welrovan.smart.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.utils.PermissionUtils;

public class LockSetting extends AppSettingsBase {

    /**
     * Stays null until get() or init() first runs, and is never replaced afterwards.
     */
    private static LockSetting _instance = null;

    public static LockSetting get() {
        if (_instance == null) {
            _instance = new LockSetting(LauncherAppState.getInstance().getContext());
        }
        return _instance;
    }

    /**
     * Has no effect once an instance exists, so a context passed after get() has run is ignored.
     */
    public static void init(Context context) {
        if (_instance == null) {
            _instance = new LockSetting(context);
        }
    }

    private LockSetting(Context context) {
        super(context, "_pref_screenlock");
    }

    public boolean isVibrationEnabled() {
        return getBool("_pref_vibration", true);
    }

    public boolean isVibrationAppLockEnabled() {
        return getBool("_pref_applock_vibration", true);
    }

    /****
     * Start Lock Mode
     *****/
    public boolean isSecLockEnabled() {
        // The stored mode is compared with zero, so the default 0 means no secure lock and any
        // positive mode, such as 2, counts as enabled.
        return getInt("_pref_seclock_mode", 0) > 0;
    }

    /**
     * Unlike isLockScreenEnable, this defaults to false when the key is unset and checks canDraw
     * rather than canDrawLock.
     */
    public boolean wasLockEnabled(Activity activity) {
        return getBool("_pref_lockscreen_enabled", false) &&
                PermissionUtils.canDraw(activity);
    }

    public static boolean canLock(Context context) {
        if (!PermissionUtils.canDrawLock(context)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE);
        // On devices whose brand contains "Amazon" this is always false. Otherwise an unset key
        // defaults to true.
        return !Build.BRAND.contains("Amazon") && prefs.getBoolean("_pref_lockscreen_enabled", true);
    }

    public boolean isLockScreenEnable() {
        if (!PermissionUtils.canDrawLock(_context)) {
            return false;
        }
        // Applies the same rules as canLock, but reads through the base-class getter on the
        // instance's context.
        return !Build.BRAND.contains("Amazon") && getBool("_pref_lockscreen_enabled", true);
    }

    public void setLockScreenEnable(boolean enable) {
        // An enable request is dropped silently unless the draw-lock permission is granted and the
        // notification controller is enabled. A disable request is always stored.
        if (enable && !PermissionUtils.canDrawLock(_context)) {
            return;
        }
        if (enable && !INotificationController.isEnabled(_context)) {
            return;
        }
        setBool("_pref_lockscreen_enabled", enable);
    }

    /*****
     * Start Vibration mode
     ***/
    public void setVibrationEnabled(boolean enable) {
        setBool("_pref_vibration", enable);
    }

    public void setLockMode(int mode) {
        setInt("_pref_seclock_mode", mode);
    }

    public int getLockMode() {
        return getInt("_pref_seclock_mode", 0);
    }

    public int getAppLockMode() {
        // Read from its own key, separate from the screen-lock mode, with 0 when unset.
        return getInt("_pref_secapplock_mode", 0);
    }

    public boolean isRandomKeyboardEnabled() {
        return getBool("_pref_random_keyboard_enabled", false);
    }

    public boolean isRandomKeyboardAppLockEnabled() {
        return getBool("_pref_random_keyboard_applock_enabled", false);
    }

    public void setRandomKeyboardEnabled(boolean enabled) {
        setBool("_pref_random_keyboard_enabled", enabled);
    }

    public boolean isPatternHidden() {
        return getBool("_pref_pattern_hidden", false);
    }

    public void setPatternHidden(boolean enabled) {
        setBool("_pref_pattern_hidden", enabled);
    }

    /*****
     * Start Notification mode
     ***/
    public void setNotificationEnabled(boolean enable) {
        setBool("_pref_notification_enabled", enable);
    }

    public boolean isNotificationEnabled() {
        return getBool("_pref_notification_enabled", false);
    }

    public void setNotificationOnGoingEnabled(boolean enable) {
        setBool("_pref_notification_ongoing_enabled", enable);
    }

    public boolean isNotificationOnGoingEnabled() {
        return getBool("_pref_notification_ongoing_enabled", false);
    }

    public void setNotificationBackgroundColor(int color) {
        setInt("notification_bg_color", color);
    }

    public int getNotificationBackgroundColor(int defaultColor) {
        // The caller's defaultColor is returned until a color has been saved.
        return getInt("notification_bg_color", defaultColor);
    }

    public boolean isFingerprintEnabled() {
        return getBool("_pref_fingerprint_enabled", false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        setBool("_pref_fingerprint_enabled", enabled);
    }
}
