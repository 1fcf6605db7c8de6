/*
 * Drives LauncherAction.onAction against a Robolectric Launcher and checks each action code: which
 * intent it starts, or which dialog, toast or popup menu it shows. It also checks the refusals for
 * a null launcher, overview mode and unknown codes. Lock and recent are followed through three
 * stages: accessibility service off, enabled but without device admin, then admin active and the
 * service connected.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.welrovan.smart.android.applock.LockAccessibilityService;
import com.welrovan.smart.android.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LauncherAction;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class LauncherActionTest extends AppTestCase {
    private Launcher launcher;

    @Before
    public void startLauncher() {
        // A new Launcher per test; JUnit runs AppTestCase's @Before first, so the launcher sees
        // the reset singletons.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /**
     * Requires onAction to report the action handled, then takes the next queued started intent
     * from Robolectric, or null when nothing was started.
     */
    private Intent act(int action) {
        assertTrue("action " + action, LauncherAction.onAction(action, launcher));
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void eachActionCodeDoesItsAction() throws Exception {
        assertEquals(ThemesActivity.class.getName(), act(LauncherAction.ACTION_THEME).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), act(LauncherAction.ACTION_SETTINGS).getComponent().getClassName());
        assertEquals(WallpapersActivity.class.getName(), act(LauncherAction.ACTION_WALLPAPER).getComponent().getClassName());
        Intent hidden = act(LauncherAction.ACTION_HIDDEN_APPS);
        // Hidden apps open the settings screen with EXTRA_ID set to R.id.lin_hideapps; with the 0
        // default, a missing extra fails the check.
        assertEquals(R.id.lin_hideapps, hidden.getIntExtra(SettingsActivity.EXTRA_ID, 0));
        assertEquals(Settings.ACTION_SETTINGS, act(LauncherAction.ACTION_SYSTEM_SETTINGS).getAction());
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, act(LauncherAction.ACTION_OPEN_SEARCH).getAction());
        // No intent is checked here, only that the action reports itself handled.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_NOTIFICATION, launcher));

        // The apps dialog lists the test app's one launchable app, itself, so it has one row and
        // clicking it starts Launcher.
        act(LauncherAction.ACTION_SHOWAPPS);
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, apps.getCount());
        shadowOf(apps).performItemClick(0);
        assertEquals(Launcher.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Boost reports through a toast after background work, so idle() runs before the text is
        // read.
        act(LauncherAction.ACTION_BOOST);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MB freed"));

        // The menu shows, but this code reports false as LauncherAction says.
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_SHOWMENU, launcher));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // Menu item ids equal action codes, which the findItem(ACTION_WALLPAPER) below relies on.
        assertEquals(12, menu.getMenu().size());
        // Clicking that item starts the wallpaper picker, just as onAction does.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(LauncherAction.ACTION_WALLPAPER));
        assertEquals(WallpapersActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenAppsStayOutOfTheDrawer() {
        // Hides this app's own package, the only entry the dialog would list.
        AppSettings.get(app).setAppHidden(app.getPackageName(), true);
        act(LauncherAction.ACTION_SHOWAPPS);
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void noActionInOverviewModeOrForUnknownCodes() {
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_NONE, launcher));
        assertFalse(LauncherAction.onAction(99, launcher));
        // A null launcher gives false rather than throwing.
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_THEME, null));
        // A long click on the workspace enters overview mode, where actions are refused; back
        // leaves it, and the same action works again.
        launcher.mWorkspace.performLongClick();
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_THEME, launcher));
        launcher.onBackPressed();
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_THEME, launcher));
    }

    @Test
    public void lockAndRecentGoThroughTheAccessibilityService() throws Exception {
        // Not enabled: the accessibility prompt.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher));
        assertEquals(app.getString(R.string.pref_accessibility_alert_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // showRecent gives the same accessibility prompt while the service is off.
        LauncherAction.showRecent(launcher);
        assertEquals(app.getString(R.string.pref_accessibility_alert_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Enabled but not running, no device admin: the device admin prompt.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, LockAccessibilityService.class).flattenToString());
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher));
        AlertDialog admin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pref_dm_alert_message), shadowOf(admin).getMessage().toString());
        // The positive button leads to the system's add-device-admin request; the looper is idled
        // so the click's posted work runs first.
        admin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

        // Device admin active: locks without a prompt.
        ShadowAlertDialog.reset();
        shadowOf(launcher.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        // The dialog record was reset just above, so null here means lock showed no dialog at all.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(LauncherAction.setDeviceAdminDeactivated((android.content.Context) launcher));
        assertFalse(LauncherAction.isDeviceAdminEnabledOnly(launcher));

        // Running: the service locks and opens the recent apps.
        LockAccessibilityService service = Robolectric.setupService(LockAccessibilityService.class);
        // onServiceConnected is protected in AccessibilityService and setupService does not call
        // it, so it is invoked by reflection.
        java.lang.reflect.Method connected = LockAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service); // as the system does once the service is bound
        // With the service connected, lock and recent become global actions on it, which the
        // shadow records in call order.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher));
        LauncherAction.showRecent(launcher);
        // Idled so any work showRecent posted to the main thread runs before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
    }
}
