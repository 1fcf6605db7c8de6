package com.welrovan.smart.android;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.booster.BoosterViewLock;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LauncherAction;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.wizard.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Method;

/**
 * The home screen. Its dock and its menu run the launcher actions of LauncherAction.
 */
public class Launcher extends AppCompatActivity {
    public Workspace mWorkspace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState.getInstance(this);
        setContentView(R.layout.launcher);
        mWorkspace = findViewById(R.id.workspace);
        findViewById(R.id.dock_apps).setOnClickListener(v -> LauncherAction.onAction(LauncherAction.ACTION_SHOWAPPS, this));
        findViewById(R.id.dock_themes).setOnClickListener(v -> LauncherAction.onAction(LauncherAction.ACTION_THEME, this));
        findViewById(R.id.dock_settings).setOnClickListener(v -> LauncherAction.onAction(LauncherAction.ACTION_SETTINGS, this));
        findViewById(R.id.dock_menu).setOnClickListener(v -> LauncherAction.onAction(LauncherAction.ACTION_SHOWMENU, this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] actions = getResources().getStringArray(R.array.launcher_actions);
        for (int action = 1; action < actions.length; action++) {
            menu.add(Menu.NONE, action, action, actions[action]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return LauncherAction.onAction(item.getItemId(), this) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWorkspace.isInOverviewMode()) mWorkspace.setOverviewMode(false);
    }

    public void boost() {
        new BoosterViewLock(this).boost(result -> new CustomToast.Builder(this).setMessage(result).center().show());
    }

    public void openSearch() {
        startSafely(new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH));
    }

    /**
     * The launchable apps but the hidden ones; a tap opens one.
     */
    public void showAppDrawer() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = new ArrayList<>();
        for (ResolveInfo app : Utilities.getLaunchableApps(this)) {
            if (!AppSettings.get(this).getHiddenApps().contains(app.activityInfo.packageName)) apps.add(app);
        }
        int size = Tool.dp2px(40, this);
        ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(this, android.R.layout.simple_list_item_1, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ResolveInfo app = getItem(position);
                view.setText(app.loadLabel(pm));
                Drawable icon = LauncherAppState.getInstance(Launcher.this).getIconCache().getIcon(app.activityInfo);
                icon.setBounds(0, 0, size, size);
                view.setCompoundDrawables(icon, null, null, null);
                return view;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_drawer)
                .setAdapter(adapter, (dialog, which) -> {
                    ResolveInfo app = apps.get(which);
                    startSafely(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(app.activityInfo.packageName, app.activityInfo.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                })
                .show();
    }

    public void showHiddenApps() {
        startActivity(new Intent(this, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_hideapps));
    }

    public void startThemeSettings() {
        startActivity(new Intent(this, ThemesActivity.class));
    }

    public void startLauncherSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The NoActionBar theme has nowhere for openOptionsMenu to open, so the same menu pops up at
     * the dock's Menu button.
     */
    public void showMenu() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.dock_menu));
        onCreateOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popup.show();
    }

    /**
     * Below Android P the status bar service still offers the recent apps.
     */
    public void showRecent() {
        try {
            Object statusBar = getSystemService("statusbar");
            Method toggle = statusBar.getClass().getMethod("toggleRecentApps");
            toggle.invoke(statusBar);
        } catch (Exception ignored) {
        }
    }

    public void startSettings() {
        startSafely(new Intent(Settings.ACTION_SETTINGS));
    }

    public void startWallpaper() {
        startActivity(new Intent(this, WallpapersActivity.class));
    }

    public void onNotificationAccess(int requestCode) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
        } catch (Exception e) {
            new CustomToast.Builder(this).setMessage(R.string.activity_not_found).show();
        }
    }

    private void startSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            new CustomToast.Builder(this).setMessage(R.string.activity_not_found).show();
        }
    }
}
