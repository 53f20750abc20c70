/*
 * Scans for BLE devices while in front and lists each address once. On a tap it copies the
 * device's facts into the screens' static fields, clears the shared record lists, connects through
 * the bound BluetoothLeService and opens a screen chosen by the device's kind. Screens call the
 * static command helpers, which build a packet of a zero byte, the command ordinal and the
 * payload, encode it with KEY and hand it to writePacket. Replies arrive as ACTION_DATA_AVAILABLE
 * at mGattUpdateReceiver, are decoded in place and filed by command into the static Values lists,
 * device flags, Database.DVContainer or an ACTION_RECORD_RECIEVED broadcast. Once services are
 * found, the receiver sends the requests that fill the serial and lock fields.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the devices found by a BLE scan and holds the one link to the device that is tapped: it
 * sends the packets the screens ask for and files the replies where the screens read them.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Sent with setPackage for each decoded record reply; it carries RECORD_INDEX and either
     * RECORD_DATA or, for an LED18080 device, RECORD_DATA_LOW or RECORD_DATA_HIGH.
     */
    public static final String ACTION_RECORD_RECIEVED = "com.quavidor.deltaviewlink.ACTION_RECORD_RECIEVED";
    public static final String RECORD_DATA = "RECORD_DATA";
    public static final String RECORD_DATA_LOW = "RECORD_DATA_LOW";
    public static final String RECORD_DATA_HIGH = "RECORD_DATA_HIGH";
    public static final String RECORD_INDEX = "RECORD_INDEX";

    // The key both sides encode the packets with.
    private static final String KEY = "12345678";
    private static final Protocol protocol = new Protocol();

    /**
     * Set when the bind completes and cleared on service disconnect or onDestroy; while it is
     * null, send drops every packet.
     */
    static BluetoothLeService mBluetoothLeService;
    static boolean mConnected = false;
    static SelectedDevice selectedDevice;
    static int AppVersionCode;
    // The newest charger firmware the app knows, as major * 1000 + minor.
    static int FileVersion = 3067;
    static boolean hasNew = false;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * mDevices and mRows stay parallel with one entry each per address, so a list position picks
     * the matching device in mDevices.
     */
    private final ArrayList<SelectedDevice> mDevices = new ArrayList<>();
    private final ArrayList<Map<String, String>> mRows = new ArrayList<>();
    private SimpleAdapter mDeviceAdapter;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan record is copied into boxed bytes on the scan callback's thread, before the
            // post, because SelectedDevice takes a Byte[].
            final Byte[] record = new Byte[scanRecord.length];
            for (int i = 0; i < scanRecord.length; i++) {
                record[i] = scanRecord[i];
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, so the duplicate check and both adds see one
                    // consistent list; a later advert from an address already listed is ignored,
                    // even if its name changed.
                    for (SelectedDevice known : mDevices) {
                        if (known.getBluetoothDevice().getAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    mDevices.add(new SelectedDevice(device, record));
                    Map<String, String> row = new HashMap<>();
                    row.put("name", device.getName() == null ? "Unknown device" : device.getName());
                    row.put("address", device.getAddress());
                    mRows.add(row);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // A connect does not mean the device can be written yet; writes wait for service
                // discovery, handled below.
                mConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Sets the device's clock and reads its serial and lock / Rev M config, which the screens show and use.
                ArrayList<Byte> packet = packet(Protocol.Packett.pTimeSyncWr);
                StatActivity.AppendTimeSync(packet);
                send(packet);
                // Asks for slot 1; the reply comes back as pGetKey and fills the serial fields.
                appBLEReadDeviceKey(1);
                GetDeviceMiscConfig();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                onReply(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // If the package is not found, AppVersionCode keeps its previous value, 0 at first.
            AppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDeviceAdapter = new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(mDeviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDevice(mDevices.get(position));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // Registered for the whole life of the activity, not just while it is resumed, so replies
        // keep being filed while a device's screen is in front.
        registerReceiver(mGattUpdateReceiver, filter);
        // BIND_AUTO_CREATE starts the service if needed; mBluetoothLeService is set later, in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning runs only while this list is in front; openDevice also stops it before
        // connecting.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        // When no other client is bound, the service's onUnbind then closes the GATT client.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Hands the tapped device to the screens, connects to it and opens the screen for its kind.
    void openDevice(SelectedDevice device) {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        selectedDevice = device;
        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();

        FakeActivity.EXTRAS_DEVICE_NAME = RealTimeActivity.EXTRAS_DEVICE_NAME = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
        FakeActivity.EXTRAS_DEVICE_ADDRESS = RealTimeActivity.EXTRAS_DEVICE_ADDRESS = bluetoothDevice.getAddress();
        FakeActivity.EXTRAS_DEVICE_VERSION = RealTimeActivity.EXTRAS_DEVICE_VERSION = device.getVersionNo();
        FakeActivity.EXTRAS_DEVICE_PRODUCTID = RealTimeActivity.EXTRAS_DEVICE_PRODUCTID = device.getProductID();
        FakeActivity.EXTRAS_DEVICE_RECORD_NUM = RealTimeActivity.EXTRAS_DEVICE_RECORD_NUM = device.getRecordNo();
        FakeActivity.EXTRAS_DEVICE_VOLT_TYPE = RealTimeActivity.EXTRAS_DEVICE_VOLT_TYPE = device.getType();
        FakeActivity.EXTRAS_DEVICE_SERL = RealTimeActivity.EXTRAS_DEVICE_SERL = device.isSerialized();
        FakeActivity.EXTRAS_DEVICE_STRM = RealTimeActivity.EXTRAS_DEVICE_STRM = device.isStreamed();
        FakeActivity.EXTRAS_DEVICE_CALI = RealTimeActivity.EXTRAS_DEVICE_CALI = device.isCalibrated();
        FakeActivity.EXTRAS_DEVICE_LED = RealTimeActivity.EXTRAS_DEVICE_LED = device.isLED();
        FakeActivity.EXTRAS_DEVICE_LED_18080 = RealTimeActivity.EXTRAS_DEVICE_LED_18080 = device.isLED18080();
        // Serial, lock and Rev M start at defaults on each open and are filled in later by the
        // pGetKey and misc-config replies.
        FakeActivity.EXTRAS_DEVICE_SERIAL = RealTimeActivity.EXTRAS_DEVICE_SERIAL = "";
        FakeActivity.EXTRAS_DEVICE_LOCKED = RealTimeActivity.EXTRAS_DEVICE_LOCKED = false;
        FakeActivity.EXTRAS_DEVICE_REV_M = RealTimeActivity.EXTRAS_DEVICE_REV_M = false;

        // The screens get the SelectedDevice's own lists, so status replies written into Values
        // land in that device object.
        FakeActivity.Values = RealTimeActivity.Values = device.FakeActivityValues;
        LEDDispActivity.Values = device.LedDispActivityValues;

        // New lists, so records of a device opened earlier never show; onReply appends to
        // DVContainer from index 0 again.
        Database.Container = new ArrayList<byte[]>();
        Database.mLeRecordListAdapter = new ArrayList<byte[]>();
        Database.DVContainer = new ArrayList<byte[]>();
        Database.mDVLeRecordListAdapter = new ArrayList<byte[]>();

        // connect returns before the link is up; packets the new screen sends in the meantime are
        // queued by the service.
        mBluetoothLeService.connect(bluetoothDevice.getAddress());

        Class<?> screen;
        // Checks run in this order, so an LED flag wins over the others and streamed plus
        // serialized beats either one alone. For example, streamed only opens DeltaViewActivity,
        // serialized only opens ActivateActivity, and neither opens RealTimeActivity.
        if (device.isLED() || device.isLED18080()) {
            screen = LEDDispActivity.class;
        } else if (device.isStreamed() && device.isSerialized()) {
            screen = OptionActivity.class;
        } else if (device.isStreamed()) {
            screen = DeltaViewActivity.class;
        } else if (device.isSerialized()) {
            screen = ActivateActivity.class;
        } else {
            screen = RealTimeActivity.class;
        }
        startActivityForResult(new Intent(this, screen), 1);
    }

    // Files a decoded reply of the device where the screens read it.
    private void onReply(byte[] data) {
        // The reply is boxed into a list because DecodeData takes an ArrayList<Byte>; it decodes
        // the list in place before fields are read by offset.
        ArrayList<Byte> p = new ArrayList<>();
        for (byte b : data) {
            p.add(b);
        }
        Protocol.Packett[] commands = Protocol.Packett.values();
        // A reply that fails to decode, or whose byte 1 is not a known command ordinal, is
        // dropped; & 0xFF reads byte 1 as 0 to 255 so a high value never indexes as negative.
        if (!protocol.DecodeData(p, KEY) || (p.get(1) & 0xFF) >= commands.length) {
            return;
        }
        // LED and LED18080 devices keep their status in LEDDispActivity.Values and the others in
        // FakeActivity.Values, each at fixed slots.
        boolean led = selectedDevice.isLED() || selectedDevice.isLED18080();
        switch (commands[p.get(1) & 0xFF]) {
            case pGetStatus:
                if (led) {
                    LEDDispActivity.Values.set(1, StatActivity.memcpy(p, 2, 2));
                    LEDDispActivity.Values.set(4, StatActivity.memcpy(p, 4, 1));
                    LEDDispActivity.Values.set(6, StatActivity.memcpy(p, 5, 2));
                    // The cast to short makes this two-byte field signed: a raw 65535 is stored as
                    // -1.
                    LEDDispActivity.Values.set(7, (int) (short) StatActivity.memcpy(p, 7, 2));
                } else {
                    FakeActivity.Values.set(0, StatActivity.memcpy(p, 2, 2));
                    FakeActivity.Values.set(1, StatActivity.memcpy(p, 4, 1));
                    FakeActivity.Values.set(2, StatActivity.memcpy(p, 5, 2));
                    FakeActivity.Values.set(3, StatActivity.memcpy(p, 7, 1));
                    FakeActivity.Values.set(4, StatActivity.memcpy(p, 8, 1));
                    FakeActivity.Values.set(5, StatActivity.memcpy(p, 9, 2));
                }
                break;
            case pGetStatusAux:
                FakeActivity.Values.set(6, StatActivity.memcpy(p, 2, 2));
                FakeActivity.Values.set(8, StatActivity.memcpy(p, 4, 1));
                FakeActivity.Values.set(9, StatActivity.memcpy(p, 5, 2));
                FakeActivity.Values.set(10, StatActivity.memcpy(p, 7, 2));
                // The mask keeps the four-byte time unsigned in a long, so a raw -1 becomes
                // 4294967295.
                StatusCustomList.DEVICE_TIME = StatActivity.memcpy(p, 9, 4) & 0xFFFFFFFFL;
                break;
            case pGetLEDIllum:
                LEDDispActivity.Values.set(0, StatActivity.memcpy(p, 2, 1));
                break;
            case pGetKey:
                String serial = RecordActivity.StringFromArray(p, 2);
                FakeActivity.EXTRAS_DEVICE_SERIAL = RealTimeActivity.EXTRAS_DEVICE_SERIAL = serial;
                selectedDevice.setSerialNumber(serial);
                break;
            case pGetDeviceMiscConfig:
            case pSetDeviceMiscConfig:
                int config = StatActivity.memcpy(p, 2, 1);
                // Bit 0 is the lock and bit 1 is Rev M: a config of 1 gives locked only, and 3
                // gives both. A set reply is filed the same way, so these fields follow a lock
                // change.
                FakeActivity.EXTRAS_DEVICE_LOCKED = RealTimeActivity.EXTRAS_DEVICE_LOCKED = (config & 0x01) != 0;
                FakeActivity.EXTRAS_DEVICE_REV_M = RealTimeActivity.EXTRAS_DEVICE_REV_M = (config & 0x02) != 0;
                selectedDevice.setFakeActivityRevM(FakeActivity.EXTRAS_DEVICE_REV_M);
                break;
            case pReadRecord:
                // Layout: index in bytes 2 and 3, half in byte 4, then RECORD_LENGTH record bytes
                // from byte 5.
                int index = StatActivity.memcpy(p, 2, 2);
                byte[] record = new byte[StatActivity.RECORD_LENGTH];
                for (int i = 0; i < record.length; i++) {
                    record[i] = p.get(5 + i);
                }
                Intent intent = new Intent(ACTION_RECORD_RECIEVED).setPackage(getPackageName());
                intent.putExtra(RECORD_INDEX, index);
                if (selectedDevice.isLED18080()) {
                    // The half byte is compared with RecordHigh's ordinal; any other value is
                    // filed as the low half.
                    boolean high = StatActivity.memcpy(p, 4, 1) == Database.RecordReadMode.RecordHigh.ordinal();
                    intent.putExtra(high ? RECORD_DATA_HIGH : RECORD_DATA_LOW, record);
                } else {
                    intent.putExtra(RECORD_DATA, record);
                    // Only the next expected index is appended, so records enter DVContainer in
                    // order: with 3 stored, index 3 is added, while a repeat of 3 or an early 5 is
                    // not. The broadcast goes out for every record either way.
                    if (index == Database.DVContainer.size()) {
                        Database.DVContainer.add(record);
                    }
                }
                sendBroadcast(intent);
                break;
            case pCalibrateCurrent:
                LEDDispActivity.currentCalValue = StatActivity.memcpy(p, 2, 2);
                LEDDispActivity.ERR_CODE = StatActivity.memcpy(p, 4, 1);
                // Set last, after the value and the error code, as the sign that a calibration
                // reply has arrived.
                LEDDispActivity.FeedBack = true;
                break;
            default:
                break;
        }
    }

    /**
     * Byte 0 is always 0 before encoding and byte 1 is the command's ordinal; each payload int
     * keeps only its low 8 bits, so 300 becomes 44.
     */
    private static ArrayList<Byte> packet(Protocol.Packett command, int... payload) {
        ArrayList<Byte> packet = new ArrayList<>();
        packet.add((byte) 0);
        packet.add((byte) command.ordinal());
        for (int b : payload) {
            packet.add((byte) b);
        }
        return packet;
    }

    // Encodes the packet and writes it to the connected device.
    private static synchronized void send(ArrayList<Byte> packet) {
        // send is synchronized on the class, so packets from different threads are encoded and
        // written one at a time; a packet is dropped without error when the service is unbound or
        // encoding fails.
        if (mBluetoothLeService == null || !protocol.EncodeData(packet, KEY)) {
            return;
        }
        byte[] bytes = new byte[packet.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = packet.get(i);
        }
        mBluetoothLeService.writePacket(bytes);
    }

    static void appGetStatusCommand() {
        send(packet(Protocol.Packett.pGetStatus));
    }

    static void appGetStatusAuxCommand() {
        send(packet(Protocol.Packett.pGetStatusAux));
    }

    static void appBLEGetDeviceIllumination() {
        send(packet(Protocol.Packett.pGetLEDIllum));
    }

    static void appBLEReadDeviceKey(int slot) {
        send(packet(Protocol.Packett.pGetKey, slot));
    }

    // The device keeps at most 12 characters of its name.
    static void appBLESetDeviceName(String name) {
        ArrayList<Byte> packet = packet(Protocol.Packett.pSetDeviceName);
        for (int i = 0; i < name.length() && i < 12; i++) {
            // Each character keeps only its low 8 bits.
            packet.add((byte) name.charAt(i));
        }
        send(packet);
    }

    static void GetDeviceMiscConfig() {
        send(packet(Protocol.Packett.pGetDeviceMiscConfig));
    }

    // 1 locks renaming, 0 unlocks it.
    static void SetDeviceMiscConfig(int config) {
        send(packet(Protocol.Packett.pSetDeviceMiscConfig, config));
    }

    // 1 starts a charge profile.
    static void SetControlDev(int value) {
        send(packet(Protocol.Packett.pSetControlDev, value));
    }

    // A record is read as its low half; the charger's records have no other.
    static void appReadRecordCommand(int index) {
        appReadCycleCommand(index, Database.RecordReadMode.RecordLow.ordinal());
    }

    static void appReadCycleCommand(int index, int mode) {
        // The index goes low byte first, so 300 is sent as 44 then 1, followed by the mode.
        send(packet(Protocol.Packett.pReadRecord, index, index >> 8, mode));
    }

    // Turns the device's DeltaView streaming on.
    static void appGetAllRecords() {
        send(packet(Protocol.Packett.pInitStream));
    }

    static void appSendCalibrateCurrentCommand() {
        send(packet(Protocol.Packett.pCalibrateCurrent));
    }

    static void bleSendAvailableVersion(int version) {
        // FileVersion 3067 is sent as 67 then 3, followed by the time-sync bytes that StatActivity
        // appends.
        ArrayList<Byte> packet = packet(Protocol.Packett.pAvailableVersion, version % 1000, version / 1000);
        StatActivity.AppendTimeSync(packet);
        send(packet);
    }
}
