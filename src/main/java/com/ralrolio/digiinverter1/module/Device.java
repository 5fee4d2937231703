/*
 * Models one Bluetooth LE inverter: it connects over GATT, finds the inverter and device-info
 * characteristics, and turns their bytes into readable fields such as voltages, status, power
 * state and timers. Every GATT read and write goes through a single queue that updateData drains
 * one request at a time, because isRead stays set until onCharacteristicRead or
 * onCharacteristicWrite clears it and pumps the next entry. User settings (name, access code, icon
 * path) are kept in the app's SharedPreferences under keys built from the device's MAC address.
 * Control commands such as switchOnOff only go out after the code read from the device matches the
 * stored code. Each state change calls dataChange so the base module can notify observers.
 */
package com.ralrolio.digiinverter1.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.ralrolio.digiinverter1.LifeCycleCallbacks;
import com.ralrolio.digiinverter1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

public class Device extends BaseModule {

    /**
     * Short 16-bit UUID fragments; services and characteristics are identified by checking whether
     * their full UUID string contains one of these, not by exact match.
     */
    private final static String INVERTER_OUT_SERVICE = "1821";
    private final static String C_INVERTER_ON_OFF_UUID = "2A52";
    private final static String C_INVERTER_TIME_SYNC_UUID = "2A54";
    private final static String C_INVERTER_OUTPUT_DATA_UUID = "2A51";

    private final static String DEVICE_INFO = "180A";
    private final static String DEVICE_INFO_SOFTWARE_REVISION = "2A26";

    private final static String INVERTER_IN_SERVICE = "1842";
    private final static String C_INVERTER_INPUT_DATA_UUID = "2A56";
    private final static String C_INVERTER_TIMER_UUID = "2A53";
    private final static String C_INVERTER_RUN_TIME_UUID = "2A55";
    private final static String C_INVERTER_CODE_UUID = "2A57";

    public final static String ACTION_FIRMWARE_UPDATE = "firmware_update";

    private final static boolean is_old_version = false;

    private BluetoothDevice mBLEDevice;
    private BluetoothGatt mBLEDeviceGatt;
    private LinkedList<RequestQueue> mQueue;
    private BluetoothGattCharacteristic mDataOutputCharacteristic = null;
    private BluetoothGattCharacteristic mDataInputCharacteristic = null;
    private BluetoothGattCharacteristic mTimeSyncCharacteristic = null;
    private BluetoothGattCharacteristic mPowerCharacteristic = null;
    private BluetoothGattCharacteristic mTimerCharacteristic = null;
    private BluetoothGattCharacteristic mCodeCharacteristic = null;

    private String mName;
    private Bitmap mIcon;
    private boolean mConverterState;
    private InverterStatus mStatus;
    private float mInputVoltage;
    private float mOutputVoltage;
    private float mOutputCurrent;
    private int mOutputPowerPercentage;
    private float mOutputFrequency;
    private float mOutputPower;
    private int mBatteryPercentage;
    private String mCode;
    private String mDeviceCode;
    private Timer[] mTimerList;
    private boolean isConnected;

    /**
     * Set while a GATT read or write is in flight, so only one request is outstanding at a time;
     * cleared by the read and write callbacks and on connect.
     */
    private boolean isRead;

