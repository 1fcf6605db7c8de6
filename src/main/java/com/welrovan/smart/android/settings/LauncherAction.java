/*
 * Dispatches integer action codes to launcher operations and manages the lock-screen permission
 * those actions depend on, with every method static and no shared state. onAction is the entry
 * point, and most codes map to one Launcher call. The lock and recents actions branch on SDK
 * level: below P they use the device-admin lockNow or launcher.showRecent, while on P and later
 * they send a package-scoped broadcast when the accessibility service is running. When the needed
 * permission is missing, the lock and recents paths prompt the user for it. isDeviceAdminEnabled,
 * isDeviceAdminEnabledOnly and the two setDeviceAdminDeactivated overloads report or revoke that
 * permission.
 */
package com.welrovan.smart.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.wizard.CustomToast;

import java.lang.reflect.Method;

public class LauncherAction {

    /**
     * Codes run from 0 to 12. ACTION_NONE and any value not matched in onAction fall through the
     * switch and make onAction return false.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LOCK = 1;
    public static final int ACTION_BOOST = 2;
    public static final int ACTION_OPEN_SEARCH = 3;
    public static final int ACTION_SHOWAPPS = 4;
    public static final int ACTION_NOTIFICATION = 5;
    public static final int ACTION_THEME = 6;

    public static final int ACTION_SETTINGS = 7;
    public static final int ACTION_SHOWRECENT = 8;
    public static final int ACTION_SHOWMENU = 9;
    public static final int ACTION_SYSTEM_SETTINGS = 10;
    public static final int ACTION_WALLPAPER = 11;
    public static final int ACTION_HIDDEN_APPS = 12;


    /**
     * Returns true only when the admin was active and removeActiveAdmin was called, and false when
     * it was inactive or any call threw. Java picks the more specific Activity overload for
     * Activity arguments, so this one runs only for other Context types.
     */
    public static boolean setDeviceAdminDeactivated(Context context) {
        try {
            DevicePolicyManager deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName comp = new ComponentName(context, DeviceAdminReceiver.class);
            boolean active = deviceManager.isAdminActive(comp);
            if (!active) {
                return false;
            }
            deviceManager.removeActiveAdmin(comp);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns true when the action was carried out or a permission prompt was shown. It returns
     * false for a null launcher, overview mode, unmatched codes, ACTION_SHOWMENU, and lock or
     * notification attempts that threw.
     */
    public static boolean onAction(int action, final Launcher launcher) {
        if (launcher == null) return false;
        // While the workspace is in overview mode, no action runs at all.
        if (launcher.mWorkspace.isInOverviewMode()) return false;
        switch (action) {
            case ACTION_LOCK:
                // On P and later this checks that the accessibility service is enabled rather than
                // the device admin, so entering here does not prove that lockNow is permitted.
                if (isDeviceAdminEnabled(launcher)) {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            ((DevicePolicyManager) launcher.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
                        } else {
                            // A service can be enabled but not running. In that case the code
                            // falls back to lockNow if the device admin happens to be active, and
                            // otherwise asks the user to grant it.
                            if (AccessibilityUtils.Companion.isAccessibilityServiceRunning(launcher)) {
                                // setPackage limits delivery to this app's own receivers, which
                                // then lock the screen through the accessibility service.
                                launcher.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN")
                                        .setPackage(launcher.getPackageName()));
                            } else if (isDeviceAdminEnabledOnly(launcher)) {
                                ((DevicePolicyManager) launcher.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
                            } else {
                                // Shown on P and later when accessibility is enabled but not
                                // running and no device admin is active. Tapping allow opens the
                                // system screen for granting the admin.
                                new AlertDialog.Builder(launcher)
                                        .setTitle(R.string.pref_dm_alert_title)
                                        .setMessage(R.string.pref_dm_alert_message)
                                        .setPositiveButton(R.string.btn_allow,
                                                (dialog, which) -> {
                                                    try {
                                                        Intent intent = new Intent(
                                                                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                                                launcher.getString(com.welrovan.smart.android.core.R.string.pref_dm_explanation));
                                                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                                                new ComponentName(launcher, DeviceAdminReceiver.class));
                                                        // The system's answer comes back to the launcher's
                                                        // activity result handling under request code 12.
                                                        // The toast is shown right away and does not wait
                                                        // for that result.
                                                        launcher.startActivityForResult(intent, 12);
                                                        new CustomToast.Builder(launcher)
                                                                .setMessage(R.string.toast_device_admin_required)
                                                                .center()
                                                                .show();
                                                    } catch (Exception ignore) {

                                                    }
                                                })
                                        .create().show();
                            }
                        }
                        // True is returned as soon as the lock was sent or the dialog was shown,
                        // whatever the user later chooses.
                        return true;
                    } catch (Exception e) {
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On P and later a missing accessibility service is handled by prompting for
                    // accessibility instead of for the device admin.
                    AccessibilityUtils.Companion.handleAccessibility(launcher, R.string.pref_accessibility_alert_message, null);
                    return true;
                } else {

                    // Below P with no active admin, the same device-admin prompt as above is
                    // shown.
                    new AlertDialog.Builder(launcher)
                            .setTitle(R.string.pref_dm_alert_title)
                            .setMessage(R.string.pref_dm_alert_message)
                            .setPositiveButton(R.string.btn_allow,
                                    (dialog, which) -> {
                                        try {
                                            Intent intent = new Intent(
                                                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                                    launcher.getString(com.welrovan.smart.android.core.R.string.pref_dm_explanation));
                                            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                                    new ComponentName(launcher, DeviceAdminReceiver.class));
                                            launcher.startActivityForResult(intent, 12);
                                            new CustomToast.Builder(launcher)
                                                    .setMessage(R.string.toast_device_admin_required)
                                                    .center()
                                                    .show();
                                        } catch (Exception ignore) {

                                        }
                                    })
                            .create().show();
                    return true;
                }
                // Reached only when the lock path threw, which makes onAction return false.
                break;
            case ACTION_BOOST:
                launcher.boost();
                return true;
            case ACTION_OPEN_SEARCH:
                launcher.openSearch();
                return true;
            case ACTION_SHOWAPPS:

                launcher.showAppDrawer();

                return true;
            case ACTION_HIDDEN_APPS:

                launcher.showHiddenApps();

                return true;
            case ACTION_NOTIFICATION:
                try {
                    // Expands the notification panel through the hidden StatusBarManager API
                    Object statusBarService = launcher.getSystemService("statusbar");
                    // Looks up the method by name on the class and invokes it on the service
                    // object. If the class or method is absent, or the call is refused, the
                    // exception is swallowed and the case breaks to return false.
                    Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                    Method expandNotificationsPanel = statusbarManager.getMethod("expandNotificationsPanel");
                    expandNotificationsPanel.invoke(statusBarService);
                    return true;
                } catch (Exception e) {

                }
                break;
            case ACTION_THEME:

                launcher.startThemeSettings();

                return true;
            case ACTION_SETTINGS:

                launcher.startLauncherSettings();

                return true;
            case ACTION_SHOWMENU:

                launcher.showMenu();

                // Uses break rather than return, so onAction reports false even though the menu
                // was shown.
                break;
            case ACTION_SHOWRECENT:
                showRecent(launcher);
                return true;

            case ACTION_SYSTEM_SETTINGS:

                launcher.startSettings();

                return true;

            case ACTION_WALLPAPER:

                launcher.startWallpaper();

                return true;
        }
        return false;
    }

