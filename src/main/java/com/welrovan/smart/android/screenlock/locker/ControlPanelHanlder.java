/*
 * Runs the lock screen's quick-settings panel. init binds the toggles (wifi, bluetooth, torch,
 * auto-brightness, rotation, ring mode), the brightness slider and the booster button, and seeds
 * them from current system state. Toggle changes then flow through the shared checked-change
 * listener into TogglesHandler, FlashlightController and Settings.System. init must run before
 * reset, the listeners or the ring-mode helpers, because it sets the context, toggle handler and
 * views they use. setTheme restyles the slider and the round buttons from a LockInterface theme,
 * and static helpers read and write brightness and build launch PendingIntents.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.booster.BoosterViewLock;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.search.utils.TogglesHandler;

/**
 * Control Panel
 */
public class ControlPanelHanlder {
    /**
     * Set by init and used afterwards by the ring-mode icon loading and the brightness and
     * auto-brightness calls.
     */
    private Context mContext;

    private SeekBar mSeekBarBrightness;
    private CheckBox mCheckRing;

    private BoosterViewLock mBoosterView;
    private ImageButton ibtnBoost;
    private View boosterResultLayout;

    private TogglesHandler mToggleHandler;
    private ImageButton mCheckFlash;
    private ImageButton mCheckClock;
    private FlashlightController flashlightController;
    private TextView permission;
    /**
     * One listener serves the wifi, bluetooth, torch, auto-brightness and rotation checkboxes and
     * dispatches on the view id; the ring checkbox has its own lambda set in init.
     */
    private final CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
            int id = compoundButton.getId();
            if (id == R.id.check_control_wifi) {
                mToggleHandler.setWifiState(check);
            } else if (id == R.id.check_control_bluetooth) {
                mToggleHandler.setBluetoothState(check);
            } else if (id == R.id.check_control_torch) {
                // With no controller the torch checkbox keeps whatever state the user gave it and
                // nothing is toggled.
                if (flashlightController == null) return;
                // Android 14+ uses setTorchStateToggle34 and older versions toggleFlashlight; in
                // both branches an unavailable flashlight unchecks the box and shows the message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (flashlightController.isFlashlightAvailable()) {
                        flashlightController.setTorchStateToggle34(check);
                    } else {
                        compoundButton.setChecked(false);
                        showNoFlash();
                    }
                } else {
                    if (flashlightController.isFlashlightAvailable()) {
                        flashlightController.toggleFlashlight(check);
                    } else {
                        compoundButton.setChecked(false);
                        showNoFlash();
                    }
                }
            } else if (id == R.id.check_control_auto_bright) {
                // The slider is only usable in manual mode, the same rule init applies at start.
                mSeekBarBrightness.setEnabled(!check);
                setAutoBrightness(mContext, check);
            } else if (id == R.id.check_control_rotate) {
                mToggleHandler.setAutorotationState(check);
            }
        }
    };

    /**
     * Package-private; the instance has no views or handler until init is called.
     */
    ControlPanelHanlder() {
    }

    /**
     * Advances the ringer one step in the cycle silent → vibrate → normal → silent, where mode is
     * the current mode, and shows the icon of the new mode. An unknown mode jumps to normal. Any
     * exception, including a null drawable, is swallowed and leaves the icon as it was.
     */
    private void setRingMode(int mode) {
        // Only the step into normal mode gets the selected tint; every other result keeps the
        // deselected color.
        int image, nextMode, color = StateCheckBox.colorDeselect;
        switch (mode) {
            case AudioManager.RINGER_MODE_SILENT:
                image = R.drawable.cp_vibrate;
                nextMode = AudioManager.RINGER_MODE_VIBRATE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                image = R.drawable.cp_sound_on;
                nextMode = AudioManager.RINGER_MODE_NORMAL;
                color = StateCheckBox.colorSelect;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                image = R.drawable.cp_sound_off;
                nextMode = AudioManager.RINGER_MODE_SILENT;
                break;
            default:
                image = R.drawable.cp_sound_on;
                nextMode = AudioManager.RINGER_MODE_NORMAL;
        }
        try {
            mToggleHandler.setSoundMode(nextMode);
            Drawable drawable = ContextCompat.getDrawable(mContext, image);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mCheckRing.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            // After one second the real mode is read back and redrawn, so the icon ends up
            // matching whatever mode the system actually accepted rather than the requested one.
            mCheckRing.postDelayed(() -> initRingMode(mToggleHandler.getSoundMode()), 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows that no app can do this, and hides the message after 5 seconds.
     */
    private void showNoFlash() {
        // Reuses the txt_camera_permission text view as the message area.
        permission.setText(R.string.activity_not_found);
        permission.setVisibility(View.VISIBLE);
        // Each call posts its own hide; a second call within five seconds is hidden when the first
        // call's timer fires.
        permission.postDelayed(() -> permission.setVisibility(View.GONE), 5000);
    }

    /**
     * Requires init, which assigns mBoosterView.
     */
    public void reset() {
        mBoosterView.update();
    }

    /**
     * Draws the icon for the given current mode, with only normal mode highlighted. An unknown
     * mode disables the ring checkbox, and nothing in this class enables it again.
     */
    private void initRingMode(int mode) {
        int image, color = StateCheckBox.colorDeselect;
        switch (mode) {
            case AudioManager.RINGER_MODE_NORMAL:
                image = R.drawable.cp_sound_on;
                color = StateCheckBox.colorSelect;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                image = R.drawable.cp_sound_off;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                image = R.drawable.cp_vibrate;
                break;
            default:
                image = R.drawable.cp_sound_off;
                mCheckRing.setEnabled(false);
        }
        // Unlike setRingMode this null-checks; a null drawable simply clears the top icon.
        Drawable drawable = ContextCompat.getDrawable(mContext, image);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        mCheckRing.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }


    // init view
    public void init(Context context, View v, View parentView, final ScreenLock screenLock) {
        // Assigned first because initRingMode and the brightness calls below read mContext.
        mContext = context;
        v.setVisibility(View.VISIBLE);
        boosterResultLayout = parentView.findViewById(R.id.booster_result);
        permission = v.findViewById(R.id.txt_camera_permission);
        // The toggle handler and this class share the same FlashlightController taken from the
        // screen lock.
        mToggleHandler = new TogglesHandler(context, screenLock.getFlashlightController());
        CheckBox checkWifi = v.findViewById(R.id.check_control_wifi);
        flashlightController = screenLock.getFlashlightController();
        mCheckFlash = v.findViewById(R.id.btn_control_torch);
        mCheckClock = v.findViewById(R.id.btn_control_clock);
        CheckBox checkRotate = v.findViewById(R.id.check_control_rotate);
        CheckBox checkBright = v.findViewById(R.id.check_control_auto_bright);
        CheckBox checkBluetooth = v.findViewById(R.id.check_control_bluetooth);
        CheckBox checkTorch = v.findViewById(R.id.check_control_torch);
        mCheckRing = v.findViewById(R.id.check_control_ring);
        mSeekBarBrightness = v.findViewById(R.id.control_seek_brightness);

        // The thumb is tinted in place and then set back on the slider.
        Drawable thumb = mSeekBarBrightness.getThumb();
        if (thumb != null) {
            thumb.setColorFilter(StateCheckBox.colorSelect, PorterDuff.Mode.SRC_ATOP);
        }
        mSeekBarBrightness.setThumb(thumb);
        ImageView icon = v.findViewById(R.id.control_seek_icon);
        icon.setColorFilter(StateCheckBox.colorSelect, PorterDuff.Mode.SRC_ATOP);

        //-----------cleaner-------------
        ibtnBoost = v.findViewById(R.id.btn_control_cleaner);
        // The booster view stays hidden until a boost starts; the button is shown in its place.
        mBoosterView = v.findViewById(R.id.booster_control_cleaner);
        mBoosterView.setTextDisable();
        mBoosterView.setVisibility(View.INVISIBLE);

        boolean isAutoBright = isAutoBrightness(mContext);
        // Checked before its listener is attached further down, so seeding the box does not write
        // the setting back.
        checkBright.setChecked(isAutoBright);

        // On Android 11+ the bluetooth toggle is hidden and never gets the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            checkBluetooth.setVisibility(View.GONE);
        } else {
            checkBluetooth.setOnCheckedChangeListener(mChangeListener);
            checkBluetooth.setChecked(mToggleHandler.getBluetoothState());
        }

        // On Android 10+ the torch checkbox and clock button are shown, while the torch button,
        // wifi toggle and its spacer are hidden. Below that, the torch button with the click
        // listener further down handles the flashlight and wifi stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkTorch.setVisibility(View.VISIBLE);
            mCheckClock.setVisibility(View.VISIBLE);
            mCheckFlash.setVisibility(View.GONE);
            checkWifi.setVisibility(View.GONE);
            // Seeded before the listener is set so the initial state does not toggle the torch.
            checkTorch.setChecked(flashlightController.getFlashlightStateOn());
            checkTorch.setOnCheckedChangeListener(mChangeListener);
            v.findViewById(R.id.space_wifi).setVisibility(View.GONE);
        } else {
            checkTorch.setVisibility(View.GONE);
            checkWifi.setChecked(mToggleHandler.getWifiState());
            checkWifi.setOnCheckedChangeListener(mChangeListener);
        }
        checkRotate.setChecked(mToggleHandler.getAutorotationState());
        mCheckFlash.setEnabled(true);
        checkRotate.setOnCheckedChangeListener(mChangeListener);
        checkBright.setOnCheckedChangeListener(mChangeListener);

        initRingMode(mToggleHandler.getSoundMode());
        // The checked value is ignored; each click reads the live ringer mode and advances it one
        // step.
        mCheckRing.setOnCheckedChangeListener((compoundButton, b) -> setRingMode(mToggleHandler.getSoundMode()));

        mSeekBarBrightness.setEnabled(!isAutoBright);
        // 255 matches the 0–255 range that getBrightness reads and setBrightness writes.
        mSeekBarBrightness.setMax(255);
        mSeekBarBrightness.setProgress(getBrightness(mContext));
        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The system setting is written only when the drag ends; during the drag the lock
                // window's brightness changes alone.
                setBrightness(mContext, seekBar.getProgress(), true, screenLock);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips progress changes made in code, such as the setProgress seeding above.
                if (fromUser) {
                    setBrightness(mContext, seekBar.getProgress(), false, screenLock);
                }
            }
        });

        // Used below Android 10. The new state is the inverse of the controller's current state,
        // not the button's, and the button's selected state mirrors it.
        mCheckFlash.setOnClickListener(view -> {
            if (flashlightController == null) return;
            if (flashlightController.isFlashlightAvailable()) {
                boolean state = !flashlightController.getFlashlightStateOn();
                flashlightController.toggleFlashlight(state);
                mCheckFlash.setSelected(state);
            } else {
                showNoFlash();
            }
        });
        //-----------cleaner-------------
        ibtnBoost.setOnClickListener(v1 -> {
            // boost returns true when a run starts; only then is the button swapped for the
            // progress view. The callback swaps them back and shows the result text.
            if (mBoosterView.boost(result -> {
                mBoosterView.setVisibility(View.INVISIBLE);
                ibtnBoost.setVisibility(View.VISIBLE);
                showResult(result);
            })) {
                ibtnBoost.setVisibility(View.INVISIBLE);
                mBoosterView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the slider itself so it can style the view without init. The seekbar drawable loads
     * on an IO thread and is applied on the main thread only if both it and the field are
     * non-null.
     */
    public void setTheme(View v1, LockInterface lp) {
        mSeekBarBrightness = v1.findViewById(R.id.control_seek_brightness);
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Drawable progressDrawable = lp.loadDrawable("seekbar");
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (progressDrawable != null && mSeekBarBrightness != null)
                    mSeekBarBrightness.setProgressDrawable(progressDrawable);
            });
        });
        v1.findViewById(R.id.btn_control_calc).setBackground(getShapeDrawable(lp));
        // Themes the clock button on Android 10+ and the torch button below, the same choice init
        // makes when showing one of them.
        v1.findViewById(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.id.btn_control_clock : R.id.btn_control_torch).setBackground(getShapeDrawable(lp));
        v1.findViewById(R.id.fr_control_boost).setBackground(getShapeDrawable(lp));
    }

    /**
     * Builds an oval background that uses the pressed color when selected and the normal color
     * otherwise, with built-in blues when the theme lacks the keys. The empty state set is added
     * last because a StateListDrawable uses the first matching entry.
     */
    public static Drawable getShapeDrawable(LockInterface lp) {
        int colorStrokeNormal = lp.getColor("bg_control_cirle_normal", 0xFF0A45A8);
        int colorStrokePress = lp.getColor("bg_control_cirle_press", 0xB10A45A8);
        ShapeDrawable circleN = new ShapeDrawable(new OvalShape());
        circleN.getPaint().setColor(colorStrokeNormal);
        ShapeDrawable circleP = new ShapeDrawable(new OvalShape());
        circleP.getPaint().setColor(colorStrokePress);

        LayerDrawable circleCustomN = new LayerDrawable(new Drawable[]{circleN});
        LayerDrawable circleCustomP = new LayerDrawable(new Drawable[]{circleP});
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, circleCustomP);
        states.addState(new int[]{}, circleCustomN);

        return states;
    }

    /**
     * Returns null when the theme provider has no intent for the calculator tag. On Android 12+ a
     * mutability flag is required, so MUTABLE with CANCEL_CURRENT is used; older versions use
     * UPDATE_CURRENT.
     */
    public static PendingIntent getCalcApp(Context context) {
        final Intent intent = ThemeProvider.getIntentByTag(context, "app_calculator");
        if (intent != null) {
            return PendingIntent.getActivity(context, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }

    /**
     * Same as getCalcApp but for the clock tag, with the same request code and flags.
     */
    public static PendingIntent getClockApp(Context context) {
        final Intent intent = ThemeProvider.getIntentByTag(context, "app_clock");
        if (intent != null) {
            return PendingIntent.getActivity(context, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }


    /**
     * The text is always replaced. If the layout is already showing, the running animation
     * continues with the new text; otherwise it fades in over 1 s, holds 3 s, fades out over 1 s
     * (5 s in total) and ends GONE, so the next call animates again.
     */
    private void showResult(String string) {
        TextView tv = boosterResultLayout.findViewById(R.id.boost_result);
        tv.setText(string);
        if (boosterResultLayout.getVisibility() == View.VISIBLE) return;
        boosterResultLayout.setVisibility(View.VISIBLE);
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(boosterResultLayout, "alpha", 0f, 1f);
        alpha.setDuration(1000);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(boosterResultLayout, "alpha", 1f, 0f);
        fadeOut.setDuration(1000);
        fadeOut.setStartDelay(3000);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                boosterResultLayout.setVisibility(View.GONE);
            }
        });

        animSet.playSequentially(alpha, fadeOut);
        animSet.start();
    }

    /**
     * Returns the raw system brightness, 0–255, or 255 when the setting does not exist.
     */
    public static int getBrightness(Context context) {
        int brightnessValue = 0;
        try {
            ContentResolver cResolver = context.getContentResolver();
            brightnessValue = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
            brightnessValue = 255;
        }
        return brightnessValue;
    }

    /**
     * Treats a missing mode setting as manual (false).
     */
    public static boolean isAutoBrightness(Context context) {
        boolean autoBrightness = false;
        try {
            autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoBrightness;
    }


    /**
     * Failures such as a refused settings write are swallowed, so the checkbox can show a mode the
     * system did not take.
     */
    public static void setAutoBrightness(Context context, boolean auto) {
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When setSettings is true, persists the value, ignoring errors. It then applies the value to
     * the lock window as a 0–1 fraction, for example 128 / 255 ≈ 0.502. Only a ScreenLockImpl
     * exposes window params; other ScreenLock types get no window change.
     */
    private void setBrightness(Context context, int brightness, boolean setSettings, final ScreenLock screenLock) {
        if (setSettings) {
            try {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                        brightness);
            } catch (Exception ignored) {
            }
        }
        if (screenLock instanceof ScreenLockImpl) {
            ScreenLockImpl lockView = (ScreenLockImpl) screenLock;
            WindowManager.LayoutParams lp = lockView.getWindowLayoutParams();
            if (lp != null) {
                lp.screenBrightness = brightness / 255.0f;
                lockView.updateLayoutParam(lp);
            }
        }
    }
}
