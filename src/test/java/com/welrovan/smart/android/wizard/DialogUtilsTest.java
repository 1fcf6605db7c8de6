/*
 * Exercises the launcher's dialog helpers against a real Launcher activity under Robolectric. Each
 * helper call shows a dialog, a tap on a button id idles the looper, and the test then reads the
 * next started intent, the saved settings or the theme-rate preferences. A second test checks that
 * dialogs which do not apply show nothing. A third test walks the rate prompt's back-off tiers by
 * writing the count and time preferences directly. started() consumes one recorded intent per
 * call, so taps and reads must stay in step.
 */
package com.welrovan.smart.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.AppTestCase;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class DialogUtilsTest extends AppTestCase {
    /**
     * Installed only by install() in the first test, so in the other tests this package counts as
     * absent.
     */
    private static final String THEME = "com.welrovan.smart.theme.ocean";
    private Launcher launcher;

    @Before
    public void startLauncher() {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    private Dialog shown() {
        // Idles first so that a dialog posted to the main looper gets shown, then fails unless the
        // latest dialog is showing.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label Ocean is what the theme dialogs put into their text.
        info.applicationInfo.nonLocalizedLabel = "Ocean";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Another home app, so that this launcher is no longer the default one. */
    private void anotherHome() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "other.home";
        home.activityInfo.name = "other.home.Home";
        // A second HOME resolver means this launcher is no longer the default, which the default
        // dialogs need before they show.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    @Test
    public void eachDialogShowsAndItsButtonsAct() {
        DialogUtils.showRateDialog(launcher);
        tap(shown(), R.id.btn_boost_rate);
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());

        DialogUtils.showNotificationDialog(launcher, 5);
        tap(shown(), R.id.dialog_ok);
        // The notification dialog starts its settings screen for result, using the request code
        // passed in.
        assertEquals(5, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
        DialogUtils.showLockNotificationDialog(launcher, 6);
        tap(shown(), R.id.dialog_ok);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());

        DialogUtils.openSocialDialog(launcher);
        Dialog social = shown();
        tap(social, R.id.lin_insta);
        assertEquals("https://www.instagram.com/", started().getDataString());
        tap(social, R.id.lin_fblike);
        // A null package means a plain view intent rather than one aimed at a Facebook app, since
        // no such app is installed.
        assertNull(started().getPackage()); // no Facebook app: the browser
        tap(social, R.id.lin_share);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        anotherHome();
        // A one-element array lets the lambda set a flag; the first-default dialog must run the
        // callback after it starts home settings.
        boolean[] continued = {false};
        DialogUtils.showDefaultFirstDialog(launcher, () -> continued[0] = true);
        tap(shown(), R.id.dialog_ok);
        assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());
        assertTrue(continued[0]);
        DialogUtils.showDefaultDialog(launcher);
        tap(shown(), R.id.dialog_ok);
        assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());

        install(THEME);
        DialogUtils.showThemeDialog(launcher, "Ocean", THEME);
        Dialog theme = shown();
        assertEquals("Apply the theme Ocean?", ((TextView) theme.findViewById(R.id.dialog_theme_name)).getText().toString());
        tap(theme, R.id.dialog_apply);
        assertEquals(THEME, AppSettings.get(app).getIconPack()); // the app applied the broadcast package

        DialogUtils.showThemeRateDialog(launcher, THEME);
        Dialog rate = shown();
        assertEquals("Do you like Ocean? Rate it!", ((TextView) rate.findViewById(R.id.dialog_theme_name)).getText().toString());
        tap(rate, R.id.dialog_rate);
        // Tapping rate stores 5 under count plus the package and then opens that package's market
        // page.
        assertEquals(5, prefs().getInt("count" + THEME, 0));
        assertEquals("market://details?id=" + THEME, started().getDataString());

        boolean[] ok = {false};
        DialogUtils.showTwoDialog(launcher, "Title", null, "Yes", null, () -> ok[0] = true);
        Dialog two = shown();
        // A null subtitle hides the subtitle view, and the positive button runs the callback.
        assertEquals(View.GONE, two.findViewById(R.id.dialog_subtitle).getVisibility());
        tap(two, R.id.dialog_positive);
        assertTrue(ok[0]);

        DialogUtils.showNewThemeDialog(launcher, new DyThemeEntity(0, THEME, "Ocean", "", 0, java.util.List.of(), java.util.List.of(), java.util.List.of(), true), "Ocean", "");
        tap(shown(), R.id.dialog_download);
        assertEquals("market://details?id=" + THEME, started().getDataString());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
    }

    @Test
    public void dialogsRefuseWhatTheyDoNotApplyTo() {
        // Without anotherHome this launcher is already the default, so the dialog must neither
        // show nor run its callback, which would throw.
        DialogUtils.showDefaultFirstDialog(launcher, () -> { throw new AssertionError(); });
        DialogUtils.showDefaultDialog(launcher); // already the default home
        DialogUtils.showThemeDialog(launcher, "Ocean", THEME); // not installed
        // With the theme not installed, the rate dialog must stay hidden and write no count, as
        // the final assertion checks.
        DialogUtils.showThemeRateDialog(launcher, THEME);
        // A theme package that is not installed gives no new-theme dialog.
        DialogUtils.showNewThemeDialog(launcher, new DyThemeEntity(0, "org.other.theme", "Other", "", 0, java.util.List.of(), java.util.List.of(), java.util.List.of(), true), "Other", "");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs().contains("count" + THEME));
    }

    @Test
    public void theRatePromptBacksOffByTier() {
        AppSettings.get(app).setIconPack("org.other.theme", "package");
        // The answer follows the stored icon pack: org.other.theme gives null, while THEME gives
        // THEME.
        assertNull(DialogUtils.getRateThemePackage(launcher));
        AppSettings.get(app).setIconPack(THEME, "package");
        assertEquals(THEME, DialogUtils.getRateThemePackage(launcher));
        // launchTheme holds the prompt back right after a launch.
        DialogUtils.launchTheme(launcher, THEME);
        assertNull(DialogUtils.getRateThemePackage(launcher));
        long hour = 60 * 60 * 1000L;
        // Each tier is a count and the wait it needs: count 0 waits 10 minutes, 1 waits 10 hours,
        // 3 waits 24 hours and 5 waits 48 hours.
        long[][] tiers = {{0, hour / 6}, {1, 10 * hour}, {3, 24 * hour}, {5, 48 * hour}};
        for (long[] tier : tiers) {
            long now = System.currentTimeMillis();
            // For each tier the test first sets a time one minute short of the wait, which gives
            // null, and then a time one minute past it, which gives the package. For example, at
            // count 1 a time of now minus 10 hours plus one minute is still too recent.
            prefs().edit().putInt("count" + THEME, (int) tier[0]).putLong("time_" + THEME, now - tier[1] + 60000).commit();
            assertNull("count " + tier[0], DialogUtils.getRateThemePackage(launcher));
            prefs().edit().putLong("time_" + THEME, now - tier[1] - 60000).commit();
            assertEquals("count " + tier[0], THEME, DialogUtils.getRateThemePackage(launcher));
        }
    }
}
