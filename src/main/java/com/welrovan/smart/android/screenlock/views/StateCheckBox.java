package com.welrovan.smart.android.screenlock.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A control-panel toggle whose icon takes the selected colour while checked.
 */
public class StateCheckBox extends CheckBox {
    /**
     * Shared by every box; a new colour shows on each box at its next tint.
     */
    public static int colorSelect = 0xFF2196F3;
    public static int colorDeselect = 0xFFB0B0B0;

    public StateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        tint(isChecked());
    }

    /**
     * Tints before the change listener runs, so an icon that the listener sets keeps its colour.
     */
    @Override
    public void setChecked(boolean checked) {
        tint(checked);
        super.setChecked(checked);
    }

    private void tint(boolean checked) {
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                // mutate keeps the filter off other views that share the same drawable.
                drawable.mutate().setColorFilter(checked ? colorSelect : colorDeselect, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
