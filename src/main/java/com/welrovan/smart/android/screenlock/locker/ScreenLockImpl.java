/*
 * Runs the lock screen as a full-screen overlay window. onStart inflates the layout once and adds
 * it to the WindowManager, show and hide switch its visibility along with LockService.isStarted,
 * and onStop removes it. A three-page ViewPager drives unlocking: reaching the last page calls
 * requestUnlock, which opens the secret check when a secure mode has a stored secret and otherwise
 * asks the locker service to unlock. An intent from a tapped notification or a control-panel
 * button is held until onStop and sent only after the window is removed. The notification
 * controller and DynamicHandler are set up with the view and released in onStop.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.screenlock.ILockerService;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * The lock screen in a full-screen overlay window. Its pager holds the control panel, the main
 * page with the clock and the notifications, and an empty page whose arrival unlocks.
 */
public class ScreenLockImpl implements ScreenLock {
    /**
     * These are the ids of page views already in the layout. Their order must match the PAGE_
     * constants of LockScreenViewController.
     */
    private static final int[] PAGES = {R.id.lock_page_control, R.id.lock_page_main, R.id.lock_page_unlock};
    private final ILockerService mLockerService;
    private final INotificationService mNotificationService;
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final ControlPanelHanlder mControlPanel = new ControlPanelHanlder();
    /**
     * Built lazily by getWindowLayoutParams, or replaced by updateLayoutParam.
     */
    private WindowManager.LayoutParams mParams;
    /**
     * Non-null exactly while the lock view exists. isNull, show, hide and onStop all test it.
     */
    private View mRoot;
    private ViewPager mPager;
    private FlashlightController mFlashlightController;
    /**
     * This is one of two ways an intent waits for onStop. If both this and mPendingIntent are set,
     * the notification's intent wins.
     */
    private NTBean mNotificationBean;
    private PendingIntent mPendingIntent;

