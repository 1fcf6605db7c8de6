/*
 * A smoke run rather than an assertion test: it finds the requested activity in the packaged
 * manifest, starts it through Robolectric's lifecycle and prints its visible text tree to standard
 * output.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric from its manifest (the Application, then the activity named by
 * the property "activity", Launcher by default) and prints the visible texts of its screen.
 * Run with: mvn test -Dtest=Start [-Dactivity=SettingsActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // A name matches in full or as the last dotted part, e.g. SettingsActivity matches
        // a.b.SettingsActivity; when several entries match, the last one in the manifest wins.
        String name = System.getProperty("activity", "Launcher");
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        String className = null;
        for (ActivityInfo activity : activities) {
            if (activity.name.equals(name) || activity.name.endsWith("." + name)) className = activity.name;
        }
        if (className == null) throw new IllegalArgumentException("No activity " + name + " in the manifest");
        // setup() runs the activity up to resumed and visible; the looper is then idled so posted
        // work shows in the dump.
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + className + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that prints non-empty TextView text in child order; isShown is false when
     * the view or any ancestor is not visible, so a hidden subtree is skipped whole.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
