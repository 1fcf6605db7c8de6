/*
 * Checks and requests the runtime and special permissions the launcher uses, each identified by a
 * request code in PERMISSIONS. isGranted maps a code to the matching check, and requestPermission
 * maps it to the matching dialog or settings screen. hasAllPermission walks PERMISSIONS in order
 * using both. The results come back to the activity under those same codes, so callers can route
 * them. On versions before Android M the special permissions count as granted.
 */
package com.welrovan.smart.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;

public class PermissionUtils {
    /**
     * The request codes also serve as permission identifiers in isGranted and requestPermission.
     */
    public static final int REQUEST_PHONE_STATE = 31;
    public static final int REQUEST_OVERLAY = 32;
    public static final int REQUEST_NOTIFICATION_ACCESS = 33;
    public static final int REQUEST_WRITE_SETTINGS = 34;
    /**
     * The permissions that hasAllPermission checks, by their request codes.
     */
    public static final int[] PERMISSIONS = {REQUEST_PHONE_STATE, REQUEST_OVERLAY, REQUEST_NOTIFICATION_ACCESS,
            REQUEST_WRITE_SETTINGS};

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDraw(Context context) {
        // Before Android M the overlay permission comes with the install, so it counts as held;
        // canWriteSettings follows the same rule.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The lock screen draws over other apps, so it needs the overlay permission.
     */
    public static boolean canDrawLock(Context context) {
        return canDraw(context);
    }

    public static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    public static boolean isBatteryOptimizationDisabled(Context context) {
        // Battery optimisation does not exist before Android M, so it counts as disabled there; a
        // missing PowerManager reads as not disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isCallable(Context context, Intent intent) {
        // True when at least one activity can handle the intent as a default-category match.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The permissions the launcher's features need: phone state and the overlay for the lock
     * screen, notification access for its notifications, and system settings for its brightness
     * control. With request set, the first missing one is asked for.
     */
    public static boolean hasAllPermission(Activity activity, boolean request) {
        // With no activity there is nothing to check or ask, and it reports true.
        if (activity == null) return true;
        for (int permission : PERMISSIONS) {
            if (!isGranted(activity, permission)) {
                // Only the first permission not yet granted is asked for. For example, with
                // overlay and write settings both lacking, only the overlay screen opens; the rest
                // wait for later calls.
                if (request) requestPermission(activity, permission);
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the permission that a request code asks for is granted.
     */
    public static boolean isGranted(Context context, int requestCode) {
        // Any code other than the first three, including an unknown one, is answered by the
        // write-settings check.
        if (requestCode == REQUEST_PHONE_STATE) return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (requestCode == REQUEST_OVERLAY) return canDraw(context);
        if (requestCode == REQUEST_NOTIFICATION_ACCESS) return INotificationController.isEnabled(context);
        return canWriteSettings(context);
    }

    public static void requestPermission(Activity activity, int requestCode) {
        if (requestCode == REQUEST_PHONE_STATE) {
            // Phone state is the only runtime permission here; its answer comes back through
            // onRequestPermissionsResult, not as an activity result.
            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
            return;
        }
        // Any code other than overlay and write settings opens the notification listener screen.
        String action = requestCode == REQUEST_OVERLAY ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                : requestCode == REQUEST_WRITE_SETTINGS ? Settings.ACTION_MANAGE_WRITE_SETTINGS
                : Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS;
        Intent intent = new Intent(action);
        // The notification listener screen is not per app, so it gets no package URI; the other
        // two screens open on this app's own entry.
        if (requestCode != REQUEST_NOTIFICATION_ACCESS) {
            intent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True when every asked permission was granted.
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        // An empty result, as when the request is interrupted, counts as refused; for example,
        // [granted, denied] gives false and [granted] gives true.
        return grantResults.length > 0;
    }

    public static void showNotificationBadgeDialog(Activity activity) {
        // Explains why notification access is needed before opening its settings screen; Cancel
        // just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title_notification)
                .setMessage(R.string.permission_message_notification)
                .setPositiveButton(R.string.btn_allow, (dialog, which) -> requestPermission(activity, REQUEST_NOTIFICATION_ACCESS))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
