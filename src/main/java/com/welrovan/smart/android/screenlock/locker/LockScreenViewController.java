package com.welrovan.smart.android.screenlock.locker;

import androidx.viewpager.widget.ViewPager;

/**
 * The lock's pages: the control panel is page 0, the main page 1 and the unlock page 2.
 */
public class LockScreenViewController {
    /**
     * These indexes must match the page order of ScreenLockImpl.PAGES.
     */
    public static final int PAGE_CONTROL = 0;
    public static final int PAGE_MAIN = 1;
    public static final int PAGE_UNLOCK = 2;
    private final ViewPager mPager;

    public LockScreenViewController(ViewPager pager) {
        mPager = pager;
    }

    /**
     * True while the control panel is open.
     */
    public boolean isExpanded() {
        // Pages 1 and 2 both read as not expanded.
        return mPager.getCurrentItem() == PAGE_CONTROL;
    }
}
