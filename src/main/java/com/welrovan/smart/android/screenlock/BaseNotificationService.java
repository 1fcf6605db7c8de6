/*
 * Replaces the system keyguard with the app's own lock screen while locking is enabled, running
 * inside a notification listener service. One receiver handles app broadcasts that enable, disable
 * or reload locking, and the other handles screen on and off, showing the lock screen or passing
 * it the screen-off event. startListeningLockState disables the keyguard, subscribes to call state
 * and builds a ScreenLockImpl, while stopListeningLockState gives the keyguard back and
 * unsubscribes. Call-state callbacks hide the screen while a call rings and bring it back when the
 * line goes idle. The controller chosen in the constructor reaches the screen through
 * mLockerService.
 */
package com.welrovan.smart.android.screenlock;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.akexorcist.localizationactivity.core.LocalizationServiceDelegate;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.NotificationControllerCompat;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.lang.ref.WeakReference;

public abstract class BaseNotificationService extends NotificationListenerService implements INotificationService {
    private static final String TAG = "NotificationService";
    /**
     * Static and shared by every instance: set when a call rings, cleared on idle, and checked
     * before the lock screen is shown or told the screen went off.
     */
    private static volatile boolean isOnCall = false;
    /**
     * Static, so call-state callbacks from every PhoneListener run one at a time.
     */
    private static final Object CALL_STATE_LOCK = new Object();
    /**
     * Keyguard lock held while the system keyguard is disabled; null means this service holds
     * none.
     */
    private KeyguardManager.KeyguardLock mLock;
    private TelephonyManager mTelephoneManager;
    private final LocalizationServiceDelegate localizationDelegate = new LocalizationServiceDelegate(this);
    private PhoneListener mPhoneListener = null;
    /**
     * Set only by a start that gets past the Amazon and permission checks or by the ENABLE
     * broadcast; cleared on DISABLE, disconnect, a refused start and destroy.
     */
    private boolean enabled = false;
    /**
     * Callback handed to ScreenLockImpl: unlocking tears the screen down, and the screen shares
     * this service's controller.
     */
    private final ILockerService mLockerService = new ILockerService() {
        @Override
        public void onUnlock() {
            removeLockScreen();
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
    private ScreenLock mScreenLock;
    /**
     * Both branches read the lock-screen setting when the broadcast arrives, so turning the
     * setting off takes effect without re-registering.
     */
    private final BroadcastReceiver mLockerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (LockSetting.get().isLockScreenEnable()) {
                    showLockScreen();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (LockSetting.get().isLockScreenEnable()) {
                    onScreenOff();
                }
            }
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;
            // Reload drops the current lock and keyguard state, then starts locking again only if
            // it was already enabled.
            if (action.equals("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")) {
                removeLockScreen();
                stopListeningLockState();
                if(enabled) {
                    // The old screen is stopped before a new one replaces it, so two screens are
                    // never left running.
                    if (mScreenLock != null && !mScreenLock.isNull()) {
                        mScreenLock.onStop(false);
                        mScreenLock = null;
                    }
                    startListeningLockState();
                }
            } else if (action.equals("com.welrovan.smart.android.ScreenRecieverService.ENABLE")) {
                enabled = true;
                startListeningLockState();
            } else if (action.equals("com.welrovan.smart.android.ScreenRecieverService.DISABLE")) {
                enabled = false;
                removeLockScreen();
                stopListeningLockState();
            }
        }
    };

    /**
     * Keeps onCreate from registering the two receivers twice; onDestroy clears it.
     */
    private boolean registered = false;

    protected INotificationController controller;

    /**
     * Android O and newer get NotificationControllerCompat, older versions
     * NotificationViewController.
     */
    BaseNotificationService() {
        controller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationControllerCompat() : new NotificationViewController();
    }

    /**
     * This and the next two overrides route contexts and resources through the localization
     * delegate.
     */
    @Override
    public Context getBaseContext() {
        return localizationDelegate.getBaseContext(super.getBaseContext());
    }

