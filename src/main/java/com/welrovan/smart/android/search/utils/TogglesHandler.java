/*
 * Reads and changes system toggles (Wi-Fi, Bluetooth, auto-rotation and the ringer mode) through
 * the platform's service managers and system settings. Each getter and setter pair looks its
 * service up again on every call instead of caching it, so the context is the only state kept. The
 * Bluetooth and auto-rotation setters swallow a refusal from the platform, so the caller sees no
 * change rather than an exception.
 */
package com.welrovan.smart.android.search.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and sets the control panel's system toggles.
 */
public class TogglesHandler {
    private final Context mContext;

    public TogglesHandler(Context context, FlashlightController flashlightController) {
        mContext = context;
    }

    /**
     * WifiManager is taken from the application context rather than the context passed in.
     */
    private WifiManager wifi() {
        return (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private BluetoothAdapter bluetooth() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service; getBluetoothState then reports off and
        // setBluetoothState does nothing.
        return manager == null ? null : manager.getAdapter();
    }

    private AudioManager audio() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean getWifiState() {
        return wifi() != null && wifi().isWifiEnabled();
    }

    @SuppressWarnings("deprecation")
    public void setWifiState(boolean enabled) {
        if (wifi() != null) wifi().setWifiEnabled(enabled);
    }

    public boolean getBluetoothState() {
        BluetoothAdapter adapter = bluetooth();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void setBluetoothState(boolean enabled) {
        BluetoothAdapter adapter = bluetooth();
        if (adapter == null) return;
        // Without the Bluetooth permission the platform throws SecurityException; it is dropped,
        // so the call simply has no effect.
        try {
            if (enabled) adapter.enable();
            else adapter.disable();
        } catch (SecurityException ignored) {
        }
    }

    public boolean getAutorotationState() {
        // A setting that was never written reads as 0, so auto-rotation is reported off; only the
        // value 1 counts as on.
        return Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public void setAutorotationState(boolean enabled) {
        // Writing system settings needs the write-settings grant (see
        // PermissionUtils.canWriteSettings); any failure is dropped and the stored value stays as
        // it was.
        try {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        } catch (Exception ignored) {
        }
    }

    public int getSoundMode() {
        // Returns one of AudioManager's RINGER_MODE_* constants, and setSoundMode takes those same
        // values back.
        return audio().getRingerMode();
    }

    public void setSoundMode(int mode) {
        audio().setRingerMode(mode);
    }
}
