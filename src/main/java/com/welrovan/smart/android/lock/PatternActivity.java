package com.welrovan.smart.android.lock;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Asks for the stored recovery pattern, entered as the numbers 1 to 9 of its dots in order.
 */
public class PatternActivity extends PasscodeActivity {
    /**
     * Compared as plain text like the passcode, e.g. the digits 1235789 for those dots in order.
     */
    @Override
    protected String storedSecret() {
        return AppSettings.get(this).getRecoveryPattern();
    }

    @Override
    protected int prompt() {
        return R.string.lock_enter_pattern;
    }
}
