package com.ralrolio.digiinverter1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a whole number right-aligned in four digit places, as the inverter's four-digit display does.
 */
public class FourNumberView extends TextView {
    public FourNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPower(int value) {
        setText(String.format(Locale.US, "%4d", value));
    }
}
