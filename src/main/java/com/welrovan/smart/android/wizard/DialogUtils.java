/*
 * Static helpers that build and show the launcher's custom dialogs: app rating, notification
 * access, social links, set-as-default home, theme apply, theme rating, a generic two-button
 * prompt and a new-theme promotion. Every dialog follows the same sequence: create a Dialog on the
 * activity, drop the title, make the window background transparent, inflate a layout, wire the
 * button listeners, then call show() through runOnUiThread only while the activity is neither
 * finishing nor destroyed. getIconFromPackageName supplies the package icons for the default,
 * theme and theme-rate dialogs. launchTheme, getRateThemePackage and showThemeRateDialog share the
 * private "_theme_rate" preferences, which hold a last-event time and a prompt count per package.
 * getRateThemePackage decides from those values whether a package is due for a prompt, and
 * showThemeRateDialog advances them.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.AppSettings;

public class DialogUtils {

    /**
     * Returns the package's icon at the highest density it can find, falls back to the icon
     * PackageManager loads for it, and returns null only when the package is not installed.
     */
    public static Drawable getIconFromPackageName(String pkgName, Context context) {
        PackageManager pManager = context.getPackageManager();

        try {
            PackageInfo pInfo = pManager.getPackageInfo(pkgName, 0);
            // Resources are read through the target package's own context, because the icon id in
            // applicationInfo refers to that package's resource table, not this app's.
            Context ctx = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
            // xxxhdpi is tried first, then xxhdpi. Any exception on this path, such as a missing
            // package or resource, is swallowed so the fallback below still runs.
            Drawable out = ctx.getResources().getDrawableForDensity(pInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXXHIGH);
            if (out == null) {
                out = ctx.getResources().getDrawableForDensity(pInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXHIGH);
            }
            if (out != null) {
                return out;
            }
        } catch (Exception ignored) {
        }

        ApplicationInfo appInfo;
        try {
            // A NameNotFoundException here means the package is not installed, so null is returned
            // and callers check for it before using the icon.
            appInfo = pManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return appInfo.loadIcon(pManager);
    }

    /**
     * Shows the app-rating prompt. The rate button dismisses the dialog and opens this launcher's
     * own store page; the later button only dismisses.
     */
    public static void showRateDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        // The title feature is removed and the background made transparent so only the inflated
        // layout's own shape shows. requestWindowFeature must come before setContentView, which
        // adds the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = activity.getLayoutInflater().inflate(R.layout.layout_boost_rate, null);

        dialog.setContentView(v);

        v.findViewById(R.id.btn_boost_rate).setOnClickListener(v1 -> {
            dialog.dismiss();
            ThemeUtils.openMarketPackage(activity, activity.getPackageName());
        });

        v.findViewById(R.id.btn_boost_rate_later).setOnClickListener(view -> dialog.dismiss());

        // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so the
        // finishing and destroyed check happens just before show(). Showing on a finished activity
        // would throw a window-token error.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }


    /**
     * Asks for notification access. OK passes uid to Launcher.onNotificationAccess before
     * dismissing; cancel only dismisses.
     */
    public static void showNotificationDialog(final Launcher activity, int uid) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notification_layout, null);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            activity.onNotificationAccess(uid);
            dialog.dismiss();
        });
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Same flow as showNotificationDialog but with the lock-screen layout, and here the dialog is
     * dismissed before onNotificationAccess is called.
     */
    public static void showLockNotificationDialog(final Launcher activity, int uid) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notification_layout_lock, null);
        dialog.setContentView(view);

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.dialog_ok).setOnClickListener(view1 -> {
            dialog.dismiss();
            activity.onNotificationAccess(uid);
        });
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Lists social links. Each row opens its target without dismissing the dialog, so several rows
     * can be tapped in turn; only the cancel button closes it.
     */
    public static void openSocialDialog(final FragmentActivity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_social_layout, null);
        dialog.setContentView(view);
        view.findViewById(R.id.lin_fblike).setOnClickListener(v -> {
            // Opens the Facebook app when the com.facebook.katana package is installed, and a
            // browser page otherwise.
            if (Utilities.isPackageInstalled(activity, "com.facebook.katana")) {
                Utilities.openFacebookApp(activity);
            } else {
                Utilities.openFbInBrowser(activity);
            }
        });
        view.findViewById(R.id.lin_insta).setOnClickListener(v -> Utilities.openInsta(activity));
        view.findViewById(R.id.lin_yt).setOnClickListener(v -> Utilities.openYoutube(activity));
        view.findViewById(R.id.lin_wa).setOnClickListener(v -> Utilities.openWA(activity));
        view.findViewById(R.id.lin_share).setOnClickListener(v -> ThemeUtils.shareLauncher(activity));

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Prompts the user to set this launcher as the default home. It returns at once, without
     * running callback, when HomeUtils reports a default is already set. Otherwise both buttons
     * call activity.boost() and then callback, which is run without a null check and so must not
     * be null.
     */
    public static void showDefaultFirstDialog(final Launcher activity, Runnable callback) {
        if (HomeUtils.isDefaultSet(activity)) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = activity.getLayoutInflater().inflate(R.layout.cling_setdefault_layout, null);
        dialog.setContentView(view);

        // The dialog shows this app's own icon. If the lookup yields null, the layout's image
        // stays.
        Drawable drawable = getIconFromPackageName(activity.getPackageName(), activity);
        if (drawable != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(drawable);
        }

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            activity.boost();
            callback.run();
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            dialog.dismiss();
            // Hands off to HomeUtils.selectHome with Launcher.class, then boosts and runs
            // callback, the same tail as the cancel path.
            HomeUtils.selectHome(activity, Launcher.class);
            activity.boost();
            callback.run();
        });


        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });

    }

    /**
     * Variant of the default-home prompt with no callback and a fixed icon resource. It likewise
     * shows nothing when a default home is already set.
     */
    public static void showDefaultDialog(final Activity activity) {
        if (HomeUtils.isDefaultSet(activity)) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_setdefault_layout, null);
        dialog.setContentView(view);

        ImageButton cancelButton = view.findViewById(R.id.dialog_cancel);
        ((ImageView) view.findViewById(R.id.theme_icon)).setImageResource(R.drawable.ic_launcher_home);
        cancelButton.setOnClickListener(v -> {
            // Dismiss is skipped once the activity is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.dismiss();
            }

        });
        // Click listeners already run on the UI thread, so this runOnUiThread block runs
        // immediately: the dialog is dismissed before selectHome starts.
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> activity.runOnUiThread(() -> {
            dialog.dismiss();
            HomeUtils.selectHome(activity, Launcher.class);
        }));

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });

    }

    /**
     * Offers to apply an installed theme package. theme is only the display name placed in the
     * message string, while packageName picks the icon and is sent with the apply request. Nothing
     * is shown when ProUtils.INSTANCE.isInstalled returns false for packageName.
     */
    public static void showThemeDialog(final Activity activity, String theme, final String packageName) {
        if (!ProUtils.INSTANCE.isInstalled(packageName)) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_theme_layout, null);
        dialog.setContentView(view);

        ((TextView) view.findViewById(R.id.dialog_theme_name)).setText(activity.getString(R.string.dialog_theme_message, theme));

        ImageButton cancelButton = view.findViewById(R.id.dialog_cancel);


        Drawable drawable = getIconFromPackageName(packageName, activity);
        if (drawable != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(drawable);
        }

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.dialog_apply).setOnClickListener(v -> {
            dialog.dismiss();
            // The theme is applied by broadcast, not by a direct call: the THEME_CHANGE action
            // carries the package in the "package" extra and is sent from the application context.
            activity.getApplicationContext().sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGE").putExtra("package", packageName));
        });


        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }

    /**
     * Stores the current time as the last event for packageName in "_theme_rate", which restarts
     * the wait that getRateThemePackage measures. The count is left unchanged. Null, empty and the
     * launcher's own package are ignored.
     */
    public static void launchTheme(Activity activity, String packageName) {
        if (packageName == null || packageName.isEmpty() || packageName.equals("com.welrovan.smart.android")) {
            return;
        }

        activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE)
                .edit()
                .putLong("time_" + packageName, System.currentTimeMillis()).apply();
    }

    public static String getRateThemePackage(Activity activity) {
        String packageName = AppSettings.get().getIconPack();
        // Only icon packs whose name starts with "com.welrovan.smart", other than the launcher
        // itself, are offered for rating; anything else gives null.
        if (packageName == null
                || packageName.equals("com.welrovan.smart.android")
                || !packageName.startsWith("com.welrovan.smart")) {
            return null;
        }


        SharedPreferences preferences = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        // The two keys differ: the count uses "count" plus the package with no separator, and the
        // time uses "time_" plus the package. Both default to 0 when absent.
        int count = preferences.getInt("count" + packageName, 0);
        long time = preferences.getLong("time_" + packageName, 0);
        // With no stored time, time is 0 and diff equals the current epoch milliseconds, so an
        // icon pack never seen before passes every threshold at once.
        long diff = System.currentTimeMillis() - time;
        // The wait grows with the prompt count: a count of 0 needs over 10 minutes, 1 to 2 over 10
        // hours, 3 to 4 over 24 hours, and 5 or more over 48 hours. Example: count 2 with the last
        // event 11 hours ago gives a diff of 39,600,000 ms. That is above 36,000,000, so the
        // package is returned.
        if (count < 1) {
            if (diff > 10 * 60 * 1000L) {
                return packageName;
            }
        } else if (count < 3) {
            if (diff > 10 * 60 * 60 * 1000L) {
                return packageName;
            }
        } else if (count < 5) {
            if (diff > 24 * 60 * 60 * 1000L) {
                return packageName;
            }
        } else {
            if (diff > 48 * 60 * 60 * 1000L) {
                return packageName;
            }
        }


        // Reached when the wait for the current tier has not yet passed.
        return null;

    }

    /**
     * Shows the rate prompt for a theme package and updates its bookkeeping. It returns silently
     * if the package label cannot be loaded, for example when the package is not installed.
     */
    public static void showThemeRateDialog(final Activity activity, final String packageName) {
        final CharSequence name;
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            name = applicationInfo.loadLabel(packageManager);
        } catch (Exception ignored) {
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences("_theme_rate", Context.MODE_PRIVATE);
        final int count = preferences.getInt("count" + packageName, 0);

        // The time and count + 1 are saved before the dialog is built, so the prompt counts as
        // shown even if the activity finishes before show() runs. Example: a stored count of 0
        // becomes 1, which moves the next check to the 10-hour tier.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("time_" + packageName, System.currentTimeMillis())
                .putInt("count" + packageName, count + 1).apply();


        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate_theme_layout, null);
        dialog.setContentView(view);

        ((TextView) view.findViewById(R.id.dialog_theme_name)).setText(activity.getString(R.string.dialog_rate_theme_message, name));

        ImageButton cancelButton = view.findViewById(R.id.dialog_cancel);

        Drawable drawable = getIconFromPackageName(packageName, activity);
        if (drawable != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(drawable);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Pressing rate writes count + 5 from the value read above, replacing the + 1
                // saved earlier. From 0, the stored count becomes 5, which puts the package in the
                // 48-hour tier of getRateThemePackage.
                editor.putInt("count" + packageName, count + 5).apply();
                ThemeUtils.openMarketPackage(activity, packageName);

            }
        });

        // The state is checked both before posting and inside the posted block, because the
        // activity may start finishing between the two.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.show();
                }
            });
        }
    }


    /**
     * Resource-id overload. Each of the four ids is resolved with getString, so all must be valid
     * string resources, since an invalid id throws Resources.NotFoundException. It then delegates
     * to the String overload.
     */
    public static void showTwoDialog(final Activity activity, int title, int subtitle, int positive, int negative, final Runnable onOk) {
        showTwoDialog(activity,
                activity.getString(title),
                activity.getString(subtitle),
                activity.getString(positive),
                activity.getString(negative),
                onOk);
    }

    /**
     * Generic confirm dialog. A null title keeps the layout's text, a null subtitle hides that
     * view, and null button labels keep the layout defaults. The negative button only dismisses;
     * the positive one dismisses and then runs onOk if it is non-null.
     */
    public static void showTwoDialog(final Activity activity, String title, String subtitle, String positive, String negative, final Runnable onOk) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_two_button, null);
        dialog.setContentView(view);
        if (title != null) {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        }
        if (subtitle != null) {
            ((TextView) view.findViewById(R.id.dialog_subtitle)).setText(subtitle);
        } else {
            view.findViewById(R.id.dialog_subtitle).setVisibility(View.GONE);
        }

        Button negativeBtn = view.findViewById(R.id.dialog_negative);
        if (negative != null) {
            negativeBtn.setText(negative);
        }
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button positiveBtn = view.findViewById(R.id.dialog_positive);
        if (positive != null) {
            positiveBtn.setText(positive);
        }
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });


        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Only promotes packages under the "com.welrovan.smart" prefix; getPackageName() must not be
     * null. Glide loads through the application context so the request is not tied to the
     * activity's lifecycle.
     */
    public static void showNewThemeDialog(final Activity activity, final DyThemeEntity config, String name, String imageUrl) {
        if (!config.getPackageName().startsWith("com.welrovan.smart")) {
            return;
        }
        // Exits early when the activity is already finishing. The destroyed state is checked only
        // at show time below.
        if (activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_newtheme_layout, null);
        dialog.setContentView(contentView);
        // Glide loads the promo image asynchronously into image_promo, so the dialog can appear
        // before the image arrives.
        Glide.with(activity.getApplicationContext()).load(imageUrl).into((ImageView) contentView.findViewById(R.id.image_promo));

        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        // Download opens the store page for config's package, then dismisses the dialog.
        contentView.findViewById(R.id.dialog_download).setOnClickListener(v -> {
            ThemeUtils.openMarketPackage(activity, config.getPackageName());
            dialog.dismiss();
        });

        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        });
    }
}
