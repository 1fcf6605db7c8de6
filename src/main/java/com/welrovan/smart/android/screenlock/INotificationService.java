package com.welrovan.smart.android.screenlock;

/**
 * The notification side of a lock host: the lock asks it for all notifications and to clear them.
 */
public interface INotificationService {
    void onUpdateAll();

    void onClearAll();

    /**
     * key names the notification; an implementation may ignore id and pkg.
     */
    void onClear(int id, String key, String pkg);
}
