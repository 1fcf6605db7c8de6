package com.appnext.core;

/** Stand-in for AppNext's error (an ad service, not rebuilt). */
public class AppnextError {
    private final String mMessage;

    public AppnextError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
