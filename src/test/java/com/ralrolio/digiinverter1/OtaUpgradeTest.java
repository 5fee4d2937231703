/*
 * Robolectric tests of the firmware upgrade and its helpers, with AsyncTask work run inline on the
 * calling thread. A full upgrade is driven from the search screen by entering a StandInInverter's
 * code. The bytes the inverter received are then compared with the bundled R.raw.update image,
 * patched with that inverter's keys. R.raw.cskey_db is parsed by build id.
 * OtaUpdateManager.setImageData must refuse a merge when a key value is missing or a key runs past
 * the image's end.
 */
package com.ralrolio.digiinverter1;

import static com.ralrolio.digiinverter1.AppHost.app;
import static com.ralrolio.digiinverter1.AppHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.ralrolio.digiinverter1.ota.CsKeyXmlParser;
import com.ralrolio.digiinverter1.ota.CskeyItem;
import com.ralrolio.digiinverter1.ota.OtaUpdateManager;
import com.ralrolio.digiinverter1.standin.StandInInverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The firmware upgrade over the air, and the rules of the key database and the merge.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpgradeTest {
    @Before
    public void runTasksInline() {
        // Runs every AsyncTask body synchronously before each test, so idling the main looper also
        // covers the upgrade's background steps.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static byte[] bundledImage() throws Exception {
        // Reads the whole raw resource on each call and returns a new array, so callers may patch
        // it.
        try (InputStream in = app().getResources().openRawResource(R.raw.update)) {
            return in.readAllBytes();
        }
    }

    /** The bundled image with the inverter's keys where its build keeps them. */
    private static byte[] expectedImage(StandInInverter inverter, int offset) throws Exception {
        byte[] image = bundledImage();
        // From offset: 6 address bytes at +0, the 16-bit trim little-endian at +8 and +9, then 16
        // bytes of identity root at +16 and 16 of encryption root at +32. For trim 0x0123, +8 gets
        // 0x23 and +9 gets 0x01.
        System.arraycopy(inverter.btAddressKey, 0, image, offset, 6);
        image[offset + 8] = (byte) inverter.crystalTrim;
        image[offset + 9] = (byte) (inverter.crystalTrim >> 8);
        System.arraycopy(inverter.identityRoot, 0, image, offset + 16, 16);
        System.arraycopy(inverter.encryptionRoot, 0, image, offset + 32, 16);
        return image;
    }

    /** Enters the inverter's code on the search screen and lets the upgrade run; returns the progress texts. */
    private static List<String> upgrade(StandInInverter inverter, boolean completes) throws Exception {
        AppHost.freshProcess(true);
        inverter.advertise();
        ActivityController<? extends Activity> controller = AppHost.launch();
        Activity search = controller.get();
        idle(3000);
        AppHost.enterCode(search, inverter.address, inverter.code);
        // 500 ms after the code the upgrade view is showing; progress texts are recorded only from
        // then on.
        idle(500);
        View upgradeView = search.findViewById(R.id.update_view);
        assertEquals(View.VISIBLE, upgradeView.getVisibility());
        List<String> texts = new ArrayList<>();
        ((TextView) search.findViewById(R.id.upgrade_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        idle(2000);
        // A completed upgrade hides the view within 2000 ms, while a stopped one leaves it
        // showing.
        assertEquals(completes ? View.GONE : View.VISIBLE, upgradeView.getVisibility());
        // Tears the search screen down so the next upgrade in the same test starts from a fresh
        // process.
        controller.pause().stop().destroy();
        return texts;
    }

    @Test
    public void upgradeSendsTheImageWithEachInvertersKeysAtItsBuildsOffsets() throws Exception {
        StandInInverter first = new StandInInverter("00:11:22:33:44:55", "1234", "1.0.0");
        List<String> texts = upgrade(first, true);
        // The 250-byte image goes in 20-byte steps: 20·100/250 = 8%. The 13 texts are 20, 40, …
        // 240 and the final 250.
        assertEquals("20/250 bytes 8%", texts.get(0));
        assertEquals("250/250 bytes 100%", texts.get(texts.size() - 1));
        assertEquals(13, texts.size());
        assertArrayEquals(expectedImage(first, 16), first.image.toByteArray());
        assertEquals(1, first.application);

        StandInInverter second = new StandInInverter("00:11:22:33:44:77", "4321", "0.9");
        // Build id 7 puts the keys at offset 64 instead of 16, matching the database's entry for
        // build 7 checked below.
        second.buildId = 7;
        second.btAddressKey = new byte[]{0x77, 0x44, 0x33, 0x22, 0x11, 0x00};
        second.crystalTrim = 0x0123;
        // Changing single bytes makes each root differ from the first inverter's, so a key copied
        // from the wrong source would fail the comparison.
        second.identityRoot[3] = 0x5A;
        second.encryptionRoot[15] = (byte) 0xA5;
        upgrade(second, true);
        assertArrayEquals(expectedImage(second, 64), second.image.toByteArray());
    }

    @Test
    public void oldOtaVersionHasItsKeysReadFromTheBootLoader() throws Exception {
        StandInInverter inverter = new StandInInverter("00:11:22:33:44:55", "1234", "1.0.0");
        // Per the test's name, otaVersion "4" has the keys read from the boot loader, and the
        // result must still match the offset-16 layout.
        inverter.otaVersion = "4";
        inverter.btAddressKey = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
        inverter.crystalTrim = 0x33;
        upgrade(inverter, true);
        assertArrayEquals(expectedImage(inverter, 16), inverter.image.toByteArray());
    }

    @Test
    public void buildIdOutsideOneTo99StopsTheUpgrade() throws Exception {
        StandInInverter inverter = new StandInInverter("00:11:22:33:44:55", "1234", "1.0.0");
        // 100 lies outside 1 to 99, so no byte is sent and a log line under the tag
        // OTAUpdateActivity names the id.
        inverter.buildId = 100;
        ShadowLog.clear();
        upgrade(inverter, false);
        assertEquals(0, inverter.image.size());
        assertTrue(ShadowLog.getLogsForTag("OTAUpdateActivity").stream()
                .anyMatch(log -> log.msg.equals("Cskey build id is not right,100")));
    }

    @Test
    public void databaseGivesTheKeysOfTheAskedBuild() throws Exception {
        CsKeyXmlParser parser = new CsKeyXmlParser();
        try (InputStream in = app().getResources().openRawResource(R.raw.cskey_db)) {
            // Build 7 yields four keys: the first is BT_ADDRESS at offset 64, and the third has id
            // 17 and length 16.
            List<CskeyItem> keys = parser.parse(in, 7);
            assertEquals(4, keys.size());
            assertEquals("BT_ADDRESS", keys.get(0).name);
            assertEquals(64, keys.get(0).offset);
            assertEquals(17, keys.get(2).id);
            assertEquals(16, keys.get(2).length);
        }
        // A new stream is opened for each parse because try-with-resources closed the previous
        // one. Build 0's first key sits at offset 16, and build 9 has no keys.
        try (InputStream in = app().getResources().openRawResource(R.raw.cskey_db)) {
            assertEquals(16, parser.parse(in, 0).get(0).offset);
        }
        try (InputStream in = app().getResources().openRawResource(R.raw.cskey_db)) {
            assertTrue(parser.parse(in, 9).isEmpty());
        }
    }

    @Test
    public void mergeFailsWhenAKeyIsMissingOrDoesNotFit() throws Exception {
        // initialize precedes getInstance, since the manager is reached only through this
        // singleton.
        OtaUpdateManager.initialize(app());
        OtaUpdateManager manager = OtaUpdateManager.getInstance();
        byte[] image = bundledImage();
        String root = "00112233445566778899aabbccddeeff";
        // The default key list with both roots accepts the merge, while a null encryption root
        // refuses it.
        assertTrue(manager.setImageData(image, "11:22:33:44:55:66", 26, root, root));
        assertFalse(manager.setImageData(image, "11:22:33:44:55:66", 26, root, null));
        // One key at image.length - 4 with length 6 overruns the end by 2 bytes, so the merge is
        // refused although every value is present.
        manager.setCskeyList(new ArrayList<>(Arrays.asList(new CskeyItem("BT_ADDRESS", 1, image.length - 4, 6))));
        assertFalse(manager.setImageData(image, "11:22:33:44:55:66", 26, root, root));
    }
}
