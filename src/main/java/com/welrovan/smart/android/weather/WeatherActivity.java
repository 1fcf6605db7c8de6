/*
 * Opens a screen with the settings-page layout and the weather title, styled dark or light by
 * ThemeUtils.isDark.
 */
package com.welrovan.smart.android.weather;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;

/**
 * The weather screen; it shows its title.
 */
public class WeatherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so views inflate with this style rather than the manifest's.
        setTheme(ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting_page);
        setTitle(R.string.settings_weather);
    }
}
