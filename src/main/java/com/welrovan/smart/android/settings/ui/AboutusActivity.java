/*
 * Shows the app's name and its installed version name on a settings page styled with the light or
 * dark theme.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;

/**
 * The app's name and version.
 */
public class AboutusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, so the inflated views
        // pick it up.
        setTheme(ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.settings_about);
        String version = "";
        // The lookup is for the app's own package; if it fails anyway, the version line is shown
        // with an empty string.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}
