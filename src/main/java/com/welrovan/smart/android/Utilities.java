package com.welrovan.smart.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.Closeable;
import java.util.List;

public final class Utilities {
    private Utilities() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The apps that the home screen can launch, by name.
     */
    public static List<ResolveInfo> getLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        apps.sort(new ResolveInfo.DisplayNameComparator(pm));
        return apps;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True until the permissions screen has been opened once.
     */
    public static boolean newLayoutIcon(Context context) {
        return context.getSharedPreferences("_pref_launcher", Context.MODE_PRIVATE).getBoolean("_new_layout_icon", true);
    }

    public static void markReadLayoutIcon(Context context) {
        context.getSharedPreferences("_pref_launcher", Context.MODE_PRIVATE).edit().putBoolean("_new_layout_icon", false).apply();
    }

    public static void openFacebookApp(Context context) {
        openPage(context, "https://www.facebook.com/", "com.facebook.katana");
    }

    public static void openFbInBrowser(Context context) {
        openPage(context, "https://www.facebook.com/", null);
    }

    public static void openInsta(Context context) {
        openPage(context, "https://www.instagram.com/", null);
    }

    public static void openYoutube(Context context) {
        openPage(context, "https://www.youtube.com/", null);
    }

    public static void openWA(Context context) {
        openPage(context, "https://wa.me/", null);
    }

    private static void openPage(Context context, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
