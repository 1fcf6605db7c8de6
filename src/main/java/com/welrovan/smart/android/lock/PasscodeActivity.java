/*
 * Shows a secret-entry screen and finishes with RESULT_OK only when the typed text equals the
 * stored secret. Subclasses choose which secret is compared and which prompt is shown by
 * overriding storedSecret and prompt.
 */
package com.welrovan.smart.android.lock;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Asks for the stored recovery passcode and answers RESULT_OK only for the right one.
 */
public class PasscodeActivity extends AppCompatActivity {

    /**
     * The secret is read again on each OK tap, so a value changed while the screen is open is the
     * one compared.
     */
    protected String storedSecret() {
        return AppSettings.get(this).getRecoveryPasscode();
    }

    protected int prompt() {
        return R.string.lock_enter_passcode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the inflated layout.
        setTheme(ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_secure_check);
        TextView message = findViewById(R.id.secure_message);
        EditText input = findViewById(R.id.secure_input);
        message.setText(prompt());
        // Canceled is the default result, so backing out or closing the screen any other way
        // reports failure.
        setResult(RESULT_CANCELED);
        findViewById(R.id.secure_ok).setOnClickListener(v -> {
            String secret = storedSecret();
            // An empty stored secret never matches, not even an empty entry.
            if (!secret.isEmpty() && secret.equals(input.getText().toString())) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A wrong entry clears the field and swaps the prompt for the wrong-secret
                // message.
                input.setText("");
                message.setText(R.string.lock_wrong_secret);
            }
        });
    }
}
