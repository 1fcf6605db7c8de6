package com.ironsource.mediationsdk;

import android.app.Activity;

/** Stand-in for the IronSource mediation SDK (an ad service, not rebuilt): nothing to resume. */
public class IronSource {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