    @Override
    public Context getApplicationContext() {
        return localizationDelegate.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        return localizationDelegate.getResources(super.getResources());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings must be initialised before the receivers or canLock call LockSetting.get.
        LockSetting.init(getApplicationContext());
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welrovan.smart.android.ScreenRecieverService.DISABLE");
            filter.addAction("com.welrovan.smart.android.ScreenRecieverService.ENABLE");
            filter.addAction("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");
            ThemeUtils.registerReceiver(this, mBroadcastReceiver, filter, false);

            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            ThemeUtils.registerReceiver(this, mLockerBroadcastReceiver, screenFilter, true);

            registered = true;
            // If locking is not allowed yet, it starts later on ENABLE or when the listener
            // connects.
            if(LockSetting.canLock(this))
                startListeningLockState();
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        try {
            // Any failure here is swallowed, so a settings error cannot break the connection; the
            // start is skipped when locking is already enabled.
            LockSetting.init(getApplicationContext());
            if (!enabled && LockSetting.get().isLockScreenEnable()) {
                startListeningLockState();
            }
        } catch (Exception ignored) {
        }
    }
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // Gives back the keyguard and call subscription; the screen object itself is not stopped
        // here.
        stopListeningLockState();
        enabled = false;
    }
    /**
     * Disables the system keyguard and subscribes to call state, after giving back what an earlier
     * start took. Without READ_PHONE_STATE it clears enabled and returns before touching the
     * keyguard or creating a screen.
     */
    protected void startListeningLockState() {
        try {
            // The system keyguard is left untouched on Amazon devices
            if (Build.BRAND.contains("Amazon")) {
                enabled = false;
                if (mLock != null) {
                    mLock.reenableKeyguard();
                }
                mLock = null;
                return;
            } else {
                // Stopping first re-enables any keyguard lock and drops any call listener from an
                // earlier start before new ones are made, so repeated starts do not leave an old
                // lock disabled.
                stopListeningLockState();
                if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                    enabled = false;
                    return;
                }
                mLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("CMM_LOCK_KEYGAURD");
                mLock.disableKeyguard();
            }
            // Reached only after the keyguard was disabled.
            enabled = true;
            mTelephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneListener = new PhoneListener(this);
            mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            // Each successful start builds a fresh screen.
            initScreen();
        } catch (Exception e) {
            Log.e(TAG, "Error at startListeningLockState:" + enabled, e);
        }
    }

    /**
     * The service itself is passed as the screen's notification service.
     */
    private void initScreen() {
        mScreenLock = new ScreenLockImpl(mLockerService, this);
    }

    @Override
    public void onDestroy() {
        removeLockScreen();
        stopListeningLockState();
        try {
            // removeLockScreen normally leaves this null; it stays set only when its onStop threw,
            // and then stopping is tried again here.
            if (mScreenLock != null) {
                mScreenLock.onStop(false);
            }
            // Unregistering sits in the try so a failure is logged and super.onDestroy still runs.
            unregisterReceiver(mLockerBroadcastReceiver);
            unregisterReceiver(mBroadcastReceiver);
            registered = false;
            enabled = false;
        } catch (Exception e) {
            Log.e(TAG, "Error at onDestroy:" + enabled, e);
        }
        super.onDestroy();
    }
    /**
     * Each step acts only on what exists. The telephony fields are not cleared, so a later call
     * repeats LISTEN_NONE on the same listener.
     */
    private void stopListeningLockState() {
        try {
            // Clearing mLock lets a later stop or start skip re-enabling a keyguard lock that was
            // already given back.
            if (mPhoneListener != null && mTelephoneManager != null) {
                mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            }
            if (mLock != null) {
                mLock.reenableKeyguard();
            }
            mLock = null;
        } catch (Exception e) {
            Log.e(TAG, "Error at stopListeningLockState:" + enabled, e);
        }

    }
    /**
     * The screen is shown only if locking is allowed, no call is marked, a start got as far as
     * subscribing to calls, and the line is not off-hook. Example: screen on during an answered
     * call gives CALL_STATE_OFFHOOK and returns.
     */
    private void showLockScreen() {
        if(!LockSetting.canLock(this))   return;
        if (isOnCall) return;
        if (mTelephoneManager == null || mTelephoneManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
            return;
        // Rebuilds a screen that was removed after unlock or whose view is gone.
        if (mScreenLock == null || mScreenLock.isNull()) {
            initScreen();
        }
        mScreenLock.onStart();
    }
    private void removeLockScreen() {
        try {
            // Clears LockService's shared flag, so onCall may later restore this service's screen.
            LockService.isStarted = false;
            if (mScreenLock != null) {
                mScreenLock.onStop(false);
            }
            mScreenLock = null;
        } catch (Exception e) {
            Log.e(TAG, "Error at removeLockScreen:" + enabled, e);
        }
    }

    /**
     * Uses the same call checks as showLockScreen but reads the lock setting instead of canLock.
     */
    private void onScreenOff() {
        if (mTelephoneManager == null) return;
        try {
            if (isOnCall) return;
            if (mTelephoneManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                return;
            if (!LockSetting.get().isLockScreenEnable()) return;
            if (mScreenLock == null || mScreenLock.isNull()) {
                initScreen();
            }
            mScreenLock.onScreenOff();
        } catch (Exception e) {
            Log.e(TAG, "Error at onScreenOff:" + enabled, e);
        }
    }
    private void onCall(int state) {
        Log.e(TAG, "onCall state:" + state + " " + (mScreenLock != null));
        // With no screen yet there is nothing to hide or restore, but the call is still marked.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Restores the screen only if a call had been marked, LockService is not running,
            // locking is enabled and a screen exists. Example: ringing sets isOnCall and hides;
            // answering does nothing here; idle shows the screen again. A screen whose view is
            // gone is restarted instead.
            if (isOnCall && !LockService.isStarted && enabled && mScreenLock != null) {
                if (mScreenLock.isNull()) {
                    mScreenLock.onStart();
                } else {
                    mScreenLock.show();
                }
            }
            // Cleared on every idle, whether or not the screen was restored.
            isOnCall = false;
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            isOnCall = true;
            if (mScreenLock != null) mScreenLock.hide();
        }
    }

    /**
     * Holds the service weakly, so the telephony registration does not keep the service strongly
     * reachable.
     */
    private static class PhoneListener extends PhoneStateListener {
        private final WeakReference<BaseNotificationService> mService;

        PhoneListener(BaseNotificationService service) {
            mService = new WeakReference<>(service);
        }
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            synchronized (CALL_STATE_LOCK) {
                final BaseNotificationService service = mService.get();
                // Callbacks that arrive after the service is collected are dropped.
                if (service != null) {
                    service.onCall(state);
                }
            }
        }
    }
}
