package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.banners.BannerAdRequest;

/**
 * Stand-in for AppNext's interstitial (an ad service, not rebuilt): a load has no fill unless
 * BannerAdRequest.setTestFill was called; a shown ad is closed at once.
 */
public class Interstitial {
    public interface OnAdClosed {
        void onAdClosed();
    }

    private OnAdClosed mOnAdClosed;
    private boolean mLoaded = false;

    public Interstitial(Context context, String placementId) {
    }

    public void setOnAdClosedCallback(OnAdClosed onAdClosed) {
        mOnAdClosed = onAdClosed;
    }

    public void setOrientation(String orientation) {
    }

    public void setBackButtonCanClose(boolean canClose) {
    }

    public void loadAd() {
        mLoaded = BannerAdRequest.isFilled();
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public void showAd() {
        if (!mLoaded) return;
        mLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mOnAdClosed != null) mOnAdClosed.onAdClosed();
        });
    }

    public void destroy() {
        mOnAdClosed = null;
    }
}
