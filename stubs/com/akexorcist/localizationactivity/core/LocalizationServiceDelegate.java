package com.akexorcist.localizationactivity.core;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for the localization library's service delegate (not served by a registry): the
 * current locale is the app's locale, so contexts and resources pass through unchanged.
 */
public class LocalizationServiceDelegate {
    public LocalizationServiceDelegate(Service service) {
    }

    public Context getBaseContext(Context context) {
        return context;
    }

    public Context getApplicationContext(Context context) {
        return context;
    }

    public Resources getResources(Resources resources) {
        return resources;
    }
}
