package com.ralrolio.digiinverter1.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralrolio.digiinverter1.module.Device;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for advertising inverters with the platform's BLE scanner. Each scan lasts SCAN_PERIOD;
 * every device seen for the first time in a scan is handed to the callback as a Device, and the
 * end of the scan is reported with onDiscoverFinish.
 */
public class DeviceDiscoverService {
    public static final long SCAN_PERIOD = 10000;

    public interface DiscoverCallback {
        void onDeviceDiscover(Device device);

        void onDeviceDisconnect(Device device);

        void onDiscoverFinish();
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mFoundAddresses = new HashSet<>();
    private DiscoverCallback mCallback;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (mCallback != null && mFoundAddresses.add(device.getAddress())) {
                mCallback.onDeviceDiscover(new Device(mContext, device));
            }
        }
    };

    private final Runnable mScanFinished = new Runnable() {
        @Override
        public void run() {
            DiscoverCallback callback = mCallback;
            stopDiscover();
            if (callback != null) {
                callback.onDiscoverFinish();
            }
        }
    };

    private DeviceDiscoverService(Context context) {
        mContext = context.getApplicationContext();
    }

    public static DeviceDiscoverService getDiscoverService(Context context) {
        return new DeviceDiscoverService(context);
    }

    /**
     * Starts a new scan period, ending any scan that is running.
     */
    public void startDiscover(DiscoverCallback callback) {
        stopDiscover();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null while Bluetooth is off.
        mScanner = manager.getAdapter().getBluetoothLeScanner();
        if (mScanner == null) {
            return;
        }
        mCallback = callback;
        mFoundAddresses.clear();
        mHandler.postDelayed(mScanFinished, SCAN_PERIOD);
        mScanner.startScan(mScanCallback);
    }

    public void stopDiscover() {
        mHandler.removeCallbacks(mScanFinished);
        mCallback = null;
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }
}
