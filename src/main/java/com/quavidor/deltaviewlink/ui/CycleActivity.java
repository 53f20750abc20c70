/*
 * Displays a device's charge and discharge cycles, read over BLE as 16-byte records. Each record
 * arrives as two 8-byte halves through mReceiver, and CheckDataValid joins them in the shared
 * Database.Container. List_Refresher runs every second on the main thread. It copies complete new
 * records into Database.mLeRecordListAdapter and into the on-screen adapter, which turns each
 * record into one discharge row and one charge row. When nothing new has arrived, it requests more
 * reads. At startup, ProcessRecOperation replays records already held in the shared list and then
 * sets Started, which lets the refresher add new entries. A second runnable watches the connection
 * and tries to reconnect.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CycleActivity extends AppCompatActivity
{

    ListView list;
    final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;

    boolean GOING = false;
    int Refresh_Counter = 0;
    boolean Started = false;
    /**
     * Set in onPause and cleared in onResume; while set, mReceiver stops requesting the next
     * half-record, so the read chain ends when the page is left.
     */
    boolean ExitPage = false;
    boolean ChangeName = false;
    boolean AllUpdated = false;
    /**
     * Largest 32-bit minute total read from bytes 12 to 15 of any accepted record; shown by
     * UpdateRecordCountOnDisplay.
     */
    int total_min = 0;

    TextView hour_meter_total;
    TextView hour_meter_rst;
    /**
     * Display density, used to turn dp into pixels; for example a density of 2.0 makes the 3 dp
     * divider 6 px.
     */
    float SCALE;
    private static final String TAG = "CycleActivity";

    // Each record arrives in two halves (low, then high); request the next half until all records are read
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The chain alternates: low half n, then a request for high half n, then high half n,
            // then a request for low half n+1. Each reply triggers the next request.
            final String action = intent.getAction();
            if (MainActivity.ACTION_RECORD_RECIEVED.equals(action)) {
                try {
                    byte[] dataLow = intent.getByteArrayExtra(MainActivity.RECORD_DATA_LOW);
                    // When the index extra is missing, the default RECORD_NUMBER / 2 fails the
                    // `index < RECORD_NUMBER / 2` tests below, so no follow-up read is sent.
                    int index = intent.getIntExtra(MainActivity.RECORD_INDEX, RECORD_NUMBER / 2);
                    // A broadcast without a low array is treated as the high half; after storing
                    // it, the index moves on to the low half of the next record.
                    if (dataLow == null) {
                        byte[] dataHigh = intent.getByteArrayExtra(MainActivity.RECORD_DATA_HIGH);
                        CheckDataValid(dataHigh, index, Database.RecordReadMode.RecordHigh.ordinal());
                        if (index < RECORD_NUMBER / 2 && !ExitPage) {
                            index++;
                            MainActivity.appReadCycleCommand(index, Database.RecordReadMode.RecordLow.ordinal());
                        }
                    } else {
                        // Low half stored; the high half of the same index is requested next, so
                        // the index is not incremented here.
                        CheckDataValid(dataLow, index, Database.RecordReadMode.RecordLow.ordinal());
                        if (index < RECORD_NUMBER / 2 && !ExitPage) {
                            MainActivity.appReadCycleCommand(index, Database.RecordReadMode.RecordHigh.ordinal());
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing high array reaching data.length in
                    // CheckDataValid, is printed and ends this broadcast without a follow-up
                    // request.
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Static, so it is shared by every instance; onCreate sets it to the smaller of 200 and twice
     * EXTRAS_DEVICE_RECORD_NUM, so 40 gives 80 and 150 gives 200.
     */
    static int RECORD_NUMBER = 200;
    /**
     * Counts cycles that addRecord refused. getView subtracts it when numbering rows, so the
     * numbers still count down to the displayed cycles.
     */
    static int NotDisplayedRecords;

    /**
     * Length of a complete record in bytes; each broadcast half is RECORD_LENGTH / 2, which is 8
     * bytes.
     */
    private int RECORD_LENGTH = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle);

        SCALE = this.getResources().getDisplayMetrics().density;
        if (getSupportActionBar()!=null)
            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);

        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
        }

        hour_meter_total = (TextView)findViewById(R.id.hr_mtr_total);
        hour_meter_total.setText("Hour Meter Total: ----");

        hour_meter_rst = (TextView)findViewById(R.id.hr_mtr_rst);
        hour_meter_rst.setText("Hour Meter Resettable: ----");

        list = (ListView)findViewById(R.id.cool_list);
        list.setFooterDividersEnabled(false);
        list.setOverscrollFooter(null);
        // All three gradient colours are white, so the divider is a solid white line.
        GradientDrawable divider =new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] {Color.WHITE, Color.WHITE, Color.WHITE});
        list.setDivider(divider);
        list.setDividerHeight((int)(3 * SCALE));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mLeRecordListAdapter = new LeRecordListAdapter();

        // To avoid blocking UI while processing the DB records
        new ProcessRecOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        // The receiver is registered only after the startup task has been started; the task reads
        // the shared list, not the broadcasts.
        registerReceiver(mReceiver, makeGattUpdateIntentFilter());
        RECORD_NUMBER  = ((200 > (FakeActivity.EXTRAS_DEVICE_RECORD_NUM * 2))?
                              (FakeActivity.EXTRAS_DEVICE_RECORD_NUM * 2) : 200);
        NotDisplayedRecords = 0;
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ACTION_RECORD_RECIEVED);
        return intentFilter;
    }

    /**
     * Container entries are either an 8-byte low half waiting for its partner or a full 16-byte
     * record. Halves arriving for any other position are dropped. For example, with a size of 5, a
     * low half for index 5 is appended, making the size 6. The matching high half then finds index
     * 5 equal to size - 1 and is merged in place.
     */
    private void CheckDataValid(byte[] data,
                                int display_position,
                                int RecordReadMode){
        byte[] buffer = new byte[RECORD_LENGTH];

        // First case: the position is the next free slot, so the 8 bytes are appended as a new
        // entry.
        if ((display_position <= RECORD_NUMBER) &&
                display_position == Database.Container.size() &&
                data.length == RECORD_LENGTH / 2) {
            Database.Container.add(data);
        } else if ((display_position <= RECORD_NUMBER) &&
                display_position == Database.Container.size() - 1 &&
                data.length == RECORD_LENGTH / 2 &&
                RecordReadMode == Database.RecordReadMode.RecordHigh.ordinal()) {
            // Second case: the last entry holds the low half for this position; its first 8 bytes
            // become bytes 0 to 7 and the high data becomes bytes 8 to 15.
            byte[] record_lower;
            record_lower = Database.Container.get(display_position);

            for (int i = 0; i < RECORD_LENGTH; i++){
                if (i < (RECORD_LENGTH / 2)){
                    buffer[i] = record_lower[i];
                } else{
                    buffer[i] = data[i - (RECORD_LENGTH / 2)];
                }
            }
            try {
                // The merged 16-byte buffer replaces the half entry, so List_Refresher, which
                // needs exactly RECORD_LENGTH bytes, can accept it.
                Database.Container.set(display_position, buffer);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Caches the row's child views in the view tag, so recycled rows skip findViewById.
     */
    static class ViewHolder{
        TextView CycleStartName;
        TextView CycleStart;
        TextView CycleEnd;
        TextView CycleEndName;
        TextView CycleLength;
        TextView CycleLengthName;
        TextView AmpsExchanged;
        TextView AmpsExchangedName;
        TextView CycleNo;
        LinearLayout Container;
        LinearLayout Background;

    }

    /**
     * Ordinals are stored in CycleHolder.cycleType and compared with ordinal() everywhere in this
     * class.
     */
    enum CYCLE_TYPE {
        CHARGE_CYCLE,
        DISCHARGE_CYCLE,
        TYPE_NUM
    }


    /**
     * One displayed row. Times are in minutes, counted from the base that getView adds to turn
     * them into epoch seconds.
     */
    static class CycleHolder{
        int AmpsExchanged;
        int cycleStartTime;
        int cycleRunTime;
        int cycleType;
    }


    private LeRecordListAdapter mLeRecordListAdapter;


    /**
     * {@link BaseAdapter} that implements custom ListView layout.
     */
    private class LeRecordListAdapter extends BaseAdapter {
        /**
         * Rows in display order: for each record, its discharge row comes before its charge row.
         */
        private final ArrayList<CycleHolder> mLeRecord;
        private final LayoutInflater mInflator;

        LeRecordListAdapter() {
            super();
            mLeRecord = new ArrayList<CycleHolder>();
            mInflator = CycleActivity.this.getLayoutInflater();
        }

        /**
         * Decodes one 16-byte record, little-endian. Bytes 0 to 2 are the charge start, bytes 3 to
         * 4 the charge run time, and bytes 5 to 7 the discharge run time. Bytes 8 to 9 hold the
         * discharge amps and bytes 10 to 11 the charge amps. Bytes 12 to 15 are not read here.
         */
        public void addRecord(byte[] data) {
            CycleHolder dCycleHolder = new CycleHolder();
            CycleHolder cCycleHolder = new CycleHolder();
            cCycleHolder.cycleType = CYCLE_TYPE.CHARGE_CYCLE.ordinal();
            dCycleHolder.cycleType = CYCLE_TYPE.DISCHARGE_CYCLE.ordinal();

            // Example: bytes 0x10, 0x27, 0x00 give 0x002710, which is 10000 minutes.
            cCycleHolder.cycleStartTime = (data[0] & 0xff) |
                                          ((data[1] & 0xff) <<  8) |
                                          ((data[2] & 0xff) <<  16);
            cCycleHolder.cycleRunTime =  (data[3] & 0xff) |
                                        ((data[4] & 0xff) <<  8);
            // The discharge start is not stored in the record; it is derived as the charge start
            // plus the charge run time. For example, 10000 + 60 gives 10060.
            dCycleHolder.cycleStartTime = cCycleHolder.cycleStartTime + cCycleHolder.cycleRunTime;

            dCycleHolder.cycleRunTime =  (data[5] & 0xff) |
                                        ((data[6] & 0xff) <<  8) |
                                        ((data[7] & 0xff) <<  16);

            dCycleHolder.AmpsExchanged = (data[8] & 0xff) |
                                         ((data[9] & 0xff) <<  8);
            cCycleHolder.AmpsExchanged = (data[10] & 0xff) |
                                         ((data[11] & 0xff) <<  8);

            // A cycle whose run time is 0, or whose fields all hold erased values, is not listed.
            // Each refused cycle adds one to NotDisplayedRecords, so a record can add 0, 1 or 2.
            if ((!mLeRecord.contains(dCycleHolder)) && isValidCycle(dCycleHolder)
                    && dCycleHolder.cycleRunTime > 0)
                mLeRecord.add(dCycleHolder);
            else
                NotDisplayedRecords++;
            if ((!mLeRecord.contains(cCycleHolder)) && isValidCycle(cCycleHolder)
                    && cCycleHolder.cycleRunTime > 0)
                mLeRecord.add(cCycleHolder);
            else
                NotDisplayedRecords++;
        }

        /**
         * Rejects a cycle only when every field holds its erased value: amps 0xFFFF, a charge's start
         * 0xFFFFFF (a discharge's start is derived from its charge), and a run time of 0xFFFF for a
         * charge or 0xFFFFFF for a discharge.
         */
        private boolean isValidCycle(CycleHolder cycleHolder){
            boolean ret = false;
            if (cycleHolder.AmpsExchanged != 0xFFFF)
                ret = true;
            else if ((cycleHolder.cycleType == CYCLE_TYPE.CHARGE_CYCLE.ordinal()) &&
                     (cycleHolder.cycleStartTime != 0xFFFFFF))
                ret = true;
            else if ((cycleHolder.cycleType == CYCLE_TYPE.CHARGE_CYCLE.ordinal()) &&
                     (cycleHolder.cycleRunTime != 0xFFFF))
                ret = true;
            else if ((cycleHolder.cycleType == CYCLE_TYPE.DISCHARGE_CYCLE.ordinal()) &&
                    (cycleHolder.cycleRunTime != 0xFFFFFF))
                ret = true;
            return ret;
        }

        public Object getItem(int i) {
            return mLeRecord.get(i);
        }

        /**
         * The position doubles as the id, since rows are only ever appended.
         */
        public long getItemId(int i) {
            return i;
        }

        public int getCount() {
            return mLeRecord.size();
        }

        /**
         * Fills a row from mLeRecord.get(i); because rows are recycled, every visibility, label
         * and colour is set on both branches.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_cycle, null);
                viewHolder = new ViewHolder();
                viewHolder.Container = (LinearLayout) view.findViewById(R.id.l);

                viewHolder.Background=(LinearLayout) view.findViewById(R.id.lbg);

                viewHolder.CycleStartName = (TextView) view.findViewById(R.id.cycle_started_name);
                viewHolder.CycleStart = (TextView) view.findViewById(R.id.cycle_started);

                viewHolder.CycleEndName = (TextView) view.findViewById(R.id.cycle_ended_name);
                viewHolder.CycleEnd = (TextView) view.findViewById(R.id.cycle_ended);

                viewHolder.CycleLengthName = (TextView) view.findViewById(R.id.cycle_length_name);
                viewHolder.CycleLength = (TextView) view.findViewById(R.id.cycle_length);

                viewHolder.AmpsExchangedName = (TextView) view.findViewById(R.id.amps_exchanged_name);
                viewHolder.AmpsExchanged = (TextView) view.findViewById(R.id.amps_exchanged);

                viewHolder.CycleNo = (TextView) view.findViewById(R.id.cycle_index);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            int amps_exchanged = mLeRecord.get(i).AmpsExchanged;
            int source_time = mLeRecord.get(i).cycleStartTime;
            int run_time = mLeRecord.get(i).cycleRunTime;

            // The pattern has no decimal part, so the integer amps value is printed as plain
            // digits, for example 1234.
            String amps = new DecimalFormat("####0").format(amps_exchanged);
            // Numbers rows from the newest downward. For example, with 30 records and no refusals,
            // row 0 is "Cycle 60" and row 59 is "Cycle 1". With 2 refusals, row 0 is "Cycle 58".
            // The current NotDisplayedRecords is used at draw time, so the numbers shift when
            // later refusals occur.
            String CycleIndex = "Cycle " + ((FakeActivity.EXTRAS_DEVICE_RECORD_NUM * 2) - i - NotDisplayedRecords);
            viewHolder.CycleNo.setText(CycleIndex);
            viewHolder.AmpsExchanged.setText(amps);
            viewHolder.AmpsExchangedName.setText(
                    (mLeRecord.get(i).cycleType == CYCLE_TYPE.CHARGE_CYCLE.ordinal())?
                            ("Amps Replaced: ") : ("Amps Removed: "));

            // convert minutes since 2016-01-01 into epoch seconds
            long epochSec = (((long)source_time * 60) + 1451606400L);
            // For example, a start of 1440 minutes adds 86400 seconds to the base; the formatter
            // shows the result in the device's default time zone.
            Date date = new Date(epochSec * 1000L);

            SimpleDateFormat stdformat;
            // A 12-hour or 24-hour pattern is chosen from the system setting; Locale.US keeps
            // month names in English.
            if (!android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
                stdformat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);
            } else {
                stdformat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US);
            }
            String formattedDate = stdformat.format(date);
            viewHolder.CycleStart.setText(formattedDate);
            viewHolder.CycleStartName.setText(
                    (mLeRecord.get(i).cycleType == CYCLE_TYPE.CHARGE_CYCLE.ordinal())?
                        ("Charge Started: ") : ("Discharge Started: "));

            // The end time is the start plus the run time in minutes, converted to seconds.
            epochSec += ((long) run_time) * 60;
            date =  new Date(epochSec *1000L);

            if (!android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
                stdformat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);
            } else {
                stdformat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US);
            }
            formattedDate = stdformat.format(date);
            viewHolder.CycleEnd.setText(formattedDate);
            viewHolder.CycleEndName.setText(
                    (mLeRecord.get(i).cycleType == CYCLE_TYPE.CHARGE_CYCLE.ordinal())?
                            ("Charge Ended: ") : ("Discharge Ended: "));

            // Only discharge rows show a duration; charge rows hide both length views.
            if (mLeRecord.get(i).cycleType == CYCLE_TYPE.DISCHARGE_CYCLE.ordinal()){
                viewHolder.CycleLength.setVisibility(View.VISIBLE);
                viewHolder.CycleLengthName.setVisibility(View.VISIBLE);

                // Splits minutes into days, hours and minutes. For example, 1565 gives "1D. 2H.
                // 5M.", 45 gives "45M.", and 1440 gives "1D. 0H. 0M.", because hours are shown
                // whenever days are.
                long day = run_time / (24 * 60);
                long hour = (run_time % (24 * 60)) / 60;
                long min = run_time % 60;

                formattedDate = "";
                if (day > 0){
                    formattedDate += day + "D. ";
                }
                if (hour > 0 || day > 0){
                    formattedDate += hour + "H. ";
                }

                formattedDate += min + "M.";

                viewHolder.CycleLength.setText(formattedDate);
                // Discharge rows have a red background and charge rows a green one.
                viewHolder.Background.setBackgroundColor(0xFFFE0000);
                // CYCLE_TYPE.CHARGE_CYCLE
            } else{
                viewHolder.CycleLength.setVisibility(View.GONE);
                viewHolder.CycleLengthName.setVisibility(View.GONE);
                viewHolder.Background.setBackgroundColor(0xFF00FF01);
            }

            return view;
        }
    }

    // To avoid blocking UI while processing the DB records
    private enum ProcessState {
        /**
         * States of the loop in ProcessRecOperation.doInBackground, held as ordinals in bState.
         */
        beIdle, beWait, beCheck, beProcess, beFail, beDone
    };

    /**
     * Replays records already in Database.mLeRecordListAdapter into the screen adapter under a
     * modal spinner. When it finishes, it enables List_Refresher.
     */
    public class ProcessRecOperation extends AsyncTask<Void, Void, String> {
        int bState = ProcessState.beIdle.ordinal();
        /**
         * Built when the task object is created in onCreate, on the main thread, so the dialog
         * belongs to this activity.
         */
        ProgressDialog pDialog = new ProgressDialog(CycleActivity.this);

        ProcessRecOperation() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The loop checks the clock on each pass without sleeping and returns only from the
            // beFail or beDone states.
            long StartTime = System.currentTimeMillis(), CurrTime;
            int i = 0;

            do {
                if (bState == ProcessState.beIdle.ordinal()) {
                    bState = ProcessState.beWait.ordinal();
                } else if (bState == ProcessState.beWait.ordinal()) {
                    // Waits at least 1000 ms once the screen adapter exists, or gives up after
                    // 2000 ms without one. The wait comes before the check of the shared list,
                    // which onResume creates when it is null.
                    if (CycleActivity.this.mLeRecordListAdapter != null) {
                        CurrTime = System.currentTimeMillis();
                        if ((CurrTime - StartTime) >= 1000) {
                            bState = ProcessState.beCheck.ordinal();
                        }
                    } else {
                        CurrTime = System.currentTimeMillis();
                        if ((CurrTime - StartTime) >= 2000) {
                            bState = ProcessState.beFail.ordinal();
                        }
                    }
                } else if (bState == ProcessState.beCheck.ordinal()) {
                    // A shared list that is still null ends the task as "Fail"; onPostExecute
                    // still dismisses the dialog and sets Started.
                    if (Database.mLeRecordListAdapter != null) {
                        bState = ProcessState.beProcess.ordinal();
                    } else {
                        bState = ProcessState.beFail.ordinal();
                    }
                } else if (bState == ProcessState.beProcess.ordinal()) {
                    // Handles one stored record per pass, in stored order, until the index reaches
                    // the list size.
                    if (i < Database.mLeRecordListAdapter.size()) {
                        // The list view reads the adapter on the main thread, so each record is added there.
                        final byte[] record = Database.mLeRecordListAdapter.get(i);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // addRecord and notifyDataSetChanged run on the UI thread because
                                // the ListView reads this adapter there.
                                CycleActivity.this.mLeRecordListAdapter.addRecord(record);
                                CycleActivity.this.mLeRecordListAdapter.notifyDataSetChanged();
                            }
                        });
                        i++;
                    } else {
                        bState = ProcessState.beDone.ordinal();
                    }
                }

                if (bState == ProcessState.beFail.ordinal()) {
                    return "Fail";
                } else if (bState == ProcessState.beDone.ordinal()) {
                    return "Success";
                }
            } while (true);
        }

        @Override
        protected void onPostExecute(final String success) {
            // The final refresh runs only when at least one row exists.
            if ((CycleActivity.this.mLeRecordListAdapter != null)
                    && (CycleActivity.this.mLeRecordListAdapter.getCount() > 0)) {
                CycleActivity.this.mLeRecordListAdapter.notifyDataSetChanged();
            }
            if (pDialog != null)
                pDialog.cancel();
            // Lets List_Refresher start accepting new Container entries.
            Started = true;
            // Marks every entry already in Container as handled, so the refresher only scans
            // entries added after this point.
            Refresh_Counter = Database.Container.size();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            bState = ProcessState.beIdle.ordinal();
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Loading");
            pDialog.setMessage("We are loading every detail in your profiles...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Last total written to the screen; starting at 0 means a total of 0 never replaces the "----"
     * placeholder.
     */
    int total_min_last = 0;

    /**
     * Rewrites the hour meter only when total_min has changed. For example, 125 gives "2 Hr. 5
     * Min.", 120 gives "2 Hr. " and 45 gives "45 Min.".
     */
    void UpdateRecordCountOnDisplay(){
        String info;

        if (total_min != total_min_last) {
            int total_hours = (total_min / 60);
            int total_mins = (total_min % 60);

            if (total_hours != 0 ) {
                if (total_mins != 0 )
                    info = "Hour Meter Total: " + total_hours + " Hr. " + total_mins + " Min.";
                else
                    info = "Hour Meter Total: " + total_hours + " Hr. ";
            } else
                info = "Hour Meter Total: " + total_mins + " Min.";
            hour_meter_total.setText(info);
            total_min_last = total_min;
        }
    }

    /**
     * Created at field initialisation on the main thread, so List_Refresher runs on the UI thread.
     */
    Handler List_Handler = new Handler();
    /**
     * Every 1000 ms it either moves new complete records from Container into the lists or, when
     * there are none, asks the device for more. It stops when onPause removes it.
     */
    Runnable List_Refresher = new Runnable() {
        @Override
        public void run() {
            // New work needs three things: entries past Refresh_Counter, a Container no larger
            // than RECORD_NUMBER, and a finished startup task.
            if ((Refresh_Counter <  Database.Container.size())
                    && (Database.Container.size() <= RECORD_NUMBER)
                    && Started) {
                System.out.println("List index " + Refresh_Counter + "size " + Database.Container.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Accepts only 16-byte entries that are not all 0xFF and are not already
                        // in the shared list. An 8-byte half waiting for its partner is skipped
                        // and checked again on the next tick.
                        for(int i = Refresh_Counter;i < Database.Container.size(); i++) {
                            if (!(CheckRecordEmpty(Database.Container.get(i)) ||
                                     (Database.Container.get(i).length != RECORD_LENGTH)) &&
                                (!Database.mLeRecordListAdapter.contains(Database.Container.get(i)))) {
                                Database.mLeRecordListAdapter.add(Database.Container.get(i));
                                mLeRecordListAdapter.addRecord(Database.Container.get(i));
                                // The counter advances once per accepted entry, so the next scan
                                // starts at or before any entry that was skipped.
                                Refresh_Counter++;
                                // Bytes 12 to 15 form a little-endian 32-bit minute count.
                                // total_min keeps the largest value seen, so the order of records
                                // does not matter.
                                int source_time = (Database.Container.get(i)[12] & 0xff) |
                                                  ((Database.Container.get(i)[13] & 0xff) << 8) |
                                                  ((Database.Container.get(i)[14] & 0xff) << 16) |
                                                  ((Database.Container.get(i)[15] & 0xff) << 24);
                                total_min = (total_min >= source_time)?total_min:source_time;
                                // If Container has grown past RECORD_NUMBER during the scan, the
                                // counter jumps to the end so later ticks take the other branch.
                                if (Database.Container.size() > RECORD_NUMBER)
                                    Refresh_Counter = Database.Container.size();
                                UpdateRecordCountOnDisplay();
                            }
                        }
                        mLeRecordListAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                // With no new entries, this restarts the read chain at the next free Container
                // index while the size is below RECORD_NUMBER - 1. For example, with RECORD_NUMBER
                // 80, reading continues until the size reaches 79.
                if (Database.Container.size() < (RECORD_NUMBER - 1)) {
                    MainActivity.appReadCycleCommand(Database.Container.size(), Database.RecordReadMode.RecordLow.ordinal());
                } else {
                    // Once reading is finished, a pending rename is sent first. Otherwise, if more
                    // records were stored than the device count, the count is raised, which
                    // changes the cycle numbers in getView.
                    if (ChangeName) {
                        MainActivity.appBLESetDeviceName(FakeActivity.EXTRAS_DEVICE_NAME);
                        ChangeName = false;
                    } else if (Database.mLeRecordListAdapter.size() > FakeActivity.EXTRAS_DEVICE_RECORD_NUM){
                        FakeActivity.EXTRAS_DEVICE_RECORD_NUM = Database.mLeRecordListAdapter.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLeRecordListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Set once the read-more branch has run past the request limit; onDestroy
                    // clears it.
                    AllUpdated = true;
                }
                UpdateRecordCountOnDisplay();
                // Every entry present is now counted as seen, so only entries appended later
                // qualify on the next tick.
                Refresh_Counter = Database.Container.size();
            }
            // Re-posted on each run, so it stays active until onPause removes it.
            List_Handler.postDelayed(List_Refresher, 1000);
        }
    };

    //monitor if the app is connected to DViewLink and alert the user if not
    Handler mHandler = new Handler();
    /**
     * Checks the service, the connected flag and status 133 each second. When the link is down, it
     * tries to reconnect on a worker thread, which then schedules the next check.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // runnable re-posts itself every 1000ms while connected
            if (MainActivity.mBluetoothLeService != null && MainActivity.mConnected &&
                    BluetoothLeService.mStatus != 133) {
                StatusCustomList.CONNECTED = true;
                mHandler.postDelayed(this, 1000);

            } else {
                // Nothing is posted here; the worker thread re-posts this runnable through
                // Database.repost after its attempt.
                StatusCustomList.CONNECTED = false;
                // connect to DViewLink
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //wait for connection up to 4s
                        try {
                            // The outer loop runs exactly once, making a single connect attempt
                            // per check.
                            for (int i = 0; i < 1; i++) {
                                // Connect is only requested when the service exists and is either
                                // not connected or reports status 133; the call is made on the UI
                                // thread.
                                if (MainActivity.mBluetoothLeService != null &&
                                        (MainActivity.mBluetoothLeService.mConnectionState !=
                                        BluetoothProfile.STATE_CONNECTED ||
                                        BluetoothLeService.mStatus == 133)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.mBluetoothLeService.connect(FakeActivity.EXTRAS_DEVICE_ADDRESS);
                                        }
                                    });
                                    // Polls 20 times at 200 ms, giving up to 4 s for the
                                    // connection state to become connected.
                                    for (int j = 0; j < 20; j++) {
                                        if (MainActivity.mBluetoothLeService.mConnectionState ==
                                                BluetoothProfile.STATE_CONNECTED)
                                            break;
                                        Thread.sleep(200);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //inform user if unable to connect
                        if (MainActivity.mBluetoothLeService == null ||
                                MainActivity.mBluetoothLeService.mConnectionState !=
                                BluetoothProfile.STATE_CONNECTED ||
                                BluetoothLeService.mStatus == 133) {
                            // After a failed attempt, the user is told once and the next check is
                            // delayed to 5000 ms instead of 1000 ms.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CycleActivity.this,
                                            "Reconnection failed, retry later...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                            //check our connection status again in 5s
                            Database.repost(CycleActivity.this, mHandler, runnable, 5000);

                            return;
                        }

                        // check our connection status again in 1s
                        Database.repost(CycleActivity.this, mHandler, runnable, 1000);
                    }
                })).start();
            }
        }
    };

    @Override
    protected void onResume() {
        // Sets the adapter and starts both runnables; onPause removes them again.
        super.onResume();
        GOING = false;
        if (ExitPage) {
            ExitPage = false;
        }

        if (getSupportActionBar()!=null)
            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);

        // Attaches the adapter here rather than in onCreate, so it is attached again on every
        // resume.
        list.setAdapter(mLeRecordListAdapter);

        // run our monitor for connection
        mHandler.postDelayed(runnable, 1000);
        // turn off "DViewLink disconnected" runnable
        StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);

        // start our Record check runnable
        List_Handler.postDelayed(List_Refresher, 1500);

        // The shared lists are created after the runnables are posted, but those runnables run
        // later on the same main thread, so they find non-null lists.
        if (Database.Container == null)
            Database.Container = new ArrayList<>();
        if (Database.mLeRecordListAdapter == null)
            Database.mLeRecordListAdapter = new ArrayList<>();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GOING = false;
        // Stops mReceiver from requesting further halves while the page is not shown.
        ExitPage = true;
        // turn off our monitor for connection
        mHandler.removeCallbacks(runnable);
        // turn off our Record check runnable
        List_Handler.removeCallbacks(List_Refresher);
        // start disconnect error message in Stats page
        StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable,
                Database.DISCONNECT_TIME_MS);
    }

    /**
     * Returns true only when all 16 bytes are 0xFF. Any exception, such as a null array or one
     * shorter than RECORD_LENGTH, returns false, so List_Refresher's length check is what rejects
     * an 8-byte half.
     */
    boolean CheckRecordEmpty(byte[] item){
        boolean ret = false;
        try{
            for(int i = 0; i < RECORD_LENGTH; i++){
                // The first byte that is not 0xFF ends the loop with false.
                if ((item[i] & 0xff) != 0xff){
                    ret = false;
                    break;
                }else{
                    ret = true;
                }

            }
        }catch (Exception e){
            ret = false;
        }
        return ret;
    }

    /**
     * Matches the byte where List_Refresher starts reading the 32-bit minute total.
     */
    private final int OFFSET_TIMER = 12;
    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy Start");
        super.onDestroy();
        try {
            AllUpdated = false;
            // Clearing the shared lists means the next CycleActivity starts with empty lists,
            // which onResume creates again.
            Database.Container = null;
            Database.mLeRecordListAdapter = null;
            // Inside the try because unregisterReceiver throws for a receiver that is not
            // registered; the exception is only printed.
            unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches only log; the result data is not read.
        if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && requestCode == 5) {
            Log.i(TAG, "Result ok or cancelled...");
        } else if (requestCode == 4) {
            Log.i(TAG, "Some other result...");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id)
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The action bar's Up button behaves like the system back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            // This branch handles only the storage request code 2; other codes are ignored.
            case PERMISSION_REQUEST_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    Log.d(TAG, "external storage permission granted");
                    // The permission result is only reported here; the user has to start the email
                    // action again by hand.
                    Toast.makeText(this,"Permission granted! Please tap Email to retry!", Toast.LENGTH_LONG).show();
                } else {

                    // Permission denied: tell the user that they can not use the file writer functionality
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since external storage permission access has not been granted, this app will not be able to create and send DeltaView files.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                        }

                    });
                    builder.show();
                }
            }
        }
    }
}
