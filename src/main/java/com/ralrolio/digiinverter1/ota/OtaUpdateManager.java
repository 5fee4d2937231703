/*
 * Turns each GATT read, write or notification request into a Request on a FIFO queue, and next()
 * starts the head only while no request is pending. Every GATT callback posts its answer to the
 * main thread, where onRequestDone clears the pending request, dispatches on its characteristic
 * (negated for writes), queues any follow-up step and starts the next request. Connection, key
 * lists, merged keys and the image are shared state that connect() mostly resets. The static State
 * cursor drives CS block reads: the OTA version read sets it, and setNextReadCsBlockState advances
 * it. setImageData must run before sendNextImageChunk, because the chunk loop, the progress
 * figures and the checksum all read mImage.
 */
package com.ralrolio.digiinverter1.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrolio.digiinverter1.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Upgrades an inverter's firmware over BLE. It reads the device's OTA version and the CS keys that
 * the new image must keep (as CS blocks from the application, or from the boot loader), switches
 * the device into OTA mode, merges the keys into the image and sends the image in chunks. Each
 * step reaches the listener on the main thread. GATT requests run one at a time, in the order in
 * which they are asked for.
 */
public class OtaUpdateManager {
    /**
     * The tail shared by every UUID that uuid() builds; only the leading eight hex digits vary
     * with the short id.
     */
    private static final String UUID_BASE = "-0b8e-4f4a-b6c3-7d9e0f1a2b3c";
    /** The application's OTA service: OTA version, CS blocks, current application and mode. */
    public static final int OTA_SERVICE = 0x7001;
    /**
     * Short ids widened by uuid(); characteristic() looks each one up across all discovered
     * services, not only under OTA_SERVICE.
     */
    public static final int OTA_VERSION = 0x7101;
    public static final int CS_BLOCK = 0x7102;
    public static final int CURRENT_APP = 0x7103;
    public static final int MODE = 0x7104;
    /** The boot loader's service: versions, transfer control, data transfer, key reads, checksum. */
    public static final int BOOT_LOADER_SERVICE = 0x7002;
    public static final int BOOT_LOADER_VERSION = 0x7201;
    public static final int BOOT_LOADER_SOFTWARE_VERSION = 0x7202;
    public static final int TRANSFER_CONTROL = 0x7203;
    public static final int DATA_TRANSFER = 0x7204;
    public static final int CS_KEY = 0x7205;
    public static final int CHECKSUM = 0x7206;
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it lets the device push TRANSFER_CONTROL notifications.
     */
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Single-byte values written to MODE and TRANSFER_CONTROL; the answer to a TRANSFER_CONTROL
     * write branches on whether the written byte was TRANSFER_IN_PROGRESS.
     */
    public static final byte MODE_OTA = 1;
    public static final byte TRANSFER_IN_PROGRESS = 2;
    public static final byte TRANSFER_COMPLETED = 4;
    /** Devices with a higher OTA version hand out their CS keys as CS blocks. */
    private static final int LAST_VERSION_WITHOUT_CS_BLOCKS = 4;
    /**
     * Bytes per DATA_TRANSFER write, which fits one write at the default ATT MTU of 23 bytes less
     * the 3-byte header; for example, a 45-byte image goes out as 20, 20 and 5 bytes.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Marks a request that carries no boot loader key index, and mRequestedKey when no key has
     * been asked for; it matches no ReadCsBlockState index, so onKeyRead ignores it.
     */
    private static final int NO_KEY = -1;

    /**
     * Null until initialize() runs; getInstance() returns it as is.
     */
    private static OtaUpdateManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting their turn; mPending is the one whose GATT callback is still due, and null
     * when the link is idle.
     */
    private final LinkedList<Request> mRequests = new LinkedList<>();
    private Request mPending;
    private IOtaMessageListener mListener;
    private BluetoothGatt mGatt;
    private boolean mHostValidation;
    /**
     * Set by readCSKeysFromBootloaderService and consumed by the next
     * readDataTransferCharacteristic.
     */
    private int mRequestedKey = NO_KEY;
    private ArrayList<CskeyItem> mCskeyList;
    /**
     * Keys filled from CS blocks; setImageData prefers their bytes to the values given by the
     * listener.
     */
    private final ArrayList<CskeyItem> mMergedCskeys = new ArrayList<>();
    private byte[] mImage;
    /**
     * Bytes of mImage whose write has been answered; setImageData resets it to 0.
     */
    private int mSent;

