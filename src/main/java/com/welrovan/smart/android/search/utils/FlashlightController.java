package com.welrovan.smart.android.search.utils;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The torch of the first camera that has a flash.
 */
public class FlashlightController {
    /**
     * Each camera's torch as the camera service last told it; one callback for every controller,
     * so a torch left on by an earlier lock reads as on.
     */
    private static final Map<String, Boolean> TORCH_STATES = new HashMap<>();
    private static final CameraManager.TorchCallback TORCH_CALLBACK = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            // Callbacks run on the main looper, so reads from the main thread see the latest
            // state.
            TORCH_STATES.put(cameraId, enabled);
        }
    };
    private final CameraManager mCameraManager;

    public FlashlightController(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Each new controller registers the same callback again. The camera service reports the
        // current torch states on registration, which fills the map.
        if (mCameraManager != null) mCameraManager.registerTorchCallback(TORCH_CALLBACK, new Handler(Looper.getMainLooper()));
    }

    private String flashCameraId() {
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                // A camera without the flash key counts as having none.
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
        String id = flashCameraId();
        // A torch that was never reported reads as off.
        return id != null && Boolean.TRUE.equals(TORCH_STATES.get(id));
    }

    public void toggleFlashlight(boolean on) {
        String id = flashCameraId();
        // Without a flash camera nothing happens.
        if (id == null) return;
        try {
            // The new state arrives through the callback, not here. Until then
            // getFlashlightStateOn still gives the old state.
            mCameraManager.setTorchMode(id, on);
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
