/*
 * Contract for the lock screen that the notification controller drives: it starts and stops,
 * reacts to the screen turning on and off, shows or hides itself, takes a tapped notification or
 * pending intent, and exposes the notification service and a flashlight controller.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;

import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;
import com.welrovan.smart.android.search.utils.FlashlightController;

public interface ScreenLock {

    boolean isNull();

    void onStart();

    void onStop(boolean forceHide);

    void onScreenOn();

    void onScreenOff();

    void setNotificationBean(NTBean notificationBean);

    void setPendingIntent(PendingIntent pIntent);

    INotificationService getService();

    void show();

    void hide();

    FlashlightController getFlashlightController();
}
