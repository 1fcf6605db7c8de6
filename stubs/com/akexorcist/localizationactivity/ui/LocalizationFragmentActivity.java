package com.akexorcist.localizationactivity.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the localization library's activity (not served by a registry): the app runs in the
 * device's current locale; the theme is applied before the activity's views are made.
 */
public class LocalizationFragmentActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState, int themeRes) {
        setTheme(themeRes);
        super.onCreate(savedInstanceState);
    }
}
