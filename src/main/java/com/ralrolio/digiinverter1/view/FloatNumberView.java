/*
 * Displays a float rounded to one decimal under Locale.US, so the separator is always a dot;
 * setValue(12.46f) shows "12.5".
 */
package com.ralrolio.digiinverter1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a reading to one decimal.
 */
public class FloatNumberView extends TextView {
    public FloatNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float value) {
        setText(String.format(Locale.US, "%.1f", value));
    }
}