    /**
     * Follows the same SDK split as the lock action. Below P it calls launcher.showRecent; on P
     * and later it broadcasts to the running accessibility service or prompts the user to enable
     * it. Exceptions are swallowed, and no result is returned.
     */
    public static void showRecent(Launcher launcher) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                launcher.showRecent();
            } else if (AccessibilityUtils.Companion.isAccessibilityServiceRunning(launcher)) {
                launcher.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_RECENT")
                        .setPackage(launcher.getPackageName()));
            } else {
                AccessibilityUtils.Companion.handleAccessibility(launcher, R.string.pref_accessibility_alert_message, null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * On P and later this returns true without touching the device admin, because
     * isDeviceAdminEnabled does not consult the admin there. Below P it behaves like the Context
     * overload.
     */
    public static boolean setDeviceAdminDeactivated(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return true;
            }
            DevicePolicyManager deviceManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName comp = new ComponentName(activity, DeviceAdminReceiver.class);
            boolean active = deviceManager.isAdminActive(comp);
            if (!active) {
                return false;
            }
            deviceManager.removeActiveAdmin(comp);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Picks the permission that matters for locking at this SDK level, and any exception reads as
     * not enabled.
     */
    public static boolean isDeviceAdminEnabled(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? AccessibilityUtils.Companion.isAccessibilityServiceEnabled(context) : isDeviceAdminEnabledOnly(context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always checks the device admin for DeviceAdminReceiver regardless of SDK level, so the P and
     * later lock path can use it as a fallback.
     */
    public static boolean isDeviceAdminEnabledOnly(Context context) {
        try {
            DevicePolicyManager deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return deviceManager.isAdminActive(new ComponentName(context, DeviceAdminReceiver.class));
        } catch (Exception e) {
            return false;
        }
    }
}
