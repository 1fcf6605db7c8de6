/*
 * Shows the package, name and image url from the launching intent, with Glide loading the image.
 * The apply button branches on the package name. The download path runs on the IO executor and
 * hands its result back to the main thread. There, applyDownloaded stores the pack and then
 * applies icons and wallpaper as a chain of callbacks.
 */
package com.welrovan.smart.android.dytheme;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.wizard.DialogUtils;

/**
 * One catalogue theme: its name and image, and a button that applies it. A theme app that is
 * installed is applied through the theme dialog, one that is not opens its store page, and a
 * downloadable theme ("_" name) is downloaded, chosen as the pack and applied with its wallpaper.
 */
public class DyThemeDetailActivity extends AppCompatActivity {
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_IMAGE = "image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style has to be set before super.onCreate so that the inflated views pick it up.
        setTheme(ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_detail);
        setViews();
    }

    protected void setViews() {
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        setTitle(name);
        ((TextView) findViewById(R.id.theme_title)).setText(name);
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_IMAGE)).into((ImageView) findViewById(R.id.theme_preview));
        Button apply = findViewById(R.id.theme_apply);
        apply.setOnClickListener(v -> {
            // Without a package extra the button does nothing.
            if (packageName == null) return;
            if (packageName.startsWith("_")) {
                // Disabled while the download runs so that a second tap cannot start another;
                // applyDownloaded enables it again.
                apply.setEnabled(false);
                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                    String theme = CustomIconUtils.downloadTheme(getApplicationContext());
                    // Views may only be touched on the main thread, so the result is posted back
                    // there.
                    AppExecutors.INSTANCE.executeOnMainThread(() -> applyDownloaded(theme));
                });
            } else if (ProUtils.INSTANCE.isInstalled(packageName)) {
                DialogUtils.showThemeDialog(this, name, packageName);
            } else {
                ThemeUtils.openMarketPackage(this, packageName);
            }
        });
    }

    private void applyDownloaded(String theme) {
        findViewById(R.id.theme_apply).setEnabled(true);
        // A result equal to the app's own package name is treated as a failed download: a toast is
        // shown and the current pack is left as it is.
        if (theme.equals(getPackageName())) {
            Toast.makeText(this, R.string.theme_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Order: store the pack, apply its icons, then set the wallpaper in their callback; the
        // toast shows only from the wallpaper's callback.
        CustomIconUtils.setCurrentPack(this, theme, "dy_theme");
        CustomIconUtils.applyIconPack(this, () -> CustomIconUtils.setCurrentWallpaper(this,
                () -> Toast.makeText(this, R.string.theme_applied, Toast.LENGTH_SHORT).show()));
    }
}
