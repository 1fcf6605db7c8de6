/*
 * Drives the settings screen end to end under Robolectric. Each test starts SettingsActivity and
 * answers any consent dialog it shows. It then clicks rows by id and checks the fragment pushed
 * under a tag, the activity started next, a dialog, or the ad slot. Ad fills are switched through
 * the ad request classes' static test switches. The hidden-apps test stores recovery secrets and
 * checks that the passcode and pattern verifiers reject a wrong entry and accept the stored one.
 */
package com.welrovan.smart.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerView;
import com.google.android.gms.ads.AdRequest;
import com.welrovan.smart.android.AppTestCase;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.settings.ui.AboutusActivity;
import com.welrovan.smart.android.settings.ui.DisplayFragment;
import com.welrovan.smart.android.settings.ui.HiddenAppsFragment;
import com.welrovan.smart.android.settings.ui.LockSettingFragment;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.weather.WeatherActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

public class SettingsTest extends AppTestCase {
    /**
     * Set by start and read by every helper, so start must run before click, started, result or
     * top.
     */
    private SettingsActivity activity;

    /**
     * The fill switches are static, so without this reset a test that turned fill on would give
     * ads to the tests after it.
     */
    @After
    public void noFill() {
        AdRequest.setTestFill(false);
        BannerAdRequest.setTestFill(false);
    }

    /**
     * consent picks the positive or negative button of the latest alert dialog, but only if one is
     * showing after setup; otherwise it has no effect. The looper is idled afterwards so posted
     * work, such as ad loads, completes.
     */
    private SettingsActivity start(Intent intent, boolean consent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) ask.getButton(consent ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void click(int row) {
        activity.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gives the class name for an explicit intent and the data URI otherwise, so in-app screens
     * and market links both compare as strings. Each call consumes one recorded start, so clicks
     * and checks must come in the same order.
     */
    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    /**
     * Fakes a finished child activity: request 7 is started and then answered with RESULT_OK
     * through the activity's result handling, which the ad test counts interstitial chances on.
     */
    private void result() {
        Intent ask = new Intent("test.ASK");
        activity.startActivityForResult(ask, 7);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
    }

    private Fragment top(String tag) {
        // Found by tag, so this gives null once that fragment has been popped, which the
        // back-press check depends on.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void eachRowLeadsWhereItSays() {
        start(new Intent(), false);
        assertEquals("Launcher settings", activity.getTitle().toString());

        click(R.id.lin_display);
        assertTrue(top("tag_display") instanceof DisplayFragment);
        assertEquals("Display", activity.getTitle().toString());
        // Back pops the display fragment, and the title returns to the hub's.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(top("tag_display"));
        assertEquals("Launcher settings", activity.getTitle().toString());

        click(R.id.lin_locker);
        assertTrue(top("tag_lockscreen") instanceof LockSettingFragment);
        // No idle here; the next click idles the looper, which also completes this pop.
        activity.onBackPressed();

        click(R.id.lin_themes);
        assertEquals(ThemesActivity.class.getName(), started());
        click(R.id.lin_about);
        assertEquals(AboutusActivity.class.getName(), started());
        click(R.id.lin_weather);
        assertEquals(WeatherActivity.class.getName(), started());
        click(R.id.lin_rate);
        assertEquals("market://details?id=com.welrovan.smart.android", started());
        click(R.id.lin_buy_pro);
        assertEquals("market://details?id=com.welrovan.smart.android.pro", started());
        click(R.id.lin_social);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lin_insta));

        click(R.id.lin_restart);
        // Robolectric records the kill instead of ending the test process, so the test can go on
        // to check the home intent and finishing.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theStartingIntentClicksItsRowOnce() {
        // EXTRA_ID carries a row id, and start then opens hidden apps without any click.
        start(new Intent().putExtra(SettingsActivity.EXTRA_ID, R.id.lin_hideapps), false);
        assertTrue(top("tag_hiddenapps") instanceof HiddenAppsFragment);
    }

    @Test
    public void hiddenAppsAskForTheRecoveryPasscodeOrPattern() {
        start(new Intent(), false);
        LockSetting.get().setLockMode(1);
        click(R.id.lin_hideapps);
        // Lock mode 1 with no recovery passcode stored opens the list directly, with no verifier
        // started.
        assertTrue(top("tag_hiddenapps") instanceof HiddenAppsFragment); // no passcode stored yet

        AppSettings.get().setRecoveryPasscode("1234");
        AppSettings.get().setRecoveryPattern("1478");
        click(R.id.lin_hideapps);
        // Mode 1 asks for the passcode and mode 2 for the pattern; each verify consumes the intent
        // started for result.
        verify(PasscodeActivity.class, "1234");
        LockSetting.get().setLockMode(2);
        click(R.id.lin_hideapps);
        verify(PatternActivity.class, "1478");
        // A passed check opens the list from the hub's result.
        activity.getSupportFragmentManager().findFragmentByTag("tag_main")
                .onActivityResult(18, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The count includes the entry pushed by the first, unchecked click, which was never
        // popped, plus the one opened from this result.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Checks that the started verifier refuses a wrong secret and answers OK for the stored one. */
    private void verify(Class<? extends Activity> verifier, String secret) {
        {
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(verifier.getName(), intent.getComponent().getClassName());
            // The verifier is built from the exact intent the settings screen sent, so the extras
            // it was given reach it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(verifier, intent).setup();
            Activity check = controller.get();
            ((TextView) check.findViewById(R.id.secure_input)).setText("0000");
            check.findViewById(R.id.secure_ok).performClick();
            // A wrong entry of 0000 must leave the verifier open; only the stored secret finishes
            // it with RESULT_OK.
            assertFalse(check.isFinishing());
            ((TextView) check.findViewById(R.id.secure_input)).setText(secret);
            check.findViewById(R.id.secure_ok).performClick();
            assertTrue(check.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        }
    }

    @Test
    public void theBadgeSaysNewThenWhatIsMissing() {
        start(new Intent(), false);
        TextView badge = activity.findViewById(R.id.icon_change);
        assertEquals("NEW", badge.getText().toString());
        click(R.id.lin_permission);
        // After the permission row is visited, the NEW badge turns to ! and stays visible.
        assertEquals("!", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void adsFallBackToAppNextAndInterstitialsKeepTheirCadence() {
        BannerAdRequest.setTestFill(true);
        start(new Intent(), true);
        ViewGroup ads = activity.findViewById(R.id.ad_parent);
        // Only AppNext fill is on, so the AdMob banner fails and the AppNext BannerView takes the
        // slot.
        assertTrue(ads.getChildAt(0) instanceof BannerView); // AdMob had no fill
        assertFalse(ThemesActivity.shouldShowAdMobBanner());

        // A fresh activity for the interstitial cadence; lastInterstitialTime is static, so it is
        // shared across the starts within this test.
        start(new Intent(), true);
        result();
        assertEquals(0, SettingsActivity.lastInterstitialTime);
        result();
        long shown = SettingsActivity.lastInterstitialTime;
        assertTrue(shown > 0);
        result();
        result();
        // The first result shows nothing and the second shows an interstitial and stamps the time.
        // The third and fourth fall within the gap, so the stamp stays the same.
        assertEquals(shown, SettingsActivity.lastInterstitialTime); // two minutes between them
    }

    @Test
    public void noAdsWithTheProPackage() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = LauncherApplication.PRO_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(pro);
        start(new Intent(), true);
        // With the pro package installed, no consent dialog is shown, the ad slot stays empty and
        // the buy-pro row is hidden.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_parent)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lin_buy_pro).getVisibility());
    }
}
