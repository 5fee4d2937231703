// Stand-in inverter, not the real device: a BLE peripheral for Robolectric that keeps real state.
package com.ralrolio.digiinverter1.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.ralrolio.digiinverter1.ota.OtaUpdateManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in inverter, not the real device: a plain BLE peripheral for Robolectric that lets the
 * app's own code run. It advertises to the LE scanner, accepts connections (unless silent), offers
 * the inverter's GATT services and answers from its own state, which keeps what was written:
 * power, code, timers, time and, on its OTA side, the mode, application and received image.
 */
public class StandInInverter {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    static final UUID DEVICE_INFO = sig("180a");
    static final UUID SOFTWARE_REVISION = sig("2a26");
    static final UUID OUTPUT_SERVICE = sig("1821");
    static final UUID INPUT_SERVICE = sig("1842");
    static final UUID POWER = sig("2a52");
    static final UUID TIME_SYNC = sig("2a54");
    static final UUID OUTPUT_DATA = sig("2a51");
    static final UUID INPUT_DATA = sig("2a56");
    static final UUID TIMERS = sig("2a53");
    static final UUID CODE = sig("2a57");

    public final String address;
    public String code;
    public String softwareRevision;
    /** Never accepts a connection. */
    public boolean silent;
    public boolean power;
    public byte[] time;
    /** 17 bytes, as setOutput lays them out. */
    public byte[] output = new byte[17];
    /** Three timers of 6 bytes: flags (0x80 on enabled, 0x40 off enabled), on h, on m, off h, off m, repeat bits. */
    public final byte[] timers = new byte[18];
    /** The last timer record written. */
    public byte[] timerRecord;
    public int connects;
    private final List<StandInGatt> links = new ArrayList<>();

    // OTA side.
    public String otaVersion = "6";
    public int buildId = 5;
    /** Kept as the chip keeps them: the BT address least significant byte first. */
    public byte[] btAddressKey = {0x66, 0x55, 0x44, 0x33, 0x22, 0x11};
    public int crystalTrim = 0x1A;
    public byte[] identityRoot = filled(0x11);
    public byte[] encryptionRoot = filled(0x22);
    /** Whether the boot loader reads keys (the CS key characteristic). */
    public boolean bootLoaderKeyReads = true;
    public int mode;
    public int application;
    public int transferStatus;
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int requestedBlock;
    private int requestedKeyOffset;
    private final Map<StandInGatt, BluetoothGattCharacteristic> subscribers = new HashMap<>();

    public StandInInverter(String address, String code, String softwareRevision) {
        this.address = address;
        this.code = code;
        this.softwareRevision = softwareRevision;
    }

    private static UUID sig(String shortId) {
        return UUID.fromString("0000" + shortId + BASE);
    }