    /**
     * The default code "0000" is kept until a saved code is loaded. Three placeholder timers are
     * created so that readTimers and setTimer always have an entry to update at indexes 0 to 2.
     */
    public Device(Context context, String address) {
        super(context, address);
        mName = context.getString(R.string.default_name);
        mIcon = null;
        mCode = "0000";
        mDeviceCode = null;

        mTimerList = new Timer[3];
        for(int i = 0; i < 3; i++) {
            mTimerList[i] = new Timer(new Date(), false, new Date(), false);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBLEDevice;
    }

    /**
     * Only this constructor creates the request queue and the Bluetooth handle, so instances built
     * from an address string or from a Context alone cannot queue GATT requests. Any saved name,
     * code and icon for this MAC address override the defaults set by the address constructor.
     */
    public Device(Context context, BluetoothDevice device) {

        this(context, device.getAddress());
        mBLEDevice = device;
        mQueue = new LinkedList<>();

        SharedPreferences settings = getPreferences();
        if (settings.contains(getNamePreference()))
            mName = settings.getString(getNamePreference(), mName);
        if (settings.contains(getCodePreference()))
            mCode = settings.getString(getCodePreference(), mCode);
        if (settings.contains(getIconPreference())) {
            String path = settings.getString(getIconPreference(), "");
            if (path != "")
                mIcon = BitmapFactory.decodeFile(path);
        }
    }

    /**
     * Preference keys are prefixed per setting and suffixed with the MAC address, for example
     * "name_" plus the address. Without a Bluetooth device the key is an empty string.
     */
    private String getNamePreference() {
        if (mBLEDevice != null)
            return "name_" + mBLEDevice.getAddress();
        else
            return "";
    }

    private String getCodePreference() {
        if (mBLEDevice != null)
            return "code_" + mBLEDevice.getAddress();
        else
            return "";
    };

    private String getIconPreference() {
        if (mBLEDevice != null)
            return "icon_" + mBLEDevice.getAddress();
        else
            return "";
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Uses a random UUID string as the address, so each such instance has a fresh identity and no
     * Bluetooth device.
     */
    public Device(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public String toString() {
        return mBLEDevice.getAddress();
    }

    /**
     * Only another Device can compare equal; what is compared beyond that is decided by the base
     * class.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Device)
            return super.equals(o);
        else
            return false;
    }


    /**
     * The GATT handle is stored only later, in onConnectionStateChange. On a first connect it is
     * still null, so the cache refresh throws inside refreshDeviceCache, the exception is
     * swallowed and nothing is cleared. autoConnect is false, so this is a direct connection
     * attempt.
     */
    public void connect() {
        if (mBLEDevice != null) {
            refreshDeviceCache(mBLEDeviceGatt);
            mBLEDevice.connectGatt(mContext, false, new BluetoothGattCallback());
        }
    }


    /**
     * Clears the code read from the device first, so checkDeviceCode fails and commands are
     * refused even while the link is closing.
     */
    public void disconnect() {
        mDeviceCode = null;
        if (mBLEDevice != null && mBLEDeviceGatt != null) {
            isConnected = false;
            mBLEDeviceGatt.disconnect();
            mBLEDeviceGatt.close();
        }
    }

    /**
     * Returns false until the device's own code has been read or set, so a stored code alone does
     * not unlock control.
     */
    public boolean checkDeviceCode(String code) {
        if (mDeviceCode != null)
            return mDeviceCode.equals(code);
        else
            return false;
    }

    public String getDeviceCode() {
        return mDeviceCode;
    }

    /**
     * Writes 2 to turn the inverter off when it is reported on, otherwise 1 to turn it on. The
     * write is queued ahead of pending reads, and the write callback then reads the written value
     * back into mConverterState. Returns false without sending anything when the codes do not
     * match.
     */
    public boolean switchOnOff() {
        if (checkDeviceCode(this.mCode)) {
            if (mConverterState)
                mPowerCharacteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            else
                mPowerCharacteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            updateData(mPowerCharacteristic, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires dataChange even if the value did not change, so listeners refresh on every connect or
     * disconnect event.
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
        dataChange();
    }

    public boolean getPower() {
        return mConverterState;
    }

    public float getInputVoltage() {
        return mInputVoltage;
    }

    public float getOutputVoltage() {
        return mOutputVoltage;
    }

    public float getOutputCurrent() {
        return mOutputCurrent;
    }


    public float getOutputPower() {
        return mOutputPower;
    }


    /**
     * commit() writes the preference synchronously before observers are told of the change.
     */
    public void setName(String name) {
        mName = name;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getNamePreference(), mName).commit();
        dataChange();
    }

    public void setCode(String code) {
        mCode = code;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getCodePreference(), mCode).commit();
        dataChange();
    }

    /**
     * Treats the given code as both the device's code and the user's stored code, so
     * checkDeviceCode passes at once. It is sent to the device only if the code characteristic was
     * found during service discovery.
     */
    public void setDeviceCode(String code) {
        mDeviceCode = code;
        setCode(code);
        if (mCodeCharacteristic != null) {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Builds a 9-byte frame: index, on-enable, on hour, on minute, off-enable, off hour, off
     * minute, repeat mask and a checksum. Example: index 1, on at 07:30, off at 22:15, both
     * enabled, repeat mask 3 gives the sum 1+1+7+30+1+22+15+3=80, so the checksum is 0x50. The
     * timer characteristic must already have been discovered.
     */
    public void setTimer(int index, Timer timer) {
        mTimerList[index] = timer;
        byte[] values = new byte[9];
        values[0] = (byte) index;

        values[1] = (byte) (timer.isOnEnable()?1:0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timer.getOnTime());
        values[2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        values[3] = (byte) calendar.get(Calendar.MINUTE);

        values[4] = (byte) (timer.isOffEnable()?1:0);
        calendar = Calendar.getInstance();
        calendar.setTime(timer.getOffTime());
        values[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        values[6] = (byte) calendar.get(Calendar.MINUTE);

        values[7] = 0;
        // The repeat byte is the bitwise OR of each selected weekday's value.
        for(Timer.Weekday weekday : mTimerList[index].getRepeat()) {
            values[7] |= weekday.getValue();
        }
        // Bytes are summed as signed values, but keeping only the low 8 bits gives the same
        // checksum as an unsigned sum because both are taken modulo 256.
        int sum = 0;
        for(int i = 0; i < 8; i++) {
            sum += values[i];
        }
        values[8] = (byte) (sum & 0xFF);

        mTimerCharacteristic.setValue(values);
        updateData(mTimerCharacteristic, true);
    }

    public Timer[] getTimers() {
        return mTimerList;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public InverterStatus getStatus() {
        return mStatus;
    }

    public int getOutputPowerPercentage() {
        return mOutputPowerPercentage;
    }

    /**
     * Scales the image to fit a 480 by 480 box and keeps its aspect ratio. For 1920x1080 the
     * ratios are 0.25 and 0.444, so the image becomes 480x270. For 240x120 the ratios are 2 and 4,
     * so it is enlarged to 480x240.
     */
    public void setIcon(Bitmap image) {
        mIcon = image;

        double scale_height = (double) 480 / image.getHeight();
        double scale_width = (double) 480 / image.getWidth();
        double scale_ratio = Math.min(scale_height, scale_width);
        mIcon = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale_ratio), (int) (image.getHeight() * scale_ratio), false);
        File file;

        // When connected, the file is named after the MAC address. Otherwise a random name is
        // used, so each call while disconnected writes a new file.
        if (mBLEDeviceGatt != null)
            file = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        else
            file = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // JPEG at quality 100. On any failure the error is only printed: the scaled icon stays
            // in memory, the path is not saved, and dataChange still runs.
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            SharedPreferences settings = getPreferences();
            settings.edit().putString(getIconPreference(), file.getAbsolutePath()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        dataChange();
    }

    /**
     * Both are reads, so neither is queued again while a request for the same characteristic is
     * still waiting.
     */
    public void updateStatus() {
        updateData(mPowerCharacteristic, false);
        updateData(mDataOutputCharacteristic, false);
    }

    /**
     * Reads are added at the tail and skipped if that characteristic is already queued, compared
     * by object identity. Writes go to the head, so commands are sent before pending reads. The
     * method then issues the head request only if nothing is in flight, and removes it from the
     * queue right away.
     */
    private synchronized void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite) {

        if (characteristic != null) {
            if (!isWrite) {
                boolean isContain = false;

                for (RequestQueue queue : mQueue) {
                    if (queue.characteristic == characteristic) {
                        isContain = true;
                        break;
                    }
                }

                if (!isContain) {
                    // The characteristic's current value is stored with the request, so a write
                    // still sends its own bytes even if a later read or setValue changes the
                    // shared characteristic object before the write is issued.
                    RequestQueue queue = new RequestQueue(characteristic, characteristic.getValue(), isWrite);
                    mQueue.add(queue);
                }
            }
            else {
                RequestQueue queue = new RequestQueue(characteristic, characteristic.getValue(), isWrite);
                mQueue.addFirst(queue);
            }
        }

        if (!isRead) {
            if (mQueue.size() > 0) {
                isRead = true;
                RequestQueue queue = mQueue.get(0);
                BluetoothGattCharacteristic target = queue.characteristic;
                if (mBLEDeviceGatt != null) {
                    if (queue.isWrite) {
                        // Restores the stored bytes into the characteristic just before writing,
                        // since the object may have been changed since the request was queued.
                        queue.characteristic.setValue(queue.data);
                        mBLEDeviceGatt.writeCharacteristic(target);
                    }
                    else
                        mBLEDeviceGatt.readCharacteristic(target);
                }
                mQueue.removeFirst();
                // isRead is already true here, so this recursive call does nothing further. The
                // next request is issued from a GATT callback.
                updateData(null, false);
            }
        }
    }

    // Clears the GATT cache through the hidden BluetoothGatt.refresh() method.
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // Returns false when the method is missing, its call fails or gatt is null, because every
        // exception is swallowed.
        boolean result = false;

        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null) {
                result = (Boolean) refresh.invoke(gatt);
            }

        } catch(Exception e) {
        }

        return result;
    }

    /**
     * Fault codes reported in the status field of the output data frame, each with a display text.
     */
    public enum InverterStatus {
        NORMAL((byte) 0x00, ""),
        BATTERY_LOW((byte) 0x01, "Low Battery!!"),
        BATTERY_HIGH((byte) 0x02, "Battery Voltage too High!!"),
        HIGH_TEMPERATURE((byte) 0x03, "Temperature too High!!"),
        SHORT_CIRCUIT((byte) 0x04, "Short circuit!!"),
        OUTPUT_POWER_OVERLOAD((byte) 0x05, "Overload!!"),
        LOW_OUTPUT_VOLTAGE((byte) 0x06, "Low Output Voltage!!"),
        HIGH_OUTPUT_VOLTAGE((byte) 0x07, "High Output Voltage!!"),
        HIGH_AC_INPUT_VOLTAGE((byte) 0x08, "High AC Output Voltage!!"),
        LOW_AC_INPUT_VOLTAGE((byte) 0x09, "Low AC Output Voltage!!"),
        HIGH_AC_INPUT_FREQUENCY((byte) 0x0A, "Low Battery!!"),
        LOW_AC_INPUT_FREQUENCY((byte) 0x0B, "Low Battery!!"),
        UNKNOW((byte) 0xFF, "Unknow Error!!");

        byte status;
        String text;

        InverterStatus(byte value, String text) {
            this.status = value;
            this.text = text;
        }

        /**
         * The byte is sign-extended, so UNKNOW returns -1 rather than 255.
         */
        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * Linear search over the codes. A value with no match, including 255 because UNKNOW's
         * value() is -1, falls back to UNKNOW.
         */
        public static InverterStatus checkInverterStatus(int status){
            for(InverterStatus s : InverterStatus.values()){
                if(s.value() == status)
                    return s;
            }
            return UNKNOW;
        }
    }

    private enum CharacteristicType {
        POWER,
        DATA_INPUT,
        DATA_OUTPUT,
        TIME_SYNC,
        TIMER,
        CODE,
        VERSION,
        UNKNOW
    }

    /**
     * One pending GATT operation: the target characteristic, the bytes captured when it was
     * queued, and whether it is a write.
     */
    class RequestQueue {
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        boolean isWrite;

        RequestQueue(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite) {
            this.characteristic = characteristic;
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    /**
     * Runs on the Bluetooth stack's callback thread. It stores the GATT handle, fills the
     * characteristic fields and decodes incoming values into the outer device's state.
     */
    class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect the handle is stored before discovery starts, so requests queued by
            // onServicesDiscovered have a connection to go to. Requesting a high-priority
            // connection needs API 21 or later.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBLEDeviceGatt = gatt;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBLEDeviceGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // Reset so that a request left in flight by an earlier connection does not block
                // the new queue.
                isRead = false;
                mBLEDeviceGatt.discoverServices();
                LifeCycleCallbacks.get().setConnectedDevice(Device.this);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                mBLEDeviceGatt = null;
                // Locks the same monitor as the synchronized updateData, so the queue is not
                // cleared while a request is being added or taken.
                synchronized (Device.this) {
                    mQueue.clear();
                }
                isConnected = false;
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each known characteristic is stored and queued for a read. The software revision
            // from device info is queued too, which later triggers the firmware check.
            isConnected = true;
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d("test", "service " + service.getUuid().toString());
                if (service.getUuid().toString().toUpperCase().contains(DEVICE_INFO)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                            updateData(characteristic, false);
                        }
                    }
                }
                else if (service.getUuid().toString().contains(INVERTER_OUT_SERVICE) || service.getUuid().toString().contains(INVERTER_IN_SERVICE)) {
                    setConnected(true);
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        switch (checkCharacteristic(characteristic)) {
                            case POWER:
                                mPowerCharacteristic = characteristic;
                                break;
                            case DATA_OUTPUT:
                                mDataOutputCharacteristic = characteristic;
                                break;
                            case DATA_INPUT:
                                mDataInputCharacteristic = characteristic;
                                break;
                            case CODE:
                                mCodeCharacteristic = characteristic;
                                break;
                            case TIME_SYNC:
                                mTimeSyncCharacteristic = characteristic;

                                // Time sync frame: hour, minute, second, weekday with Monday as 1
                                // through Sunday as 7, then a checksum holding the low byte of
                                // their sum. For 14:05:30 on a Wednesday this is 14+5+30+3=52.
                                Calendar calendar = Calendar.getInstance();
                                byte values[] = new byte[5];
                                values[0] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                                values[1] = (byte) calendar.get(Calendar.MINUTE);
                                values[2] = (byte) calendar.get(Calendar.SECOND);
                                int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
                                switch (day_of_week) {
                                    case Calendar.MONDAY:
                                        values[3] = 1;
                                        break;
                                    case Calendar.TUESDAY:
                                        values[3] = 2;
                                        break;
                                    case Calendar.WEDNESDAY:
                                        values[3] = 3;
                                        break;
                                    case Calendar.THURSDAY:
                                        values[3] = 4;
                                        break;
                                    case Calendar.FRIDAY:
                                        values[3] = 5;
                                        break;
                                    case Calendar.SATURDAY:
                                        values[3] = 6;
                                        break;
                                    case Calendar.SUNDAY:
                                        values[3] = 7;
                                        break;
                                }
                                values[4] = (byte) ((values[0] + values[1] + values[2] + values[3]) & 0xFFFF);

                                mTimeSyncCharacteristic.setValue(values);
                                // Queued as a write at the head. The check below also queues a
                                // read of the same characteristic, which is sent after the write.
                                updateData(mTimeSyncCharacteristic, true);
                                break;
                            case TIMER:
                                mTimerCharacteristic = characteristic;
                                break;
                        }
                        // Called again here so that a characteristic outside the known types is
                        // never read.
                        if (checkCharacteristic(characteristic) != CharacteristicType.UNKNOW) {
                            updateData(characteristic, false);
                        }
                    }
                }
            }
        }

