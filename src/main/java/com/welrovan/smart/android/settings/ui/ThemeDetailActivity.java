/*
 * Adds ads to the theme detail screen built by DyThemeDetailActivity. After the parent's setViews,
 * loadBanner fills the ad_parent container and initSplashAd asks the application to show an
 * app-open ad. The banner uses AdMob when SHOW_ADMOB() is true and falls back to an AppNext banner
 * when AdMob isn't chosen or fails to load; nothing loads when LAUNCHER_SHOW_ADS() is false.
 * IronSource is told about resume and pause only in AdMob mode, and onDestroy releases whichever
 * banner views exist.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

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
import com.google.android.gms.ads.LoadAdError;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity;
import com.welrovan.smart.android.utils.AppOpenManager;

import me.crosswall.lib.coverflow.core.Utils;

public class ThemeDetailActivity extends DyThemeDetailActivity {

    /**
     * The AdMob failure path destroys and nulls this field before the AppNext banner is created,
     * so only one banner is kept from that path.
     */
    private AdView mBannerAdmob;
    private BannerView mBannerAppNext;
    private FrameLayout bannerParentLayout;

    @Override
    protected void setViews() {
        super.setViews();
        // loadBanner must run first: it assigns bannerParentLayout, and initSplashAd returns early
        // while that field is null.
        loadBanner();
        initSplashAd();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (LauncherApplication.SHOW_ADMOB()) {
            IronSource.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LauncherApplication.SHOW_ADMOB()) {
            IronSource.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Either banner field may be null depending on which network was used, hence the separate
        // checks.
        if (mBannerAppNext != null) {
            mBannerAppNext.destroy();
        }
        if (mBannerAdmob != null) {
            mBannerAdmob.destroy();
        }
        super.onDestroy();
    }

    private void initSplashAd() {
        if (bannerParentLayout == null) return;
        // Callers can suppress the app-open ad by putting any value under "skip_openAd"; only the
        // key's presence is checked.
        if (getIntent().hasExtra("skip_openAd")) return;
        Application application = getApplication();
        if (!(application instanceof LauncherApplication)) return;

        LauncherApplication myApplication = (LauncherApplication) application;
        // The listener only logs dismissal and show status; getActivity gives the application this
        // activity as the host for the ad.
        myApplication.showOpenAd(new AppOpenManager.OnAdDismissListener() {
            @Override
            public void onAdDismissed() {
                System.out.println("onAdDismissed :");
            }

            @Override
            public void adShowed(boolean show) {
                System.out.println("adShowed :" + show);
            }

            @Override
            public Activity getActivity() {
                return ThemeDetailActivity.this;
            }
        });
    }

    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        // Clears the container first so a repeated call doesn't stack banners, and leaves it empty
        // when ads are off.
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (LauncherApplication.SHOW_ADMOB()) {
            try {
                mBannerAdmob = new AdView(this);
                // The 16 dp top padding applies only to the AdMob banner; the AppNext path resets
                // the padding to zero.
                int verticalPadding = (int) Utils.dpToPx(getResources(), 16);
                final AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("ADMOB_BANNER_AD_UNIT_ID");
                bannerParentLayout.setPadding(0, verticalPadding, 0, 0);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL
                );
                bannerParentLayout.addView(mBannerAdmob, layoutParams);
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Failure work is posted to the UI thread, where the AdMob view is
                        // removed, destroyed and nulled before falling back to AppNext.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null)
                                mBannerAdmob.destroy();
                            mBannerAdmob = null;
                            loadAppNextBanner();
                        });
                    }
                });
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mBannerAdmob.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            loadAppNextBanner();
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive size. For example, 1080 px at
     * density 2.75 gives 392 dp, since the cast truncates 392.7.
     */
    private AdSize getAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Return the anchored adaptive banner that fits the screen width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Rechecks LAUNCHER_SHOW_ADS because this is also reached from the AdMob failure callback.
     */
    private void loadAppNextBanner() {
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        mBannerAppNext = new BannerView(this);
        mBannerAppNext.setPlacementId("APPNEXT_PLACEMENT_ID");
        mBannerAppNext.setBannerSize(BannerSize.BANNER);
        mBannerAppNext.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError appnextError) {
                // On error only the container is emptied; mBannerAppNext is kept, so onDestroy
                // still destroys it.
                super.onError(appnextError);
                bannerParentLayout.removeAllViews();
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
            }

        });
        // The load starts before the view is attached, and the container's padding and background
        // are reset so no AdMob spacing remains.
        mBannerAppNext.loadAd(new BannerAdRequest());
        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL
        );
        bannerParentLayout.addView(mBannerAppNext, layoutParams);
    }

}
