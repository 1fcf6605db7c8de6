/*
 * Prepares a Robolectric app so the lock host can start the way it would after the user grants
 * access. A test grants overlay, notification-listener and optionally phone-state access, and
 * posts a battery reading. It then connects the notification service and drives it with
 * package-scoped broadcasts. Finally it inspects the newest window the window manager holds.
 */
package com.welrovan.smart.android.screenlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;

import com.welrovan.smart.android.AppTestCase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Starts the lock host as the system would once the user has granted what the lock needs.
 */
public abstract class LockTestCase extends AppTestCase {

    /**
     * Overlay and listener access are granted on every call; only READ_PHONE_STATE depends on
     * phone.
     */
    protected void grant(boolean phone) {
        ShadowSettings.setCanDrawOverlays(true);
        // The listener is enabled by writing its flattened component into the secure setting for
        // enabled notification listeners, which replaces any value already there.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        if (phone) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets level
        // 45, discharging.
        app.sendStickyBroadcast(battery);
    }

    protected ServiceController<NotificationService> listener() {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        // create() alone leaves the listener unconnected; this call mirrors the system binding it.
        controller.get().onListenerConnected();
        return controller;
    }

    protected void send(String action) {
        // setPackage keeps delivery inside this app, and idling the main looper runs the receivers
        // before the test checks anything.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /** The lock's window, or null while there is none. */
    protected View lockWindow() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view added is taken as the lock's window.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }
}
