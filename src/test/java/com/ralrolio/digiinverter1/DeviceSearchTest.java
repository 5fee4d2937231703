/*
 * Robolectric tests of the search screen. Each starts from a fresh app state with Bluetooth on,
 * and the StandInInverter objects advertise before the launcher activity is created. After 3000 ms
 * of main-looper time the grid is filled. Tests then tap a device and enter a code through
 * AppHost.enterCode. They check the code dialog, the toast, the progress view, the activity
 * started and how many connects the inverter saw.
 */
package com.ralrolio.digiinverter1;

import static com.ralrolio.digiinverter1.AppHost.app;
import static com.ralrolio.digiinverter1.AppHost.enterCode;
import static com.ralrolio.digiinverter1.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.standin.StandInInverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Discovery, and connecting with the device code.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    private static final String FIRST = "00:11:22:33:44:55";
    private static final String SECOND = "00:11:22:33:44:66";

    /**
     * Advertising happens after freshProcess and before launch, so the inverters are present
     * before the search screen is created.
     */
    private ActivityController<? extends Activity> start(StandInInverter... inverters) throws Exception {
        AppHost.freshProcess(true);
        for (StandInInverter inverter : inverters) {
            inverter.advertise();
        }
        return AppHost.launch();
    }

    /**
     * Returns a map from each listed device id to the name its cell shows; a HashMap, so the
     * grid's order is not checked.
     */
    private static Map<String, String> grid(Activity search) {
        GridView grid = search.findViewById(R.id.device_list);
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is rendered without a convertView, so the name comes from a freshly bound
            // view, as the user would see it.
            View item = grid.getAdapter().getView(i, null, grid);
            shown.put(((Device) grid.getAdapter().getItem(i)).getId(), ((TextView) item.findViewById(R.id.device_name)).getText().toString());
        }
        return shown;
    }

    @Test
    public void gridListsEachInverterOnceWithItsSavedName() throws Exception {
        // A name saved under "name_" plus the address replaces the default "Inverter" for that
        // device only.
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit().putString("name_" + SECOND, "Garage").commit();
        Activity search = start(new StandInInverter(FIRST, "1234", "1.0.1"), new StandInInverter(SECOND, "5678", "1.0.1")).get();
        // At 2900 ms the grid is still invisible, and 100 ms later it shows both devices; this
        // pins the reveal to the 3000 ms mark.
        idle(2900);
        assertEquals(View.INVISIBLE, search.findViewById(R.id.device_list).getVisibility());
        idle(100);
        Map<String, String> expected = new HashMap<>();
        expected.put(FIRST, "Inverter");
        expected.put(SECOND, "Garage");
        assertEquals(expected, grid(search));
        // 35 more seconds of scanning must neither add duplicates nor drop a device.
        idle(35000);
        assertEquals(expected, grid(search));
    }

    @Test
    public void rightCodeOpensTheStatusScreen() throws Exception {
        StandInInverter second = new StandInInverter(SECOND, "5678", "1.0.1");
        ActivityController<? extends Activity> search = start(new StandInInverter(FIRST, "1234", "1.0.1"), second);
        idle(3000);
        enterCode(search.get(), SECOND, "5678");
        // enterCode has already confirmed this dialog; its title, message and numeric input type
        // are read afterwards from the latest dialog.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app().getString(R.string.code_check_title), dialog.getTitle());
        assertEquals(app().getString(R.string.code_check_message), dialog.getMessage());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) dialog.getView()).getInputType());
        // follow pauses the search screen as the system would; the status screen's title shows the
        // default name.
        InverterStatusActivity status = AppHost.follow(search, InverterStatusActivity.class).get();
        assertEquals("Inverter", status.getSupportActionBar().getTitle());
        assertEquals(true, second.isConnected());
    }

    @Test
    public void wrongCodeShowsTheErrorAndHidesTheProgress() throws Exception {
        StandInInverter inverter = new StandInInverter(FIRST, "1234", "1.0.1");
        Activity search = start(inverter).get();
        idle(3000);
        enterCode(search, FIRST, "9999");
        // Progress shows while the code is being checked. Within 1000 ms the error toast replaces
        // it, and no activity is started.
        assertEquals(View.VISIBLE, search.findViewById(R.id.progress).getVisibility());
        idle(1000);
        assertEquals(app().getString(R.string.verify_code_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());
        // No retries follow a wrong code: no reconnect and no connect failure.
        int connects = inverter.connects;
        idle(40000);
        // The count after 40 s matches the one taken before, and the latest toast is still the
        // code error.
        assertEquals(connects, inverter.connects);
        assertFalse(ShadowToast.showedToast("Connect fail."));
        assertEquals(app().getString(R.string.verify_code_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentInverterIsRetriedThreeTimesThenConnectFails() throws Exception {
        StandInInverter silent = new StandInInverter(FIRST, "1234", "1.0.1");
        // With these timings the connect count is 3 at 29 s after the code and 4 at 30 s, the
        // first attempt plus three retries. "Connect fail." then follows within the next 10 s.
        silent.silent = true;
        Activity search = start(silent).get();
        idle(3000);
        enterCode(search, FIRST, "1234");
        idle(29000);
        assertEquals(3, silent.connects);
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(4, silent.connects);
        idle(10000);
        assertEquals("Connect fail.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.progress).getVisibility());
        // After the failure exactly one BLE scan is active, neither none nor two.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        AppHost.freshProcess(false);
        Activity search = AppHost.launch().get();
        // With Bluetooth off, launching starts the system's enable request for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivityForResult().intent.getAction());
    }
}
