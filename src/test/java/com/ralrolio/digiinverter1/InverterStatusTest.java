/*
 * Robolectric tests of the status screen, reached through AppHost.openStatus with one
 * StandInInverter. Between idles of the main looper, the tests change the inverter's output values
 * and flags. They read back the texts, the power button's drawable and enabled state, the
 * connecting label and the inverter's connect count. Timing is part of what is checked: readings
 * refresh within 3000 ms, and a paused screen keeps its link at 400 ms but has dropped it by 600
 * ms. A silent inverter is tried again within 30 s.
 */
package com.ralrolio.digiinverter1;

import static com.ralrolio.digiinverter1.AppHost.idle;
import static com.ralrolio.digiinverter1.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.ralrolio.digiinverter1.standin.StandInInverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Live status, power switch, background disconnect and return.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterStatusTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own inverter.
     */
    private final StandInInverter inverter = new StandInInverter("00:11:22:33:44:55", "1234", "1.0.1");

    /**
     * Returns the resource id the button's current drawable was created from, which tells the on
     * image from the off image.
     */
    private static int powerImage(Activity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.btn_power)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readingsFollowTheInverter() throws Exception {
        // The assertions below show where these arguments appear: 12.5 on input_voltage, 0.7 on
        // output_current, 152.7 on power_view and 15 on power_percentage.
        inverter.setOutput(1, 0, 12.5, 230.0, 0.7, 50.0, 152.7, 15, 80);
        InverterStatusActivity status = AppHost.openStatus(inverter).get();
        assertEquals("12.5", text(status, R.id.input_voltage));
        assertEquals("0.7", text(status, R.id.output_current));
        assertEquals("152.7 W", text(status, R.id.power_view));
        // The power text fills four right-aligned places, so 152 gets one leading space.
        assertEquals(" 152", text(status, R.id.power_text));
        assertEquals("15%", text(status, R.id.power_percentage));
        inverter.setOutput(2, 0, 12.1, 229.0, 2.1, 50.0, 480.0, 40, 75);
        // One 3000 ms idle is enough for the screen to pick up the new values.
        idle(3000);
        assertEquals("12.1", text(status, R.id.input_voltage));
        assertEquals("2.1", text(status, R.id.output_current));
        assertEquals("480.0 W", text(status, R.id.power_view));
        assertEquals(" 480", text(status, R.id.power_text));
        assertEquals("40%", text(status, R.id.power_percentage));
    }

    @Test
    public void faultPanelShowsEachNewFaultUntilConfirmed() throws Exception {
        // A second argument of 5 shows "Overload!!", and the panel appears without any tap.
        inverter.setOutput(1, 5, 12.5, 230.0, 0.7, 50.0, 152.7, 15, 80);
        InverterStatusActivity status = AppHost.openStatus(inverter).get();
        View panel = status.findViewById(R.id.error_status);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Overload!!", text(status, R.id.error_text));
        // Confirming hides the panel even though the same fault is still set; the panel returns
        // only when a different fault arrives.
        status.findViewById(R.id.btn_confirm).performClick();
        idle(3000);
        assertEquals(View.GONE, panel.getVisibility());
        inverter.setOutput(1, 1, 10.5, 230.0, 0.7, 50.0, 152.7, 15, 5);
        idle(3000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Low Battery!!", text(status, R.id.error_text));
        // A zero fault hides the panel by itself, without a confirm.
        inverter.setOutput(1, 0, 12.5, 230.0, 0.7, 50.0, 152.7, 15, 80);
        idle(3000);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void powerButtonSwitchesTheInverter() throws Exception {
        InverterStatusActivity status = AppHost.openStatus(inverter).get();
        // The inverter starts off. Each tap flips both the inverter and the drawable within 100
        // ms.
        assertEquals(R.drawable.new_power_off, powerImage(status));
        status.findViewById(R.id.btn_power).performClick();
        idle(100);
        assertTrue(inverter.power);
        assertEquals(R.drawable.new_power_on, powerImage(status));
        status.findViewById(R.id.btn_power).performClick();
        idle(100);
        assertFalse(inverter.power);
        assertEquals(R.drawable.new_power_off, powerImage(status));
        // The code was changed elsewhere: after a reconnect the stored code no longer matches.
        inverter.code = "9999";
        // The app reconnects within 1000 ms, and the next tap is refused with the code error;
        // power stays off.
        inverter.dropLinks();
        idle(1000);
        status.findViewById(R.id.btn_power).performClick();
        idle(100);
        assertEquals(status.getString(R.string.verify_code_error), ShadowToast.getTextOfLatestToast());
        assertFalse(inverter.power);
    }

    @Test
    public void disconnectedInverterShowsConnectingAndDisablesPower() throws Exception {
        ActivityController<InverterStatusActivity> controller = AppHost.openStatus(inverter);
        InverterStatusActivity status = controller.get();
        // The newest BluetoothGatt for the inverter's address is the live link, and it must be
        // closed once the link drops.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(inverter.address)).getBluetoothGatts();
        BluetoothGatt linked = gatts.get(gatts.size() - 1);
        // Silent is set before the drop, so the connecting state below lasts long enough to be
        // checked.
        inverter.silent = true;
        inverter.dropLinks();
        idle(600);
        assertTrue("the dropped link is closed", shadowOf(linked).isClosed());
        assertEquals(View.VISIBLE, status.findViewById(R.id.text_connecting).getVisibility());
        assertFalse(status.findViewById(R.id.btn_power).isEnabled());
        String before = text(status, R.id.text_connecting);
        idle(500);
        // The connecting text changes within 500 ms, showing that it animates.
        assertFalse(before.equals(text(status, R.id.text_connecting)));
        controller.pause();
        before = text(status, R.id.text_connecting);
        idle(1000);
        assertEquals("the animation stops while paused", before, text(status, R.id.text_connecting));
    }

    @Test
    public void menuOpensSettingsAndUpDisconnects() throws Exception {
        ActivityController<InverterStatusActivity> status = AppHost.openStatus(inverter);
        shadowOf(status.get()).clickMenuItem(R.id.action_settings);
        // Settings is only requested here; the started intent is inspected, not followed.
        assertEquals(SettingsActivity.class.getName(), shadowOf(status.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(status.get()).clickMenuItem(android.R.id.home);
        assertTrue(status.get().isFinishing());
        status.pause().stop().destroy();
        idle(100);
        // After the full pause, stop and destroy, the inverter reports no connection within 100
        // ms.
        assertFalse(inverter.isConnected());
    }

    @Test
    public void backgroundDisconnectsAndReturnReconnects() throws Exception {
        ActivityController<InverterStatusActivity> status = AppHost.openStatus(inverter);
        status.pause();
        idle(400);
        assertTrue(inverter.isConnected());
        idle(200);
        assertFalse(inverter.isConnected());
        inverter.silent = true;
        status.resume();
        idle(100);
        // Resume reconnects at once: the count is 2 after 100 ms, the first connect coming from
        // openStatus.
        assertEquals(2, inverter.connects);
        idle(30000);
        // With silent set the attempt gets no answer, and a third attempt comes within 30 s.
        assertEquals(3, inverter.connects);
        inverter.silent = false;
        View power = status.get().findViewById(R.id.btn_power);
        // Steps the looper until the power button is enabled, for at most 30 s, rather than idling
        // for a fixed time.
        AppHost.runUntil(power::isEnabled, 30000);
        assertTrue(inverter.isConnected());
        // Until the code is read again, the stored code does not match.
        power.performClick();
        assertEquals(status.get().getString(R.string.verify_code_error), ShadowToast.getTextOfLatestToast());
        // Draining the looper lets the refused tap's follow-up run, after which the second tap
        // switches power on within 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
        power.performClick();
        idle(100);
        assertTrue(inverter.power);
    }
}
