package com.welrovan.smart.android.diy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the device's own app for a themed icon tag.
 */
public class ThemeProvider {
    /**
     * The launch intent of the first app in the tag's category, or null for an unknown tag or
     * when no such app is installed.
     */
    public static Intent getIntentByTag(Context context, String tag) {
        String category;
        // Only these two tags are known. Any other tag, null included, gives null.
        if ("app_calculator".equals(tag)) category = Intent.CATEGORY_APP_CALCULATOR;
        else if ("app_clock".equals(tag)) category = "android.intent.category.APP_CLOCK";
        else return null;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
        // A clock tag with no app in the category falls back to apps that show alarms. A
        // calculator tag has no fallback.
        if (apps.isEmpty()) {
            if (!"app_clock".equals(tag)) return null;
            intent = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
            apps = context.getPackageManager().queryIntentActivities(intent, 0);
            if (apps.isEmpty()) return null;
        }
        // Takes the first match in the order the package manager returned. setClassName pins that
        // activity, so no chooser is shown.
        ResolveInfo app = apps.get(0);
        return intent.setClassName(app.activityInfo.packageName, app.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
