/*
 * Builds the root settings screen. onViewCreated makes this fragment the click listener for each
 * row, shows or hides rows by API level and pro status, and can replay a click on a row id passed
 * in the launching intent. onClick dispatches by view id, either starting another activity or
 * pushing a sub-screen through showFragment, which adds it over content_settings under the
 * back-stack name TAG_SETTINGS. onResume and onActivityResult refresh the default-home, battery
 * and notification prompt rows and the badge kept by resetPermission. Hidden apps can be gated
 * behind a passcode or pattern activity; its OK result under REQUEST_VERIFY_LOCK opens the
 * hidden-apps fragment.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.android.wizard.CustomToast;
import com.welrovan.smart.android.wizard.DialogUtils;

public class SettingsFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Tags passed to showFragment identify each pushed sub-fragment in the fragment manager;
     * TAG_SETTINGS instead names the back-stack entry that every push records.
     */
    public static final String TAG_SETTINGS = "tag_main";
    public static final String TAG_HIDENLOC = "tag_hiddenlock";
    public static final String TAG_HIDDENAPPS = "tag_hiddenapps";
    public static final String TAG_HIDEAPPS = "tag_hideapps";
    public static final String TAG_DISPLAY = "tag_display";
    public static final String TAG_PERMISSION = "tag_permission";
    public static final String TAG_LOCKER = "tag_lockscreen";
    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_DRAWER = "tag_drawer";
    public static final String TAG_DESKTOP = "tag_desktop";
    public static final String TAG_GESTURE = "tag_gesture";
    public static final String TAG_ICONSIZE = "tag_iconsize";
    public static final String TAG_EFFECT = "tag_effects";
    public static final String TAG_ABOUT = "tag_about";
    public static final String TAG_HELP = "tag_help";
    /**
     * Badge on the permission row. It is null until onViewCreated assigns it, and resetPermission
     * checks for that before touching it.
     */
    private TextView txtNew;
    /**
     * Request code for the passcode or pattern check started from the hide-apps row; only a
     * RESULT_OK reply under this code opens HiddenAppsFragment.
     */
    private static final int REQUEST_VERIFY_LOCK = 18;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification-access row and its info toggle get handlers only on Lollipop and later,
        // the same API check onResume uses before showing the lin__notification row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final TextView tvNotificationNote = view.findViewById(R.id.tv_notification_note);
            // The info icon toggles the note between VISIBLE and GONE; GONE rather than INVISIBLE
            // means the hidden note takes no space.
            view.findViewById(R.id.im_info_notification).setOnClickListener(v -> {
                if (tvNotificationNote.getVisibility() == View.VISIBLE) {
                    tvNotificationNote.setVisibility(View.GONE);
                } else {
                    tvNotificationNote.setVisibility(View.VISIBLE);
                }
            });
            view.findViewById(R.id.lin_notification).setOnClickListener(this);
        }
        // Battery-optimization settings exist only from Marshmallow, so this row's listener and
        // its note toggle are wired only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.findViewById(R.id.lin_batteryOpt).setOnClickListener(this);
            final TextView tvBatteryNote = view.findViewById(R.id.tv_battery_note);
            view.findViewById(R.id.im_info_battery).setOnClickListener(  v -> {
                if (tvBatteryNote.getVisibility() == View.VISIBLE) {
                    tvBatteryNote.setVisibility(View.GONE);
                } else {
                    tvBatteryNote.setVisibility(View.VISIBLE);
                }
            }
            );

        }
        view.findViewById(R.id.lin_home).setOnClickListener(this);
        view.findViewById(R.id.lin_display).setOnClickListener(this);
        view.findViewById(R.id.lin_desktop).setOnClickListener(this);
        view.findViewById(R.id.lin_app_drawer).setOnClickListener(this);
        view.findViewById(R.id.lin_locker).setOnClickListener(this);
        view.findViewById(R.id.lin_themes).setOnClickListener(this);
        view.findViewById(R.id.lin_search).setOnClickListener(this);
        view.findViewById(R.id.lin_hideapps).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture).setOnClickListener(this);
        view.findViewById(R.id.lin_iconsize).setOnClickListener(this);
        view.findViewById(R.id.lin_about).setOnClickListener(this);
        view.findViewById(R.id.lin_rate).setOnClickListener(this);
        view.findViewById(R.id.lin_restart).setOnClickListener(this);
        // With the pro package present, the buy row and its divider are hidden and never get a
        // listener.
        if (LauncherApplication.isProInstalled) {
            view.findViewById(R.id.lin_buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lin_buy_pro).setOnClickListener(this);
        }

        // Exactly one of the two layouts is visible and clickable: below Lollipop the separate
        // like and share rows show, and from Lollipop on the combined social row shows instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // show separate like/share entries instead of the social row
            view.findViewById(R.id.lin_fblike).setOnClickListener(this);
            view.findViewById(R.id.lin_share).setOnClickListener(this);
            view.findViewById(R.id.lin_fblike).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_share).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_fblike).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_share).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_social).setVisibility(View.GONE);
            view.findViewById(R.id.lin_social).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.lin_fblike).setVisibility(View.GONE);
            view.findViewById(R.id.lin_share).setVisibility(View.GONE);
            view.findViewById(R.id.div_fblike).setVisibility(View.GONE);
            view.findViewById(R.id.div_share).setVisibility(View.GONE);
            view.findViewById(R.id.div_social).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_social).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_social).setOnClickListener(this);
        }

        view.findViewById(R.id.lin_help).setOnClickListener(this);
        view.findViewById(R.id.lin_weather).setOnClickListener(this);
        // Below Marshmallow the permissions row keeps its layout visibility and gets no listener;
        // on M+, where runtime permissions apply, it is shown and wired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.findViewById(R.id.lin_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_permission).setOnClickListener(this);
        }
        // txtNew must be assigned before resetPermission runs, otherwise the null check turns that
        // call into a no-op.
        txtNew = view.findViewById(R.id.icon_change);
        resetPermission();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A launching intent may carry a row's view id in EXTRA_ID to jump straight to a
        // sub-screen by simulating a click on that row. The savedInstanceState check stops the
        // click from replaying when the fragment is recreated, so a configuration change doesn't
        // push the sub-screen a second time. An id of 0, the getIntExtra default, is skipped.
        if (activity.getIntent().hasExtra(SettingsActivity.EXTRA_ID) && savedInstanceState == null) {
            int id = activity.getIntent().getIntExtra(SettingsActivity.EXTRA_ID, 0);
            if (id != 0) {
                view.findViewById(id).performClick();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful verification opens hidden apps. Every result, including a cancelled
        // lock check or request code 113 from the battery settings, still refreshes the badge.
        if (requestCode == REQUEST_VERIFY_LOCK && Activity.RESULT_OK == resultCode) {
            showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
        }
        resetPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity  activity=getActivity();
        if (activity != null) {
            // Both extra rows depend on a default home being set. Without one, only the set-home
            // prompt shows. With one, the battery row appears on M+ while optimization is still
            // on, and the notification row appears on Lollipop+ while listener access is off. For
            // example, a default home on API 26 with optimization disabled and access granted
            // hides all three rows.
            boolean isHome = HomeUtils.isDefaultSet(getActivity());
            boolean batteryState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && isHome && !PermissionUtils.isBatteryOptimizationDisabled(getActivity());
            // When there is no view, the visibility updates are skipped, but the badge refresh
            // below still runs.
            if (getView() != null) {
                getView().findViewById(R.id.lin_set_home).setVisibility(isHome ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.lin__batteryOpt).setVisibility(batteryState ? View.VISIBLE : View.GONE);
                boolean needsNotificationAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isHome
                        && !INotificationController.isEnabled(getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getView().findViewById(R.id.lin__notification).setVisibility(needsNotificationAccess ? View.VISIBLE : View.GONE);
            }
            resetPermission();
        }
    }

    /**
     * Sets the permission-row badge. "NEW" takes priority while the new-layout flag is set.
     * Otherwise "!" appears when PermissionUtils reports a missing permission, and with neither
     * the badge is GONE. For example, a cleared flag plus a missing permission gives a visible
     * "!".
     */
    private void resetPermission() {
        if (txtNew != null) {
            boolean newIcon = Utilities.newLayoutIcon(getActivity());
            if (newIcon) {
                txtNew.setText("NEW");
            }
            if (!newIcon && !PermissionUtils.hasAllPermission(getActivity(), false)) {
                txtNew.setText("!");
                newIcon = true;
            }
            txtNew.setVisibility(newIcon ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * First tries the direct per-package request to ignore battery optimizations. It is started on
     * the host activity with code 113, so that result goes to the activity. If no activity
     * resolves the intent or starting throws, it falls back to a dialog whose Allow button opens
     * the general optimization list from this fragment, whose result reaches onActivityResult
     * here.
     */
    private void batteryAlert(final Activity context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName()));
            if (PermissionUtils.isCallable(context, intent)) {
                context.startActivityForResult(intent, 113);
                return;
            }
        } catch (Exception ignored) {
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.permission_title_nokill)
                .setMessage(R.string.permission_message_nokill)
                .setPositiveButton(R.string.btn_allow, (dialog, whichButton) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the system settings screen off
                        // the back stack and out of recents once the user leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityForResult(intent, 113);
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked row id. The home and notification checks sit outside the
        // else-if chain, and the notification branch returns early, so each id still triggers one
        // action.
        int id = v.getId();
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Starts HomeUtils.selectHome, passing SettingsActivity, only when no default home is
        // reported.
        if (id == R.id.lin_home) {
            if (!HomeUtils.isDefaultSet(getActivity())) {
                HomeUtils.selectHome(getActivity(), SettingsActivity.class);
            }
        }
        if (id == R.id.lin_notification) {
            if (!INotificationController.isEnabled(activity)) {
                PermissionUtils.showNotificationBadgeDialog(activity);
            }
            return;
        }
        if (id == R.id.lin_batteryOpt) {
            if (!PermissionUtils.isBatteryOptimizationDisabled(activity)) {
                batteryAlert(activity);
            }
        } else if (id == R.id.lin_permission) {
            // The new-layout flag is cleared before the badge refresh, so the badge falls back to
            // "!" or hides before the sub-screen appears.
            Utilities.markReadLayoutIcon(getActivity());
            resetPermission();
            Fragment fragment = new PermissionsCheckFragment();
            showFragment(fragment, TAG_PERMISSION);
        } else if (id == R.id.lin_display) {
            Fragment fragment = new DisplayFragment();
            showFragment(fragment, TAG_DISPLAY);
        } else if (id == R.id.lin_desktop) {
            Fragment fragment = new DesktopFragment();
            showFragment(fragment, TAG_DESKTOP);
        } else if (id == R.id.lin_app_drawer) {
            Fragment fragment = new AppDrawerFragment();
            showFragment(fragment, TAG_DRAWER);
        } else if (id == R.id.lin_locker) {
            // Lock settings are refused with a centered toast when Build.BRAND contains the
            // checked brand text; every other device gets LockSettingFragment.
            if (Build.BRAND.contains("Amazon")) {
                new CustomToast.Builder(getActivity())
                        .center()
                        .setMessage("Sorry!! Unfortunately We don't support lock screen on Amazon Devices due to their restrictions")
                        .show();
            } else {
                Fragment fragment = new LockSettingFragment();
                showFragment(fragment, TAG_LOCKER);
            }
        } else if (id == R.id.lin_themes) {
            startActivity(new Intent(getActivity(), ThemesActivity.class));
        } else if (id == R.id.lin_search) {
            showFragment(new SearchFragment(), TAG_SEARCH);
        } else if (id == R.id.lin_hideapps) {
            // Hidden apps are guarded only if the chosen lock mode has a stored recovery secret.
            // Mode 1 with a non-empty passcode, or mode 2 with a non-empty pattern, starts the
            // matching verification activity, and onActivityResult opens the list on success. Any
            // other combination, such as mode 2 with an empty pattern, opens the list directly.
            final int lockMode = LockSetting.get().getLockMode();
            // 1 = passcode lock, 2 = pattern lock
            if (lockMode == 1 && !AppSettings.get().getRecoveryPasscode().isEmpty()) {
                startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), REQUEST_VERIFY_LOCK);
            } else if (lockMode == 2 && !AppSettings.get().getRecoveryPattern().isEmpty()) {
                startActivityForResult(new Intent(getActivity(), PatternActivity.class), REQUEST_VERIFY_LOCK);
            } else {
                showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
            }
        } else if (id == R.id.lin_gesture) {
            showFragment(new GestureFragment(), TAG_GESTURE);
        } else if (id == R.id.lin_iconsize) {
            showFragment(new IconSizeFragment(), TAG_ICONSIZE);
        } else if (id == R.id.lin_about) {
            startActivity(new Intent(getActivity(), AboutusActivity.class));
        } else if (id == R.id.lin_help) {
            showFragment(new HelpFragment(), TAG_HELP);
        } else if (id == R.id.lin_buy_pro) {
            // Opens the store page for the pro package; the rate row below does the same with a
            // different package name.
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android.pro");
        } else if (id == R.id.lin_fblike) {
            // Uses the installed app when its package is found, and otherwise opens the page in a
            // browser.
            if (Utilities.isPackageInstalled(getActivity(), "com.facebook.katana")) {
                Utilities.openFacebookApp(getActivity());
            } else {
                Utilities.openFbInBrowser(getActivity());
            }
        } else if (id == R.id.lin_rate) {
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android");
        } else if (id == R.id.lin_social) {
            DialogUtils.openSocialDialog(getActivity());
        } else if (id == R.id.lin_share) {
            ThemeUtils.shareLauncher(getActivity());
        } else if (id == R.id.lin_weather) {
            startActivity(new Intent(getActivity(), WeatherActivity.class));
        } else if (id == R.id.lin_restart) {
            restartLauncher();
        }
    }

    /**
     * Closes data connections, reloads the theme, and in the reload callback relaunches the home
     * activity and then kills this process.
     */
    private void restartLauncher() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            // Connections are closed before the theme reload, because the reload callback kills
            // the process and nothing runs after that.
            DataHandler.get(activity.getApplicationContext()).disconnectAll();
            ThemeHelper.get().reload(() -> {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // CLEAR_TASK only takes effect together with NEW_TASK, so both are set to start
                // the home activity in a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // First restricts the HOME intent to this package. If starting throws, it retries
                // with an explicit component for Launcher.
                try {
                    intent.setPackage(activity.getPackageName());
                    startActivity(intent);
                } catch (Exception e) {
                    intent.setComponent(new ComponentName(activity.getApplicationContext(), Launcher.class));
                    startActivity(intent);
                } finally {
                    activity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Pushes a sub-screen by adding it rather than replacing, so this fragment's view stays
     * underneath, and every push records the same TAG_SETTINGS back-stack name.
     * commitAllowingStateLoss lets this run from click or result callbacks even after state is
     * saved; such a transaction isn't kept if the activity is later restored. The action bar then
     * shows the up arrow.
     */
    public void showFragment(Fragment fragment, String tag) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_settings, fragment, tag)
                .addToBackStack(TAG_SETTINGS)
                .commitAllowingStateLoss();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
