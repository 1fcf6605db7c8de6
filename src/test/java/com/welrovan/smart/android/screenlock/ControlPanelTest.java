/*
 * Drives the lock screen's control panel through Robolectric and checks what each control changes
 * in system state. Each test first shapes the simulated device, for example by registering a
 * camera with or without a flash unit or by forcing a ringer mode. It then opens a lock window
 * with startLock, clicks or drags a control, and reads the result back. Results are read from
 * Settings.System, the shadowed CameraManager and AudioManager, the window's layout params, or the
 * views themselves.
 */
package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.views.StateCheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class ControlPanelTest extends LockTestCase {

    /**
     * The order matters: permission and listener come first, and the screen-on broadcast is what
     * brings the lock up, so the window can only be read after it.
     */
    private View startLock() {
        grant(true);
        listener();
        send(Intent.ACTION_SCREEN_ON);
        return lockWindow();
    }

    /**
     * Registers camera id "0" with FLASH_INFO_AVAILABLE set as given; the torch tests later read
     * the torch mode of that same id.
     */
    private void flash(boolean available) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, available);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    @Test
    public void theTogglesRingerSliderAndBoostDoTheirWork() throws Exception {
        flash(true);
        View lock = startLock();
        lock.findViewById(R.id.check_control_rotate).performClick();
        // One click on the rotate toggle is expected to turn auto-rotation on, stored as 1.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        lock.findViewById(R.id.check_control_torch).performClick();
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));

        AudioManager audio = app.getSystemService(AudioManager.class);
        CheckBox ring = lock.findViewById(R.id.check_control_ring);
        // Each click on the ring button is expected to step to the next mode in this order:
        // silent, vibrate, then normal.
        int[] cycle = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : cycle) {
            ring.performClick();
            assertEquals(mode, audio.getRingerMode());
            // Only normal mode tints the top compound drawable (index 1) with the select colour;
            // silent and vibrate both use the deselect colour.
            int colour = mode == AudioManager.RINGER_MODE_NORMAL ? StateCheckBox.colorSelect : StateCheckBox.colorDeselect;
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), ring.getCompoundDrawables()[1].getColorFilter());
        }

        SeekBar slider = lock.findViewById(R.id.control_seek_brightness);
        slider.setProgress(51);
        // setProgress alone reports fromUser as false, so the listener is called by hand with true
        // to act like a drag.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 51, true);
        // Brightness 51 on the 0 to 255 scale is 51 / 255 = 0.2 as a window brightness.
        assertEquals(0.2f, ((WindowManager.LayoutParams) lock.getLayoutParams()).screenBrightness, 0.001f);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // The system brightness setting is checked only after the drag ends through
        // onStopTrackingTouch.
        assertEquals(51, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        lock.findViewById(R.id.btn_control_cleaner).performClick();
        // The boost result text is read only after idling, since it appears after queued work
        // runs.
        idle();
        assertTrue(((TextView) lock.findViewById(R.id.boost_result)).getText().toString().contains("MB freed"));
    }

    @Test
    public void withoutAFlashTheTorchStaysOff() {
        // With no flash unit the torch click must leave the box unchecked and show the
        // activity_not_found message in the camera-permission text view.
        flash(false);
        View lock = startLock();
        CheckBox torch = lock.findViewById(R.id.check_control_torch);
        torch.performClick();
        assertFalse(torch.isChecked());
        TextView message = lock.findViewById(R.id.txt_camera_permission);
        assertEquals(app.getString(R.string.activity_not_found), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void aTorchLeftOnReadsAsOnInTheNextLockAndOneTapTurnsItOff() {
        flash(true);
        View lock = startLock();
        lock.findViewById(R.id.check_control_torch).performClick();
        ((ViewPager) lock.findViewById(R.id.pager_lock)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        send(Intent.ACTION_SCREEN_ON);
        CheckBox torch = lockWindow().findViewById(R.id.check_control_torch);
        // The new window's torch box reflects the torch that is still lit, and a single tap then
        // switches the torch off.
        assertTrue(torch.isChecked());
        torch.performClick();
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void anUnknownRingerModeDisablesTheRingButton() {
        // Mode 7 matches none of the three known ringer modes, and with it the ring button is
        // expected to be disabled.
        ReflectionHelpers.setStaticField(ShadowAudioManager.class, "ringerMode", 7);
        View lock = startLock();
        assertFalse(lock.findViewById(R.id.check_control_ring).isEnabled());
    }

    @Test
    public void fromAndroid11TheWifiAndBluetoothTogglesGiveWayToTheTorchAndClock() {
        View lock = startLock();
        // Bluetooth, Wi-Fi and the torch button are expected to be GONE, while the torch check box
        // and the clock button are visible.
        assertEquals(View.GONE, lock.findViewById(R.id.check_control_bluetooth).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.check_control_wifi).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.btn_control_torch).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.check_control_torch).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.btn_control_clock).getVisibility());
    }

    @Test
    public void theCalculatorButtonUnlocksIntoTheCalculator() {
        // The filter needs CATEGORY_DEFAULT as well as CATEGORY_APP_CALCULATOR, because an
        // implicit startActivity only resolves to activities that declare the default category.
        ComponentName calculator = new ComponentName("org.example.calculator", "org.example.calculator.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calculator);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calculator, filter);
        View lock = startLock();
        lock.findViewById(R.id.btn_control_calc).performClick();
        // The button is expected both to close the lock window and to launch the registered
        // calculator component.
        assertEquals(null, lockWindow());
        assertEquals(calculator, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
