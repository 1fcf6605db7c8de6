/*
 * Loads an interstitial ad each time showAdIfAvailable runs and shows it over the listener's
 * activity. Through adShowed the listener learns whether an ad went on screen. Later,
 * onAdDismissed tells it when a shown ad is closed. Nothing is cached between calls, so every call
 * loads again.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.welrovan.smart.android.LauncherApplication;

/**
 * The full-screen ad shown when a screen opens.
 */
public class AppOpenManager {
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean show);

        Activity getActivity();
    }

    public void showAdIfAvailable(OnAdDismissListener listener) {
        Activity activity = listener.getActivity();
        // With ads switched off or no activity to show on, the caller hears false at once and
        // nothing is loaded.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS() || activity == null) {
            listener.adShowed(false);
            return;
        }
        InterstitialAd.load(activity, "ADMOB_OPEN_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The callback is attached before show so that the dismissal is reported.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onAdDismissed();
                    }
                });
                // Loading is asynchronous, so the activity may be closing by the time the ad
                // arrives; in that case the ad is dropped and reported as not shown.
                if (activity.isFinishing()) {
                    listener.adShowed(false);
                    return;
                }
                ad.show(activity);
                listener.adShowed(true);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                listener.adShowed(false);
            }
        });
    }
}
