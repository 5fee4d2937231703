package com.ralrolio.digiinverter1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the output power as a percentage of the inverter's rated power.
 */
public class PowerPercentageView extends TextView {
    public PowerPercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercentage(int value) {
        setText(String.format(Locale.US, "%d%%", value));
    }
}
