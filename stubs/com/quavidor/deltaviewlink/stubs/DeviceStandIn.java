/*
 * Plays one device over Robolectric's Bluetooth shadows. The constructor registers `accept` as the
 * device's GATT connection interceptor. `accept` builds a service with write and notify
 * characteristics and wraps the app's callback, so connection changes reach the app only while
 * `inRange` (disconnects always do). Each write the app makes goes to `receive`, which decodes it
 * with the shared `Protocol` and `KEY`, picks the command by ordinal, then updates the public
 * fields or calls `reply`. `reply` encodes and posts the notification on the main looper, so
 * answers arrive only once that looper is idled. `advert` XORs bytes 6 to 10 with the key bytes at
 * 11 to 14 in turn.
 */
package com.quavidor.deltaviewlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.quavidor.deltaviewlink.protocol.Protocol;
import com.quavidor.deltaviewlink.ui.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * STAND-IN, not the real device: plays one battery charger or LED gauge on Robolectric's Bluetooth
 * shadows. It advertises the scan record the app parses, accepts the GATT link, decodes each
 * packet the app writes with the app's Protocol and answers from its own state below, which the
 * requests change. Whoever sets it up gives it its state and records.
 */
public class DeviceStandIn {
    public static final int CHARGER = 0x03, LED = 0x04, LED_18080 = 0x05;
    private static final String KEY = "12345678";
    private static final byte[] ADVERT_KEY = {0x5A, (byte) 0xC3, (byte) 0x96, 0x3C};

    public final int family;
    public final BluetoothDevice device;
    public String name;
    public String serial = "";
    public boolean streamed, serialized, calibrated;
    public int voltType = 12;
    public int version;          // firmware, e.g. 367
    public int productId;
    public int versionWord;      // major << 8 | minor, as the status reply reports it
    public int config;           // bit 0 name locked, bit 1 Rev M
    public int rssi = -60;
    public boolean inRange = true;

    // Charger status: centivolts, degrees, current, percent, state; aux: Ah replaced x 40, raw start
    // volts, minutes charging, raw AC volts, and the clock in seconds since 2016-01-01.
    public int voltCv, temperature, current, percent, state;
    public int ampsReplacedX40, startVoltRaw, minutesCharging, acRaw;
    public long clock;
    // LED gauge: illumination level 0..9, millivolts, signed current counts, calibration answer.
    public int level, voltMv, currentCounts, calibrationReading, calibrationError;

    public int offeredVersion;   // the firmware version the app last offered
    // Charger: 8-byte records. LED 18080: 16-byte cycle records read in two halves.
    public final List<byte[]> records = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Protocol protocol = new Protocol();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public DeviceStandIn(int family, String address, String name) {
        this.family = family;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The scan record: flags, the family block (its five payload bytes XORed with its key), the maker data. */
    public byte[] advert() {
        int flags = (streamed ? 0x01 : 0) | (serialized ? 0x02 : 0) | (voltType & 0x7C) | (calibrated ? 0x80 : 0);
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, (byte) family, 0x37, 0x73, (byte) flags, 0, 0,
                (byte) records.size(), (byte) (records.size() >> 8),
                ADVERT_KEY[0], ADVERT_KEY[1], ADVERT_KEY[2], ADVERT_KEY[3],
                0x07, (byte) 0xFF, (byte) family, 0x37, (byte) version, (byte) (version >> 8),
                (byte) productId, (byte) (productId >> 8)};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int j = 6; j < 11; j++) {
            r[j] ^= r[11 + (j % 4)];
        }
        return r;
    }

    /** Shows the device to every running scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, rssi, advert());
        }
    }

    /** The device goes out of range: the link drops and reconnections go unanswered until it is back. */
    public void dropLink() {
        inRange = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (inRange || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    app.onConnectionStateChange(g, status, newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                app.onReadRemoteRssi(g, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
            }
        });
        if (inRange) {
            main.post(() -> shadow.notifyConnection(device.getAddress()));
        }
    }

    private synchronized void receive(byte[] bytes) {
        ArrayList<Byte> p = new ArrayList<>();
        for (byte b : bytes) {
            p.add(b);
        }
        if (!inRange || !protocol.DecodeData(p, KEY)) {
            return;
        }
        Protocol.Packett command = Protocol.Packett.values()[p.get(1) & 0xFF];
        switch (command) {
            case pTimeSyncWr: {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.clear();
                c.set(2000 + p.get(6), p.get(4) - 1, p.get(5), p.get(7), p.get(8), p.get(9));
                clock = c.getTimeInMillis() / 1000 - 1451606400L;
                break;
            }
            case pGetStatus:
                if (family == CHARGER) {
                    reply(command, voltCv, voltCv >> 8, temperature, current, current >> 8, percent, state, versionWord, versionWord >> 8);
                } else {
                    reply(command, versionWord, versionWord >> 8, state, voltMv, voltMv >> 8, currentCounts, currentCounts >> 8);
                }
                break;
            case pGetStatusAux:
                reply(command, ampsReplacedX40, ampsReplacedX40 >> 8, startVoltRaw, minutesCharging, minutesCharging >> 8,
                        acRaw, acRaw >> 8, (int) clock, (int) (clock >> 8), (int) (clock >> 16), (int) (clock >> 24));
                break;
            case pGetLEDIllum:
                reply(command, level);
                break;
            case pGetKey: {
                int[] text = new int[Math.min(serial.length(), 14)];
                for (int i = 0; i < text.length; i++) {
                    text[i] = serial.charAt(i);
                }
                reply(command, text);
                break;
            }
            case pSetDeviceName: {
                StringBuilder text = new StringBuilder();
                for (int i = 2; i < 14 && p.get(i) != 0; i++) {
                    text.append((char) (p.get(i) & 0xFF));
                }
                name = text.toString();
                shadowOf(device).setName(name);
                break;
            }
            case pGetDeviceMiscConfig:
                reply(command, config);
                break;
            case pSetDeviceMiscConfig:
                config = (config & ~0x01) | (p.get(2) & 0x01);
                reply(command, config);
                break;
            case pSetControlDev:
                if (p.get(2) == 1) {
                    state = 2;  // Bulk: a charge profile has started
                }
                break;
            case pReadRecord: {
                int index = (p.get(2) & 0xFF) | (p.get(3) & 0xFF) << 8;
                int mode = p.get(4);
                int[] answer = {index, index >> 8, mode, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
                if (index < records.size()) {
                    for (int i = 0; i < 8; i++) {
                        answer[3 + i] = records.get(index)[(family == LED_18080 ? 8 * mode : 0) + i];
                    }
                }
                reply(command, answer);
                break;
            }
            case pInitStream:
                streamed = true;
                break;
            case pCalibrateCurrent:
                reply(command, calibrationReading, calibrationReading >> 8, calibrationError);
                break;
            case pAvailableVersion:
                offeredVersion = (p.get(3) & 0xFF) * 1000 + (p.get(2) & 0xFF);
                break;
            default:
                break;
        }
    }

    private void reply(Protocol.Packett command, int... payload) {
        ArrayList<Byte> p = new ArrayList<>();
        p.add((byte) 0);
        p.add((byte) command.ordinal());
        for (int b : payload) {
            p.add((byte) b);
        }
        protocol.EncodeData(p, KEY);
        final byte[] bytes = new byte[p.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = p.get(i);
        }
        main.post(() -> {
            notify.setValue(bytes);
            app.onCharacteristicChanged(gatt, notify);
        });
    }
}