        private void updatePowerData(BluetoothGattCharacteristic characteristic) {
            int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            mConverterState = (state == 1);
            dataChange();
        }

        private void updateInputStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
        }

        /**
         * Decodes the output frame. The first byte selects the layout (1 or 2), and every field
         * after it is a 16-bit big-endian unsigned value. Voltages, current, frequency and power
         * are in tenths, for example bytes 0x08 0x98 give 2200, which is 220.0.
         */
        private void updateOutputStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            float value = 0;
            if (values.length != 0) {
                value = unsignedbyte(values[0]);

                if (value == 1) {
                    value = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]);
                    mStatus = InverterStatus.checkInverterStatus((int)value);
                    value = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]);
                    mInputVoltage = value / 10.0f;
                    value = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]);
                    mOutputVoltage = value / 10.0f;
                    value = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mOutputCurrent = value / 10.0f;
                    value = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                    mOutputFrequency = value / 10.0f;
                    value = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]);
                    mOutputPower = value / 10.0f;
                    mOutputPowerPercentage = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]);
                    mBatteryPercentage = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]);
                }
                else if (value == 2) {
                    value = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]);
                    mStatus = InverterStatus.checkInverterStatus((int)value);
                    value = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]);
                    mInputVoltage = value / 10.0f;
                    value = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]);
                    mOutputVoltage = value / 10.0f;
                    value = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mOutputCurrent = value / 10.0f;
                    value = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                    mOutputFrequency = value / 10.0f;
                    value = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]);
                    mOutputPower = value / 10.0f;
                    mOutputPowerPercentage = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]);
                }
                // Any non-empty frame triggers dataChange, even when the first byte matches
                // neither layout and no field was updated. An empty frame changes nothing and
                // notifies no one.
                dataChange();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String support_version = "";
            switch (checkCharacteristic(characteristic)) {
                case POWER:
                    updatePowerData(characteristic);
                    break;
                case DATA_OUTPUT:
                    updateOutputStatusData(characteristic);
                    break;
                case DATA_INPUT:
                    updateInputStatusData(characteristic);
                    break;
                case CODE:
                    String code = characteristic.getStringValue(0);
                    mDeviceCode = code;
                    dataChange();
                    break;
                case TIMER:
                    readTimers();
                    break;
                case VERSION:
                    String version = characteristic.getStringValue(0);
                    support_version = mContext.getString(R.string.firmware_version);
                    // Any difference from the firmware_version string resource counts as needing
                    // an update. Either way a broadcast goes out, carrying is_need_update as true
                    // or false.
                    if (!version.equals(support_version)) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_FIRMWARE_UPDATE);

                        intent.putExtra("is_need_update", true);
                        mContext.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_FIRMWARE_UPDATE);
                        intent.putExtra("is_need_update", false);
                        mContext.sendBroadcast(intent);
                    }
                    break;
            }
            isRead = false;
            updateData(null, false);
        }

        /**
         * Six bytes per timer: a flag byte with bit 7 for on-enable and bit 6 for off-enable, then
         * on hour, on minute, off hour, off minute and the repeat mask. A trailing partial group
         * is ignored.
         */
        private void readTimers() {
            byte[] values = mTimerCharacteristic.getValue();
            for(int i = 0; i < values.length / 6; i++) {
                boolean power_on = ((values[i * 6] & 0x80) == 0x80);
                boolean off_enable = ((values[i * 6] & 0x40) == 0x40);
                int on_hour = values[i * 6 + 1];
                int on_minute = values[i * 6 + 2];
                int off_hour = values[i * 6 + 3];
                int off_minute = values[i * 6 + 4];
                int repeats = values[i * 6 + 5];

                // Only hour and minute are set, so the date and the seconds come from the current
                // time.
                Calendar on_time = Calendar.getInstance();
                on_time.set(Calendar.HOUR_OF_DAY, on_hour);
                on_time.set(Calendar.MINUTE, on_minute);
                Calendar off_time = Calendar.getInstance();
                off_time.set(Calendar.HOUR_OF_DAY, off_hour);
                off_time.set(Calendar.MINUTE, off_minute);

                mTimerList[i].setTimer(on_time.getTime(), power_on, off_time.getTime(), off_enable, repeats);
            }
        }

        private int unsignedbyte(byte value) {
            return value & 0xFF;
        }

        /**
         * The first match wins, in the order listed. The software revision fragment is checked
         * last and maps to VERSION.
         */
        private CharacteristicType checkCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_ON_OFF_UUID)) {
                return CharacteristicType.POWER;
            } else if (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_TIME_SYNC_UUID)) {
                return CharacteristicType.TIME_SYNC;
            } else if (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_OUTPUT_DATA_UUID)) {
                return CharacteristicType.DATA_OUTPUT;
            } else if (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_INPUT_DATA_UUID)) {
                return CharacteristicType.DATA_INPUT;
            } else if (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_TIMER_UUID)) {
                return CharacteristicType.TIMER;
            } else if (characteristic.getUuid().toString().toUpperCase().contains(C_INVERTER_CODE_UUID)) {
                return CharacteristicType.CODE;
            } else if (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                return CharacteristicType.VERSION;
            }
            return CharacteristicType.UNKNOW;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            switch (checkCharacteristic(characteristic)) {
                case POWER:
                    updatePowerData(characteristic);
                    break;
                case DATA_OUTPUT:
                    updateOutputStatusData(characteristic);
                    break;
                case DATA_INPUT:
                    updateInputStatusData(characteristic);
                    break;
                case TIME_SYNC:

                    break;
                case TIMER:
                    Intent intent = new Intent();
                    intent.setAction("com.ralrolio.converter.timerupdate");
                    mContext.sendBroadcast(intent);
                    break;
            }

            isRead = false;
            updateData(null, false);
        }
    }
}
