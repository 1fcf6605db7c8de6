/*
 * Decides whether ads may be shown and reports the answer through the callback, asking the user
 * with a dialog only when no answer is stored yet. The first answer is saved in its own
 * preferences file and returned on every later call without asking again.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;

/**
 * Asks once whether ads may be shown and remembers the answer.
 */
public class ConsentHelper {
    public interface ConsentCallback {
        void onConsent(boolean consentStatus);
    }

    public static void initConsentForm(Activity activity, ConsentCallback callback) {
        // With ads off, false is reported and nothing is stored, so the dialog can still appear if
        // ads are switched on later.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            callback.onConsent(false);
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("_pref_consent", Context.MODE_PRIVATE);
        // contains tells a stored false apart from a question that was never asked.
        if (prefs.contains("consent")) {
            callback.onConsent(prefs.getBoolean("consent", false));
            return;
        }
        // Because the dialog cannot be cancelled, back or an outside touch does not close it; the
        // two buttons are the only way out, so the callback runs once it closes.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_allow, (dialog, which) -> {
                    prefs.edit().putBoolean("consent", true).apply();
                    callback.onConsent(true);
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                    prefs.edit().putBoolean("consent", false).apply();
                    callback.onConsent(false);
                })
                .show();
    }
}
