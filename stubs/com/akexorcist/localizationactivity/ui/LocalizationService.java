package com.akexorcist.localizationactivity.ui;

import android.app.Service;

/**
 * Stand-in for the localization library's service (not served by a registry): the service runs
 * in the device's current locale.
 */
public abstract class LocalizationService extends Service {
}
