/*
 * Robolectric tests of the device settings screen, run against a StandInInverter that keeps
 * whatever the app writes to it. The first test renames the device and changes its code through
 * dialogs. It then drops every link and relaunches from the search screen, checking that the new
 * name and code carry through the device list and the status screen's title. The second test feeds
 * camera and gallery results to the icon editor while the screen is paused. The third test checks
 * that the settings and status screens close when they are recreated with no device set.
 */
package com.ralrolio.digiinverter1;

import static com.ralrolio.digiinverter1.AppHost.app;
import static com.ralrolio.digiinverter1.AppHost.idle;
import static com.ralrolio.digiinverter1.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.standin.StandInInverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The device's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an inverter
     * whose code is "1234" and has no links.
     */
    private final StandInInverter inverter = new StandInInverter("00:11:22:33:44:55", "1234", "1.0.1");

    private static int iconWidth(Activity settings) {
        // The casts assume the icon view holds a RoundedBitmapDrawable; any other drawable fails
        // here with a ClassCastException.
        return ((RoundedBitmapDrawable) ((ImageView) settings.findViewById(R.id.device_info_icon)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void nameAndCodeAreKept() throws Exception {
        SettingsActivity settings = AppHost.openSettings(inverter).get();
        assertEquals("Inverter", text(settings, R.id.text_name));
        assertEquals("1234", text(settings, R.id.text_code));
        settings.findViewById(R.id.btn_name).performClick();
        AppHost.confirmDialog("Garage");
        // Answers from the inverter arrive later on the main looper, so each check on written
        // values comes after an idle call.
        idle(100);
        assertEquals("Garage", text(settings, R.id.text_name));
        settings.findViewById(R.id.btn_name).performClick();
        // The name and code dialogs run back to back with no idle between them, and the checks
        // below expect both writes to land.
        AppHost.confirmDialog("Shed");
        settings.findViewById(R.id.btn_code).performClick();
        AppHost.confirmDialog("4321");
        idle(100);
        assertEquals("Shed", text(settings, R.id.text_name));
        assertEquals("4321", text(settings, R.id.text_code));
        // Reads the code stored on the inverter itself, not just the label, so a label that
        // changes without a write would fail here.
        assertEquals("4321", inverter.code);
        settings.findViewById(R.id.btn_timer).performClick();
        assertEquals(TimerListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Drops the app's links so that the search and code entry below must reconnect, and the
        // name is read back rather than kept on screen.
        inverter.dropLinks();
        ActivityController<? extends Activity> search = AppHost.launch();
        idle(3000);
        GridView grid = search.get().findViewById(R.id.device_list);
        assertEquals("Shed", ((Device) grid.getAdapter().getItem(0)).getName());
        // Only the new code "4321" is entered, so reaching the status screen shows the old code
        // was replaced.
        AppHost.enterCode(search.get(), inverter.address, "4321");
        assertEquals("Shed", AppHost.follow(search, InverterStatusActivity.class).get().getSupportActionBar().getTitle());
    }

    @Test
    public void cameraAndGalleryResultsSetTheIcon() throws Exception {
        ActivityController<SettingsActivity> controller = AppHost.openSettings(inverter);
        SettingsActivity settings = controller.get();
        View edit = settings.findViewById(R.id.icon_edit);
        settings.findViewById(R.id.device_info_camera).performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        settings.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, edit.getVisibility());

        settings.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Pausing and idling while the camera is out must not close the inverter link.
        controller.pause();
        idle(1000);
        assertTrue("the camera keeps the link", inverter.isConnected());
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        controller.resume();
        String saved = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getString("icon_" + inverter.address, null);
        assertTrue(new File(saved).delete());

        File picture = new File(app().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.findViewById(R.id.device_info_camera).performClick();
        settings.findViewById(R.id.btn_gallery).performClick();
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        controller.pause();
        idle(1000);
        assertTrue("the gallery keeps the link", inverter.isConnected());
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        controller.resume();
        assertEquals(View.GONE, edit.getVisibility());
        assertTrue(new File(saved).exists());
        // The new icon shows at the next data change.
        settings.findViewById(R.id.btn_name).performClick();
        AppHost.confirmDialog("Garage");
        idle(100);
        // The gallery picture is 64 pixels wide, yet the icon must be 480 wide, so the asserted
        // width does not follow the source size.
        assertEquals(480, iconWidth(settings));
    }

    @Test
    public void screensRestoredWithoutTheirDeviceClose() {
        SettingsActivity.setDevice(null);
        InverterStatusActivity.setDevice(null);
        // Both screens are created from a saved Bundle with no device set and must already be
        // finishing.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).create(new Bundle()).get().isFinishing());
        assertTrue(Robolectric.buildActivity(InverterStatusActivity.class).create(new Bundle()).get().isFinishing());
    }
}
