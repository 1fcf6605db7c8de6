package com.appnext.banners;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

/** Stand-in for AppNext's banner listener (an ad service, not rebuilt). */
public abstract class BannerListener {
    public void onError(AppnextError appnextError) {
    }

    public void onAdLoaded(String bannerId, AppnextAdCreativeType creativeType) {
    }
}
