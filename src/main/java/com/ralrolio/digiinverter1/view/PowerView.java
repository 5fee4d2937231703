package com.ralrolio.digiinverter1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the output power in watts, to one decimal.
 */
public class PowerView extends TextView {
    public PowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPower(float value) {
        setText(String.format(Locale.US, "%.1f W", value));
    }
}
