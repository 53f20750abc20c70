/*
 * Shows four bar charts (starting voltage, charge terminations, charge length and fault codes)
 * whose bin counts and labels come as ints and strings in the launching Intent's extras, looked up
 * through Keys_String indexed by Keys ordinals. LeRecordListAdapter draws one chart per list
 * position 0 to 3 in getView. While the screen is resumed, runnable checks the shared Bluetooth LE
 * link in MainActivity every second and starts a background reconnect attempt when it is lost.
 * onPause stops that loop and schedules ConnectionRunnable on the static ConnectionHandler to
 * disconnect, and onResume cancels it if it is still pending. Static helpers keep an in-order
 * sequence of 8-byte records in Database.Container, and the c-prefixed methods decode bit fields
 * from records in Database.mLeRecordListAdapter.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class StatActivity extends AppCompatActivity {
    static final String DELTA_VIEW_SIGNATURE = "PCSDVLVD";

    /**
     * Display density read in onCreate, a scale factor such as 2.0 on a screen with twice the
     * baseline pixel density.
     */
    float SCALE;

    static int EXTRA_BYTE_NUM = 80;
    /**
     * Length in bytes of one record: CheckDataValid stores only arrays of exactly this length,
     * isRecordValid accepts only them, and CheckRecordEmpty reads this many bytes.
     */
    static int RECORD_LENGTH = 8;
    /**
     * Upper bound on the index CheckDataValid accepts; the check is inclusive, so indices 0
     * through 200 can be stored.
     */
    static int RECORD_NUMBER = 200;
    static int RECORD_BYTE_OFFSET = 5;
    static int RECORD_WAIT_TIMEOUT = 30000;
    static int PERCENT_RETURN_TOLERANCE = 50;

    ListView list;
    boolean GOING = false;
    private static final String TAG = "StatActivity";

    private LeRecordListAdapter ReadingAdapter;

    int indicator = 0;
    int TEXT_TIMER = 700;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread; it
     * runs the once-a-second connection check in runnable.
     */
    Handler mHandler = new Handler();

    /**
     * Set true in onPause and cleared in onResume.
     */
    boolean ExitPage = false;
    boolean ChangeName = false;
    /**
     * One entry per chart; only the count of four matters, since getView picks a chart by position
     * and never reads these strings.
     */
    String items[] = {"","","",""};
    /**
     * Extra keys read from mBundle; an entry is found as Keys_String[key.ordinal()], so this array
     * and the Keys enum must list the same 35 names in the same order, and a new key has to be
     * added at the same position in both.
     */
    public static final String[] Keys_String = {
            "VOLTAGE_BIN_0",
            "VOLTAGE_BIN_1",
            "VOLTAGE_BIN_2",
            "VOLTAGE_TEXT_BIN_0",
            "VOLTAGE_TEXT_BIN_1",
            "VOLTAGE_TEXT_BIN_2",
            "VOLTAGE_SUM",
            "VOLTAGE_COUNT",
            "TERMINATION_BIN_0",
            "TERMINATION_BIN_1",
            "TERMINATION_BIN_2",
            "TERMINATION_BIN_3",
            "TERMINATION_COUNT",
            "TERMINATION_TEXT_BIN_0",
            "TERMINATION_TEXT_BIN_1",
            "TERMINATION_TEXT_BIN_2",
            "TERMINATION_TEXT_BIN_3",
            "DURATION_BIN_0",
            "DURATION_BIN_1",
            "DURATION_BIN_2",
            "DURATION_BIN_3",
            "DURATION_COUNT",
            "DURATION_TEXT_BIN_0",
            "DURATION_TEXT_BIN_1",
            "DURATION_TEXT_BIN_2",
            "DURATION_TEXT_BIN_3",
            "FAULT_BIN_0",
            "FAULT_BIN_1",
            "FAULT_BIN_2",
            "FAULT_BIN_3",
            "FAULT_COUNT",
            "FAULT_TEXT_BIN_0",
            "FAULT_TEXT_BIN_1",
            "FAULT_TEXT_BIN_2",
            "FAULT_TEXT_BIN_3"
    };

    public enum Colors
    {
        Red, Yellow, Green;

    }
    /**
     * Only ordinal() of these constants is used, as an index into Keys_String, so reordering them
     * without reordering Keys_String makes getView read the wrong extras.
     */
    public enum Keys
    {
        VOLTAGE_BIN_0,
        VOLTAGE_BIN_1,
        VOLTAGE_BIN_2,
        VOLTAGE_TEXT_BIN_0,
        VOLTAGE_TEXT_BIN_1,
        VOLTAGE_TEXT_BIN_2,
        VOLTAGE_SUM,
        VOLTAGE_COUNT,
        TERMINATION_BIN_0,
        TERMINATION_BIN_1,
        TERMINATION_BIN_2,
        TERMINATION_BIN_3,
        TERMINATION_COUNT,
        TERMINATION_TEXT_BIN_0,
        TERMINATION_TEXT_BIN_1,
        TERMINATION_TEXT_BIN_2,
        TERMINATION_TEXT_BIN_3,
        DURATION_BIN_0,
        DURATION_BIN_1,
        DURATION_BIN_2,
        DURATION_BIN_3,
        DURATION_COUNT,
        DURATION_TEXT_BIN_0,
        DURATION_TEXT_BIN_1,
        DURATION_TEXT_BIN_2,
        DURATION_TEXT_BIN_3,
        FAULT_BIN_0,
        FAULT_BIN_1,
        FAULT_BIN_2,
        FAULT_BIN_3,
        FAULT_COUNT,
        FAULT_TEXT_BIN_0,
        FAULT_TEXT_BIN_1,
        FAULT_TEXT_BIN_2,
        FAULT_TEXT_BIN_3
    }

    /**
     * Extras of the launching Intent; every chart in getView reads its counts and labels from
     * here.
     */
    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);
        SCALE =this.getResources().getDisplayMetrics().density;
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // The title comes from a static field on FakeActivity, not from the extras.
        ab.setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        // A device without the BLE feature only gets a toast; setup continues.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();

        }
        mBundle = getIntent().getExtras();
        // finish() does not return, so the remaining setup below still runs in this call.
        if (mBundle == null) {

            finish();
        }

        list = (ListView) findViewById (R.id.gridview);
        final android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // for back arrow
        // The adapter gets four placeholder items, which gives the list four rows.
        ReadingAdapter = new LeRecordListAdapter(this, items);
        list.setAdapter(ReadingAdapter);

    }

    // Stores the record when it is the next expected one; always reports false
    static boolean CheckDataValid(byte[] data, int i){
        // Logs whether the index matches the next free slot, both sizes and the container itself,
        // all under one tag.
        Log.i("CheckDataValidTag", "index == (Record_Container.size()): " + (i == Database.Container.size()));
        Log.i("CheckDataValidTag", "index size = " + i + " and Record_Container.size() = " + Database.Container.size());
        Log.i("CheckDataValidTag", "Record_Container: " + Database.Container);
        // A record is appended only when its index equals the current size of Database.Container,
        // so records must arrive in order from 0; a repeated or skipped index and any array not
        // exactly RECORD_LENGTH bytes long are dropped without notice. Example: with 3 records
        // stored, index 3 is added, while index 2 or 5 is ignored.
        if(i <= RECORD_NUMBER && i == Database.Container.size()) {
            if (data.length == RECORD_LENGTH) {
                Database.Container.add(data);
            }
        }
        return false;
    }
    // A record is empty when all of its bytes are 0xFF or all are 0x00
    static boolean CheckRecordEmpty(byte[] data, int i){
        // data must hold at least RECORD_LENGTH bytes, or the loops throw
        // ArrayIndexOutOfBoundsException; the index argument is not read.
        boolean allFF;
        int k;
        for(k=0, allFF = true; k<RECORD_LENGTH;k++){
            // & 0xFF turns the signed byte into 0 to 255 so it can be compared with 0xFF. The loop
            // stops at the first byte that is not 0xFF, and only then does the second loop test
            // for all zeros, so FF FF 00 ... and 00 01 ... both give false.
            if( (data[k] & 0xFF) != 0xFF){
                allFF = false;
                break;
            }
        }
        if(allFF == false)
        {
            for(k=0; k<RECORD_LENGTH;k++){
                if( (data[k] & 0xFF) != 0x00){
                    return false;
                }
            }
            return true;
        }
        return allFF;
    }
    /**
     * True only when index is below the size of Database.mLeRecordListAdapter and the record there
     * is exactly RECORD_LENGTH bytes long; the decoders all read through cGetBits, which calls
     * this, so an absent or short record decodes as 0.
     */
    boolean isRecordValid(int index) {
        boolean ret = false;
        if (index < Database.mLeRecordListAdapter.size()) {
            if(Database.mLeRecordListAdapter.get(index).length == RECORD_LENGTH){
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Returns one byte of record index ANDed with mask, or 0 when the record fails isRecordValid
     * or byteOffset is 3 or more, so only the first three bytes can be read. Java widens the byte
     * with its sign, but a mask of at most 0xFF clears those extra bits: a stored 0xF3 with mask
     * 0xF0 gives 0xF0, not a negative number.
     */
    int cGetBits(int index, int byteOffset, int mask) {
        int tmp = 0;
        if (isRecordValid(index)) {
            if (byteOffset < 3) {
                tmp = Database.mLeRecordListAdapter.get(index)[byteOffset] & mask;
            }
        }
        return tmp;
    }
    /**
     * Joins the low nibble of byte 0 and the high nibble of byte 1 of record 0 into one byte.
     * Example: bytes 0x12 and 0x34 give (0x02 << 4) | (0x30 >> 4) = 0x23.
     */
    public int cVersion(){
        int tmp = cGetBits(0, 0x00, 0x0F) << 4;
        tmp |= cGetBits(0, 0x01, 0xF0) >> 4;
        return tmp;
    }
    /**
     * Takes the low nibble of byte 1 of record 0 as bits 8 to 11 and the high nibble of byte 2 as
     * bits 0 to 3, so bits 4 to 7 of the result stay 0. Example: bytes 0x34 and 0x56 give 0x400 |
     * 0x5 = 0x405, which is 1029.
     */
    int cLifeTimeCyclesPerformed() {
        int tmp = cGetBits(0, 0x01, 0x0F) << 8;
        tmp |= cGetBits(0, 0x02, 0xF0) >> 4;
        return tmp;
    }
    /**
     * Bits 2 and 3 of byte 0 shifted down, giving 0 to 3. Example: byte 0x0C gives 3 and byte 0x05
     * gives 1.
     */
    public int cChargeFinishState(int i) {
        return cGetBits(i, 0x00, 0x0C) >> 2;
    }

    /**
     * The two-bit state always fits the four-entry array, and an invalid record reads as 0, which
     * maps to Bulk.
     */
    public String cChargeFinishStateString(int i) {
        String[] chargeStateArray = {"Bulk", "Absorption", "Finish", "Float"};
        return chargeStateArray[cChargeFinishState(i)];
    }
    /**
     * Maps a state number to a bracketed one-letter code or to its name, depending on bCode;
     * numbers of 4 or more give UNK.
     */
    String cChargeFinishStateHeader(int i, boolean bCode) {
        String[] codeName = {"[B]", "[A]", "[F]", "[N]"};
        String[] chargeStateArray = {"Bulk", "Absorption", "Finish", "Float"};
        String tmp = "UNK";
        if (i < codeName.length) {
            if (bCode) {
                tmp = codeName[i];
            } else {
                tmp = chargeStateArray[i];
            }
        }
        return tmp;
    }
    /**
     * Decodes the state of record i first and then formats it through cChargeFinishStateHeader.
     */
    String cChargeFinishStateString(int i, boolean bCode) {
        return cChargeFinishStateHeader(cChargeFinishState(i), bCode);
    }

    /**
     * The four fault flags are single bits 4 to 7 of byte 0 (0x10, 0x20, 0x40, 0x80); each test is
     * true when its bit is set.
     */
    boolean cFaultForming(int i) {
        return cGetBits(i, 0x00, 0x10) > 0;
    }

    boolean cFaultOverTemp(int i) {
        return cGetBits(i, 0x00, 0x20) > 0;
    }

    boolean cFaultBulkTimeout(int i) {
        return cGetBits(i, 0x00, 0x40) > 0;
    }

    boolean cFaultBulkDvDt(int i) {
        return cGetBits(i, 0x00, 0x80) > 0;
    }
    /**
     * Returns the four flag bits unshifted, so the result is a multiple of 16 from 0 to 240; for
     * example, forming plus over-temperature gives 0x30 = 48.
     */
    public int cFaultCode(int i) {
        return cGetBits(i, 0x00, 0xF0);
    }
    // battery type is held in the lowest 2 bits
    public int cBatteryType(int i) {
        return (cGetBits(i, 0x00, 0x03) & 0x03);
    }
    // includes undetected and unknown battery types
    public String cBatteryTypeString(int i) {
        // Values past the end of the array are clamped to its last entry. Example: type 1 gives
        // GEL.
        String[] battTypeArray = {"WET/AGM", "GEL", "CC", "UND", "UKN"};
        int battType = cBatteryType(i);
        if (battType >= battTypeArray.length) {
            battType = battTypeArray.length - 1;
        }
        return battTypeArray[battType];
    }
    // raw voltage value is shifted left by 2 before scaling
    public float cBattVoltage(int i) {
        // Example: raw byte 100 gives 400 * 2.67176 = 1068.704, and the largest raw value 255
        // gives 2725.1952.
        return (float) (cGetBits(i, 0x02, 0xFF)*4) * 2.67176f;
    }
    public float cChargeTimeHours(int i) {
        // Byte 1 of record i counted in quarter hours, so raw 10 gives 2.5. The whole byte is used
        // here, while cVersion and cLifeTimeCyclesPerformed read nibbles of byte 1 of record 0.
        return (float) cGetBits(i, 0x01, 0xFF)/4.0f;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow, enabled in onCreate, acts like the back button and the event
        // is consumed.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        GOING = false;
        final android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        // The title is refreshed from the static FakeActivity field on each resume.
        actionBar.setTitle(FakeActivity.EXTRAS_DEVICE_NAME);

        if(ExitPage)
        {
            ExitPage = false;

        }
        // ConnectionHandler and ConnectionRunnable are static, so this cancels a disconnect
        // scheduled by the onPause of any instance; coming back within Database.DISCONNECT_TIME_MS
        // keeps the link up.
        ConnectionHandler.removeCallbacks(ConnectionRunnable);
        // Starts the once-a-second connection check after 1000 ms; onPause removes it.
        mHandler.postDelayed(runnable,1000);
    }
    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    @Override
    protected void onPause() {

        super.onPause();

        GOING = false;
        ExitPage = true;
        // Stops the check loop, then arms the delayed disconnect that a later onResume can cancel.
        mHandler.removeCallbacks(runnable);
        ConnectionHandler.postDelayed(ConnectionRunnable, Database.DISCONNECT_TIME_MS);
    }
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
    }
    // Watches the connection every second and tries to reconnect when it is lost
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Status 133 counts as disconnected even while mConnected is true. While connected,
            // the check keeps StatusCustomList.CONNECTED true and re-posts itself every 1000 ms.
            if((MainActivity.mBluetoothLeService != null) && MainActivity.mConnected && (BluetoothLeService.mStatus != 133))
            {
                StatusCustomList.CONNECTED = true;
                mHandler.postDelayed(this, 1000);

            }
            else
            {
                StatusCustomList.CONNECTED = false;

                // The reconnect runs on a new thread so the waits below do not block the main
                // thread; in this branch the check is re-posted only through Database.repost once
                // the attempt ends.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int i = 0;
                        // The body runs once, as i goes from 0 to 1, so each lost connection gets
                        // a single connect call per check.
                        while(i < 1)
                        {
                            try {
                                if((MainActivity.mBluetoothLeService != null)
                                        && ((MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) || (BluetoothLeService.mStatus == 133)))
                                {
                                    // connect is called on the main thread; this background thread
                                    // only waits.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.mBluetoothLeService.connect(FakeActivity.EXTRAS_DEVICE_ADDRESS);
                                        }
                                    });
                                    // Polls up to 20 times at 200 ms, about 4 seconds in all, and
                                    // stops early once the state is STATE_CONNECTED.
                                    for(int k = 0; (k < 20) && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED); k++)
                                    {
                                        Thread.sleep(200);
                                    }
                                }

                                i++;
                            }
                            catch(Exception e)
                            {
                                // An exception, such as an interrupt during sleep or a service
                                // that has become null, ends the attempt and falls through to the
                                // result check below.
                                break;
                            }
                        }

                        // Success passes runnable back to Database.repost with a 1000 ms delay;
                        // failure shows a toast and uses 5000 ms, spacing retries further apart.
                        if((MainActivity.mBluetoothLeService != null) && (MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) && (BluetoothLeService.mStatus != 133))
                        {

                            Database.repost(StatActivity.this, mHandler, runnable, 1000);

                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(StatActivity.this, "Reconnection failed, retry later...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            Database.repost(StatActivity.this, mHandler, runnable, 5000);
                        }

                    }

                });
                mThread.start();
            }
        }

    };

    /**
     * Packs up to len bytes from offset into an int, lowest position in the lowest byte
     * (little-endian); positions past the end of data add nothing. Example: data {0x34, 0x12},
     * offset 0, len 2 gives 0x1234, and len 3 gives the same because the third byte is missing.
     */
    static int memcpy(ArrayList<Byte> data, int offset, int len) {
        int ret = 0;
        for (int i = 0; i < len; i++){
            if (offset + i < data.size()) {
                // & 0xFF keeps a negative byte such as 0xF0 from spreading sign bits into the
                // higher bytes.
                ret |= ((int) data.get(offset + i) & 0xFF) << (8 * i);
            }
        }
        return ret;
    }
    /**
     * One step of a 48-bit linear congruential generator with the multiplier and increment
     * java.util.Random uses; + binds tighter than &, so the mask applies to seed * multiplier +
     * 11, and the top bits of the 48-bit state are returned. seed is a value parameter, so the
     * caller's copy does not advance.
     */
    int randomNext(long seed, int bits) {
        return (int)((seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL) >>> (48 - bits));
    }
    /**
     * Returns a value from 0 to n - 1 derived only from seed and n, so the same pair always gives
     * the same result; n of 0 or less throws IllegalArgumentException.
     */
    public int nextInt(long seed, int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }

        // n & -n isolates the lowest set bit, which equals n only for powers of two; then the 31
        // random bits are scaled by n and the top bits kept. Example: n = 8 gives (8 * bits) >> 31
        // = bits >> 28, a value from 0 to 7.
        if ((n & -n) == n) {
            return (int)((n * (long)randomNext(seed, 31)) >> 31);
        }

        int bits, val;
        // For other n, a draw is rejected when bits - val + (n - 1) overflows to a negative value,
        // which happens only for draws in the top partial block of the 31-bit range; accepting
        // them would make small results slightly more likely.
        do {
            bits = randomNext(seed, 31);
            val = bits % n;
            // A rejected draw moves the seed on one step, so the next draw differs.
            seed = seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
        } while (bits - val + (n-1) < 0);
        return val;

    }
    static boolean isConnected = false;
    /**
     * Appends 8 bytes to CMD in this order: UTC offset in whole hours plus 1, a 0, month, day of
     * month, year modulo 100, hour of day 0 to 23, minute and second.
     */
    public static void AppendTimeSync(ArrayList<Byte> CMD)
    {


        long zoneoffset;
        // Two separate calendar instances are read; both use the default time zone, and their
        // times are taken a moment apart.
        Calendar CurrentTime = new GregorianCalendar();
        Calendar DateAndTime = Calendar.getInstance();
        zoneoffset = CurrentTime.getTimeZone().getRawOffset();
        // getRawOffset leaves out daylight saving and the division truncates toward zero, so +5:30
        // (19800000 ms) gives 5, sent as 6, and -5 hours gives -4, stored as byte 0xFC.
        CMD.add((byte)(((byte)(zoneoffset/3600/1000)) + 1));
        CMD.add((byte)0);

        // Calendar.MONTH counts from 0, so adding 1 sends 1 to 12.
        CMD.add((byte)(DateAndTime.get(Calendar.MONTH) + 1));
        CMD.add((byte)(DateAndTime.get(Calendar.DAY_OF_MONTH)));
        CMD.add((byte)(DateAndTime.get(Calendar.YEAR)%100));

        CMD.add((byte)(DateAndTime.get(Calendar.HOUR_OF_DAY)));
        CMD.add((byte)(DateAndTime.get(Calendar.MINUTE)));
        CMD.add((byte)(DateAndTime.get(Calendar.SECOND)));
    }
    /**
     * Static, so a disconnect posted by one StatActivity can be cancelled by the onResume of any
     * instance; it is bound to the looper of the thread that first initializes the class.
     */
    static Handler ConnectionHandler = new Handler();

    static Runnable ConnectionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Any exception, including the one thrown when the service is null, is printed and
                // swallowed.
                MainActivity.mBluetoothLeService.disconnect();

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    };

    /**
     * Holds the views of one chart row: a title, four label, value, bar and blank groups, and a
     * separator; getView fills one per inflated row.
     */
    static class ViewHolder{
        TextView Title;
        TextView label1;
        TextView label2;
        TextView label3;
        TextView label4;

        TextView Value1;
        TextView Value2;
        TextView Value3;
        TextView Value4;

        View Separator;

        LinearLayout linear1;
        LinearLayout linear2;
        LinearLayout linear3;
        LinearLayout linear4;

        FrameLayout bar1;
        FrameLayout bar2;
        FrameLayout bar3;
        FrameLayout bar4;

        View blank1;
        View blank2;
        View blank3;
        View blank4;

    }

    private class LeRecordListAdapter extends ArrayAdapter<String> {

        private final Activity context;
        private final LayoutInflater mInflator;




        /**
         * The items array sets the row count; the inflater comes from the enclosing activity.
         */
        public LeRecordListAdapter(Activity context, String[] items) {
            super(context,R.layout.listitem_param,items);
            this.context = context;
            mInflator = getLayoutInflater();


        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh grid_histo view is inflated on every call and the passed-in view is not
            // reused, so visibility changes made for one position, such as hiding the fourth group
            // for the voltage chart, never carry over to another.
            view = mInflator.inflate(R.layout.grid_histo, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            // The holder is stored as the view's tag and read straight back below; both references
            // point to the same object.
            viewHolder.Title = (TextView) view.findViewById(R.id.graph_title);

            viewHolder.label1 = (TextView) view.findViewById(R.id.label1);
            viewHolder.label2 = (TextView) view.findViewById(R.id.label2);
            viewHolder.label3 = (TextView) view.findViewById(R.id.label3);
            viewHolder.label4 = (TextView) view.findViewById(R.id.label4);

            viewHolder.bar1 = (FrameLayout) view.findViewById(R.id.bar1);
            viewHolder.bar2 = (FrameLayout) view.findViewById(R.id.bar2);
            viewHolder.bar3 = (FrameLayout) view.findViewById(R.id.bar3);
            viewHolder.bar4 = (FrameLayout) view.findViewById(R.id.bar4);

            viewHolder.Value1 = (TextView) view.findViewById(R.id.value1);
            viewHolder.Value2 = (TextView) view.findViewById(R.id.value2);
            viewHolder.Value3 = (TextView) view.findViewById(R.id.value3);
            viewHolder.Value4 = (TextView) view.findViewById(R.id.value4);

            viewHolder.linear1 = (LinearLayout) view.findViewById(R.id.ll1);
            viewHolder.linear2 = (LinearLayout) view.findViewById(R.id.ll2);
            viewHolder.linear3 = (LinearLayout) view.findViewById(R.id.ll3);
            viewHolder.linear4 = (LinearLayout) view.findViewById(R.id.ll4);

            viewHolder.blank1 = view.findViewById(R.id.bar11);
            viewHolder.blank2 = view.findViewById(R.id.bar22);
            viewHolder.blank3 = view.findViewById(R.id.bar33);
            viewHolder.blank4 = view.findViewById(R.id.bar44);

            viewHolder.Separator = view.findViewById(R.id.seperator_view);

            view.setTag(viewHolder);

            int Value1, Value2, Value3, Value4;
            int maxvalue;
            // fill data
            final ViewHolder holder = (ViewHolder) view.getTag();

            switch(position){
                case 0:
                    Value1 = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]);
                    Value2 = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]);
                    Value3 = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]);
                    maxvalue = 1;

                    // maxvalue starts at 1, so zero or negative counts never become the maximum and an
                    // all-zero chart gives every bar weight 0.
                    if(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]) > 0){
                        maxvalue = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]);
                    }
                    // A later bin replaces the maximum only when strictly larger. Example: counts
                    // 3, 6, 0 give a maximum of 6.
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]);
                    }

                    holder.Title.setText("Starting Voltage (Volts)");
                    holder.label1.setText(mBundle.getString(Keys_String[Keys.VOLTAGE_TEXT_BIN_0.ordinal()]));
                    holder.label2.setText(mBundle.getString(Keys_String[Keys.VOLTAGE_TEXT_BIN_1.ordinal()]));
                    holder.label3.setText(mBundle.getString(Keys_String[Keys.VOLTAGE_TEXT_BIN_2.ordinal()]));

                    // A zero count shows as empty text instead of 0.
                    holder.Value1.setText(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]));
                    holder.Value2.setText(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]));
                    holder.Value3.setText(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]));
                    // The voltage chart has three bins, so the fourth group and the separator are
                    // hidden.
                    holder.linear4.setVisibility(View.GONE);
                    holder.Separator.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)holder.bar1.getLayoutParams();
                    // value is this bin's share of the largest bin, from 0 to 1.
                    float value = (float)mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]) / (float)maxvalue;
                    // The weight is value / (1 - value); beside a sibling of weight 1 in the same
                    // row, that gives the bar the fraction value of the space. A value of exactly
                    // 1 would divide by zero, so the largest bin gets 100 instead. Example with
                    // counts 3, 6, 0: weights 1, 100 and 0.
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar1.setLayoutParams(params1);
                    // Voltage bars are red, yellow and green from first to third.
                    holder.bar1.setBackgroundResource(R.drawable.red_bar);

                    params1 = (LinearLayout.LayoutParams)holder.bar2.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar2.setLayoutParams(params1);
                    holder.bar2.setBackgroundResource(R.drawable.yellow);

                    params1 = (LinearLayout.LayoutParams)holder.bar3.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar3.setLayoutParams(params1);
                    holder.bar3.setBackgroundResource(R.drawable.green);

                    break;
                case 1:
                    Value1 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]);
                    Value2 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]);
                    Value3 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]);
                    Value4 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]);
                    maxvalue = 1;

                    if(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]) > 0){
                        maxvalue = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]);
                    }
                    // Termination chart: four bins with the same scaling; the first three bars are
                    // yellow and the last one green.
                    holder.Title.setText("Early/Normal Charge Terminations");
                    holder.label1.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_0.ordinal()]));
                    holder.label2.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_1.ordinal()]));
                    holder.label3.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_2.ordinal()]));
                    holder.label4.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_3.ordinal()]));

                    holder.Value1.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]));
                    holder.Value2.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]));
                    holder.Value3.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]));
                    holder.Value4.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]));

                    params1 = (LinearLayout.LayoutParams)holder.bar1.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar1.setLayoutParams(params1);
                    holder.bar1.setBackgroundResource(R.drawable.yellow);

                    params1 = (LinearLayout.LayoutParams)holder.bar2.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar2.setLayoutParams(params1);
                    holder.bar2.setBackgroundResource(R.drawable.yellow);

                    params1 = (LinearLayout.LayoutParams)holder.bar3.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar3.setLayoutParams(params1);
                    holder.bar3.setBackgroundResource(R.drawable.yellow);

                    params1 = (LinearLayout.LayoutParams)holder.bar4.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar4.setLayoutParams(params1);
                    holder.bar4.setBackgroundResource(R.drawable.green);

                    break;
                case 2:
                    Value1 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]);
                    Value2 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]);
                    Value3 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]);
                    Value4 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]);
                    maxvalue = 1;

                    if(mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]) > 0){
                        maxvalue = mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]);
                    }

                    // Charge length chart: four bins, every bar green.
                    holder.Title.setText("Charge Length (Hours)");
                    holder.label1.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_0.ordinal()]));
                    holder.label2.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_1.ordinal()]));
                    holder.label3.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_2.ordinal()]));
                    holder.label4.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_3.ordinal()]));

                    holder.Value1.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]));
                    holder.Value2.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]));
                    holder.Value3.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]));
                    holder.Value4.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]));

                    params1 = (LinearLayout.LayoutParams)holder.bar1.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar1.setLayoutParams(params1);
                    holder.bar1.setBackgroundResource(R.drawable.green);

                    params1 = (LinearLayout.LayoutParams)holder.bar2.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar2.setLayoutParams(params1);
                    holder.bar2.setBackgroundResource(R.drawable.green);

                    params1 = (LinearLayout.LayoutParams)holder.bar3.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar3.setLayoutParams(params1);
                    holder.bar3.setBackgroundResource(R.drawable.green);

                    params1 = (LinearLayout.LayoutParams)holder.bar4.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar4.setLayoutParams(params1);
                    holder.bar4.setBackgroundResource(R.drawable.green);

                    break;
                case 3:
                    Value1 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]);
                    Value2 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]);
                    Value3 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]);
                    Value4 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]);
                    maxvalue = 1;

                    if(mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]) > 0){
                        maxvalue = mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]);
                    }
                    if(maxvalue<mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()])){
                        maxvalue = mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]);
                    }
                    // Fault chart: four bins, every bar red.
                    holder.Title.setText("Fault Code Summary");
                    holder.label1.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_0.ordinal()]));
                    holder.label2.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_1.ordinal()]));
                    holder.label3.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_2.ordinal()]));
                    holder.label4.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_3.ordinal()]));

                    holder.Value1.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]));
                    holder.Value2.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]));
                    holder.Value3.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]));
                    holder.Value4.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]) == 0 ? "" : ""+mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]));

                    params1 = (LinearLayout.LayoutParams)holder.bar1.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar1.setLayoutParams(params1);
                    holder.bar1.setBackgroundResource(R.drawable.red_bar);

                    params1 = (LinearLayout.LayoutParams)holder.bar2.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar2.setLayoutParams(params1);
                    holder.bar2.setBackgroundResource(R.drawable.red_bar);

                    params1 = (LinearLayout.LayoutParams)holder.bar3.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar3.setLayoutParams(params1);
                    holder.bar3.setBackgroundResource(R.drawable.red_bar);

                    params1 = (LinearLayout.LayoutParams)holder.bar4.getLayoutParams();
                    value = (float)mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]) / (float)maxvalue;
                    params1.weight = value != 1.0f ? value / (1f - value) : 100.0f;
                    holder.bar4.setLayoutParams(params1);
                    holder.bar4.setBackgroundResource(R.drawable.red_bar);

                    break;
                // Any other position returns the inflated layout without filling it.
                default:
                    break;
            }

            return view;
        }// end of getView
    }

    /**
     * Four constants whose ordinals 0 to 3 cover the same range as the values cChargeFinishState
     * returns.
     */
    public enum CTState_t{
        Bulk,
        Absorbtion,
        ForcedEndUser,
        Normal
    }
    /**
     * Five constants in the same order as battTypeArray in cBatteryTypeString, so ordinal i and
     * array entry i describe the same type.
     */
    public enum BattType_t{
        WetAGM,
        GEL,
        CC,
        Undefined,
        Unknown
    }
}
