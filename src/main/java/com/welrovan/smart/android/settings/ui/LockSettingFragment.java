/*
 * Binds the lock screen options (on or off, notifications, ongoing notifications, unlock mode and
 * the recovery secret) to LockSetting and AppSettings, and tells the lock service about each
 * change with broadcasts sent only to this app. Turning the lock on is a chain: enableLock asks
 * for the first requirement that is not met. Each result, passed back through the two handle
 * methods, runs enableLock again until all requirements are met. The checkbox stays unchecked
 * until then.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

/**
 * The lock screen's settings. Turning the lock on first asks for the overlay permission,
 * notification access and the phone state that it needs, and then tells the lock host.
 */
public class LockSettingFragment extends BaseSettingFragment {
    /**
     * These request codes differ from PermissionUtils' 31 to 34, so one activity can route the
     * results of both to the right handler.
     */
    static final int REQUEST_LOCK_OVERLAY = 41;
    static final int REQUEST_LOCK_NOTIFICATION = 42;
    static final int REQUEST_LOCK_PHONE = 43;
    /**
     * Radio button ids indexed by the stored lock mode: 0 none, 1 passcode, 2 pattern.
     */
    private static final int[] MODES = {R.id.lock_mode_none, R.id.lock_mode_passcode, R.id.lock_mode_pattern};
    private CheckBox mEnable;

    @Override
    protected int getTitle() {
        return R.string.settings_lock_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LockSetting setting = LockSetting.get();
        mEnable = view.findViewById(R.id.lock_enable);
        // Shown on only while the stored flag is set and notification access is still granted, so
        // losing that access makes the lock show as off.
        mEnable.setChecked(setting.isLockScreenEnable() && INotificationController.isEnabled(requireContext()));
        mEnable.setOnClickListener(v -> {
            // At click time the box already holds its new state. Checking it starts the permission
            // chain, and unchecking it turns the lock off at once.
            if (mEnable.isChecked()) enableLock();
            else {
                setting.setLockScreenEnable(false);
                send("com.welrovan.smart.android.ScreenRecieverService.DISABLE");
            }
        });
        CheckBox notifications = view.findViewById(R.id.lock_notifications);
        notifications.setChecked(setting.isNotificationEnabled());
        notifications.setOnCheckedChangeListener((b, checked) -> {
            setting.setNotificationEnabled(checked);
            send("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");
        });
        CheckBox ongoing = view.findViewById(R.id.lock_ongoing);
        ongoing.setChecked(setting.isNotificationOnGoingEnabled());
        ongoing.setOnCheckedChangeListener((b, checked) -> {
            setting.setNotificationOnGoingEnabled(checked);
            send("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");
        });
        RadioGroup modes = view.findViewById(R.id.lock_mode);
        // Modes above 2 fall back to the pattern button; for example, a stored 5 gives min(5, 2) =
        // 2, which checks lock_mode_pattern.
        modes.check(MODES[Math.min(setting.getLockMode(), 2)]);
        modes.setOnCheckedChangeListener((group, id) -> {
            // The checked id is mapped back to its index; an id not in MODES leaves the stored
            // mode as it was, though the reload broadcast is still sent.
            for (int mode = 0; mode < MODES.length; mode++) {
                if (MODES[mode] == id) setting.setLockMode(mode);
            }
            send("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");
        });
        EditText secret = view.findViewById(R.id.lock_secret);
        view.findViewById(R.id.lock_secret_save).setOnClickListener(v -> {
            // The secret is stored under the current mode: mode 1 sets the passcode, mode 2 the
            // pattern, and mode 0 stores nothing. The field is cleared in every case.
            int mode = setting.getLockMode();
            if (mode == 1) AppSettings.get(requireContext()).setRecoveryPasscode(secret.getText().toString());
            else if (mode == 2) AppSettings.get(requireContext()).setRecoveryPattern(secret.getText().toString());
            secret.setText("");
        });
    }

    private void send(String action) {
        // setPackage limits delivery to this app's own receivers.
        requireContext().sendBroadcast(new Intent(action).setPackage(requireContext().getPackageName()));
    }

    /**
     * Asks for the first missing requirement; with all of them the lock is turned on.
     */
    private void enableLock() {
        if (getActivity() == null) return;
        // Unchecked first, so the box turns on only in the final branch, once every requirement is
        // met.
        mEnable.setChecked(false);
        if (!PermissionUtils.canDrawLock(requireContext())) {
            startActivityFor(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true, REQUEST_LOCK_OVERLAY);
        } else if (!INotificationController.isEnabled(requireContext())) {
            startActivityFor(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, false, REQUEST_LOCK_NOTIFICATION);
        } else if (!PermissionUtils.hasPermission(requireContext(), Manifest.permission.READ_PHONE_STATE)) {
            // Its answer arrives through onRequestPermissionsResultHandle rather than
            // onActivityResultHandle.
            requireActivity().requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_LOCK_PHONE);
        } else {
            LockSetting.get().setLockScreenEnable(true);
            mEnable.setChecked(true);
            send("com.welrovan.smart.android.ScreenRecieverService.ENABLE");
        }
    }

    private void startActivityFor(String action, boolean withPackage, int requestCode) {
        Intent intent = new Intent(action);
        // The overlay screen is given this app's package URI so it opens on this app; the
        // notification listener screen is opened without one.
        if (withPackage) intent.setData(android.net.Uri.parse("package:" + requireContext().getPackageName()));
        // Started from the activity, so the result reaches the activity, which has to pass it to
        // onActivityResultHandle for the chain to go on.
        requireActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Consumes the results of its own requests and tries again to turn the lock on.
     */
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // Codes that are not its own return false, leaving them to the caller. The result code is
        // ignored because enableLock checks the real state again and asks for whatever still has
        // not been granted.
        if (requestCode != REQUEST_LOCK_OVERLAY && requestCode != REQUEST_LOCK_NOTIFICATION) return false;
        enableLock();
        return true;
    }

    public void onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted phone-state permission continues the chain; a refusal leaves the box
        // unchecked.
        if (requestCode == REQUEST_LOCK_PHONE && PermissionUtils.hasPermission(requireContext(), Manifest.permission.READ_PHONE_STATE)) {
            enableLock();
        }
    }
}
