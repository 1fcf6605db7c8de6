package com.appnext.banners;

/** Stand-in for AppNext's banner size (an ad service, not rebuilt). */
public enum BannerSize {
    BANNER
}
