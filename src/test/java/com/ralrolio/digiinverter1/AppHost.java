package com.ralrolio.digiinverter1;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.ota.OtaUpdateManager;
import com.ralrolio.digiinverter1.standin.StandInInverter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plays the host and the user. Each test starts as a fresh process would: the app's
 * static state, which Robolectric keeps between tests, is cleared and the application's lifecycle
 * callbacks registered again.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void freshProcess(boolean bluetoothOn) throws Exception {
        if (LifeCycleCallbacks.get() != null) {
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifeCycleCallbacks.get());
        }
        setStatic(LifeCycleCallbacks.class, "instance", null);
        setStatic(OtaUpdateManager.class, "sInstance", null);
        setStatic(DeviceSearchActivity.class, "isShow", false);
        LifeCycleCallbacks.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The text that the activity's view with this id shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper's tasks one at a time, at most for the given time, until the condition
     * holds; so the host can step in at that point, for example to pause an activity that has just
     * started another, as the system would.
     */
    public static void runUntil(BooleanSupplier condition, long maxMillis) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long deadline = SystemClock.uptimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0
                    && looper.getNextScheduledTaskTime().toMillis() <= deadline) {
                ShadowSystemClock.advanceBy(looper.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis()));
            } else {
                return;
            }
        }
    }

    /** The manifest's launcher, created and resumed. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    /** Taps the grid's device with this address and confirms the code dialog with the code. */
    public static void enterCode(Activity search, String address, String code) {
        GridView grid = search.findViewById(R.id.device_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (address.equals(((Device) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        confirmDialog(code);
    }

    /** From a fresh start, connects to the inverter with its code; returns the status screen. */
    public static ActivityController<InverterStatusActivity> openStatus(StandInInverter inverter) throws Exception {
        freshProcess(true);
        inverter.advertise();
        ActivityController<? extends Activity> search = launch();
        idle(3000);
        enterCode(search.get(), inverter.address, inverter.code);
        ActivityController<InverterStatusActivity> status = follow(search, InverterStatusActivity.class);
        idle(1000);
        return status;
    }

    /** Opens the settings of the inverter from its status screen's menu. */
    public static ActivityController<SettingsActivity> openSettings(StandInInverter inverter) throws Exception {
        ActivityController<InverterStatusActivity> status = openStatus(inverter);
        shadowOf(status.get()).clickMenuItem(R.id.action_settings);
        return follow(status, SettingsActivity.class);
    }

    /** Types the text into the latest dialog's field and confirms it. */
    public static void confirmDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (dialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Starts the activity that the given one asked for, as the system would: pause, resume, stop. */
    public static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> type) {
        runUntil(() -> shadowOf(from.get()).peekNextStartedActivity() != null, 3000);
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        // The search screen may ask more than once before it pauses; the first is followed.
        shadowOf(from.get()).clearNextStartedActivities();
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(type, next).setup();
        from.stop();
        return to;
    }
}
