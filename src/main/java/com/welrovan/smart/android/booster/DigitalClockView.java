package com.welrovan.smart.android.booster;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The lock's clock; the date and AM/PM views beside it follow it.
 */
public class DigitalClockView extends TextView {
    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentTime(boolean withDate) {
        Calendar now = Calendar.getInstance();
        boolean is24 = DateFormat.is24HourFormat(getContext());
        setText(DateFormat.format(is24 ? "HH:mm" : "h:mm", now));
        if (!withDate) return;
        View root = getRootView();
        TextView date = root.findViewById(R.id.date_view);
        TextView am = root.findViewById(R.id.am_view);
        if (date != null) {
            date.setText(DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd"), now));
        }
        if (am != null) am.setText(is24 ? "" : DateFormat.format("a", now));
    }
}