    public ScreenLockImpl(ILockerService lockerService, INotificationService notificationService) {
        mLockerService = lockerService;
        mNotificationService = notificationService;
        mContext = lockerService.getContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    private void createView() {
        mRoot = LayoutInflater.from(mContext).inflate(R.layout.layout_lock, null);
        mPager = mRoot.findViewById(R.id.pager_lock);
        // The adapter never creates pages. It returns views already in the layout, and its empty
        // destroyItem never removes them.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                return container.findViewById(PAGES[position]);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        // With three pages, a limit of 2 keeps every page kept from any current page.
        mPager.setOffscreenPageLimit(2);
        // The lock starts on the main page, without animation.
        mPager.setCurrentItem(LockScreenViewController.PAGE_MAIN, false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Arriving on the empty unlock page starts the unlock, or the secret check when
                // one is needed.
                if (position == LockScreenViewController.PAGE_UNLOCK) requestUnlock();
            }
        });
        // Read once per build and passed to the notification controller, so a later settings
        // change reaches it only when the view is rebuilt.
        boolean secured = isSecured();
        View main = mRoot.findViewById(R.id.lock_page_main);
        View control = mRoot.findViewById(R.id.lock_page_control);
        DynamicHandler._instance.onInit(mContext, main);
        mControlPanel.init(mContext, control, mRoot, this);
        mControlPanel.setTheme(control, ThemeHelper.get(mContext).getLock());
        control.findViewById(R.id.btn_control_calc).setOnClickListener(v -> openApp(ControlPanelHanlder.getCalcApp(mContext)));
        control.findViewById(R.id.btn_control_clock).setOnClickListener(v -> openApp(ControlPanelHanlder.getClockApp(mContext)));
        View check = mRoot.findViewById(R.id.lock_secure_check);
        EditText input = mRoot.findViewById(R.id.secure_input);
        // Opens the secret check with an empty field. A tapped notification on a secured lock
        // clicks this same view.
        mRoot.findViewById(R.id.passcode_handler_open).setOnClickListener(v -> {
            input.setText("");
            check.setVisibility(View.VISIBLE);
        });
        mRoot.findViewById(R.id.secure_ok).setOnClickListener(v -> {
            // A correct secret unlocks straight away, without going through onStop here.
            if (isSecretRight(input.getText().toString())) {
                mLockerService.onUnlock();
            } else {
                input.setText("");
                ((TextView) mRoot.findViewById(R.id.secure_message)).setText(R.string.lock_wrong_secret);
                // On a wrong secret, the field is cleared, the wrong-secret message shows, and the
                // pager returns to the main page.
                mPager.setCurrentItem(LockScreenViewController.PAGE_MAIN);
            }
        });
        // The controller gets the pager through LockScreenViewController, so it can tell when the
        // control panel is open.
        mLockerService.notificationController().init(mContext, mRoot, this, secured, new LockScreenViewController(mPager));
    }

    /**
     * Mode 1 keeps the recovery passcode, mode 2 the recovery pattern.
     */
    private static String storedSecret() {
        // Any mode other than 1 or 2 gives an empty string, which isSecured and isSecretRight both
        // treat as no secret.
        int mode = LockSetting.get().getLockMode();
        return mode == 1 ? AppSettings.get().getRecoveryPasscode()
                : mode == 2 ? AppSettings.get().getRecoveryPattern() : "";
    }

    /**
     * As the hidden-apps guard: a secure mode with no stored secret has nothing to check.
     */
    private static boolean isSecured() {
        return LockSetting.get().isSecLockEnabled() && !storedSecret().isEmpty();
    }

    private static boolean isSecretRight(String secret) {
        String stored = storedSecret();
        // An empty stored secret never matches, so an empty entry can't unlock.
        return !stored.isEmpty() && stored.equals(secret);
    }

    private void requestUnlock() {
        if (isSecured()) {
            // The pager bounces back from the unlock page before the check opens, leaving the main
            // page behind the check.
            mPager.setCurrentItem(LockScreenViewController.PAGE_MAIN);
            mRoot.findViewById(R.id.passcode_handler_open).performClick();
        } else {
            mLockerService.onUnlock();
        }
    }

    private void openApp(PendingIntent intent) {
        // A null intent (no calculator or clock app found) leaves the lock unchanged.
        if (intent == null) return;
        setPendingIntent(intent);
        requestUnlock();
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        if (mParams == null) {
            // From Android O an overlay window must use TYPE_APPLICATION_OVERLAY, while older
            // versions use TYPE_SYSTEM_ERROR. FLAG_SHOW_WHEN_LOCKED lets the window show above the
            // keyguard.
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
        }
        return mParams;
    }

    public void updateLayoutParam(WindowManager.LayoutParams params) {
        mParams = params;
        // Only an attached view is updated. Otherwise the stored params are used at the next
        // addView.
        if (mRoot != null && mRoot.isAttachedToWindow()) {
            mWindowManager.updateViewLayout(mRoot, params);
        }
    }

    @Override
    public boolean isNull() {
        return mRoot == null;
    }

    @Override
    public void onStart() {
        if (mRoot == null) createView();
        // Both checks keep a view that is already in a window from being added twice, which
        // WindowManager refuses.
        if (!mRoot.isAttachedToWindow() && mRoot.getParent() == null) {
            mWindowManager.addView(mRoot, getWindowLayoutParams());
        }
        show();
    }

    /**
     * Removes the window, then sends the tapped notification's intent or the pending one. With
     * forceHide (a tapped notification) the host is told that the lock is gone.
     */
    @Override
    public void onStop(boolean forceHide) {
        if (mRoot != null) {
            View root = mRoot;
            // mRoot is cleared before teardown, so a repeated onStop, or a show or hide call
            // meanwhile, finds no view.
            mRoot = null;
            LockService.isStarted = false;
            DynamicHandler._instance.unRegister(mContext);
            mLockerService.notificationController().unregister();
            try {
                // The exception is swallowed so that the held intent below is still sent.
                mWindowManager.removeView(root);
            } catch (Exception ignored) {
            }
            // Only a forced hide tells the locker service; a plain stop removes the window
            // silently.
            if (forceHide) mLockerService.onUnlock();
        }
        // The pending intent is taken and both fields are cleared, even when no window was
        // present, so each intent is sent at most once.
        PendingIntent intent = mNotificationBean != null ? mNotificationBean.pIntent : mPendingIntent;
        mNotificationBean = null;
        mPendingIntent = null;
        if (intent != null) {
            try {
                // A canceled intent is ignored.
                intent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    @Override
    public void onScreenOn() {
        // A lock that was stopped is rebuilt; one that is merely hidden is shown again.
        if (mRoot == null) onStart();
        else show();
        // DynamicHandler is registered on each screen-on and unregistered only in onStop.
        DynamicHandler._instance.register(mContext);
    }

    /**
     * Prepares the lock while the screen is off: the window is there on the main page.
     */
    @Override
    public void onScreenOff() {
        // onStart creates and adds the window when needed, so mPager and mRoot are non-null after
        // it.
        onStart();
        mPager.setCurrentItem(LockScreenViewController.PAGE_MAIN, false);
        // Any open secret check is closed and the control panel reset, so the next screen-on
        // starts clean.
        mRoot.findViewById(R.id.lock_secure_check).setVisibility(View.GONE);
        mControlPanel.reset();
    }

    @Override
    public void setNotificationBean(NTBean notificationBean) {
        mNotificationBean = notificationBean;
    }

    @Override
    public void setPendingIntent(PendingIntent pIntent) {
        mPendingIntent = pIntent;
    }

    @Override
    public INotificationService getService() {
        return mNotificationService;
    }

    @Override
    public void show() {
        if (mRoot == null) return;
        mRoot.setVisibility(View.VISIBLE);
        // LockService.isStarted tracks visibility: it is set here and cleared by hide and onStop.
        LockService.isStarted = true;
    }

    @Override
    public void hide() {
        if (mRoot == null) return;
        mRoot.setVisibility(View.GONE);
        LockService.isStarted = false;
    }

    @Override
    public FlashlightController getFlashlightController() {
        // The controller is created on first use, and that is when its camera torch callback
        // registers.
        if (mFlashlightController == null) mFlashlightController = new FlashlightController(mContext);
        return mFlashlightController;
    }
}