    public static UUID uuid(int shortId) {
        // For example, uuid(0x7101) gives "00007101" followed by UUID_BASE, with hex digits in
        // lower case.
        return UUID.fromString(String.format("0000%04x", shortId) + UUID_BASE);
    }

    private OtaUpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates the instance; later calls ignore their context. The application
     * context is kept so that no activity stays referenced.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new OtaUpdateManager(context.getApplicationContext());
        }
    }

    public static OtaUpdateManager getInstance() {
        return sInstance;
    }

    /**
     * Connects to the device for an upgrade, forgetting any earlier one.
     */
    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        mListener = listener;
        // Requests and the pending answer of an earlier connection are dropped so they can't be
        // matched with answers from the new one.
        mRequests.clear();
        mPending = null;
        mRequestedKey = NO_KEY;
        mCskeyList = null;
        mMergedCskeys.clear();
        mImage = null;
        State.setReadCsBlockState(null);
        // autoConnect is false, so a direct connection is attempted; the flow continues in
        // mGattCallback: connected, then service discovery, then the OTA version read.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * With host validation on, the transfer counts as complete only when the checksum that the
     * device computed over the received image matches the image sent.
     */
    public void setHostValidation(boolean enable) {
        mHostValidation = enable;
    }

    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state != null) {
            // The block index is written, then a read is queued; since the queue keeps order, the
            // read answers for the block just selected, e.g. READ_CS_BLOCK_XLST writes byte 2.
            // Nothing is queued when no block is due.
            write(CS_BLOCK, new byte[]{(byte) state.valueOf()});
            read(CS_BLOCK, NO_KEY);
        }
    }

    /**
     * Moves to the next CS block; after the last one no read is due and OTA mode may be entered.
     */
    public void setNextReadCsBlockState() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state != null) {
            State.ReadCsBlockState[] states = State.ReadCsBlockState.values();
            // For example, IDENTITY_ROOT (ordinal 3) moves to ENCRYPTION_ROOT, and ENCRYPTION_ROOT
            // (ordinal 4, the last) moves to null, which triggers onOtauEnabled just below.
            State.setReadCsBlockState(state.ordinal() + 1 < states.length ? states[state.ordinal() + 1] : null);
            if (State.getReadCsBlockState() == null) {
                mListener.onOtauEnabled(true);
            }
        }
    }

    public void setCskeyList(ArrayList<CskeyItem> list) {
        mCskeyList = list;
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    /**
     * Duplicates are kept; mergedValue returns the first item with a matching id.
     */
    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeys.add(item);
    }

    public void enableOTAMode() {
        // The answer to this write reports STATE_OTA_SET_MODE and queues a TRANSFER_CONTROL read.
        write(MODE, new byte[]{MODE_OTA});
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        // Looks only at services already discovered, so it is false before discovery or without a
        // connection.
        return characteristic(BOOT_LOADER_SOFTWARE_VERSION) != null;
    }

    public boolean getReadCskeyFromBootloader() {
        return characteristic(CS_KEY) != null;
    }

    public void registerBootloaderTransferControlNotifiocation() {
        // The notification is queued like any other request, so its descriptor write never
        // overlaps a read or write under way.
        Request request = new Request(TRANSFER_CONTROL, null, NO_KEY);
        request.isNotification = true;
        queue(request);
    }

    public void readBootloadVersion() {
        read(BOOT_LOADER_VERSION, NO_KEY);
    }

    public void readBootloaderSoftwareVersion() {
        read(BOOT_LOADER_SOFTWARE_VERSION, NO_KEY);
    }

    /**
     * Asks the boot loader for the key at the given offset of its key store; the next
     * readDataTransferCharacteristic() reads it and reports it as the key with that CS key index.
     */
    public void readCSKeysFromBootloaderService(int offset, int index) {
        // The offset goes out as two bytes, low byte first; for example, 0x0123 is written as
        // {0x23, 0x01}, and bits above 16 are lost.
        write(CS_KEY, new byte[]{(byte) offset, (byte) (offset >> 8)});
        mRequestedKey = index;
    }

    public void readDataTransferCharacteristic() {
        // The key index travels with the request, so the answer is reported as that key even if
        // other requests run in between; the reset makes a later read without a new key request
        // report nothing.
        read(DATA_TRANSFER, mRequestedKey);
        mRequestedKey = NO_KEY;
    }

    public void setApplicationOnChip(int application) {
        // Only the low byte of application is sent.
        write(CURRENT_APP, new byte[]{(byte) application});
    }

    public void setTransferControlInProgress() {
        write(TRANSFER_CONTROL, new byte[]{TRANSFER_IN_PROGRESS});
    }

    /**
     * Builds the image to send: a copy of the given one with each CS key of the key list (or, when
     * none was loaded, of the bundled database's first build) at its offset. A key comes from the
     * CS blocks read, else from the given values. False when a key is missing or does not fit.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot,
                                String encryptionRoot) {
        // A list given through setCskeyList wins; otherwise build id 0 makes the parser take the
        // database's first build.
        ArrayList<CskeyItem> keys = mCskeyList != null ? mCskeyList : loadBundledCskeys();
        if (keys == null || keys.isEmpty()) {
            return false;
        }
        // Merging into a clone leaves the caller's array untouched, and mImage is assigned only
        // after every key has fit.
        byte[] merged = image.clone();
        for (CskeyItem key : keys) {
            byte[] value = mergedValue(key.id);
            if (value == null) {
                value = keyBytes(key, btAddress, crystalTrim, identityRoot, encryptionRoot);
            }
            // For example, a key at offset 16 with length 6 needs an image of at least 22 bytes
            // and a value of exactly 6 bytes.
            if (value == null || value.length != key.length || key.offset + key.length > merged.length) {
                Log.w("ota", "CS key " + key.name + " can not be merged");
                return false;
            }
            System.arraycopy(value, 0, merged, key.offset, key.length);
        }
        mImage = merged;
        mSent = 0;
        return true;
    }

    public void sendNextImageChunk() {
        if (mImage != null && mSent < mImage.length) {
            // For example, with mSent 40 and a 45-byte image, bytes 40 to 44 are sent; nothing is
            // sent before setImageData or once every byte is out.
            write(DATA_TRANSFER, Arrays.copyOfRange(mImage, mSent, Math.min(mSent + CHUNK_SIZE, mImage.length)));
        }
    }

    private ArrayList<CskeyItem> loadBundledCskeys() {
        try (InputStream in = mContext.getResources().openRawResource(R.raw.cskey_db)) {
            return new CsKeyXmlParser().parse(in, 0);
        } catch (Exception e) {
            Log.w("ota", "Reading the bundled CS key database failed", e);
            return null;
        }
    }

    private byte[] mergedValue(int id) {
        for (CskeyItem item : mMergedCskeys) {
            if (item.id == id) {
                return item.value;
            }
        }
        return null;
    }

    /**
     * The key's bytes as the chip stores them, from the values that the listener was given.
     */
    private static byte[] keyBytes(CskeyItem key, String btAddress, int crystalTrim, String identityRoot,
                                   String encryptionRoot) {
        if (key.id == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf() && btAddress != null) {
            // For example, "00:11:22:33:44:55" becomes 00 11 22 33 44 55 and is stored reversed as
            // 55 44 33 22 11 00, the order onKeyRead reads back. Its length is checked against the
            // key only in setImageData.
            byte[] reversed = hexBytes(btAddress.replace(":", ""));
            byte[] value = new byte[reversed.length];
            for (int i = 0; i < value.length; i++) {
                value[i] = reversed[value.length - 1 - i];
            }
            return value;
        } else if (key.id == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf() && crystalTrim != -1) {
            byte[] value = new byte[key.length];
            for (int i = 0; i < value.length; i++) {
                value[i] = (byte) (crystalTrim >> (8 * i));
            }
            return value;
        } else if (key.id == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf() && identityRoot != null) {
            // Root strings are kept in their written order, matching hex() in onKeyRead.
            return hexBytes(identityRoot);
        } else if (key.id == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf() && encryptionRoot != null) {
            return hexBytes(encryptionRoot);
        }
        return null;
    }

    private static byte[] hexBytes(String hex) {
        // Each pair of hex digits becomes one byte; with odd-length input the last digit is
        // dropped, e.g. "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase digits per byte; Formatter treats a negative byte as unsigned, so -1
            // gives "ff".
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /**
     * Reports a key read from the boot loader as the listener's matching update.
     */
    private void onKeyRead(int index, byte[] value) {
        if (index == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf()) {
            StringBuilder address = new StringBuilder();
            // Bytes are written last to first in upper case and joined by colons, e.g.
            // {0x55,0x44,0x33,0x22,0x11,0x00} gives "00:11:22:33:44:55", the reverse of keyBytes.
            for (int i = value.length - 1; i >= 0; i--) {
                address.append(String.format("%02X", value[i])).append(i > 0 ? ":" : "");
            }
            mListener.onBtAddressUpdate(address.toString());
        } else if (index == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf()) {
            // The first two bytes form an unsigned little-endian value, e.g. {0x34, 0x12} gives
            // 0x1234, which is 4660.
            mListener.onCrystalTrimUpdate((value[0] & 0xFF) | ((value[1] & 0xFF) << 8));
        } else if (index == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf()) {
            mListener.onIdentityRootUpdate(hex(value));
        } else if (index == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf()) {
            mListener.onEncryptionRootUpdate(hex(value));
        }
    }

    /**
     * A null value means a read, isNotification means a descriptor write, and key matters only for
     * DATA_TRANSFER reads.
     */
    private class Request {
        final int characteristic;
        final byte[] value;
        final int key;
        boolean isNotification;

        Request(int characteristic, byte[] value, int key) {
            this.characteristic = characteristic;
            this.value = value;
            this.key = key;
        }
    }

    private void read(int characteristic, int key) {
        queue(new Request(characteristic, null, key));
    }

    private void write(int characteristic, byte[] value) {
        queue(new Request(characteristic, value, NO_KEY));
    }

    private void queue(Request request) {
        mRequests.add(request);
        next();
    }

    private BluetoothGattCharacteristic characteristic(int shortId) {
        if (mGatt != null) {
            // Returns the first discovered service's characteristic with that UUID; before service
            // discovery ends, the result is null.
            for (BluetoothGattService service : mGatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(shortId));
                if (characteristic != null) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Starts the next request unless one is under way; one that can not start is dropped.
     */
    private void next() {
        // Loops so that a missing characteristic or a refused start does not stall the queue; the
        // loop stops once one request has started.
        while (mPending == null && !mRequests.isEmpty()) {
            Request request = mRequests.removeFirst();
            BluetoothGattCharacteristic characteristic = characteristic(request.characteristic);
            boolean started = false;
            if (characteristic == null) {
                Log.w("ota", String.format("characteristic %04x is missing", request.characteristic));
            } else if (request.isNotification) {
                // Notifications are enabled locally and in the device's descriptor; only the
                // descriptor write decides whether a callback is awaited.
                mGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                started = mGatt.writeDescriptor(descriptor);
            } else if (request.value == null) {
                started = mGatt.readCharacteristic(characteristic);
            } else {
                characteristic.setValue(request.value);
                started = mGatt.writeCharacteristic(characteristic);
            }
            if (started) {
                // Only a started request waits for a callback; one that fails to start is dropped,
                // with just the log line for a missing characteristic.
                mPending = request;
            }
        }
    }

    /**
     * Handles the answer to the request under way, then starts the next one.
     */
    private void onRequestDone(byte[] value) {
        Request request = mPending;
        // Cleared first, so requests queued by the handlers below wait their turn and start in the
        // final next().
        mPending = null;
        // An answer with nothing pending is ignored, and a descriptor write needs no handling
        // beyond moving on.
        if (request == null || request.isNotification) {
            next();
            return;
        }
        // Reads are told apart from writes to the same characteristic by the sign.
        switch (request.value == null ? request.characteristic : -request.characteristic) {
            case OTA_VERSION:
                String version = new String(value, StandardCharsets.US_ASCII);
                // The text is trimmed and parsed, with non-numeric text counting as 0; "5" starts
                // block reads at BUILD_ID, while "4" or "abc" enables OTA right away.
                boolean hasCsBlocks = parseVersion(version) > LAST_VERSION_WITHOUT_CS_BLOCKS;
                State.setReadCsBlockState(hasCsBlocks ? State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID : null);
                mListener.onCsrOtaVersionUpdate(version);
                if (!hasCsBlocks) {
                    mListener.onOtauEnabled(true);
                }
                break;
            case CS_BLOCK:
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
                mListener.onCsBlockData(value);
                break;
            case -MODE:
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
                read(TRANSFER_CONTROL, NO_KEY);
                break;
            case TRANSFER_CONTROL:
                // The first byte is read unsigned, matching the listener's status codes.
                mListener.onOtaTransferControlStatus((short) (value[0] & 0xFF));
                break;
            case BOOT_LOADER_VERSION:
                mListener.onBootloaderVersionUpdate(new String(value, StandardCharsets.US_ASCII));
                break;
            case BOOT_LOADER_SOFTWARE_VERSION:
                mListener.onSoftwareVersionUpdate(new String(value, StandardCharsets.US_ASCII));
                break;
            case DATA_TRANSFER:
                onKeyRead(request.key, value);
                break;
            case -CURRENT_APP:
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                break;
            case -TRANSFER_CONTROL:
                // request.value[0] is the byte that was written, not an answer from the device.
                if (request.value[0] == TRANSFER_IN_PROGRESS) {
                    mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                } else if (mHostValidation) {
                    // With host validation on, completion waits for the device's checksum, which
                    // the CHECKSUM case compares.
                    read(CHECKSUM, NO_KEY);
                } else {
                    mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                }
                break;
            case -DATA_TRANSFER:
                mSent += request.value.length;
                // The percentage uses integer division; e.g. 40 of 45 bytes gives 40*100/45 = 88.
                mListener.onOtaProgressUpdate(mSent * 100 / mImage.length, mImage.length, mSent);
                if (mSent < mImage.length) {
                    sendNextImageChunk();
                } else {
                    // After the last chunk, TRANSFER_COMPLETED is written, and its answer takes
                    // the -TRANSFER_CONTROL case.
                    write(TRANSFER_CONTROL, new byte[]{TRANSFER_COMPLETED});
                }
                break;
            case CHECKSUM:
                CRC32 crc = new CRC32();
                crc.update(mImage);
                // The four bytes are read unsigned and little-endian into a long, so they compare
                // with CRC32.getValue(), which lies in 0 to 2^32-1.
                long received = (value[0] & 0xFFL) | (value[1] & 0xFFL) << 8 | (value[2] & 0xFFL) << 16 | (value[3] & 0xFFL) << 24;
                mListener.onOtaStateUpdate(received == crc.getValue()
                        ? State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE : State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                break;
            default:
                break;
        }
        // Runs after every handled answer, so follow-up requests queued above start in order.
        next();
    }

    private static int parseVersion(String version) {
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * GATT calls come on a binder thread; each is handed to the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mListener.onConnectionStateUpdate(2);
                        // onServicesDiscovered then queues the OTA version read that starts the
                        // upgrade flow.
                        mGatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // No answers will come for these requests, so they are dropped to keep
                        // them from blocking the next connection.
                        mRequests.clear();
                        mPending = null;
                        mListener.onConnectionStateUpdate(3);
                    } else {
                        mListener.onConnectionStateUpdate(-1);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The discovery status is not looked at; a missing OTA_VERSION characteristic
                    // just leaves the queue empty.
                    read(OTA_VERSION, NO_KEY);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // answer() copies the value before posting, because the characteristic object can
            // change before the main thread runs.
            answer(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write answers carry no value; onRequestDone uses the bytes the pending request
            // itself holds.
            answer(null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            answer(null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            // Only TRANSFER_CONTROL notifications are passed on; others are ignored.
            if (characteristic.getUuid().equals(uuid(TRANSFER_CONTROL))) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onOtaTransferControlStatus((short) (value[0] & 0xFF));
                    }
                });
            }
        }

        private void answer(byte[] value) {
            final byte[] copy = value == null ? null : value.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestDone(copy);
                }
            });
        }
    };
}
