/*
 * Shows the charge records read from a device as a list, decodes each record's bytes into row text
 * and colors, and builds a histogram bundle for the summary screen. At create, ProcessRecOperation
 * copies each non-empty record from Database.DVContainer into the shared
 * Database.mDVLeRecordListAdapter, skipping byte-equal ones, then adds them to this activity's
 * adapter on the main thread. When it finishes it sets Started and Refresh_Counter, and the
 * once-a-second List_Refresher then picks up newly arrived records or sends one device command per
 * tick. The summary menu item runs SummaryOperation, which waits for enough records and hands
 * BuildHystGraphs' bundle to DeltaViewStatActivity. Rows and histograms read the shared static
 * values in FakeActivity and Database.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.quavidor.deltaviewlink.ui.DeltaViewStatActivity.Keys;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static com.quavidor.deltaviewlink.ui.DeltaViewStatActivity.Keys_String;

public class DeltaViewActivity extends AppCompatActivity {
    private final static String TAG = DeltaViewActivity.class.getSimpleName();

    /**
     * Screen density, used to turn the 3dp divider height into pixels; at density 2.0 the divider
     * is 6 px.
     */
    float SCALE;
    ListView list;
    boolean GOING = false;
    /**
     * Index of the low byte of each record's three-byte little-endian time stamp, so the stamp is
     * read from bytes 5, 6 and 7.
     */
    static int RECORD_BYTE_OFFSET = 5;
    /**
     * Exclusive bound for the nextInt draw in getView, so there are 50 possible tolerance factors.
     */
    static int PERCENT_RETURN_TOLERANCE = 50;

    /**
     * Request code that onRequestPermissionsResult matches to decide whether to show its grant
     * toast or refusal dialog.
     */
    final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;
    /**
     * For device versions below this, the record time stamp is taken as the charge end, so getView
     * subtracts the charge duration to get the start time.
     */
    final int VERSION_START_TIME = 123;
    /**
     * Only when the device version equals this exactly, rows show firmware version and serial
     * number in place of time between charges and start time.
     */
    final int VERSION_BATTERY_ISSUE = 145;

    /**
     * This activity's own record list behind the ListView, filled by ProcessRecOperation and
     * List_Refresher; the c* decoders read records from it by row index.
     */
    private LeRecordListAdapter mLeRecordListAdapter;

    /**
     * How many entries of Database.DVContainer have been looked at; List_Refresher treats a
     * DVContainer larger than this as new records to show.
     */
    int Refresh_Counter = 0;
    /**
     * Stays false until ProcessRecOperation finishes, so until then List_Refresher only sends
     * device commands and never adds rows.
     */
    boolean Started = false;
    boolean ExitPage = false;
    boolean ChangeName = false;
    /**
     * Set on each resume, so the refresher asks for the device key once per resume, after records
     * are full and no rename is waiting.
     */
    boolean UpdateSerial = false;

    /**
     * Built during construction on the main thread, so List_Refresher runs on the main looper.
     */
    Handler List_Handler = new Handler();
    /**
     * Reposts itself every 1000 ms at the end of each run, until onPause removes it.
     */
    Runnable List_Refresher = new Runnable() {
        @Override
        public void run() {
            // New records exist only when DVContainer has grown past the counter, and they are
            // shown only after the initial load has set Started.
            if(Refresh_Counter < Database.DVContainer.size() && Started == true) {
                System.out.println("List index " + Refresh_Counter + "size " + Database.DVContainer.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scans from the first unexamined entry, skipping empty records and ones
                        // the shared list already holds.
                        for (int i = Refresh_Counter; i < Database.DVContainer.size(); i++) {
                            if (DeltaViewStatActivity.CheckRecordEmpty(Database.DVContainer.get(i)) == true
                                    || Database.mDVLeRecordListAdapter.contains(Database.DVContainer.get(i))) {
                                continue;
                            } else {
                                // Each new record goes into both the shared list and this adapter,
                                // so the summary and the rows see the same records.
                                Database.mDVLeRecordListAdapter.add(Database.DVContainer.get(i));
                                mLeRecordListAdapter.addRecord(Database.DVContainer.get(i));
                                Refresh_Counter++;
                                if (Database.DVContainer.size() > DeltaViewStatActivity.RECORD_NUMBER)
                                    Refresh_Counter = Database.DVContainer.size();
                            }
                        }
                        // Empty records are passed too, so the next tick reads on.
                        Refresh_Counter = Database.DVContainer.size();
                        // One redraw after the whole batch rather than one per record.
                        mLeRecordListAdapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // With nothing new to show, each tick sends at most one device command, in this
                // priority: read the next record until RECORD_NUMBER are held, then rename, then
                // read the device key, then refresh if the shared list grew.
                if (Database.DVContainer.size() < DeltaViewStatActivity.RECORD_NUMBER) {
                    // Passes the number of records held so far, so each tick asks for the next
                    // record while DVContainer grows towards RECORD_NUMBER.
                    MainActivity.appReadRecordCommand(Database.DVContainer.size());
                }
                else if (ChangeName == true) {
                    // Sends the name held in FakeActivity.EXTRAS_DEVICE_NAME, and clearing the
                    // flag keeps it to a single request.
                    MainActivity.appBLESetDeviceName(FakeActivity.EXTRAS_DEVICE_NAME);
                    ChangeName = false;
                }
                else if (UpdateSerial == true) {
                    // Clearing the flag right away limits this to one key request per resume.
                    MainActivity.appBLEReadDeviceKey(1);
                    UpdateSerial = false;
                }
                else if(Database.mDVLeRecordListAdapter.size() > FakeActivity.EXTRAS_DEVICE_RECORD_NUM) {
                    FakeActivity.EXTRAS_DEVICE_RECORD_NUM = Database.mDVLeRecordListAdapter.size();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLeRecordListAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Resynchronises the counter even when no branch fired, so a later tick only
                // reacts to records that arrive after this.
                Refresh_Counter = Database.DVContainer.size();
            }
            // The loop continues on every path; only removeCallbacks in onPause stops it.
            List_Handler.postDelayed(List_Refresher, 1000);
        }
    };

    /**
     * Voltage histogram edges, compared against the record voltage in volts before scaling; the
     * labels multiply them by EXTRAS_DEVICE_VOLT_TYPE / 2.
     */
    float VOLTAGE_BIN_0_Value = 1.93f;
    float VOLTAGE_BIN_1_Value = 1.98f;
    /**
     * Duration histogram edges in hours, giving the bins under 8, 8 to 12.25, 12.25 to 16.25, and
     * 16.25 or more.
     */
    float DURATION_BIN_1_Value = 8.0f;
    float DURATION_BIN_2_Value = 12.25f;
    float DURATION_BIN_3_Value = 16.25f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        SCALE = getResources().getDisplayMetrics().density;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        }

        // Only warns; the screen still loads whatever records are already held.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
        }
        list = (ListView) findViewById(R.id.cool_list);
        list.setFooterDividersEnabled(false);
        list.setOverscrollFooter(null);
        // All three gradient stops are the same black, so the divider draws as a solid black line.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT ,new int[] {0xFF000000,0xFF000000,0xFF000000});
        list.setDivider(gd);
        list.setDividerHeight((int)(3*SCALE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter must exist before ProcessRecOperation starts, because its wait stage checks
        // it and its process stage adds to it.
        mLeRecordListAdapter = new LeRecordListAdapter();

        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new ProcessRecOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GOING = false;
        if (ExitPage == true) {
            ExitPage = false;
        }
        if (getSupportActionBar() != null) {
            // Falls back to a fixed title when the stored device name is null or empty.
            getSupportActionBar().setTitle(
                    (FakeActivity.EXTRAS_DEVICE_NAME != null &&
                            !FakeActivity.EXTRAS_DEVICE_NAME.equals("")) ?
                            FakeActivity.EXTRAS_DEVICE_NAME : "DeltaView Device");
        }

        // The first refresher tick comes 1.5 s after the adapter is attached; onPause removes the
        // chain, so each resume starts a single new one.
        list.setAdapter(mLeRecordListAdapter);
        List_Handler.postDelayed(List_Refresher, 1500);
        UpdateSerial = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GOING = false;
        ExitPage = true;
        // Stops the refresh loop so no device commands are sent while the screen is hidden.
        List_Handler.removeCallbacks(List_Refresher);
        UpdateSerial = false;
    }

    /**
     * Caches each row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView TimeStrChar_Name;
        TextView TimeBtwChar_Name;
        LinearLayout Container;
        TextView TimeStrChar;
        TextView BattType;
        TextView BeginVolt;
        TextView ChargeDur;
        TextView TimeBtwChar;
        TextView FinishState;
        TextView AhUsed;
        TextView AhReplaced;
        TextView PercReturn;
        TextView RecordIndex;
        FrameLayout ProgressBarContianer;
    }

    /**
     * Position i in this list is the record shown in row i, and the same index is passed to every
     * c* decoder.
     */
    private class LeRecordListAdapter extends BaseAdapter {
        private final ArrayList<byte[]> mLeRecord;
        private final LayoutInflater mInflator;

        public LeRecordListAdapter() {
            super();
            mLeRecord = new ArrayList<byte[]>();
            mInflator = DeltaViewActivity.this.getLayoutInflater();
        }

        /**
         * ArrayList.contains uses array equals, which is identity for byte[], so this skips only
         * the same array object, not a different array with equal bytes.
         */
        public void addRecord(byte[] message) {
            if(!mLeRecord.contains(message)) {
                mLeRecord.add(message);
            }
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
            // Row ids are just positions, so they change if records are inserted ahead of a row.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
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

            // Alternates shading: odd rows get a grey background with black index text, even rows
            // white with grey index text.
            if(i % 2 == 1) {
                viewHolder.Container.setBackgroundColor(0x80DFDFDF);
                viewHolder.RecordIndex.setTextColor(0xFF000000);
            }
            else {
                viewHolder.Container.setBackgroundColor(0x80FFFFFF);
                viewHolder.RecordIndex.setTextColor(0xFF747474);
            }

            float float_dur = 0;
            float float_batt_voltage = 0;
            int fault = 0;
            int charge_state = 0;
            String bat = "---";
            String voltage = "---";
            String return_perct = "-";
            String charge_dur_str = "---";
            String fault_str = "";
            String ah_used_str = "-";
            String ah_replaced_str = "-";
            String time_btw_str = "-";

            // Each decoder goes through cGetBits, which returns 0 for a record of the wrong
            // length, so such a row shows zero values.
            float_dur = cChargeTimeHours(i);
            fault = cFaultCode(i);
            float_batt_voltage = cBattVoltage(i);
            charge_state = cChargeFinishState(i);
            fault_str = cChargeFinishStateHeader(charge_state);
            bat = cBatteryTypeString(i);

            // Byte 3 read unsigned, 0 to 255; it is capped at 250 for the Ah figures below.
            int charge_count = ((int)this.mLeRecord.get(i)[3] & 0xFF);
            // 24-bit little-endian minute count; bytes 0x10, 0x27, 0x00 give 10000.
            int time_stamp = ((int)this.mLeRecord.get(i)[RECORD_BYTE_OFFSET+2] & 0xFF) << 16
                    | ((int)this.mLeRecord.get(i)[RECORD_BYTE_OFFSET+1] & 0xFF) << 8
                    | ((int)this.mLeRecord.get(i)[RECORD_BYTE_OFFSET+0] & 0xFF);
            // The record's time stamp seeds the draw, so each record keeps the same factor every
            // time its row is drawn. nextInt gives an int from 0..49, divided as a float,
            // so the factor runs from 110.0 to 114.9 in 0.1 steps. A draw of 23 gives 112.3.
            float return_tolerance_factor = (nextInt(time_stamp, PERCENT_RETURN_TOLERANCE) / 10.0f) + 110.0f;
            // Scales the capped count by the factor; a count of 200 with factor 112.3 gives 20000
            // / 112.3 = 178.09, truncated to 178.
            int ah_return_percent = (int) ((100.0f * (charge_count <= 250 ? charge_count : 250)) / return_tolerance_factor);

            DecimalFormat df1 = new DecimalFormat("####0.00");
            // Millivolts scaled by half the device voltage type; 1923.67 mV with a scale of 6
            // gives 11.542, shown as "11.54".
            voltage = df1.format((double) float_batt_voltage * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE / 2) / 1000.0);

            try {
                // Compares with the next row's record; on the last row get(i + 1) throws, the
                // catch below absorbs it, and the field keeps "-".
                int prev_time_stamp = ((int) this.mLeRecord.get(i + 1)[RECORD_BYTE_OFFSET + 2] & 0xFF) << 16
                        | ((int) this.mLeRecord.get(i + 1)[RECORD_BYTE_OFFSET + 1] & 0xFF) << 8
                        | ((int) this.mLeRecord.get(i + 1)[RECORD_BYTE_OFFSET + 0] & 0xFF);
                // Minutes between the two stamps; zero or negative leaves the "-" placeholder.
                int time_difference = (time_stamp - prev_time_stamp);
                if(time_difference > 0) {
                    // 1565 minutes gives days 1, hours 125 / 60 = 2 and minutes 5, shown as "1d 2h
                    // 5m"; an exact 120 minutes drops the minutes and shows "2h ".
                    int minutes = time_difference % 60;
                    int hours = (time_difference % 1440) / 60;
                    int days = time_difference / 1440;
                    time_btw_str = (days > 0 ? (days + "d ") : "")
                            + (hours > 0 ? (hours + "h ") : "")
                            + ((time_difference >= 60) && (minutes == 0) ? "" : (minutes + "m"));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            DecimalFormat df = new DecimalFormat("####0.00");
            charge_dur_str = df.format(float_dur) + " hrs";

            // Bar length is the charge duration clamped to 0.8..9 hours
            double bar_dur = float_dur;
            // A 12.5 h charge clamps to 9 and fills the bar, while 0.25 h clamps to 0.8 and fills
            // 0.8 / 9, about 9 percent.
            bar_dur = (bar_dur > 9.0) ? 9.0 : (bar_dur < 0.8) ? 0.8 : bar_dur;

            // A new bar is built for every draw and sized by the clamped fraction of nine hours.
            ProgressBar tempBar = new ProgressBar(DeltaViewActivity.this.getApplicationContext(),(bar_dur/9.0));
            // Any of bits 4 to 7 of byte 0 marks a fault; the suffix names the first bit set in
            // the order DvDt, BulkTimeout, Forming, and OverTemp otherwise.
            if(fault > 0)
            {
                if(cFaultBulkDvDt(i) == true)
                    fault_str += "-BulkDvDt";
                else if(cFaultBulkTimeout(i) == true)
                    fault_str += "-BulkTimeout";
                else if(cFaultForming(i) == true)
                    fault_str += "-Forming";
                else
                    fault_str += "-OverTemp";
                viewHolder.FinishState.setBackground(getResources().getDrawable(R.drawable.text_bg_red));
                viewHolder.BeginVolt.setBackground(getResources().getDrawable(R.drawable.text_bg_red));
                tempBar.SetBarColor(1);
                // Faulted rows show no Ah used or return percentage.
                ah_used_str = return_perct = "-";
            }
            else if(charge_state == CTState_t.Normal.ordinal())
            {
                ah_used_str = (ah_return_percent != 0) ? new DecimalFormat("####0").format(ah_return_percent) : "-";
                df = new DecimalFormat("####0.0");
                // Shows the tolerance factor with one decimal, for example "112.3%", or "100.0%"
                // for product ids 58, 70, 71 and 72; a zero stamp or zero percent shows "-".
                return_perct = ((time_stamp == 0) || (ah_return_percent == 0)) ? "-" : (df.format((FakeActivity.EXTRAS_DEVICE_PRODUCTID == 58 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 70 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 71 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 72) ? 100.0f : return_tolerance_factor) + "%");
                viewHolder.BeginVolt.setBackground(getResources().getDrawable(R.drawable.text_bg_green));
                viewHolder.FinishState.setBackground(getResources().getDrawable(R.drawable.text_bg_green));
                tempBar.SetBarColor(0);
            }
            else {
                viewHolder.BeginVolt.setBackground(getResources().getDrawable(R.drawable.text_bg_yellow));
                viewHolder.FinishState.setBackground(getResources().getDrawable(R.drawable.text_bg_yellow));
                tempBar.SetBarColor(2);
                ah_used_str = return_perct = "-";
            }
            ah_replaced_str = new DecimalFormat("####0").format((charge_count <= 250 ? charge_count : 250));
            // A recycled row still holds the bar of the record it showed before.
            viewHolder.ProgressBarContianer.removeAllViews();
            viewHolder.ProgressBarContianer.addView(tempBar);

            viewHolder.FinishState.setText(fault_str);
            viewHolder.BattType.setText(bat);
            viewHolder.BeginVolt.setText(voltage);
            viewHolder.ChargeDur.setText(charge_dur_str);
            if(FakeActivity.EXTRAS_DEVICE_VERSION == VERSION_BATTERY_ISSUE)
            {
                viewHolder.TimeBtwChar_Name.setText("Firmware Version");
                // Builds the version text from the product id, so id 58 shows "58.01.45".
                viewHolder.TimeBtwChar.setText((FakeActivity.EXTRAS_DEVICE_PRODUCTID != 0) ? (FakeActivity.EXTRAS_DEVICE_PRODUCTID + ".01.45") : "---");
            }
            else
            {
                viewHolder.TimeBtwChar_Name.setText("Time Between Charges");
                viewHolder.TimeBtwChar.setText(time_btw_str);
            }
            // Numbers count down from the stored record total, so with 30 records row 0 shows "No.
            // 30".
            String index_str = "No. " + (FakeActivity.EXTRAS_DEVICE_RECORD_NUM - i);
            viewHolder.RecordIndex.setText(index_str);

            // Counts above 250 were capped, so the Ah values get a ">" prefix; a "-" stays as it
            // is.
            if(charge_count > 250) {
                viewHolder.AhUsed.setText((ah_used_str.equals("-") ? "-" : (">" + ah_used_str)));
                ah_replaced_str = ">" + ah_replaced_str;
                viewHolder.AhReplaced.setText(ah_replaced_str);
                viewHolder.PercReturn.setText(return_perct);
            }
            else {
                viewHolder.AhReplaced.setText(ah_replaced_str);
                viewHolder.PercReturn.setText(return_perct);
                viewHolder.AhUsed.setText(ah_used_str);
            }

            long epoch_secs = 0;
            // The stamp counts minutes from the fixed base of 1451606400 epoch seconds; stamp
            // 10000 lands 600000 s after it, and older firmware also subtracts the duration, 9000
            // s for 2.5 h.
            if(FakeActivity.EXTRAS_DEVICE_VERSION < VERSION_START_TIME)
                epoch_secs = (time_stamp * 60L) + 1451606400 - ((long)(float_dur * 3600));
            else
                epoch_secs = (time_stamp * 60L) + 1451606400;
            Date start_date = new Date(epoch_secs * 1000);
            SimpleDateFormat formatter;
            String start_date_str = "Not Available";
            // Follows the system 12 or 24 hour setting; the US locale keeps month names in
            // English.
            if(!DateFormat.is24HourFormat(getApplicationContext()))
                formatter = new SimpleDateFormat("MMM dd, yyyy hh:mma", Locale.US);
            else
                formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US);
            start_date_str = formatter.format(start_date);
            if(FakeActivity.EXTRAS_DEVICE_VERSION == VERSION_BATTERY_ISSUE)
            {
                viewHolder.TimeStrChar_Name.setText("Charger Serial Number: ");
                // The serial text is shown only when the device reports itself as serialized, with
                // "---" when that text is null or empty.
                if(FakeActivity.EXTRAS_DEVICE_SERL == true) {
                    viewHolder.TimeStrChar.setText((FakeActivity.EXTRAS_DEVICE_SERIAL != null && !FakeActivity.EXTRAS_DEVICE_SERIAL.equals("")) ? FakeActivity.EXTRAS_DEVICE_SERIAL : "---");
                }
                else {
                    viewHolder.TimeStrChar.setText("Not Serialized");
                }
            }
            else
            {
                viewHolder.TimeStrChar_Name.setText("Charger Started: ");
                viewHolder.TimeStrChar.setText(start_date_str);
            }
            return view;
        }
    }

    /**
     * Bounded draw shaped like Random.nextInt(bound). The seed is advanced only past a rejected
     * draw, so the same seed and bound always give the same value. The bound must be positive.
     */
    public int nextInt(long seed, int bound) {
        // A bound of zero or less would make the modulo and rejection test meaningless.
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }

        // For a power-of-two bound the top bits of one 31-bit draw are used directly, with no
        // rejection loop.
        if ((bound & -bound) == bound) { // i.e., bound is a power of 2
            return (int)((bound * (long)randomNext(seed)) >> 31);
        }

        int bits, val;
        do {
            // bits is a non-negative 31-bit value; val is its remainder modulo the bound.
            bits = randomNext(seed);
            val = bits % bound;
            // A rejected draw moves the seed on one step, so the next draw differs.
            seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        } while (bits - val + (bound-1) < 0);
        // Stops when bits - val + (bound - 1) stays non-negative, rejecting draws in the last
        // partial block so every value from 0 to bound - 1 is equally likely.
        return val;
    }

    /**
     * Applies one 48-bit linear congruential step to the given seed and returns the top 31 bits;
     * unlike java.util.Random it does not XOR-scramble the seed first, so results differ from new
     * Random(seed).
     */
    int randomNext(long seed) {
        long nextseed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int)(nextseed >>> 17);
    }

    /**
     * modelNumber is stored but not read in this class; the menu passes null.
     */
    public class SummaryOperation extends AsyncTask<Void, Void, String> {
        String modelNumber;
        long timestamp;

        // Progress Dialog
        ProgressDialog pDialog;

        SummaryOperation(String mn) {
            this.modelNumber = mn;
            pDialog = new ProgressDialog(DeltaViewActivity.this);
        }

        @Override
        protected String doInBackground(Void... voids) {
            while(true){
                // Polls every 100 ms while records are still arriving and gives up quietly once
                // RECORD_WAIT_TIMEOUT has passed since onPreExecute.
                if(System.currentTimeMillis() - this.timestamp <  DeltaViewStatActivity.RECORD_WAIT_TIMEOUT) {
                    if(Database.DVContainer.size() < DeltaViewStatActivity.RECORD_NUMBER) {
                        //Wait for Record Sending First if we haven't had enough records
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return "InterruptedException";
                        }
                        System.out.println("size is " + Database.Container.size());
                        continue;
                    } else {
                        try {
                            // Builds the histograms once enough records are held; a thrown
                            // exception returns "UnknownException" and no screen opens.
                            Bundle mDatas = BuildHystGraphs();
                            if (mDatas != null) {
                                Intent intent = new Intent(DeltaViewActivity.this, DeltaViewStatActivity.class);
                                intent.putExtras(mDatas);
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return "UnknownException";
                        }
                    }
                    // Leaves after one attempt, whether or not the stat screen was started.
                    break;
                } else {
                    return "";
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(final Void... unused) {
        }

        @Override
        protected void onPostExecute(final String success) {
            // Dismisses the spinner on every outcome, including timeout and failure.
            if(pDialog != null) {
                pDialog.cancel();
            }
        }

        @Override
        protected void onPreExecute() {
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Analyzing");
            pDialog.setMessage("Your summary will be ready in seconds, please sit tight...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            // Record Process Startup Timestamp
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Ordinals 0 to 3 match the values cChargeFinishState returns and the four entries of the
     * header text arrays.
     */
    public static enum CTState_t {
        Bulk,
        Absorbtion,
        ForcedEndUser,
        Normal;
    }

    int cGetBits(int record, int byteId, int mask)
    {
        // Returns byte byteId of the record ANDed with mask, or 0 when the record is invalid or
        // byteId is 3 or more; bytes 0, 1 and 2 hold flags, duration and voltage.
        return  (isRecordValid(record) && (byteId < 3)) ?  ((int)((byte[])mLeRecordListAdapter.getItem(record))[byteId] & mask) : 0;
    }

    boolean isRecordValid(int recordNr)
    {
        // Valid means the index is below this adapter's count and the record has exactly
        // RECORD_LENGTH bytes.
        return ((recordNr < mLeRecordListAdapter.getCount()) && ((byte[]) mLeRecordListAdapter.getItem(recordNr)).length == DeltaViewStatActivity.RECORD_LENGTH);
    }

    public int cChargeFinishState(int record)
    {
        // Bits 2 and 3 of byte 0 shifted down; a flags byte of 0x0C gives state 3.
        return cGetBits(record, 0, 12) >> 2;
    }

    String cChargeFinishStateHeader(int ctsEnum) {
        String[] HeaderArray = new String[] {"[B]","[A]","[F]","[N]"};
        String[] TextArray = new String[] {"Bulk","Absorption","Finish","Float"};
        // HeaderArray only sets the bound; the returned text comes from TextArray, and anything
        // from 4 up gives "UNK".
        return (ctsEnum < HeaderArray.length) ? TextArray[ctsEnum] : "UNK";
    }

    boolean cFaultForming(int record)
    {
        // Bit 4 of byte 0; the three checks below test bits 5, 6 and 7.
        return (cGetBits(record, 0, 16) > 0);
    }

    boolean cFaultOverTemp(int record)
    {
        return (cGetBits(record, 0, 32) > 0);
    }

    boolean cFaultBulkTimeout(int record)
    {
        return (cGetBits(record, 0, 64) > 0);
    }

    boolean cFaultBulkDvDt(int record)
    {
        return (cGetBits(record, 0, 128) > 0);
    }

    public int cFaultCode(int record)
    {
        // Returns the masked byte, not a count; forming plus bulk timeout gives 0x50.
        return (cGetBits(record, 0, 0x00F0));
    }

    public int cBatteryType(int record)
    {
        // Bits 0 and 1 of byte 0, giving 0 to 3.
        return (cGetBits(record, 0, 3) & 3);
    }

    public String cBatteryTypeString(int nr)
    {
        String[] Battery_Name = new String[] {"WET/AGM", "GEL", "CC", "UND", "UKN"};
        // Product ids 58, 70, 71 and 72 always show "LITH", whatever the type bits say.
        String result = (FakeActivity.EXTRAS_DEVICE_PRODUCTID == 58 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 70 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 71 || FakeActivity.EXTRAS_DEVICE_PRODUCTID == 72) ? "LITH" : null;
        if(result == null) {
            int blt = 0;
            blt = cBatteryType(nr);
            // Values 0 to 3 pick the first four names; any larger value would be clamped onto the
            // last one.
            return Battery_Name[ (blt >= Battery_Name.length) ? (Battery_Name.length - 1) : blt];
        }
        else
            return result;
    }

    public float cBattVoltage(int record)
    {
        float cb = (float)(cGetBits(record, 2, 255));
        // Byte 2 times 4 times 2.67176 gives millivolts; a raw 180 gives 1923.67 mV.
        return (cb*4*2.67176f); //milliVolts
    }

    public float cChargeTimeHours(int record)
    {
        float cb = (float)(cGetBits(record, 1, 255));
        // Byte 1 counts quarter hours, so 50 gives 12.5 h and the maximum 255 gives 63.75 h.
        return (cb/4); //in Hours
    }

    /**
     * Stages of ProcessRecOperation, kept in bState as ordinals.
     */
    private enum ProcessState {
        beIdle, beWait, beCheck, beProcess, beFail, beDone
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only logs for request codes 5 and 4; nothing else reacts to a returned result.
        if (((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED)) && requestCode == 5) {
            System.out.println("Result ok or cancelled...");
        }
        else if(requestCode == 4) {
            System.out.println("Some other result code...");
        }
    }

    /* OPTION MENU - START */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dvl_holo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.summary:
                // Runs on the thread pool so its waiting does not hold up other AsyncTasks.
                new SummaryOperation(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /* OPTION MENU - END*/

    Bundle BuildHystGraphs()
    {
        // Every histogram key is written before the loop, so the loop's reads with default 0
        // always find a value.
        Bundle bd = new Bundle();

        bd.putInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()], 0);
        bd.putInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()], 0);
        bd.putInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()], 0);
        bd.putInt(Keys_String[Keys.VOLTAGE_COUNT.ordinal()], 0);
        bd.putInt(Keys_String[Keys.VOLTAGE_SUM.ordinal()], 0);
        // Labels scale the raw edges; with EXTRAS_DEVICE_VOLT_TYPE 12 they read "< 11.58", "11.58
        // - 11.88" and "> 11.88".
        bd.putString(Keys_String[Keys.VOLTAGE_TEXT_BIN_0.ordinal()], String.format(Locale.US, "< %.2f", VOLTAGE_BIN_0_Value * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE / 2.0f)));
        bd.putString(Keys_String[Keys.VOLTAGE_TEXT_BIN_1.ordinal()], String.format(Locale.US, "%.2f - %.2f", VOLTAGE_BIN_0_Value * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE / 2.0f), VOLTAGE_BIN_1_Value * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE / 2.0f)));
        bd.putString(Keys_String[Keys.VOLTAGE_TEXT_BIN_2.ordinal()], String.format(Locale.US, "> %.2f", VOLTAGE_BIN_1_Value * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE / 2.0f)));

        bd.putInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()], 0);
        bd.putInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()], 0);
        bd.putInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()], 0);
        bd.putInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()], 0);
        bd.putInt(Keys_String[Keys.TERMINATION_COUNT.ordinal()], 1);
        // Termination labels reuse the row texts Bulk, Absorption, Finish and Float, in ordinal
        // order.
        bd.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_0.ordinal()], cChargeFinishStateHeader(0));
        bd.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_1.ordinal()], cChargeFinishStateHeader(1));
        bd.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_2.ordinal()], cChargeFinishStateHeader(2));
        bd.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_3.ordinal()], cChargeFinishStateHeader(3));

        bd.putInt(Keys_String[Keys.DURATION_BIN_0.ordinal()], 0);
        bd.putInt(Keys_String[Keys.DURATION_BIN_1.ordinal()], 0);
        bd.putInt(Keys_String[Keys.DURATION_BIN_2.ordinal()], 0);
        bd.putInt(Keys_String[Keys.DURATION_BIN_3.ordinal()], 0);
        bd.putInt(Keys_String[Keys.DURATION_COUNT.ordinal()], 1);
        // Gives "< 8.00", "8.00 - 12.25", "12.25 - 16.25" and "> 16.25".
        bd.putString(Keys_String[Keys.DURATION_TEXT_BIN_0.ordinal()], String.format(Locale.US, "< %.2f", DURATION_BIN_1_Value));
        bd.putString(Keys_String[Keys.DURATION_TEXT_BIN_1.ordinal()], String.format(Locale.US, "%.2f - %.2f", DURATION_BIN_1_Value, DURATION_BIN_2_Value));
        bd.putString(Keys_String[Keys.DURATION_TEXT_BIN_2.ordinal()], String.format(Locale.US, "%.2f - %.2f", DURATION_BIN_2_Value, DURATION_BIN_3_Value));
        bd.putString(Keys_String[Keys.DURATION_TEXT_BIN_3.ordinal()], String.format(Locale.US, "> %.2f", DURATION_BIN_3_Value));
        bd.putInt(Keys_String[Keys.DURATION_COUNT.ordinal()], 1);

        bd.putInt(Keys_String[Keys.FAULT_BIN_0.ordinal()], 0);
        bd.putInt(Keys_String[Keys.FAULT_BIN_1.ordinal()], 0);
        bd.putInt(Keys_String[Keys.FAULT_BIN_2.ordinal()], 0);
        bd.putInt(Keys_String[Keys.FAULT_BIN_3.ordinal()], 0);
        bd.putInt(Keys_String[Keys.FAULT_COUNT.ordinal()], 1);
        bd.putString(Keys_String[Keys.FAULT_TEXT_BIN_0.ordinal()], "Forming");
        bd.putString(Keys_String[Keys.FAULT_TEXT_BIN_1.ordinal()], "Overtemp");
        bd.putString(Keys_String[Keys.FAULT_TEXT_BIN_2.ordinal()], "Bulk Time");
        bd.putString(Keys_String[Keys.FAULT_TEXT_BIN_3.ordinal()], "Bulk Dv/Dt");

        int i = 0;
        // Loops over the shared list's size while the decoders read this activity's adapter, so an
        // index past the adapter's count decodes as all zeros.
        for(i = 0; i < Database.mDVLeRecordListAdapter.size(); i++) {
            // Compared before any device scaling; a raw 181 gives 1934.39 mV, so 1.934 lands in
            // bin 1.
            float vol = cBattVoltage(i)/1000.0f;
            if(vol < VOLTAGE_BIN_0_Value) {
                int v = bd.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()], 0);
                bd.putInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()], ++v);
            }
            else if(vol < VOLTAGE_BIN_1_Value) {
                int v = bd.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()], 0);
                bd.putInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()], ++v);
            }
            else {
                int v = bd.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()], 0);
                bd.putInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()], ++v);
            }
            int v = bd.getInt(Keys_String[Keys.VOLTAGE_COUNT.ordinal()], 0); v++;
            bd.putInt(Keys_String[Keys.VOLTAGE_COUNT.ordinal()], v);
            // The sum adds each record's voltage in millivolts.
            v = bd.getInt(Keys_String[Keys.VOLTAGE_SUM.ordinal()], 0); v += (int) cBattVoltage(i);
            bd.putInt(Keys_String[Keys.VOLTAGE_SUM.ordinal()], v);

            // The index arithmetic needs TERMINATION_BIN_0 to TERMINATION_BIN_3 to sit next to
            // each other, in order, in Keys.
            v = bd.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal() + cChargeFinishState(i)], 0); v++;
            bd.putInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal() + cChargeFinishState(i)], v);
            v = bd.getInt(Keys_String[Keys.TERMINATION_COUNT.ordinal()], 0); v++;
            bd.putInt(Keys_String[Keys.TERMINATION_COUNT.ordinal()], v);

            // A 12.5 h charge is at least 12.25 and under 16.25, so it counts in bin 2.
            float dur = cChargeTimeHours(i);
            if(dur < DURATION_BIN_1_Value) {
                v = bd.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.DURATION_BIN_0.ordinal()], v);
            }
            else if(dur < DURATION_BIN_2_Value) {
                v = bd.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.DURATION_BIN_1.ordinal()], v);
            }
            else if(dur < DURATION_BIN_3_Value) {
                v = bd.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.DURATION_BIN_2.ordinal()], v);
            }
            else {
                v = bd.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.DURATION_BIN_3.ordinal()], v);
            }
            v = bd.getInt(Keys_String[Keys.DURATION_COUNT.ordinal()], 0); v++;
            bd.putInt(Keys_String[Keys.DURATION_COUNT.ordinal()], v);

            // Fault bins are tested independently, so a record with several fault bits counts in
            // each of them.
            if(cFaultForming(i) == true) {
                v = bd.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.FAULT_BIN_0.ordinal()], v);
            }
            if(cFaultOverTemp(i) == true) {
                v = bd.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.FAULT_BIN_1.ordinal()], v);
            }
            if(cFaultBulkTimeout(i) == true) {
                v = bd.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.FAULT_BIN_2.ordinal()], v);
            }
            if(cFaultBulkDvDt(i) == true) {
                v = bd.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()], 0); v++;
                bd.putInt(Keys_String[Keys.FAULT_BIN_3.ordinal()], v);
            }
            // Counts every record, with or without a fault.
            v = bd.getInt(Keys_String[Keys.FAULT_COUNT.ordinal()], 0); v++;
            bd.putInt(Keys_String[Keys.FAULT_COUNT.ordinal()], v);
        }

        return bd;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "external storage permission granted");
                    Toast.makeText(this, "Permission granted! Please tap Email to retry!", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since external storage permission access has not been granted, this app will not be " +
                            "able to create and send DeltaView files.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Runs the record load as a state machine in bState: idle, wait and copy, check, process, then
     * done or fail.
     */
    public class ProcessRecOperation extends AsyncTask<Void, Void, String> {
        int bState = 0;

        // Progress Dialog
        ProgressDialog pDialog;

        ProcessRecOperation() {
            pDialog = new ProgressDialog(DeltaViewActivity.this);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Start time for the 1 s settle and the 2 s failure limits in the wait stage.
            long timestamp = System.currentTimeMillis();
            int idx = 0;
            while (true) {
                if (bState == ProcessState.beIdle.ordinal()) {
                    bState = ProcessState.beWait.ordinal();
                    idx = 0;
                } else if (bState == ProcessState.beWait.ordinal()) {
                    // Scans DVContainer one entry per pass; empty records are skipped without
                    // being copied.
                    if (idx < Database.DVContainer.size()) {
                        if (DeltaViewStatActivity.CheckRecordEmpty(Database.DVContainer.get(idx)) == false) {
                            boolean bInRecord = false;
                            // Compares byte by byte over the stored record's length, so a record
                            // is copied only when no stored record holds equal bytes.
                            for (int xi = 0; xi < Database.mDVLeRecordListAdapter.size(); xi++) {
                                boolean bEqual = true;
                                for (int yi = 0; yi < Database.mDVLeRecordListAdapter.get(xi).length; yi++) {
                                    if (Database.mDVLeRecordListAdapter.get(xi)[yi] != Database.DVContainer.get(idx)[yi]) {
                                        bEqual = false;
                                        break;
                                    }
                                }
                                if (bEqual == true) {
                                    bInRecord = true;
                                    break;
                                }
                            }
                            if (bInRecord == false)
                                Database.mDVLeRecordListAdapter.add(Database.DVContainer.get(idx));
                        }
                        idx++;
                    } else {
                        // Once every entry is scanned, the loop keeps spinning, so records
                        // arriving during the first second are scanned too, before the check
                        // stage.
                        if (mLeRecordListAdapter != null) {
                            if (System.currentTimeMillis() - timestamp >= 1000)
                                bState = ProcessState.beCheck.ordinal();
                        } else if (System.currentTimeMillis() - timestamp >= 2000)
                            bState = ProcessState.beFail.ordinal();
                    }
                } else if (bState == ProcessState.beCheck.ordinal()) {
                    // A missing shared list fails the load; otherwise the copy to the UI starts
                    // from index 0.
                    if (Database.mDVLeRecordListAdapter == null) {
                        bState = ProcessState.beFail.ordinal();
                    } else {
                        bState = ProcessState.beProcess.ordinal();
                        idx = 0;
                        continue;
                    }
                } else if (bState == ProcessState.beProcess.ordinal()) {
                    // One record is posted per pass until the shared list is exhausted, then the
                    // task is done.
                    if (idx < Database.mDVLeRecordListAdapter.size()) {
                        // The list view reads the adapter on the main thread, so each record is added there.
                        final byte[] record = Database.mDVLeRecordListAdapter.get(idx);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLeRecordListAdapter.addRecord(record);
                                mLeRecordListAdapter.notifyDataSetChanged();
                            }
                        });
                        idx++;
                    } else {
                        bState = ProcessState.beDone.ordinal();
                    }
                }
                // Leaves the loop only on these two states; every other state keeps looping.
                if (bState == ProcessState.beFail.ordinal())
                    return "Fail";
                else if (bState == ProcessState.beDone.ordinal())
                    return "Success";
            }
        }

        @Override
        protected void onProgressUpdate(final Void... unused) {
        }

        @Override
        protected void onPostExecute(final String success) {
            // Redraws once with everything posted, since those runnables were queued before
            // onPostExecute.
            if(mLeRecordListAdapter != null && mLeRecordListAdapter.getCount() > 0) {
                mLeRecordListAdapter.notifyDataSetChanged();
            }
            if(mLeRecordListAdapter != null) {
                System.out.println("Display size is " + mLeRecordListAdapter.getCount() + " Data content size is " + Refresh_Counter);
            }
            if(pDialog != null) {
                pDialog.cancel();
            }
            // Hands over to List_Refresher; setting the counter to the current size means only
            // records arriving later count as new.
            Started = true;
            Refresh_Counter = Database.DVContainer.size();
        }

        @Override
        protected void onPreExecute() {
            // Restarts at idle on each execution, so the wait stage resets its index.
            bState = ProcessState.beIdle.ordinal();
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Loading");
            pDialog.setMessage("We are loading every detail in your profiles...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }
}
