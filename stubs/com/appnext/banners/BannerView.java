package com.appnext.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

/**
 * Stand-in for AppNext's banner (an ad service, not rebuilt): a load answers its listener on the
 * main thread, with no fill unless BannerAdRequest.setTestFill was called.
 */
public class BannerView extends FrameLayout {
    private BannerListener mListener;
    private String mPlacementId;
    private BannerSize mBannerSize;

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void setBannerSize(BannerSize bannerSize) {
        mBannerSize = bannerSize;
    }

    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            if (BannerAdRequest.isFilled()) mListener.onAdLoaded(mPlacementId, AppnextAdCreativeType.STATIC);
            else mListener.onError(new AppnextError("No Ads"));
        });
    }

    public void destroy() {
        mListener = null;
    }
}
