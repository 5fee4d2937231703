/*
 * Lists timers for editing, one row per timer, and leaves the timers it was given untouched. The
 * constructor copies every timer into mEdits, the row widgets write only into those copies, and
 * getItem returns the copy. Save passes a further copy of the edited timer, with its position, to
 * the registered TimerListItemClickListener. Cancel rebuilds the edit from the original, redraws
 * and notifies the listener. Rows are recycled, so every bind detaches the old check listeners
 * before setting new state.
 */
package com.ralrolio.digiinverter1.view;

import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrolio.digiinverter1.R;
import com.ralrolio.digiinverter1.module.Timer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One row a timer: on and off time (a tap opens a time picker), their enables and the repeat
 * days. Changes stay in the row until Save hands them on; Cancel restores the timer's values.
 */
public class TimerListAdapter extends BaseAdapter {
    /**
     * The array passed in is kept as is, not copied; it is only read, to rebuild an edit on
     * Cancel.
     */
    private final Timer[] mTimers;
    /**
     * Working copies, with the same length and index as mTimers; every widget change lands here.
     */
    private final Timer[] mEdits;
    private TimerListItemClickListener mListener;

    public TimerListAdapter(Timer[] timers) {
        mTimers = timers;
        mEdits = new Timer[timers.length];
        for (int i = 0; i < timers.length; i++) {
            mEdits[i] = copy(timers[i]);
        }
    }

    public void setOnTimerListItemClickListener(TimerListItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Builds a separate Timer from the getters, so setter calls on the copy reach a different
     * object than the one copied.
     */
    private static Timer copy(Timer timer) {
        Timer copy = new Timer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
        copy.setRepeat(timer.getRepeat());
        return copy;
    }

    @Override
    public int getCount() {
        // Equals mEdits.length, because the constructor sized mEdits from the same array.
        return mTimers.length;
    }

    @Override
    public Object getItem(int position) {
        return mEdits[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timer_list_item, parent, false);
            // Day boxes are added only when a row is inflated. A recycled row already has them, so
            // adding them on every bind would duplicate the days.
            LinearLayout days = view.findViewById(R.id.timer_days);
            for (Timer.Weekday day : Timer.Weekday.values()) {
                CheckBox box = new CheckBox(parent.getContext());
                box.setText(day.name());
                days.addView(box);
            }
        }
        final Timer timer = mEdits[position];
        bindTime(view, R.id.timer_on_time, timer, true);
        bindTime(view, R.id.timer_off_time, timer, false);
        bindCheck(view.findViewById(R.id.timer_on_enable), timer.isOnEnable(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                timer.setOnEnable(checked);
            }
        });
        bindCheck(view.findViewById(R.id.timer_off_enable), timer.isOffEnable(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                timer.setOffEnable(checked);
            }
        });
        LinearLayout days = view.findViewById(R.id.timer_days);
        for (final Timer.Weekday day : Timer.Weekday.values()) {
            // The child index equals the Weekday ordinal because the boxes were added in values()
            // order.
            bindCheck((CheckBox) days.getChildAt(day.ordinal()), timer.getRepeat().contains(day), new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        timer.addRepeat(day);
                    } else {
                        timer.removeRepeat(day);
                    }
                }
            });
        }
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // A copy is handed out so the listener can keep it while the user goes on
                    // editing this row.
                    mListener.onSave(position, copy(timer));
                }
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the row's edits; the redraw triggered by notifyDataSetChanged then
                // shows the original values again.
                mEdits[position] = copy(mTimers[position]);
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onCancel(position);
                }
            }
        });
        return view;
    }

    private static void bindCheck(CheckBox box, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        // The old listener is removed before setChecked, so binding a recycled row does not fire
        // the previous row's listener and write its state into another timer.
        box.setOnCheckedChangeListener(null);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
    }

    private void bindTime(View row, int id, final Timer timer, final boolean on) {
        // The Calendar takes the timer's full date, and the picker later changes only the hour and
        // minute, so the rest of the stored time is kept.
        final Calendar time = Calendar.getInstance();
        time.setTime(on ? timer.getOnTime() : timer.getOffTime());
        TextView text = row.findViewById(id);
        // 24-hour format with two digits each, for example 07:05 or 19:30.
        text.setText(new SimpleDateFormat("HH:mm", Locale.US).format(time.getTime()));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the time the row shows, in 24-hour mode, and writes into the
                // same Calendar captured for this row.
                new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        time.set(Calendar.HOUR_OF_DAY, hour);
                        time.set(Calendar.MINUTE, minute);
                        Date date = time.getTime();
                        if (on) {
                            timer.setOnTime(date);
                        } else {
                            timer.setOffTime(date);
                        }
                        // Redraws so that the row's text shows the newly chosen time.
                        notifyDataSetChanged();
                    }
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
            }
        });
    }
}
