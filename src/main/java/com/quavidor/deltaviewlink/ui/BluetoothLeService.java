/*
 * Keeps one GATT connection and turns its callbacks into broadcasts for this app only. A connect
 * leads to service discovery. Discovery turns on notifications from the reply characteristic and
 * sends the packets queued in the meantime. Each notification then goes out as
 * ACTION_DATA_AVAILABLE with the value in EXTRA_DATA. Callers bind through LocalBinder, call
 * connect, then writePacket. Writes made before discovery are held in mPending unless the state is
 * disconnected. mConnectionState, mBluetoothGatt and mPending are shared by the callers' thread
 * and the GATT callback thread, and close, which also runs on unbind, drops both the link and the
 * queue.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds the GATT link to one device. Connection changes and the device's notifications reach
 * MainActivity as broadcasts.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Each action is sent with setPackage, so only receivers in this app get it; MainActivity
     * registers for all four.
     */
    public final static String ACTION_GATT_CONNECTED = "com.quavidor.deltaviewlink.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.quavidor.deltaviewlink.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.quavidor.deltaviewlink.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.quavidor.deltaviewlink.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.quavidor.deltaviewlink.EXTRA_DATA";

    // The device's service, the characteristic the app writes its packets to, the one the device
    // notifies its replies on, and that one's client configuration descriptor.
    public final static UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Status of the last connection callback (133 is BluetoothGatt.GATT_ERROR) and the last RSSI read.
    static int mStatus;
    static int RSSI;

    /**
     * connect sets this to CONNECTING before the link is up, so writePacket queues packets instead
     * of dropping them; only DISCONNECTED makes it drop them.
     */
    int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    // Packets the screens write while the link comes up; they go out once the services are found.
    private final ArrayList<byte[]> mPending = new ArrayList<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored for every state change, including states that are neither connected nor
            // disconnected.
            mStatus = status;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery must finish before writePacket can find the service, so packets stay
                // queued until onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Queued packets are kept here and only close clears them; writePacket adds no
                // more while the state is DISCONNECTED.
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // On failure nothing is broadcast and the queue is not flushed, so the screens never
            // see ACTION_GATT_SERVICES_DISCOVERED for this link.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Turning notification on locally only routes the values to onCharacteristicChanged;
            // writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the
            // device to send them.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            synchronized (mPending) {
                // writePacket finds the service now, so it writes each packet instead of adding it
                // back to the list being looped over; the lock keeps close or a queuing writer
                // from changing the list mid-loop.
                for (byte[] packet : mPending) {
                    writePacket(packet);
                }
                mPending.clear();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic's current value goes out as EXTRA_DATA, one broadcast per
            // notification.
            broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            RSSI = rssi;
        }
    };

    private void broadcastUpdate(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /**
     * Gives clients in the same process the service object itself; onBind returns the one shared
     * instance.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the link and clears queued packets, so a later connect builds a new
        // GATT client.
        close();
        return super.onUnbind(intent);
    }

    // Connects to the device at this address, reusing the link of the last one.
    public boolean connect(String address) {
        // Returns false only when there is no adapter or no address; true means the attempt began,
        // not that the device is connected. A repeat of the last address with the client still
        // open reconnects that client; any other address closes the old client first.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        close();
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Keeps the client open, so connect with the same address can reconnect it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        synchronized (mPending) {
            mPending.clear();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The result comes back through onReadRemoteRssi into RSSI.
     */
    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    // Writes one 20-byte packet to the device.
    public boolean writePacket(byte[] packet) {
        // Without a discovered service the packet is queued while the state is connecting or
        // connected, and false is returned either way; otherwise the result is that of
        // writeCharacteristic.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
        if (service == null) {
            if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mPending) {
                    mPending.add(packet);
                }
            }
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        characteristic.setValue(packet);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
