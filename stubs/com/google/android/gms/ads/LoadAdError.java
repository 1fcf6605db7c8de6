package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' load error (an ad service, not rebuilt). */
public class LoadAdError {
    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
