/*
 * Small shared helpers for the settings and theme screens: registering broadcast receivers across
 * Android versions, opening a package's store page, sharing the launcher as text, and making and
 * writing files under the app's files directory. The only state is the public dark-style flag and
 * one instance, reached through get(), that writeToFile is called on.
 */
package com.welrovan.smart.android.core.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.welrovan.smart.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ThemeUtils {
    /**
     * Whether the settings screens use their dark style.
     */
    public static boolean isDark = false;
    private static final ThemeUtils INSTANCE = new ThemeUtils();

    public static ThemeUtils get() {
        return INSTANCE;
    }

    /**
     * From API 33 a receiver has to be declared exported or not exported, and the flag picks
     * which. Older versions take the two-argument call, which has no such flag.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The store app's page of the package, or its web page when no store app is installed.
     */
    public static void openMarketPackage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    public static void shareLauncher(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getPackageName()));
        // The chooser lets the user pick the sharing app. NEW_TASK lets this start from a context
        // that is not an activity, such as the application context.
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static File getAppDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // A folder that already exists is returned unchanged, so callers can call this every time
        // before they use the folder.
        dir.mkdirs();
        return dir;
    }

    public void writeToFile(File file, String text) throws IOException {
        // try-with-resources closes the writer, and with it the stream, even when write throws.
        // FileOutputStream truncates the file, so the old contents are replaced by the text in
        // UTF-8.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }
}
