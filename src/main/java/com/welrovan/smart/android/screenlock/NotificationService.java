/*
 * Receives the system's notifications and forwards them to the lock screen's notification
 * controller as NTBean records. A full refresh sends one batch, and each posted notification is
 * sent as a one-item list. Removals pass on id, key and package unfiltered, and clear requests
 * from the lock go back to the system, either all at once or by key. toBean drops ongoing
 * notifications unless the lock setting allows them, and copies the text, app label and icon,
 * views, intent and times.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification listener that hosts the lock screen; it hands the device's notifications to the
 * lock's controller as NTBeans.
 */
public class NotificationService extends BaseNotificationService {

    @Override
    public void onUpdateAll() {
        // Any failure while reading or sending is swallowed, so a refresh request never throws
        // back to the lock.
        try {
            StatusBarNotification[] active = getActiveNotifications();
            // A null list sends nothing, not even an empty batch.
            if (active == null) return;
            List<NTBean> beans = new ArrayList<>();
            for (StatusBarNotification sbn : active) {
                NTBean bean = toBean(sbn);
                if (bean != null) beans.add(bean);
            }
            // All beans go to the controller in a single call.
            controller.onItemsAdded(beans);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NTBean bean = toBean(sbn);
        // A notification that toBean filters out is not sent at all.
        if (bean == null) return;
        List<NTBean> beans = new ArrayList<>();
        beans.add(bean);
        controller.onItemsAdded(beans);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removals are forwarded even for notifications that toBean skipped.
        controller.onRemoved(sbn.getId(), sbn.getKey(), sbn.getPackageName());
    }

    @Override
    public void onClearAll() {
        cancelAllNotifications();
    }

    @Override
    public void onClear(int id, String key, String pkg) {
        // Only the key is used here. The id and package are part of the interface but go unused.
        cancelNotification(key);
    }

    /**
     * Ongoing notifications only when the lock setting allows them.
     */
    private NTBean toBean(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // For example, an ongoing media notification is dropped unless
        // isNotificationOnGoingEnabled returns true.
        if (sbn.isOngoing() && !LockSetting.get().isNotificationOnGoingEnabled()) return null;
        Bundle extras = notification.extras;
        NTBean bean = new NTBean();
        // The empty-string default keeps a missing title or text from reaching String.valueOf as
        // null.
        bean.title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        bean.content = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        bean.mId = sbn.getId();
        bean.mKey = sbn.getKey();
        bean.packageName = sbn.getPackageName();
        PackageManager pm = getPackageManager();
        try {
            // If the package can't be found, the label falls back to the package name and appIcon
            // stays unset.
            ApplicationInfo info = pm.getApplicationInfo(sbn.getPackageName(), 0);
            bean.appName = String.valueOf(info.loadLabel(pm));
            bean.appIcon = info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            bean.appName = sbn.getPackageName();
        }
        if (notification.getLargeIcon() != null) {
            // The large icon is loaded as a Drawable only when the notification has one.
            Drawable large = notification.getLargeIcon().loadDrawable(this);
            bean.largeIcon = large;
        }
        // hasLarge only records that an expanded view exists. isCustom marks a custom collapsed
        // view, which is handed on in viewSmall.
        bean.hasLarge = notification.bigContentView != null;
        bean.viewSmall = notification.contentView;
        bean.isCustom = notification.contentView != null;
        bean.pIntent = notification.contentIntent;
        bean.cancelable = sbn.isClearable();
        // postTime is when the system posted the notification, while time is the notification's
        // own when field, which can differ.
        bean.postTime = sbn.getPostTime();
        bean.time = notification.when;
        return bean;
    }
}
