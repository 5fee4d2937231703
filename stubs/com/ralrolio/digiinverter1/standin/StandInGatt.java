// Stand-in, not a real Bluetooth stack: the stand-in inverter's BluetoothGatt shadow for Robolectric.
package com.ralrolio.digiinverter1.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, not a real Bluetooth stack: the BluetoothGatt shadow of the stand-in inverter
 * (robolectric.properties names it). Robolectric's own shadow answers inside the call; this one
 * answers later on the main looper, as a real stack does, from the StandInInverter that owns the
 * device, and only while the link that it reported is up.
 */
@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private StandInInverter inverter;
    private boolean connected;
    /** The inverter's services in its own order; Robolectric's shadow keeps them in a set. */
    private List<BluetoothGattService> offered = new ArrayList<>();

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs the runnable later on the main looper, if the link is still up by then. */
    private void laterWhileUp(final Runnable runnable) {
        later(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    runnable.run();
                }
            }
        });
    }

    /** The inverter accepts this connection: connected is reported later. */
    void accept(StandInInverter owner) {
        inverter = owner;
        later(new Runnable() {
            @Override
            public void run() {
                connected = true;
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    public boolean isLinkUp() {
        return connected;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!connected) {
            return false;
        }
        if (offered.isEmpty()) {
            offered = inverter.services();
            for (BluetoothGattService service : offered) {
                addDiscoverableService(service);
            }
        }
        laterWhileUp(new Runnable() {
            @Override
            public void run() {
                StandInGatt.super.discoverServices();
            }
        });
        return true;
    }

    /** The discovered services, in the order that the inverter lists them. */
    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        List<BluetoothGattService> services = new ArrayList<>(offered);
        services.retainAll(super.getServices());
        return services;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!connected || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        laterWhileUp(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(inverter.read(characteristic.getUuid()));
                readIncomingCharacteristic(characteristic);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!connected) {
            return false;
        }
        final byte[] value = characteristic.getValue().clone();
        laterWhileUp(new Runnable() {
            @Override
            public void run() {
                inverter.write(StandInGatt.this, characteristic.getUuid(), value);
                characteristic.setValue(value);
                writeIncomingCharacteristic(characteristic);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!connected) {
            return false;
        }
        laterWhileUp(new Runnable() {
            @Override
            public void run() {
                inverter.subscribe(StandInGatt.this, descriptor.getCharacteristic());
                StandInGatt.super.writeDescriptor(descriptor);
            }
        });
        return true;
    }

    /** Sends a notification of the characteristic's new value, later. */
    void notifyChanged(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        laterWhileUp(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    /** The link drops at once; the app hears of it later, even after close(). */
    @Implementation
    @Override
    protected void disconnect() {
        hangUp();
    }

    void hangUp() {
        if (connected) {
            drop();
            final BluetoothGattCallback callback = getGattCallback();
            later(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    @Implementation
    @Override
    protected void close() {
        drop();
        super.close();
    }

    private void drop() {
        connected = false;
        if (inverter != null) {
            inverter.dropped(this);
        }
    }
}
