package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' full-screen callback (an ad service, not rebuilt). */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
