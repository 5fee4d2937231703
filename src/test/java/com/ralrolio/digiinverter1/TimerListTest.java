/*
 * Robolectric tests of the timer list, reached from the settings screen. Rows are read by asking
 * the list's adapter for fresh views and turning them into text summaries. Timers are edited
 * through the time pickers and checkboxes, and the tests check the 9-byte record the inverter
 * receives. The first test also drops the links and reopens the list to check the rows are read
 * back from the inverter. The second test checks that cancelling an edit writes nothing and shows
 * the saved values again.
 */
package com.ralrolio.digiinverter1;

import static com.ralrolio.digiinverter1.AppHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolio.digiinverter1.standin.StandInInverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The timer list and timer editing.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerListTest {
    private final StandInInverter inverter = new StandInInverter("00:11:22:33:44:55", "1234", "1.0.1");

    private TimerListActivity openTimers() throws Exception {
        ActivityController<SettingsActivity> settings = AppHost.openSettings(inverter);
        settings.get().findViewById(R.id.btn_timer).performClick();
        // Follows the activity that the timer button starts, so the list opens the same way a user
        // reaches it.
        return AppHost.follow(settings, TimerListActivity.class).get();
    }

    private static View row(TimerListActivity timers, int position) {
        ListView list = timers.findViewById(R.id.timer_list);
        // No view is passed for reuse, so each call builds the row from the adapter's current
        // data. That is why rows are fetched again after every save or cancel.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Gives "on"/"off" for a ticked box and "-" for an unticked one. Checked days follow in layout
     * order, for example "on 07:30 off 22:15 MON WED FRI".
     */
    private static String summary(View row) {
        StringBuilder text = new StringBuilder()
                .append(((CheckBox) row.findViewById(R.id.timer_on_enable)).isChecked() ? "on " : "- ")
                .append(((TextView) row.findViewById(R.id.timer_on_time)).getText())
                .append(((CheckBox) row.findViewById(R.id.timer_off_enable)).isChecked() ? " off " : " - ")
                .append(((TextView) row.findViewById(R.id.timer_off_time)).getText());
        LinearLayout days = row.findViewById(R.id.timer_days);
        for (int i = 0; i < days.getChildCount(); i++) {
            if (((CheckBox) days.getChildAt(i)).isChecked()) {
                text.append(' ').append(((CheckBox) days.getChildAt(i)).getText());
            }
        }
        return text.toString();
    }

    private static void pickTime(View time, int hour, int minute) {
        time.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-looper tasks run one at a time until the dialog is dismissed, so the chosen time
        // has reached the row before the next step.
        while (dialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Ticks both enable boxes and leaves exactly the named days ticked; any day not named is
     * unticked.
     */
    private static void edit(View row, int onHour, int onMinute, int offHour, int offMinute, String... days) {
        pickTime(row.findViewById(R.id.timer_on_time), onHour, onMinute);
        pickTime(row.findViewById(R.id.timer_off_time), offHour, offMinute);
        ((CheckBox) row.findViewById(R.id.timer_on_enable)).setChecked(true);
        ((CheckBox) row.findViewById(R.id.timer_off_enable)).setChecked(true);
        LinearLayout boxes = row.findViewById(R.id.timer_days);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            box.setChecked(java.util.Arrays.asList(days).contains(box.getText().toString()));
        }
    }

    @Test
    public void timersAreListedEditedAndSaved() throws Exception {
        // Repeat 42 is binary 101010, which sets bits 1, 3 and 5 and reads as MON WED FRI. Repeat
        // 1 on the next line shows that bit 0 is SUN.
        inverter.setTimer(0, true, 7, 30, true, 22, 15, 42);
        inverter.setTimer(1, false, 8, 0, true, 20, 0, 1);
        TimerListActivity timers = openTimers();
        assertEquals("on 07:30 off 22:15 MON WED FRI", summary(row(timers, 0)));
        assertEquals("- 08:00 off 20:00 SUN", summary(row(timers, 1)));
        // The third timer is all zeros, so it shows both boxes unticked, 00:00 times and no days.
        assertEquals("- 00:00 - 00:00", summary(row(timers, 2)));

        View second = row(timers, 1);
        edit(second, 6, 5, 18, 40, "SAT", "SUN");
        second.findViewById(R.id.btn_save).performClick();
        View progress = timers.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(100);
        // The expected record is index 1, on enable 1, 06:05, off enable 1, 18:40, then repeat 65
        // (bits 0 and 6, SUN and SAT). The last byte is the sum 137, which wraps to -119 as a
        // byte.
        assertArrayEquals(new byte[]{1, 1, 6, 5, 1, 18, 40, 65, (byte) (1 + 1 + 6 + 5 + 1 + 18 + 40 + 65)}, inverter.timerRecord);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("on 06:05 off 18:40 SUN SAT", summary(row(timers, 1)));

        View third = row(timers, 2);
        edit(third, 5, 0, 23, 59, "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
        third.findViewById(R.id.btn_save).performClick();
        idle(100);
        // Reopening after dropping the links makes the rows come from a fresh read of the
        // inverter, not from what stayed on screen.
        inverter.dropLinks();
        timers = openTimers();
        assertEquals("on 07:30 off 22:15 MON WED FRI", summary(row(timers, 0)));
        assertEquals("on 06:05 off 18:40 SUN SAT", summary(row(timers, 1)));
        assertEquals("on 05:00 off 23:59 SUN MON TUE WED THU FRI SAT", summary(row(timers, 2)));
    }

    @Test
    public void cancelWritesNothingAndRestoresTheRow() throws Exception {
        inverter.setTimer(0, true, 7, 30, true, 22, 15, 42);
        TimerListActivity timers = openTimers();
        View first = row(timers, 0);
        edit(first, 9, 0, 10, 0, "SUN");
        ((CheckBox) first.findViewById(R.id.timer_on_enable)).setChecked(false);
        first.findViewById(R.id.btn_cancel).performClick();
        idle(100);
        // No record at all reached the inverter, not even one that was later undone.
        assertNull(inverter.timerRecord);
        assertFalse(timers.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
        assertEquals("on 07:30 off 22:15 MON WED FRI", summary(row(timers, 0)));
        assertTrue(inverter.isConnected());
    }
}
