/*
 * Covers the lock window's life cycle. It checks when the window is shown, hidden during a call
 * and removed on unlock, and when the system keyguard is switched off or given back. It also
 * covers the passcode unlock, the LockService path used without notification access, and turning
 * the lock on from the settings screen. Each test sets permissions, settings or device fields
 * first, then sends broadcasts and reads lockWindow and the keyguard state.
 */
package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class LockScreenTest extends LockTestCase {

    /**
     * Idles after the change so that the call state reaches whatever is listening for it before
     * the test checks visibility.
     */
    private void call(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns true while the keyguard is reported as enabled; false means the system keyguard has
     * been switched off.
     */
    private boolean keyguardOn() {
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void screenOnShowsTheLockACallHidesItAndUnlockingRemovesIt() throws Exception {
        // Writes a theme named "_Clock" whose theme.xml sets lock_time_font to "clock" and copies
        // a bundled font in as clock.ttf. It then applies that theme as the current pack, so the
        // lock clock should not fall back to the default typeface.
        File theme = new File(ThemeUtils.getAppDir(app, "theme"), "_Clock");
        theme.mkdirs();
        ThemeUtils.get().writeToFile(new File(theme, "theme.xml"), "<theme lock_time_font=\"clock\"/>");
        try (InputStream font = app.getAssets().open("font/helveticanue.ttf")) {
            Files.copy(font, new File(theme, "clock.ttf").toPath());
        }
        CustomIconUtils.setCurrentPack(app, "_Clock", "dy_theme");
        CustomIconUtils.applyIconPack(app, () -> { });
        grant(true);
        listener();
        send(Intent.ACTION_SCREEN_ON);
        idle();
        View lock = lockWindow();
        assertNotNull(lock);
        TextView clock = lock.findViewById(R.id.digitalClockView);
        // The clock shows hours as one or two digits and minutes as two, for example 9:05 or
        // 21:05.
        assertTrue(clock.getText().toString().matches("\\d{1,2}:\\d\\d"));
        assertNotEquals(Typeface.DEFAULT, clock.getTypeface()); // the theme's lock_time_font
        assertTrue(((TextView) lock.findViewById(R.id.date_view)).getText().length() > 0);
        assertEquals("45%", ((TextView) lock.findViewById(R.id.text_battery_value)).getText().toString());
        // A 45% level is expected to pick the lock_battery_40 indicator drawable.
        assertEquals(R.drawable.lock_battery_40,
                shadowOf(((ImageView) lock.findViewById(R.id.image_battery_indicator)).getDrawable()).getCreatedFromResId());

        call(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call hides the lock with GONE, and going back to idle shows it again.
        assertEquals(View.GONE, lock.getVisibility());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(View.VISIBLE, lock.getVisibility());

        ((ViewPager) lock.findViewById(R.id.pager_lock)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Moving the pager to page 2 is the unlock gesture, and it removes the window.
        assertNull(lockWindow());
    }

    @Test
    public void theLockNeedsThePhoneStateAndIsNotForAmazonDevices() {
        grant(false);
        listener();
        send(Intent.ACTION_SCREEN_ON);
        assertNull(lockWindow());
        // When the lock cannot be shown, the system keyguard must be left enabled.
        assertTrue(keyguardOn()); // the system keyguard is given back

        String brand = Build.BRAND;
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Amazon");
        try {
            grant(true);
            listener();
            send(Intent.ACTION_SCREEN_ON);
            assertNull(lockWindow());
        } finally {
            // Build.BRAND is a static field, so it is restored in finally to keep the Amazon value
            // from reaching later tests.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
    }

    @Test
    public void aReloadOrAReconnectKeepsTheKeyguardOffAndCallsHandled() {
        grant(true);
        NotificationService service = listener().get();
        assertFalse(keyguardOn());
        // Reloading the lock must not bring the system keyguard back.
        send("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");
        assertFalse(keyguardOn());
        send(Intent.ACTION_SCREEN_ON);
        View lock = lockWindow();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(View.GONE, lock.getVisibility());
        call(TelephonyManager.CALL_STATE_IDLE);

        service.onListenerDisconnected();
        // Losing the listener connection turns the system keyguard back on, and reconnecting turns
        // it off again.
        assertTrue(keyguardOn());
        service.onListenerConnected();
        assertFalse(keyguardOn());
    }

    @Test
    public void aSecuredLockUnlocksOnlyOnTheStoredPasscodeAndWithNoneSavedOnADrag() {
        grant(true);
        // Lock mode 1 with no recovery passcode stored still unlocks on a plain drag to page 2.
        LockSetting.get().setLockMode(1);
        listener();
        send(Intent.ACTION_SCREEN_ON);
        ((ViewPager) lockWindow().findViewById(R.id.pager_lock)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertNull(lockWindow());

        AppSettings.get(app).setRecoveryPasscode("2580");
        send(Intent.ACTION_SCREEN_ON);
        View lock = lockWindow();
        ((ViewPager) lock.findViewById(R.id.pager_lock)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Once a passcode is stored, the drag only reveals the secure check panel; a wrong entry
        // keeps the window and the stored code removes it.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_secure_check).getVisibility());
        ((TextView) lock.findViewById(R.id.secure_input)).setText("1111");
        lock.findViewById(R.id.secure_ok).performClick();
        assertNotNull(lockWindow());
        ((TextView) lock.findViewById(R.id.secure_input)).setText("2580");
        lock.findViewById(R.id.secure_ok).performClick();
        assertNull(lockWindow());
    }

    @Test
    public void withoutNotificationAccessLockServiceHostsTheLock() {
        grant(true);
        // An empty listener list means no notification access, so screen-off is expected to start
        // LockService instead.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        send(Intent.ACTION_SCREEN_OFF);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), start.getComponent().getClassName());

        LockService service = Robolectric.buildService(LockService.class, start).create().startCommand(0, 1).get();
        View lock = lockWindow();
        assertTrue(LockService.isStarted);
        String prefix = "com.welrovan.smart.android.screenlock.lockerService.";
        send(prefix + "SHOW"); // already shown: nothing changes
        assertEquals(View.VISIBLE, lock.getVisibility());
        send(prefix + "HIDE");
        assertEquals(View.GONE, lock.getVisibility());
        // A second HIDE while already hidden is tolerated, and the following SHOW brings the lock
        // back.
        send(prefix + "HIDE");
        send(prefix + "SHOW");
        assertEquals(View.VISIBLE, lock.getVisibility());
        ((ViewPager) lock.findViewById(R.id.pager_lock)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Unlocking while LockService hosts the lock makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theLockSettingTurnsTheLockOnOnceItHasWhatItNeeds() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.lin_locker).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.CheckBox enable = settings.findViewById(R.id.lock_enable);
        enable.performClick();
        // Turning the lock on first asks for the overlay permission through an
        // activity-for-result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        grant(true);
        // Once permission is granted and the result is delivered, the box is checked and the
        // setting saved. The last broadcast sent must be the ENABLE action.
        shadowOf(settings).receiveResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .setData(android.net.Uri.parse("package:" + app.getPackageName())), 0, null);
        assertTrue(enable.isChecked());
        assertTrue(LockSetting.get().isLockScreenEnable());
        Intent enabled = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.welrovan.smart.android.ScreenRecieverService.ENABLE", enabled.getAction());
    }
}
