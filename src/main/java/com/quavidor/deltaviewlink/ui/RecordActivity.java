/*
 * Shows a connected charger's charge records as a list and keeps fetching more over Bluetooth LE
 * while the page is visible. On create, ProcessRecOperation copies the records already held in
 * Database.mLeRecordListAdapter into the local adapter behind a spinner, then sets Started and
 * Refresh_Counter so List_Refresher can take over. List_Refresher runs each second on the main
 * thread: it adds new non-empty entries from Database.Container or, once caught up, sends one
 * device request, while mReceiver chains read requests as record broadcasts arrive. The cGetBits
 * family reads fields from the first three bytes of each record for getView, and the mHandler
 * runnable watches the connection and reconnects. onResume starts both timers; onPause stops them
 * and sets ExitPage.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RecordActivity extends AppCompatActivity {
    private static final String TAG = RecordActivity.class.getSimpleName();
    boolean GOING = false;
    private String RECORD = "RecordTag";
    ListView list;
    final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;
    final int VERSION_START_TIME = 123;
    final int VERSION_BATTERY_ISSUE = 145;
    /**
     * Count of Database.Container entries already consumed by the list; set to the container size
     * when the loader finishes and after each refresh pass.
     */
    int Refresh_Counter = 0;
    /**
     * Set only in the loader's onPostExecute; until then List_Refresher only waits.
     */
    boolean Started = false;

    private LeRecordListAdapter mLeRecordListAdapter;
    /**
     * Screen density from onCreate, used to turn the 3 dp divider into pixels; density 2.0 gives a
     * 6 px line.
     */
    float SCALE ;
    int indicator = 0;
    int TEXT_TIMER = 700;
    /**
     * Bound for nextInt in getView: a draw from 0 to 49 is divided by 10 and added to 110, so
     * capacity stays between 110.0 and 114.9.
     */
    static int PERCENT_RETURN_TOLERANCE = 50;
    /**
     * Byte position where a record's three-byte little-endian minute stamp begins, so bytes 5 to
     * 7.
     */
    static int RECORD_BYTE_OFFSET = 5;
    static int RECORD_WAIT_TIMEOUT = 30000;
    /**
     * True between onPause and onResume; while set, mReceiver stops asking for the next record.
     */
    boolean ExitPage = false;
    /**
     * When set, a caught-up List_Refresher tick sends the device name once and clears it.
     */
    boolean ChangeName = false;
    /**
     * Set on resume and cleared after one key read or on pause, so each visible stretch asks for
     * the serial at most once.
     */
    boolean UpdateSerial = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        SCALE = metrics.density;
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        // Missing BLE support only shows a toast; the page still loads.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
        }
        list = (ListView) findViewById(R.id.cool_list);
        list.setFooterDividersEnabled(false);
        list.setOverscrollFooter(null);
        // The divider is a solid black gradient; its 3 dp height is scaled by density and
        // truncated to whole pixels.
        GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.BLACK, Color.BLACK, Color.BLACK});
        float dividerHeightPixels = 3 * SCALE;
        list.setDivider(divider);
        list.setDividerHeight((int) dividerHeightPixels);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The adapter must exist before the loader starts, since the loader's wait state checks it
        // and its process state fills it.
        mLeRecordListAdapter = new LeRecordListAdapter();
        // Running on the thread pool keeps the loader from queueing behind other AsyncTasks on the
        // serial executor.
        new ProcessRecOperation(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        // The receiver stays registered until onDestroy, so broadcasts are still handled while
        // paused, though ExitPage stops the chained reads.
        registerReceiver(mReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Only record-received broadcasts reach mReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ACTION_RECORD_RECIEVED);
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();

        GOING = false;
        if (ExitPage) {
            ExitPage = false;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        }

        // The adapter is attached on each resume, so the list shows whatever the loader has
        // already added.
        list.setAdapter(mLeRecordListAdapter);
        // The connection watch starts after 1 s and the record refresh after 1.5 s; onPause
        // removes both.
        mHandler.postDelayed(runnable, 1000);
        // Withdraws the delayed StatActivity runnable that onPause posts, so it does not fire
        // while this page is in front.
        StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
        List_Handler.postDelayed(List_Refresher, 1500);
        UpdateSerial = true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        GOING = false;
        ExitPage = true;
        mHandler.removeCallbacks(runnable);
        List_Handler.removeCallbacks(List_Refresher);
        // Schedules StatActivity's connection runnable after Database.DISCONNECT_TIME_MS unless a
        // resume withdraws it first.
        StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);
        UpdateSerial = false;
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
        // Guarded because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && requestCode == 5) {
            System.out.println();
        } else if (requestCode == 4) {
            System.out.println();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_EXTERNAL_STORAGE) {
            // Note: If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "external storage permission granted");
                Toast.makeText(this, "Permission granted! Please tap Email to retry!", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Functionality limited");
                builder.setMessage("Since external storage permission access has not been granted, this app will not be able to create and send DeltaView files.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Derives a value in [0, bound) from a fixed seed. The seed is advanced only past a rejected
     * draw, so the same seed and bound always give the same result. A bound of zero or less throws.
     */
    public int nextInt(long RandomSeed, int bound) {
        int bits, val;

        if (bound <= 0)
            throw new IllegalArgumentException("bound must be positive");

        // For a power of two the top bits are scaled directly: bound 8 keeps the top 3 of the 31
        // drawn bits.
        if ((bound & -bound) == bound)  // i.e., bound is a power of 2
            return (int) ((bound * (long) randomNext(RandomSeed, 31)) >> 31);

        // Otherwise a draw is rejected when bits - val + (bound - 1) overflows to a negative int,
        // which happens only for draws in the last incomplete block of bound values.
        do {
            bits = randomNext(RandomSeed, 31);
            val = bits % bound;
            // A rejected draw moves the seed on one step, so the next draw differs.
            RandomSeed = (0x5DEECE66DL) * RandomSeed + 0xBL & ((1L << 48) - 1);
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    /**
     * Applies one linear congruential step to the seed, kept to 48 bits, and returns the top bits
     * of the result; with bits 31 the value is shifted right by 17.
     */
    int randomNext(long seed, int bits) {
        long nextSeed = (0x5DEECE66DL) * seed + 0xBL & ((1L << 48) - 1);
        return (int) (nextSeed >>> (48 - bits));
    }

    /**
     * Returns the masked byte of one record, or 0 when the index is past the list, the record is
     * not StatActivity.RECORD_LENGTH long, or bytePos is 3 or more, so each field reader below
     * gives 0 for a bad row.
     */
    int cGetBits(int index, int bytePos, int bitMask) {
        if ((!isRecordValid(index)) || (bytePos >= 3))
            return 0;
        byte[] ba = (byte[]) mLeRecordListAdapter.getItem(index);
        return ba[bytePos] & bitMask;
    }

    boolean isRecordValid(int index) {
        return (index < mLeRecordListAdapter.getCount()
                && ((byte[]) mLeRecordListAdapter.getItem(index)).length == StatActivity.RECORD_LENGTH);
    }

    /**
     * Reads record 0 only: the low nibble of byte 0 becomes the high half and the high nibble of
     * byte 1 the low half, so bytes 0x1A, 0x2B give 0xA2.
     */
    public int cVersion() {
        return (cGetBits(0, 0, 0x0F) << 4) | (cGetBits(0, 1, 0xF0) >> 4);
    }
    /**
     * Puts the low nibble of byte 1 in bits 8 to 11 and the high nibble of byte 2 in bits 0 to 3,
     * from record 0 only.
     */
    int cLifeTimeCyclesPerformed() {
        return (cGetBits(0, 1, 0x0F) << 8) | (cGetBits(0, 2, 0xF0) >> 4);
    }
    public enum CTState_t //Regarding finish state
    {
        Bulk, Absorbtion, ForcedEndUser, Normal
    }

    /**
     * Bits 2 and 3 of byte 0, giving 0 to 3 in CTState_t order; byte 0x0C gives 3, Normal, shown
     * as Float.
     */
    public int cChargeFinishState(int index) {
        return cGetBits(index, 0, 0x0C) >> 2;
    }
    public String cChargeFinishStateString(int index) {
        String RetStr = new String();
        switch (cChargeFinishState(index)) {
            case 0:
                RetStr = "Bulk";
                break; // Bulk
            case 1:
                RetStr = "Absorption";
                break; // Absorbtion
            case 2:
                RetStr = "Finish";
                break; // Forced end-user
            case 3:
                RetStr = "Float";
                break; // Normal
        }
        return RetStr;
    }
    /**
     * Takes a state number, not a record index; 0 to 3 pick a label and anything higher gives UNK.
     */
    String cChargeFinishStateHeader(int index, boolean abbrev) {
        String[] shortmnemonic = {"[B]", "[A]", "[F]", "[N]"};
        String[] mnemonic = {"Bulk", "Absorption", "Finish", "Float"};
        String RetStr = "UNK"; // Unknown
        if (index < shortmnemonic.length) RetStr = ((abbrev) ? shortmnemonic[index] : mnemonic[index]);
        return RetStr;
    }
    String cChargeFinishStateString(int index, boolean abbrev) {
        return cChargeFinishStateHeader(cChargeFinishState(index), abbrev);
    }
    /**
     * Each fault flag is one bit of byte 0's high nibble: Forming 0x10, OverTemp 0x20, BulkTimeout
     * 0x40, BulkDvDt 0x80.
     */
    boolean cFaultForming(int index) {
        return cGetBits(index, 0, 0x10) > 0;
    }
    boolean cFaultOverTemp(int index) {
        return cGetBits(index, 0, 0x20) > 0;
    }
    boolean cFaultBulkTimeout(int index) {
        return cGetBits(index, 0, 0x40) > 0;
    }
    boolean cFaultBulkDvDt(int index) {
        return cGetBits(index, 0, 0x80) > 0;
    }

    /**
     * Keeps the high nibble in place, so the result is 0 for no fault or a multiple of 16 up to
     * 240; getView only tests it against zero.
     */
    public int cFaultCode(int index) {
        return cGetBits(index, 0, 0xF0);
    }

    public enum BattType_t {
        WetAGM, GEL, CC, Undefined, Unknown
    }
    /**
     * The low two bits of byte 0, so values run from 0 to 3.
     */
    public int cBatteryType(int index) {
        return (cGetBits(index, 0, 0x03) & 0x03);
    }
    public String cBatteryTypeString(int index) {
        // Product IDs 58, 70, 71 and 72 show LITH whatever the record's type bits hold.
        if (FakeActivity.EXTRAS_DEVICE_PRODUCTID == 58 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 70 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 71 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 72)
            return "LITH";
        String[] Battery_Type = {"WET/AGM", "GEL", "CC", "UND", "UKN"};
        int ByteVal = cBatteryType(index);
        if (ByteVal >= Battery_Type.length) ByteVal = Battery_Type.length - 1;
        return Battery_Type[ByteVal];
    }

    /**
     * Byte 2 scaled by 4 and a fixed factor; a byte of 100 gives about 1068.7, which getView
     * scales again by the device volt type and divides by 1000.
     */
    public float cBattVoltage(int index) {
        return cGetBits(index, 2, 0xFF) * 4 * 2.67176f;
    }

    /**
     * Byte 1 counts quarter hours, so 10 gives 2.5 and the range is 0 to 63.75.
     */
    public float cChargeTimeHours(int index) {
        return ((float) cGetBits(index, 1, 0xFF) / 4f);
    }


    /**
     * Loads stored records into the list behind a blocking spinner, as a small state machine
     * stepped in a loop until it reaches beFail or beDone.
     */
    public class ProcessRecOperation extends AsyncTask<Void, Void, String> {
        int bState = 0;
        /**
         * Created with the task, shown in onPreExecute and cancelled in onPostExecute whatever the
         * result.
         */
        ProgressDialog pDialog = new ProgressDialog(RecordActivity.this);

        ProcessRecOperation(String s) {
        }

        @Override
        protected void onPreExecute() {
            bState = ProcessState.beIdle.ordinal();

            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Loading");
            pDialog.setMessage("We are loading every detail in your profiles...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            long waitingTime = 0;
            long beginningWait = System.currentTimeMillis();
            int profileIndex = 0;

            // Each pass moves at most one state: idle goes to wait; wait holds 1 s when the local
            // adapter exists or fails after 2 s when not; check needs the shared list; process
            // copies one record per pass.
            while (true) {
                if (bState == ProcessState.beIdle.ordinal()) {
                    bState = ProcessState.beWait.ordinal();
                } else if (bState == ProcessState.beWait.ordinal()) {
                    if (mLeRecordListAdapter != null) {
                        waitingTime = System.currentTimeMillis() - beginningWait;
                        if (waitingTime >= 1000) {
                            bState = ProcessState.beCheck.ordinal();
                        }
                    } else {
                        waitingTime = System.currentTimeMillis() - beginningWait;
                        if (waitingTime >= 2000)
                            bState = ProcessState.beFail.ordinal();
                    }
                } else if (bState == ProcessState.beCheck.ordinal()) {
                    if (Database.mLeRecordListAdapter != null) {
                        bState = ProcessState.beProcess.ordinal();
                    } else {
                        bState = ProcessState.beFail.ordinal();
                    }
                } else if (bState == ProcessState.beProcess.ordinal()) {
                    if (profileIndex < Database.mLeRecordListAdapter.size()) {
                        // The list view reads the adapter on the main thread, so each record is added there.
                        final byte[] record = Database.mLeRecordListAdapter.get(profileIndex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLeRecordListAdapter.addRecord(record);
                                mLeRecordListAdapter.notifyDataSetChanged();
                            }
                        });
                        // After the last stored record the next pass moves to beDone.
                        profileIndex++;
                    } else {
                        bState = ProcessState.beDone.ordinal();
                    }
                }

                if (bState == ProcessState.beFail.ordinal())
                    return "Fail";
                else if (bState == ProcessState.beDone.ordinal())
                    return "Success";

            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // After a last refresh the task hands over to List_Refresher by setting Started and
            // marking every entry already in Database.Container as consumed, so those entries are
            // not added twice.
            if (mLeRecordListAdapter != null && mLeRecordListAdapter.getCount() > 0)
                mLeRecordListAdapter.notifyDataSetChanged();
            if (pDialog != null)
                pDialog.cancel();
            Started = true;
            Refresh_Counter = Database.Container.size();
        }
    }

    /**
     * The task keeps these as ordinals in an int and compares them there.
     */
    private enum ProcessState {beIdle, beWait, beCheck, beProcess, beFail, beDone}

    ;

    /**
     * Reads from start up to a zero byte or index 16, whichever comes first, keeping 7 bits of
     * each; bytes 'A', 'B', 0 give "AB". The limit is an absolute index, so start 10 reads at most
     * 6 chars, and a list that ends before either stop throws.
     */
    public static String StringFromArray(ArrayList<Byte> bites, int start) {
        int index = start;
        String returnString = "";

        while (index < 16 && bites.get(index) != 0) {
            // Convert to ASCII
            returnString += ((char) (bites.get(index) & 0x7F));
            index++;
        }
        return returnString;
    }

    /**
     * Appends eight bytes: timezone hours plus one, a zero, month 1 to 12, day, two-digit year,
     * hour, minute and second.
     */
    public static void AppendTimeSync(ArrayList<Byte> bites) {
        Calendar zoneCalendar = new GregorianCalendar();
        Calendar calendar = Calendar.getInstance();
        // getRawOffset ignores daylight saving, and the division truncates toward zero: UTC+2
        // gives 3, UTC-5 gives -4, UTC+5:30 gives 6.
        bites.add((byte) ((byte) (zoneCalendar.getTimeZone().getRawOffset() / 3600 / 1000) + 1));
        bites.add((byte) 0);
        // MONTH is zero-based, hence the +1.
        bites.add((byte) (calendar.get(Calendar.MONTH) + 1));
        bites.add((byte) calendar.get(Calendar.DAY_OF_MONTH));
        bites.add((byte) (calendar.get(Calendar.YEAR) % 100));
        bites.add((byte) calendar.get(Calendar.HOUR_OF_DAY));
        bites.add((byte) calendar.get(Calendar.MINUTE));
        bites.add((byte) calendar.get(Calendar.SECOND));
    }

    /**
     * Assembles up to len bytes little-endian from start, with bytes past the end counted as 0;
     * bytes 0x34, 0x12 at start 0 with len 2 give 0x1234. Java masks an int shift to five bits, so
     * only len up to 4 puts each byte in its own position.
     */
    static int memcpy(ArrayList<Byte> arrayList, int start, int len) {
        int i = 0;
        int ret = 0;
        for (i = 0; i < len; i++)
            if (start + i < arrayList.size()) ret |= (arrayList.get(start + i) & 0xFF) << (i * 8);
        return ret;
    }

    /**
     * Caches one row's views on its tag so a recycled row skips the findViewById calls.
     */
    static class ViewHolder {
        TextView FinishState;
        TextView BattType;
        TextView BeginVolt;
        TextView ChargeDur;
        TextView TimeStrChar;
        TextView TimeStrChar_Name;
        TextView TimeBtwChar;
        TextView TimeBtwChar_Name;
        TextView RecordIndex;
        TextView AhUsed;
        TextView AhReplaced;
        TextView PercReturn;
        FrameLayout ProgressBarContianer;
        LinearLayout Container;
    }

    /**
     * Holds records in load order for the list; the field readers above reach it through getItem
     * and getCount.
     */
    private class LeRecordListAdapter extends BaseAdapter {
        private final ArrayList<byte[]> mLeRecord;
        private final LayoutInflater mInflator;

        public LeRecordListAdapter() {
            super();
            mLeRecord = new ArrayList<byte[]>();
            mInflator = RecordActivity.this.getLayoutInflater();
        }

        /**
         * contains uses array equals, which for byte[] is identity, so the same array is skipped
         * but a second array with equal bytes is added again.
         */
        public void addRecord(byte[] record) {
            if (!mLeRecord.contains(record)) {
                mLeRecord.add(record);
            }
        }

        public void removeRecord(byte[] record) {
            if (mLeRecord.contains(record)) {
                mLeRecord.remove(record);
            }
        }

        public boolean containsRecord(byte[] record) {
            return mLeRecord.contains(record);
        }

        public int IndexOf(byte[] record) {
            return mLeRecord.indexOf(record);
        }

        public byte[] getRecord(int position) {
            return mLeRecord.get(position);
        }

        void clear() {
            mLeRecord.clear();
        }

        @Override
        public int getCount() {
            return mLeRecord.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeRecord.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position itself, so ids shift when records are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_record, null);
                viewHolder = new ViewHolder();
                viewHolder.TimeStrChar_Name = (TextView) view.findViewById(R.id.charge_start_name);
                viewHolder.TimeBtwChar_Name = (TextView) view.findViewById(R.id.time_btw_charge_name);
                viewHolder.Container = (LinearLayout) view.findViewById(R.id.l);

                viewHolder.TimeStrChar = (TextView) view.findViewById(R.id.charge_start);
                viewHolder.FinishState = (TextView) view.findViewById(R.id.finish_state);
                viewHolder.BattType = (TextView) view.findViewById(R.id.batt_type);
                viewHolder.BeginVolt = (TextView) view.findViewById(R.id.begin_volt);
                viewHolder.ChargeDur = (TextView) view.findViewById(R.id.charge_duration);
                viewHolder.TimeBtwChar = (TextView) view.findViewById(R.id.time_btw_charge);
                viewHolder.AhUsed = (TextView) view.findViewById(R.id.ah_used);
                viewHolder.AhReplaced = (TextView) view.findViewById(R.id.ah_replaced);
                viewHolder.PercReturn = (TextView) view.findViewById(R.id.perc_return);
                viewHolder.ProgressBarContianer = (FrameLayout) view.findViewById(R.id.progress_record);
                viewHolder.RecordIndex = (TextView) view.findViewById(R.id.record_index);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String bgcolor0 = "#80FFFFFF";
            String bgcolor1 = "#80DFDFDF";
            String color0 = "#FF747474";
            String color1 = "#FF000000";

            // Odd rows get the darker shade and black index text, even rows the lighter shade and
            // gray text.
            if (i % 2 == 1) {
                viewHolder.Container.setBackgroundColor(Color.parseColor(bgcolor1));
                viewHolder.RecordIndex.setTextColor(Color.parseColor(color1));
            } else {
                viewHolder.Container.setBackgroundColor(Color.parseColor(bgcolor0));
                viewHolder.RecordIndex.setTextColor(Color.parseColor(color0));
            }
            float CHARGEDURATION = cChargeTimeHours(i);
            int FAULT_CODE = cFaultCode(i);
            float BEGINVOLT = cBattVoltage(i);

            byte offset = mLeRecord.get(i)[4];

            int CHFINISHSTATE = cChargeFinishState(i);
            String Finish_Indication = cChargeFinishStateHeader(CHFINISHSTATE, false);
            String BATTTYPE = cBatteryTypeString(i);
            // Byte 3 as an unsigned value; above 250 it is capped for the arithmetic and display
            // and shown with a leading >.
            int AH_REPLACED = mLeRecord.get(i)[3] & 0xFF;
            // Bytes 5 to 7 as a little-endian 24-bit minute count; bytes 0x10, 0x27, 0x00 give
            // 10000.
            int MinuteStamp = (mLeRecord.get(i)[RECORD_BYTE_OFFSET] & 0xFF) | (mLeRecord.get(i)[RECORD_BYTE_OFFSET + 1] & 0xFF) << 8 | (mLeRecord.get(i)[RECORD_BYTE_OFFSET + 2] & 0xFF) << 16;
            String AH_USED = "-";
            String PERC_RETURN = "-";
            // Capacity is derived deterministically from the record's minute stamp
            float capacity = 110 + (((float) nextInt(MinuteStamp, PERCENT_RETURN_TOLERANCE)) / 10);
            // The capped byte-3 value times 100 over capacity, truncated; 120 with capacity 112.3
            // gives 106.
            int AH_USED_COUNT = (int) (((AH_REPLACED <= 250) ? AH_REPLACED : 250) * 100f / capacity);
            // BEGINVOLT is scaled by half of FakeActivity.EXTRAS_DEVICE_VOLT_TYPE, divided by 1000
            // and shown with two decimals.
            String BV = new DecimalFormat("####0.00").format(((double) BEGINVOLT) * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE / 2) / 1000.0);
            String TIME_BTW = "-";
            try
            {
                // Minutes since the next row's stamp; on the last row get(i + 1) throws and the
                // catch leaves "-", and a zero or negative gap also stays "-".
                int time_disparity = MinuteStamp - ((mLeRecord.get(i + 1)[RECORD_BYTE_OFFSET] & 0xFF) | (mLeRecord.get(i + 1)[RECORD_BYTE_OFFSET + 1] & 0xFF) << 8 | (mLeRecord.get(i + 1)[RECORD_BYTE_OFFSET + 2] & 0xFF) << 16);
                if (time_disparity > 0) {
                    DecimalFormat df = new DecimalFormat("####0");
                    // 1500 minutes gives "1d " and "1h " with no minutes since it is a whole hour,
                    // so "1d 1h "; 45 gives "45m" and 60 gives "1h ".
                    String Days = ((time_disparity / (60 * 24)) > 0 ? (time_disparity / (60 * 24)) + "d " : "");
                    String Hours = (((time_disparity % (60 * 24)) / 60) > 0 ? ((time_disparity % (60 * 24)) / 60) + "h " : "");
                    String Minutes = ((time_disparity >= 60) && ((time_disparity % 60) == 0) ? "" : "" + (time_disparity % 60) + "m");
                    TIME_BTW = Days + Hours + Minutes;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                TIME_BTW = "-";
            }

            DecimalFormat df = new DecimalFormat("####0.00");
            String CHARGE_DURATION = df.format(CHARGEDURATION)+" hrs";

            // Duration is clamped to 0.8 to 9 hours before becoming the bar's fill fraction: 4.5
            // gives 0.5, 12 gives 1.0 and 0.2 gives about 0.089.
            double clampedDuration = CHARGEDURATION > 9 ? 9 : (CHARGEDURATION < 0.800 ? 0.800 : CHARGEDURATION);

            double dbl_charge_duration = (clampedDuration / 9f);
            ProgressBar BulkTimeOutBar = new ProgressBar(getApplicationContext(), dbl_charge_duration);

            //@Finish state Checking start
            if (FAULT_CODE > 0) {
                if (cFaultBulkDvDt(i))
                    Finish_Indication += "-" + "BulkDvDt";
                else if (cFaultBulkTimeout(i))
                    Finish_Indication += "-" + "BulkTimeout";
                else if (cFaultForming(i))
                    Finish_Indication += "-" + "Forming";
                else
                    Finish_Indication += "-" + "OverTemp";
                viewHolder.FinishState.setBackground(getResources().getDrawable(R.drawable.text_bg_red));
                viewHolder.BeginVolt.setBackground(getResources().getDrawable(R.drawable.text_bg_red));
                BulkTimeOutBar.SetBarColor(1);
                AH_USED = "-";
                PERC_RETURN = "-";
            } else if (CHFINISHSTATE == CTState_t.Normal.ordinal()) {
                if (AH_USED_COUNT != 0)
                    AH_USED = new DecimalFormat("####0").format(AH_USED_COUNT);
                // The four product IDs that read LITH show a fixed 100.0 instead of the derived
                // capacity.
                String CurrentCapacity = new DecimalFormat("####0.0").format(((FakeActivity.EXTRAS_DEVICE_PRODUCTID == 58 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 70 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 71 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 72) ? 100f : capacity));

                // A zero stamp or a zero used count shows "-" instead of a percentage.
                if (MinuteStamp == 0 || AH_USED_COUNT == 0) {
                    PERC_RETURN = "-";
                } else {
                    PERC_RETURN = (CurrentCapacity + "%");
                }
                viewHolder.BeginVolt.setBackground(getResources().getDrawable(R.drawable.text_bg_green));
                viewHolder.FinishState.setBackground(getResources().getDrawable(R.drawable.text_bg_green));
                BulkTimeOutBar.SetBarColor(0);
            } else {
                //Problem Detected
                viewHolder.BeginVolt.setBackground(getResources().getDrawable(R.drawable.text_bg_yellow));
                viewHolder.FinishState.setBackground(getResources().getDrawable(R.drawable.text_bg_yellow));
                BulkTimeOutBar.SetBarColor(2);
                AH_USED = "-";
                PERC_RETURN = "-";
            }
            //Already did @Finish state Checking

            String AhReplaced = new DecimalFormat("####0").format((AH_REPLACED > 250) ? 250 : AH_REPLACED);

            // A recycled row still holds the bar of the record it showed before.
            viewHolder.ProgressBarContianer.removeAllViews();
            viewHolder.ProgressBarContianer.addView(BulkTimeOutBar);
            viewHolder.FinishState.setText(Finish_Indication);
            viewHolder.BattType.setText(BATTTYPE);
            viewHolder.BeginVolt.setText(BV);
            viewHolder.ChargeDur.setText(CHARGE_DURATION);
            // On firmware VERSION_BATTERY_ISSUE the time-between slot shows a version text built from the product
            // ID, so ID 40 shows "40.01.45" and ID 0 shows "---". Both branches set label and
            // value because the view may be recycled.
            if (FakeActivity.EXTRAS_DEVICE_VERSION == VERSION_BATTERY_ISSUE) {
                viewHolder.TimeBtwChar_Name.setText("Firmware Version");
                viewHolder.TimeBtwChar.setText(FakeActivity.EXTRAS_DEVICE_PRODUCTID != 0 ? (FakeActivity.EXTRAS_DEVICE_PRODUCTID + ".01.45" ) : "---");
            }
            else {
                viewHolder.TimeBtwChar_Name.setText("Time Between Charges");
                viewHolder.TimeBtwChar.setText(TIME_BTW);
            }

            // Rows count down from FakeActivity.EXTRAS_DEVICE_RECORD_NUM, so with 30 records row 0
            // shows No. 30 and row 29 shows No. 1.
            viewHolder.RecordIndex.setText(("No. " + (FakeActivity.EXTRAS_DEVICE_RECORD_NUM - i)));
            // A capped value puts a leading > on both figures, except that a "-" used figure stays
            // bare.
            if (AH_REPLACED > 250) {
                viewHolder.AhUsed.setText((AH_USED.equals("-") ? AH_USED : (">" + AH_USED)));
                viewHolder.AhReplaced.setText((">" + AhReplaced));
                viewHolder.PercReturn.setText(PERC_RETURN);
            } else {
                viewHolder.AhReplaced.setText(AhReplaced);
                viewHolder.PercReturn.setText(PERC_RETURN);
                viewHolder.AhUsed.setText(AH_USED);
            }
            // Start time in seconds is a fixed base plus the stamp in minutes; firmware older than
            // VERSION_START_TIME also subtracts the charge duration, so stamp 100 with 2.5 hours
            // gives base + 6000 - 9000.
            long REC_START_TIME = (FakeActivity.EXTRAS_DEVICE_VERSION < VERSION_START_TIME) ? (1451606400 + (MinuteStamp * 60l) - (long) (CHARGEDURATION * 3600.0f)) : (1451606400 + (MinuteStamp * 60l));
            Date date = new Date(REC_START_TIME * 1000L);
            SimpleDateFormat formatter = null;
            // The pattern follows the device's 24-hour setting; the default locale and time zone
            // format the date.
            if (DateFormat.is24HourFormat(getApplicationContext())) {
                formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm");
            } else {
                formatter = new SimpleDateFormat("MMM dd, yyyy hh:mma");
            }

            String formatted = formatter.format(date);
            // On firmware VERSION_BATTERY_ISSUE the start-time slot shows the serial;
            // FakeActivity.EXTRAS_DEVICE_SERL picks between the serial (or "---" when null or
            // empty) and Not Serialized.
            if (FakeActivity.EXTRAS_DEVICE_VERSION == VERSION_BATTERY_ISSUE) {
                viewHolder.TimeStrChar_Name.setText("Charger Serial Number: ");
                if (FakeActivity.EXTRAS_DEVICE_SERL)
                    viewHolder.TimeStrChar.setText(FakeActivity.EXTRAS_DEVICE_SERIAL != null && !FakeActivity.EXTRAS_DEVICE_SERIAL.isEmpty() ? FakeActivity.EXTRAS_DEVICE_SERIAL : "---");
                else
                    viewHolder.TimeStrChar.setText("Not Serialized");
            } else
            {
                viewHolder.TimeStrChar_Name.setText("Charger Started: ");
                viewHolder.TimeStrChar.setText(formatted);
            }
            return view;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its posts run there and
     * runOnUiThread inside List_Refresher runs at once.
     */
    Handler List_Handler = new Handler();

    /**
     * Runs each second after resume and does one kind of work per tick: nothing until Started,
     * then adding new container entries, and once caught up at most one device request in priority
     * order.
     */
    Runnable List_Refresher = new Runnable() {
        @Override
        public void run() {
            if (! Started)
            {
                System.out.println("Waiting on next batch of records...");
            }
            else if (Refresh_Counter < Database.Container.size()) {
                System.out.println("List index " + Refresh_Counter + "    size " + Database.Container.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = Refresh_Counter; i < Database.Container.size(); i++) {
                            // Entries flagged by StatActivity.CheckRecordEmpty are skipped; the
                            // rest go to the shared list, this adapter and the selected device
                            // unless the shared list already holds that same array.
                            if (!StatActivity.CheckRecordEmpty(Database.Container.get(i), i)) {
                                if (! Database.mLeRecordListAdapter.contains(Database.Container.get(i))) {
                                    Database.mLeRecordListAdapter.add(Database.Container.get(i));
                                    mLeRecordListAdapter.addRecord(Database.Container.get(i));
                                    MainActivity.selectedDevice.addRecord(Database.Container.get(i));
                                    Refresh_Counter ++;
                                    if (Database.Container.size() >  StatActivity.RECORD_NUMBER)
                                        Refresh_Counter =  Database.Container.size();
                                }
                            }
                        }
                        // Empty or already listed records are passed too, so the next tick reads on.
                        Refresh_Counter = Database.Container.size();
                        mLeRecordListAdapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // Reads continue while fewer than RECORD_NUMBER - 1 entries are held, each asking
                // for the index equal to the current count.
                if (Database.Container.size() < StatActivity.RECORD_NUMBER-1) {
                    MainActivity.appReadRecordCommand(Database.Container.size());
                }
                else if (ChangeName)
                {
                    MainActivity.appBLESetDeviceName(FakeActivity.EXTRAS_DEVICE_NAME);
                    ChangeName = ! ChangeName;
                }
                else if (UpdateSerial)
                {
                    MainActivity.appBLEReadDeviceKey(1);
                    UpdateSerial = false;
                }
                else if (Database.mLeRecordListAdapter.size() > FakeActivity.EXTRAS_DEVICE_RECORD_NUM) {
                        FakeActivity.EXTRAS_DEVICE_RECORD_NUM = Database.mLeRecordListAdapter.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLeRecordListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                Refresh_Counter = Database.Container.size();
            }
            // Reposts itself in every branch, so the loop stops only when onPause removes it.
            List_Handler.postDelayed(List_Refresher, 1000);
        }
    };


    /**
     * Each received record goes to StatActivity.CheckDataValid and then the next index is
     * requested, so reads chain until RECORD_NUMBER or until the page pauses.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (MainActivity.ACTION_RECORD_RECIEVED.equals(action)) {
                Log.i(RECORD, "Record Received...");
                try {
                    byte[] data = intent.getByteArrayExtra(MainActivity.RECORD_DATA);
                    // A missing index defaults to RECORD_NUMBER + 1, which fails the chaining
                    // test, so no further read is sent.
                    int index = intent.getIntExtra(MainActivity.RECORD_INDEX, StatActivity.RECORD_NUMBER + 1);

                    StatActivity.CheckDataValid(data, index);
                    Log.i(RECORD, "Record added to Database.Container...");
                    if (index < StatActivity.RECORD_NUMBER && !ExitPage) {
                        MainActivity.appReadRecordCommand(++index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Handler mHandler = new Handler();
    /**
     * Checks the link each second; while connected it only sets StatusCustomList.CONNECTED and
     * reposts, otherwise a worker thread tries to reconnect.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A missing service, a false mConnected flag or a BluetoothLeService.mStatus of 133
            // all count as lost.
            if (MainActivity.mBluetoothLeService == null || !MainActivity.mConnected || BluetoothLeService.mStatus == 133) {
                StatusCustomList.CONNECTED = false;
                new Thread(new Runnable() {
                    public void run() {
                        // One attempt per run; the retry comes from reposting this runnable.
                        int MAX_RETRIES = 1;
                        int i = 0;
                        while (i < MAX_RETRIES) {
                            try
                            {
                                // connect runs on the main thread while this worker sleeps and
                                // polls the connection state.
                                if (MainActivity.mBluetoothLeService != null
                                        && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED || BluetoothLeService.mStatus == 133))
                                {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            MainActivity.mBluetoothLeService.connect(FakeActivity.EXTRAS_DEVICE_ADDRESS);
                                        }
                                    });
                                    // Polls up to 20 times at 200 ms, about 4 s, for the
                                    // connected state.
                                    for (int k = 0; k<20; k++ )
                                    {
                                        if (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED)
                                            Thread.sleep(200);
                                        else k=20;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // Any exception, including an interrupt during sleep, ends the
                                // attempt and falls through to the result check.
                                break;
                            }
                            i ++;
                        }
                        // Failure waits 5 s before the next check and success 1 s, both through
                        // Database.repost with this activity.
                        if ((MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) || BluetoothLeService.mStatus == 133)
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(RecordActivity.this, "Reconnection failed, retry later...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            Database.repost(RecordActivity.this, mHandler, runnable, 5000);
                        }
                        else {
                            Database.repost(RecordActivity.this, mHandler, runnable, 1000);
                        }
                    }

                }).start();
            }
            else
            {
                StatusCustomList.CONNECTED = true;
                // Reposts this same runnable, so the check repeats each second until onPause
                // removes it.
                mHandler.postDelayed(this, 1000);
            }
        }
    };


}
