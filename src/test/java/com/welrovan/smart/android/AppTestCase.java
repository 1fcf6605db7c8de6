/*
 * Base for Robolectric tests: before each test it writes the app's static singletons and flags
 * back to first-start values by reflection, then builds LauncherAppState and LockSetting on the
 * fresh Application. idle() drains the app's I/O executor and the main looper in rounds, for work
 * that hops between those threads.
 */
package com.welrovan.smart.android;

import android.app.Application;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric gives each test a new Application while the app's process-wide singletons stay, so
 * they are dropped before each test as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        // Each name below is relative to this prefix; a renamed class or field makes the setup
        // throw a reflection exception.
        String p = "com.welrovan.smart.android.";
        reset(p + "LauncherAppState", "INSTANCE", null);
        reset(p + "settings.AppSettings", "_instance", null);
        reset(p + "settings.LockSetting", "_instance", null);
        reset(p + "dytheme.db.DyThemesDatabase", "instance", null);
        reset(p + "search.utils.DataHandler", "INSTANCE", null);
        reset(p + "screenlock.LockService", "isStarted", false);
        reset(p + "settings.ui.SettingsActivity", "lastInterstitialTime", 0L);
        reset(p + "applock.LockAccessibilityService", "instance", null);
        reset(p + "settings.ui.ThemesActivity", "adMobBannerError", false);
        reset(p + "settings.ui.ThemesActivity", "adMobInterstitialError", false);
        // ThemeFactory keeps its INSTANCE and only has its context and theme cleared; getField
        // needs INSTANCE to be public, unlike the getDeclaredField lookups.
        Object factory = Class.forName(p + "diy.themepack.ThemeFactory").getField("INSTANCE").get(null);
        for (String field : new String[]{"mContext", "mTheme"}) {
            Field f = factory.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(factory, null);
        }
        // DynamicHandler gets a new instance from its no-arg constructor instead of null.
        Constructor<?> handler = Class.forName(p + "screenlock.locker.DynamicHandler").getDeclaredConstructor();
        handler.setAccessible(true);
        reset(p + "screenlock.locker.DynamicHandler", "_instance", handler.newInstance());
        reset(p + "screenlock.locker.INotificationController", "backgroundColor", 0xFF0A45A8);
        // The torch-state map is emptied in place rather than replaced.
        Field torches = Class.forName(p + "search.utils.FlashlightController").getDeclaredField("TORCH_STATES");
        torches.setAccessible(true);
        ((java.util.Map<?, ?>) torches.get(null)).clear();
        // The shadow keeps the last wallpaper in a static field, so it is cleared too.
        WallpaperShadow.wallpaper = null;
        // Runs after the resets, so the singletons built next bind to this test's Application.
        app = RuntimeEnvironment.getApplication();
        LauncherAppState.getInstance(app);
        LockSetting.init(app);
    }

    private static void reset(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Lets the app's background thread finish its work and the main thread run what it posted.
     */
    public static void idle() throws InterruptedException {
        // Each round queues a countdown on the I/O executor, waits up to 20 seconds for it, then
        // runs the main looper; the await result is ignored, so a timeout ends the wait without
        // failing. Four rounds cover work that posts back and forth a few times.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.INSTANCE.executeOnIoThread(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }
}
