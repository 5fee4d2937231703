// The start: plays the host (Robolectric) and prints what the search screen lists; not a test.
package com.ralrolio.digiinverter1.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralrolio.digiinverter1.R;
import com.ralrolio.digiinverter1.module.Device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (README), not a test: does the host's part and no more. Bluetooth on, two stand-in
 * inverters powered, the manifest's launcher built and idled past its 3 s delay, and what its grid
 * lists printed.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            new StandInInverter("00:11:22:33:44:55", "1234", "1.0.1").advertise();
            new StandInInverter("00:11:22:33:44:66", "5678", "1.0.1").advertise();
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            GridView grid = launcher.findViewById(R.id.device_list);
            ListAdapter devices = grid.getAdapter();
            System.out.println("The search screen lists " + devices.getCount() + " inverter(s):");
            for (int i = 0; i < devices.getCount(); i++) {
                TextView name = devices.getView(i, null, grid).findViewById(R.id.device_name);
                System.out.println("  " + devices.getItem(i) + "  " + name.getText());
            }
        }
    }
}
