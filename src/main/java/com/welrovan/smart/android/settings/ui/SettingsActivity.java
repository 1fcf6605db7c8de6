/*
 * Hosts the launcher settings screens. It picks a light or dark theme from saved preferences
 * before building the view, adds the root settings fragment on first creation, and passes activity
 * and permission results to the lock-screen and permission-check fragments, which it finds by tag.
 * Once the consent helper reports consent, it loads a banner into the ad_parent frame, trying
 * AdMob first and falling back to Appnext, and loads interstitials in the same order.
 * Interstitials are offered on back navigation to the root screen and on every second unhandled
 * activity result. All instances share the static lastInterstitialTime, which allows at most one
 * interstitial per two minutes.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends LocalizationFragmentActivity {

    public static String EXTRA_ID = "_EXTRA_RESID";
    protected final static String TAG = "TAG";

    static int bannerCounter = 0;
    private final Map<String, Runnable> runnableMap = new HashMap<>();
    /**
     * Static, so the two-minute throttle spans every instance of this activity in the process. It
     * holds milliseconds since the epoch; the starting value 0 lets the first check pass.
     */
    public static long lastInterstitialTime = 0;
    private Interstitial interstitialAppNext;
    private BannerView mBannerAppNext;
    private InterstitialAd mInterstitialAdMob;
    private AdView mBannerAdmob;
    private FrameLayout bannerParentLayout;
    /**
     * Becomes true once an AdMob interstitial is dismissed and is never reset, so for the rest of
     * this instance showInterstitials only offers Appnext.
     */
    private boolean isAdMobClosed = false;
    /**
     * Counts activity results that no fragment consumed; an ad is attempted only on even counts.
     */
    private int count = 0;
    private boolean isIronSourceLoaded = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNightMode() {
        // Before Lollipop the night flag is not consulted and the light theme is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        return (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved preference is read only on a fresh start. On recreation the static
        // ThemeUtils.isDark already holds the value that onResume compared before calling
        // recreate().
        if (savedInstanceState == null) {
            SharedPreferences sp = getSharedPreferences("_theme", MODE_PRIVATE);
            ThemeUtils.isDark = sp.getBoolean("dark", isNightMode());
        }
        // Called only for its side effect; the returned instance is not kept.
        LauncherAppState.getInstance(this);
        // The style goes through the localization base class's onCreate overload, so it is in
        // place before setContentView inflates the layout.
        super.onCreate(savedInstanceState, ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        setContentView(R.layout.activity_settings);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
            ftx.add(R.id.content_settings, new SettingsFragment(), "tag_main");
            ftx.commit();
        }
        // Ads are requested only when the callback reports consent. Otherwise the banner frame and
        // interstitial fields stay untouched.
        ConsentHelper.initConsentForm(this, consentStatus -> {
            if (consentStatus) {
                loadBanner();
                loadInterstitials();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences("_theme", MODE_PRIVATE);
        // Comparing with the previous value means recreate() runs only when the preference
        // actually changed, for example from a sub-screen, and not on every resume.
        boolean oldDark = ThemeUtils.isDark;
        ThemeUtils.isDark = sp.getBoolean("dark", isNightMode());
        if (oldDark != ThemeUtils.isDark) recreate();
        onResumeX();
    }

    @Override
    public void onBackPressed() {
        // The count is read before super.onBackPressed pops. A value of 1 means this pop returns
        // to the root SettingsFragment, which was added without a back-stack entry. A value of 0
        // falls through and the activity finishes.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stackCount == 1) { //means stack is going to turn empty
            setTitle(R.string.title_cmm_setting);
            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.setDisplayHomeAsUpEnabled(false);
            // About half of the returns to the root try an interstitial, and showInterstitials may
            // still refuse because of the throttle or because no ad is loaded.
            boolean isShowInterstitial = new SecureRandom().nextBoolean();
            if (isShowInterstitial) {
                showInterstitials();
            }
        } else if (stackCount > 1) { //Means will go back to Sub fragments
            Fragment hideAppsFragment = getSupportFragmentManager().findFragmentByTag("tag_hideapps");
            if (hideAppsFragment != null) {
                hideAppsFragment.onResume();
            }
            Fragment hiddenAppsFragment = getSupportFragmentManager().findFragmentByTag("tag_hiddenapps");
            if (hiddenAppsFragment instanceof HiddenAppsFragment) {
                ((HiddenAppsFragment) hiddenAppsFragment).reload();
            }
            Fragment fragmentSearch = getSupportFragmentManager().findFragmentByTag("tag_search");
            if (fragmentSearch != null) {
                fragmentSearch.onResume();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock fragment gets the first chance and stops processing when it reports the result
        // as handled. A present permission fragment always consumes the result. Only when neither
        // consumes it is an interstitial considered.
        LockSettingFragment lockSettingFragment = getLockSettingsFragment();
        if (lockSettingFragment != null) {
            if (lockSettingFragment.onActivityResultHandle(requestCode, resultCode, data))
                return;
        }
        PermissionsCheckFragment permissionsCheckFragment = getPermissionCheckFragment();
        if (permissionsCheckFragment != null) {
            permissionsCheckFragment.onActivityResultHandle(requestCode, resultCode, data);
            return;
        }
        maybeShowInterstitialAd();
    }

    /**
     * Returns null when no fragment carries this tag; the tag must belong only to this type or the
     * cast throws.
     */
    LockSettingFragment getLockSettingsFragment() {
        return (LockSettingFragment) getSupportFragmentManager().findFragmentByTag("tag_lockscreen");
    }

    PermissionsCheckFragment getPermissionCheckFragment() {
        return (PermissionsCheckFragment) getSupportFragmentManager().findFragmentByTag("tag_permission");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        LockSettingFragment lockSettingFragment = getLockSettingsFragment();
        if (lockSettingFragment != null) {
            lockSettingFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
        PermissionsCheckFragment permissionsCheckFragment = getPermissionCheckFragment();
        if (permissionsCheckFragment != null) {
            permissionsCheckFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Ad views are released before the base class tears the activity down.
        destroyAd();
        super.onDestroy();
    }

    private void maybeShowInterstitialAd() {
        // Example: the first result (count 1) does nothing. The second (count 2) tries to show an
        // ad when the network is available. If nothing was shown, it asks an existing Appnext
        // interstitial to reload.
        count++;
        if (count % 2 == 0 && Utilities.isNetworkAvailable(this)) {
            if (!showInterstitials()) {
                loadAppNextInterstitials();
            }
        }
    }

    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        // The frame is cleared before the ads switch is checked, so with ads disabled it is left
        // empty.
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        bannerCounter++;
        // AdMob is used only when both gates allow it; otherwise Appnext is loaded directly.
        if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobBanner()) {
            try {
                mBannerAdmob = new AdView(this);
                // The 16 dp top padding applies only to the AdMob banner; the Appnext path resets
                // the padding to 0.
                int padding = dpToPx(16);
                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("ADMOB_BANNER_AD_UNIT_ID_PLACEHOLDER");
                bannerParentLayout.setPadding(0, padding, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        ThemesActivity.setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        ThemesActivity.setAdMobBannerError();
                        // On failure the AdMob view is removed and destroyed on the UI thread,
                        // then Appnext is tried in the same frame.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) mBannerAdmob.destroy();
                            mBannerAdmob = null;
                            loadAppNextBanner();
                        });
                    }
                });
                mBannerAdmob.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadAppNextBanner();
        }
    }

    private void loadAppNextBanner() {
        // Clears whatever the frame holds, including a failed AdMob view, before the Appnext view
        // is added.
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        mBannerAppNext = new BannerView(this);
        mBannerAppNext.setPlacementId("APPNEXT_BANNER_PLACEMENT_ID_PLACEHOLDER");
        mBannerAppNext.setBannerSize(BannerSize.BANNER);
        mBannerAppNext.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                // On error the frame is emptied, so no blank banner area remains.
                bannerParentLayout.removeAllViews();
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
            }
        });
        // The view is added to the frame right after the request starts, whatever the load
        // outcome.
        mBannerAppNext.loadAd(new BannerAdRequest());
        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
        bannerParentLayout.addView(mBannerAppNext, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * The AdMob interstitial is preferred. Its load failure, its dismissal, or a closed gate each
     * lead to loadOtherInterstitial, so Appnext becomes the next candidate.
     */
    private void loadInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobInterstitial()) {
            InterstitialAd.load(this, "ADMOB_INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            ThemesActivity.setAdMobInterstitialLoaded();
                            mInterstitialAdMob = interstitialAd;
                            mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    try {
                                        // Marks AdMob as used, so later calls to showInterstitials
                                        // go straight to Appnext.
                                        isAdMobClosed = true;
                                        runOnUiThread(() -> {
                                            if (!isFinishing()) {
                                                loadOtherInterstitial();
                                            }
                                        });
                                        // The reference is cleared because an AdMob interstitial
                                        // is shown only once and a new one is never loaded here.
                                        mInterstitialAdMob = null;
                                    } catch (Exception ignore) {
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            ThemesActivity.setAdMobInterstitialError();
                            try {
                                runOnUiThread(() -> {
                                    if (!isFinishing()) {
                                        loadOtherInterstitial();
                                    }
                                });
                            } catch (Exception ignore) {
                            }
                        }
                    }
            );
        } else {
            loadOtherInterstitial();
        }
    }

    private void loadOtherInterstitial() {
        // Below Lollipop no Appnext interstitial is created, so interstitialAppNext stays null and
        // only AdMob can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interstitialAppNext = new Interstitial(SettingsActivity.this, "APPNEXT_INTERSTITIAL_PLACEMENT_ID_PLACEHOLDER");
            // Reloading on close keeps an ad ready for the next showInterstitials call.
            interstitialAppNext.setOnAdClosedCallback(() -> {
                interstitialAppNext.loadAd();
            });
            interstitialAppNext.setOrientation("portrait");
            interstitialAppNext.setBackButtonCanClose(true);
            interstitialAppNext.loadAd();
        }
    }

    private void loadAppNextInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        // Only reloads an existing instance that has no ad yet; it never creates one, so before
        // loadOtherInterstitial has run it does nothing.
        if (interstitialAppNext != null && !interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.loadAd();
        }
    }

    private boolean showInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return false;
        // The window is 2*60*1000 = 120000 ms. Example: if the last ad was shown at time t, a call
        // at t+90 s returns false and a call at t+121 s may proceed.
        if (System.currentTimeMillis() - lastInterstitialTime < 2 * 60 * 1000) {
            return false;
        }
        // AdMob comes first while it is not yet dismissed and an ad is held; Appnext is used only
        // if its ad is already loaded.
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(this);
            // The timestamp updates only when an ad is actually shown, so a failed attempt does
            // not restart the two-minute window.
            lastInterstitialTime = System.currentTimeMillis();
            return true;
        } else if (interstitialAppNext != null && interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.showAd();
            lastInterstitialTime = System.currentTimeMillis();
            return true;
        } else {
            Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
            return false;
        }
    }

    private void destroyAd() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (interstitialAppNext != null) interstitialAppNext.destroy();
        if (mBannerAdmob != null) mBannerAdmob.destroy();
        if (mBannerAppNext != null) mBannerAppNext.destroy();
    }

    private AdSize getAdSize() {
        // Converts the screen width to dp for the adaptive banner. Example: 1080 px at density
        // 2.625 gives 411.43, truncated to 411 dp.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. Example: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * scale);
    }

    protected void onResumeX() {
        // IronSource is notified only when ads are enabled and on Marshmallow or later; onPause
        // checks the same two conditions, so resume and pause calls stay paired.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IronSource.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LauncherApplication.LAUNCHER_SHOW_ADS()) {
            IronSource.onPause(this);
        }
    }

    private void logE(String tag, String m) {
        Log.e(tag, m);
    }
}
