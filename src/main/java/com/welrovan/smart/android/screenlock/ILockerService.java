/*
 * Callbacks a lock screen uses to reach its host service, context and notification controller.
 */
package com.welrovan.smart.android.screenlock;

import android.content.Context;

import com.welrovan.smart.android.screenlock.locker.INotificationController;

public interface ILockerService {
    void onUnlock();
    Context getContext();
    INotificationController notificationController();
}
