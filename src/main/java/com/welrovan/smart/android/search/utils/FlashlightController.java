package com.welrovan.smart.android.search.utils;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The torch of the first camera that has a flash.
 */
public class FlashlightController {
    private final CameraManager mCameraManager;
    private boolean mTorchOn = false;

    public FlashlightController(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private String flashCameraId() {
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                Boolean flash = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) return id;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public boolean isFlashlightAvailable() {
        return mCameraManager != null && flashCameraId() != null;
    }

    public boolean getFlashlightStateOn() {
        return mTorchOn;
    }

    public void toggleFlashlight(boolean on) {
        String id = flashCameraId();
        if (id == null) return;
        try {
            mCameraManager.setTorchMode(id, on);
            mTorchOn = on;
        } catch (Exception ignored) {
        }
    }

    /**
     * Android 14 and later: the same torch through the camera service.
     */
    public void setTorchStateToggle34(boolean on) {
        toggleFlashlight(on);
    }
}