    private static byte[] filled(int value) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** Starts advertising: the adapter's LE scanner reports it at every scan. Bluetooth must be on. */
    public StandInInverter advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connects++;
                if (!silent) {
                    StandInGatt link = Shadow.extract(gatt);
                    links.add(link);
                    link.accept(StandInInverter.this);
                }
            }
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    /** Whether any app link is up. */
    public boolean isConnected() {
        for (StandInGatt link : links) {
            if (link.isLinkUp()) {
                return true;
            }
        }
        return false;
    }

    /** Drops every link, as when the inverter goes out of range. */
    public void dropLinks() {
        for (StandInGatt link : new ArrayList<>(links)) {
            link.hangUp();
        }
    }

    void dropped(StandInGatt link) {
        links.remove(link);
        subscribers.remove(link);
    }

    /**
     * Sets the output data. Format 1: status, input V, output V, output A, Hz, W, %, battery %;
     * format 2 has the battery before W and no battery after %. Readings go in tenths, 2 bytes each.
     */
    public void setOutput(int format, int status, double inputVolts, double outputVolts, double amps,
                          double hertz, double watts, int percent, int battery) {
        int[] words = format == 1
                ? new int[]{status, tenths(inputVolts), tenths(outputVolts), tenths(amps), tenths(hertz), tenths(watts), percent, battery}
                : new int[]{status, tenths(inputVolts), tenths(outputVolts), tenths(amps), tenths(hertz), battery, tenths(watts), percent};
        output = new byte[17];
        output[0] = (byte) format;
        for (int i = 0; i < words.length; i++) {
            output[1 + 2 * i] = (byte) (words[i] >> 8);
            output[2 + 2 * i] = (byte) words[i];
        }
    }

    private static int tenths(double value) {
        return (int) Math.round(value * 10);
    }

    public void setTimer(int index, boolean onEnable, int onHour, int onMinute, boolean offEnable,
                         int offHour, int offMinute, int repeat) {
        byte[] record = {(byte) ((onEnable ? 0x80 : 0) | (offEnable ? 0x40 : 0)), (byte) onHour, (byte) onMinute,
                (byte) offHour, (byte) offMinute, (byte) repeat};
        System.arraycopy(record, 0, timers, index * 6, 6);
    }

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(DEVICE_INFO, SOFTWARE_REVISION));
        services.add(service(OUTPUT_SERVICE, POWER, TIME_SYNC, OUTPUT_DATA));
        services.add(service(INPUT_SERVICE, INPUT_DATA, TIMERS, CODE));
        BluetoothGattService ota = service(ota(OtaUpdateManager.OTA_SERVICE), ota(OtaUpdateManager.OTA_VERSION),
                ota(OtaUpdateManager.CS_BLOCK), ota(OtaUpdateManager.CURRENT_APP), ota(OtaUpdateManager.MODE));
        services.add(ota);
        BluetoothGattService bootLoader = service(ota(OtaUpdateManager.BOOT_LOADER_SERVICE),
                ota(OtaUpdateManager.BOOT_LOADER_VERSION), ota(OtaUpdateManager.BOOT_LOADER_SOFTWARE_VERSION),
                ota(OtaUpdateManager.TRANSFER_CONTROL), ota(OtaUpdateManager.DATA_TRANSFER), ota(OtaUpdateManager.CHECKSUM));
        if (bootLoaderKeyReads) {
            bootLoader.addCharacteristic(characteristic(ota(OtaUpdateManager.CS_KEY)));
        }
        bootLoader.getCharacteristic(ota(OtaUpdateManager.TRANSFER_CONTROL)).addDescriptor(new BluetoothGattDescriptor(
                OtaUpdateManager.CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        services.add(bootLoader);
        return services;
    }

    private static UUID ota(int shortId) {
        return OtaUpdateManager.uuid(shortId);
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            service.addCharacteristic(characteristic(characteristic));
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    byte[] read(UUID uuid) {
        if (uuid.equals(SOFTWARE_REVISION)) {
            return ascii(softwareRevision);
        } else if (uuid.equals(POWER)) {
            return new byte[]{(byte) (power ? 1 : 0)};
        } else if (uuid.equals(TIME_SYNC)) {
            return time == null ? new byte[5] : time;
        } else if (uuid.equals(OUTPUT_DATA)) {
            return output;
        } else if (uuid.equals(INPUT_DATA)) {
            return Arrays.copyOfRange(output, 3, 5);
        } else if (uuid.equals(TIMERS)) {
            return timers.clone();
        } else if (uuid.equals(CODE)) {
            return ascii(code);
        } else if (uuid.equals(ota(OtaUpdateManager.OTA_VERSION))) {
            return ascii(otaVersion);
        } else if (uuid.equals(ota(OtaUpdateManager.CS_BLOCK))) {
            return key(requestedBlock);
        } else if (uuid.equals(ota(OtaUpdateManager.BOOT_LOADER_VERSION))) {
            return ascii("2");
        } else if (uuid.equals(ota(OtaUpdateManager.BOOT_LOADER_SOFTWARE_VERSION))) {
            return ascii("2.1");
        } else if (uuid.equals(ota(OtaUpdateManager.TRANSFER_CONTROL))) {
            return new byte[]{(byte) transferStatus};
        } else if (uuid.equals(ota(OtaUpdateManager.DATA_TRANSFER))) {
            // The boot loader's key store: BT address, trim, identity root, encryption root from 21 on.
            return requestedKeyOffset >= 21 && requestedKeyOffset <= 24
                    ? key(new int[]{1, 2, 17, 18}[requestedKeyOffset - 21]) : new byte[0];
        } else if (uuid.equals(ota(OtaUpdateManager.CHECKSUM))) {
            CRC32 crc = new CRC32();
            crc.update(image.toByteArray());
            long value = crc.getValue();
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        }
        return new byte[0];
    }

    /** The CS key with the given index, as the chip stores it. */
    private byte[] key(int index) {
        switch (index) {
            case 0:
                return new byte[]{(byte) buildId, (byte) (buildId >> 8)};
            case 1:
                return btAddressKey;
            case 2:
                return new byte[]{(byte) crystalTrim, (byte) (crystalTrim >> 8)};
            case 17:
                return identityRoot;
            case 18:
                return encryptionRoot;
            default:
                return new byte[0];
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    void write(StandInGatt link, UUID uuid, byte[] value) {
        if (uuid.equals(POWER)) {
            power = value[0] == 1 || (value[0] != 2 && power);
        } else if (uuid.equals(TIME_SYNC)) {
            time = value;
        } else if (uuid.equals(TIMERS)) {
            writeTimer(value);
        } else if (uuid.equals(CODE)) {
            code = new String(value, StandardCharsets.US_ASCII);
        } else if (uuid.equals(ota(OtaUpdateManager.CS_BLOCK))) {
            requestedBlock = value[0];
        } else if (uuid.equals(ota(OtaUpdateManager.CS_KEY))) {
            requestedKeyOffset = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
        } else if (uuid.equals(ota(OtaUpdateManager.CURRENT_APP))) {
            application = value[0];
        } else if (uuid.equals(ota(OtaUpdateManager.MODE)) && value[0] == OtaUpdateManager.MODE_OTA) {
            mode = OtaUpdateManager.MODE_OTA;
            transferStatus = 1;
        } else if (uuid.equals(ota(OtaUpdateManager.TRANSFER_CONTROL))) {
            writeTransferControl(value[0]);
        } else if (uuid.equals(ota(OtaUpdateManager.DATA_TRANSFER)) && transferStatus == OtaUpdateManager.TRANSFER_IN_PROGRESS) {
            image.write(value, 0, value.length);
        }
    }

    /** A record of 9 bytes: index, on enable, on h, on m, off enable, off h, off m, repeat bits, sum. */
    private void writeTimer(byte[] record) {
        timerRecord = record;
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += record[i];
        }
        if (record.length == 9 && (byte) sum == record[8] && record[0] >= 0 && record[0] < 3) {
            setTimer(record[0], record[1] == 1, record[2], record[3], record[4] == 1, record[5], record[6], record[7]);
        }
    }

    private void writeTransferControl(byte status) {
        if (mode != OtaUpdateManager.MODE_OTA) {
            return;
        }
        if (status == OtaUpdateManager.TRANSFER_IN_PROGRESS) {
            image.reset();
        }
        transferStatus = status;
        for (Map.Entry<StandInGatt, BluetoothGattCharacteristic> subscriber : subscribers.entrySet()) {
            subscriber.getKey().notifyChanged(subscriber.getValue(), new byte[]{status});
        }
    }

    void subscribe(StandInGatt link, BluetoothGattCharacteristic characteristic) {
        subscribers.put(link, characteristic);
    }
}
