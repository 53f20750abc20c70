/*
 * Shows four bar-chart rows of charge statistics (starting voltage, charge terminations, charge
 * length and fault codes) read from the integer and string extras of the launching intent.
 * onCreate stores those extras in mBundle and attaches LeRecordListAdapter over four placeholder
 * strings, so the ListView asks for exactly four rows. getView then builds each row from mBundle,
 * finding each bundle key through Keys_String indexed by a Keys ordinal, and scales that chart's
 * bars against its largest bin. The lifecycle methods only refresh the action bar title and toggle
 * the GOING and ExitPage flags, and CheckRecordEmpty is a static helper that tests raw 8-byte
 * records.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

/**
 * mBundle is written once in onCreate and then read by every getView call, so the adapter relies
 * on onCreate having run with non-null extras before any row is drawn.
 */
public class DeltaViewStatActivity extends AppCompatActivity {
    final static private String TAG = "DeltaViewStatActivity";
    ListView list;
    /**
     * Static, so the cap that onCreate writes here applies to the whole class rather than to one
     * activity instance; it starts at 100 until onCreate lowers it.
     */
    static int RECORD_NUMBER = 100;
    /**
     * Number of bytes CheckRecordEmpty inspects; a record array shorter than this makes its loops
     * throw ArrayIndexOutOfBoundsException, and bytes past this length are ignored.
     */
    static int RECORD_LENGTH = 8;
    static int RECORD_WAIT_TIMEOUT = 30000;
    private Bundle mBundle;
    /**
     * GOING is cleared in both onResume and onPause, while ExitPage becomes true on pause and goes
     * back to false on the next resume.
     */
    boolean GOING = false;
    boolean ExitPage = false;
    /**
     * Display density factor, read from the resources in onCreate.
     */
    float SCALE;
    /**
     * Four placeholders give the adapter a count of four, one for each chart case in getView;
     * their text is never drawn, because getView fills every row from mBundle.
     */
    String[] emptyItems = new String[]{"","","",""};

    /**
     * Adapter whose getView draws one histogram per list position from the activity's mBundle
     * instead of from the strings it was given.
     */
    private class LeRecordListAdapter extends ArrayAdapter<String> {
        private final Activity context;
        private final LayoutInflater mInflator;

        LeRecordListAdapter(Activity context, String[] parameter) {
            super(context, R.layout.listitem_param, parameter);
            this.context = context;

            // The inflater comes from the enclosing activity, which is also the context passed in
            // by onCreate.
            mInflator = DeltaViewStatActivity.this.getLayoutInflater();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A new row is inflated on every call and the recycled view argument is ignored, so
            // visibility changes made for one chart (case 0 hides the fourth bar group) cannot
            // carry over into another row.
            View rowView = mInflator.inflate(R.layout.grid_histo, null);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.Title = (TextView) rowView.findViewById(R.id.graph_title);
            viewHolder.label1= (TextView) rowView.findViewById(R.id.label1);
            viewHolder.label2= (TextView) rowView.findViewById(R.id.label2);
            viewHolder.label3= (TextView) rowView.findViewById(R.id.label3);
            viewHolder.label4= (TextView) rowView.findViewById(R.id.label4);
            viewHolder.bar1= (FrameLayout) rowView.findViewById(R.id.bar1);
            viewHolder.bar2= (FrameLayout) rowView.findViewById(R.id.bar2);
            viewHolder.bar3= (FrameLayout) rowView.findViewById(R.id.bar3);
            viewHolder.bar4= (FrameLayout) rowView.findViewById(R.id.bar4);

            viewHolder.Value1 = (TextView) rowView.findViewById(R.id.value1);
            viewHolder.Value2 = (TextView) rowView.findViewById(R.id.value2);
            viewHolder.Value3 = (TextView) rowView.findViewById(R.id.value3);
            viewHolder.Value4 = (TextView) rowView.findViewById(R.id.value4);

            viewHolder.linear1 = (LinearLayout) rowView.findViewById(R.id.ll1);
            viewHolder.linear2 = (LinearLayout) rowView.findViewById(R.id.ll2);
            viewHolder.linear3 = (LinearLayout) rowView.findViewById(R.id.ll3);
            viewHolder.linear4 = (LinearLayout) rowView.findViewById(R.id.ll4);

            viewHolder.blank1 = rowView.findViewById(R.id.bar11);
            viewHolder.blank2 = rowView.findViewById(R.id.bar22);
            viewHolder.blank3 = rowView.findViewById(R.id.bar33);
            viewHolder.blank4 = rowView.findViewById(R.id.bar44);
            viewHolder.Separator = rowView.findViewById(R.id.seperator_view);

            // The holder is attached as the row's tag after every view lookup is done.
            rowView.setTag(viewHolder);

            // Largest bin of the current chart; every bar in the row is scaled against it.
            float fMax;
            // Position picks the chart: 0 voltage, 1 terminations, 2 charge length, 3 faults.
            switch (position) {
                case 0:
                    fMax = 1;
                    int voltage_bin_0 = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]);
                    int voltage_bin_1 = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]);
                    int voltage_bin_2 = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]);
                    // fMax starts at 1 and only rises, so it ends as the largest bin, or 1 when no
                    // bin is positive. A negative bin never lowers it.
                    fMax = mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]) > 0 ? mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()])) ? mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()])) ? mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]) : fMax;

                    viewHolder.Title.setText("Starting Voltage (Volts)");
                    viewHolder.label1.setText(mBundle.getString(Keys_String[Keys.VOLTAGE_TEXT_BIN_0.ordinal()]));
                    viewHolder.label2.setText(mBundle.getString(Keys_String[Keys.VOLTAGE_TEXT_BIN_1.ordinal()]));
                    viewHolder.label3.setText(mBundle.getString(Keys_String[Keys.VOLTAGE_TEXT_BIN_2.ordinal()]));

                    // A zero count shows a blank value label rather than "0"; Bundle.getInt
                    // returns 0 for a missing key, so an absent bin also shows blank and draws no
                    // bar.
                    viewHolder.Value1.setText(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]));
                    viewHolder.Value2.setText(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]));
                    viewHolder.Value3.setText(mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]));

                    // Voltage has only three bins, so the fourth bar group and the separator are
                    // removed from the layout.
                    viewHolder.linear4.setVisibility(View.GONE);
                    viewHolder.Separator.setVisibility(View.GONE);

                    // Bar weight is ratio/(1-ratio) so the bar fills its share of the row; the largest bin gets a fixed weight
                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewHolder.bar1.getLayoutParams();
                    // When every bin is 0, fMax stays 1 and every bar gets weight 0. A zero bin
                    // under a positive max also gives percent 0 and weight 0.
                    float percent = (float) mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()]) / fMax;
                    // With voltage bins 2, 4 and 1, fMax is 4. Bin 0 gives percent 0.5 and weight
                    // 0.5/0.5 = 1, bin 1 reaches percent 1.0 and takes the fixed weight 100 so it
                    // never divides by zero, and bin 2 gives 0.25/0.75, about 0.33.
                    params1.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar1.setLayoutParams(params1);
                    // Voltage bars are coloured red, yellow and green, in bin order.
                    viewHolder.bar1.setBackgroundResource(R.drawable.red_bar);

                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewHolder.bar2.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()]) / fMax;
                    params2.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar2.setLayoutParams(params2);
                    viewHolder.bar2.setBackgroundResource(R.drawable.yellow);

                    LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) viewHolder.bar3.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()]) / fMax;
                    params3.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar3.setLayoutParams(params3);
                    viewHolder.bar3.setBackgroundResource(R.drawable.green);
                    break;
                // Terminations use all four bar groups; they stay visible because this row was
                // freshly inflated.
                case 1:
                    fMax = 1;
                    int termination_bin_0 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]);
                    int termination_bin_1 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]);
                    int termination_bin_2 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]);
                    int termination_bin_3 = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]);
                    fMax = mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]) > 0 ? mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()])) ? mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()])) ? mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]) : fMax;
                    // With counts 0, 5, 5 and 2, the first test leaves fMax at 1 because 0 is not
                    // positive, then it rises to 5. The later 5 does not replace it, since the
                    // compare is strict.
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()])) ? mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]) : fMax;

                    viewHolder.Title.setText("Early/Normal Charge Terminations");
                    viewHolder.label1.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_0.ordinal()]));
                    viewHolder.label2.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_1.ordinal()]));
                    viewHolder.label3.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_2.ordinal()]));
                    viewHolder.label4.setText(mBundle.getString(Keys_String[Keys.TERMINATION_TEXT_BIN_3.ordinal()]));

                    viewHolder.Value1.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]));
                    viewHolder.Value2.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]));
                    viewHolder.Value3.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]));
                    viewHolder.Value4.setText(mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]));

                    LinearLayout.LayoutParams params_1 = (LinearLayout.LayoutParams) viewHolder.bar1.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()]) / fMax;
                    // Ties at the maximum each get weight 100. With counts 0, 5, 5 and 2, bars two
                    // and three both weigh 100, bar four gets 0.4/0.6, about 0.67, and bar one
                    // gets 0.
                    params_1.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar1.setLayoutParams(params_1);
                    viewHolder.bar1.setBackgroundResource(R.drawable.yellow);

                    LinearLayout.LayoutParams params_2 = (LinearLayout.LayoutParams) viewHolder.bar2.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()]) / fMax;
                    params_2.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar2.setLayoutParams(params_2);
                    viewHolder.bar2.setBackgroundResource(R.drawable.yellow);

                    LinearLayout.LayoutParams params_3 = (LinearLayout.LayoutParams) viewHolder.bar3.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()]) / fMax;
                    params_3.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar3.setLayoutParams(params_3);
                    viewHolder.bar3.setBackgroundResource(R.drawable.yellow);

                    LinearLayout.LayoutParams params_4 = (LinearLayout.LayoutParams) viewHolder.bar4.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()]) / fMax;
                    params_4.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar4.setLayoutParams(params_4);
                    // The first three termination bars are yellow and only the last one is green.
                    viewHolder.bar4.setBackgroundResource(R.drawable.green);
                    break;
                // Charge length follows the same four-bin scheme as terminations, with every bar
                // green.
                case 2:
                    fMax = 1;
                    int duration_bin_0 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]);
                    int duration_bin_1 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]);
                    int duration_bin_2 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]);
                    int duration_bin_3 = mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]);
                    // With durations 0, 0, 3 and 0, fMax becomes 3, so only bar three reaches
                    // percent 1.0 and weight 100 while the others weigh 0.
                    fMax = mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]) > 0 ? mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()])) ? mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()])) ? mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()])) ? mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]) : fMax;

                    viewHolder.Title.setText("Charge Length (Hours)");
                    viewHolder.label1.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_0.ordinal()]));
                    viewHolder.label2.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_1.ordinal()]));
                    viewHolder.label3.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_2.ordinal()]));
                    viewHolder.label4.setText(mBundle.getString(Keys_String[Keys.DURATION_TEXT_BIN_3.ordinal()]));

                    viewHolder.Value1.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]));
                    viewHolder.Value2.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]));
                    viewHolder.Value3.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]));
                    viewHolder.Value4.setText(mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]));

                    LinearLayout.LayoutParams params_duration1 = (LinearLayout.LayoutParams) viewHolder.bar1.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.DURATION_BIN_0.ordinal()]) / fMax;
                    params_duration1.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar1.setLayoutParams(params_duration1);
                    viewHolder.bar1.setBackgroundResource(R.drawable.green);

                    LinearLayout.LayoutParams params_duration2 = (LinearLayout.LayoutParams) viewHolder.bar2.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.DURATION_BIN_1.ordinal()]) / fMax;
                    params_duration2.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar2.setLayoutParams(params_duration2);
                    viewHolder.bar2.setBackgroundResource(R.drawable.green);

                    LinearLayout.LayoutParams params_duration3 = (LinearLayout.LayoutParams) viewHolder.bar3.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.DURATION_BIN_2.ordinal()]) / fMax;
                    params_duration3.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar3.setLayoutParams(params_duration3);
                    viewHolder.bar3.setBackgroundResource(R.drawable.green);

                    LinearLayout.LayoutParams params_duration4 = (LinearLayout.LayoutParams) viewHolder.bar4.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.DURATION_BIN_3.ordinal()]) / fMax;
                    params_duration4.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar4.setLayoutParams(params_duration4);
                    viewHolder.bar4.setBackgroundResource(R.drawable.green);
                    break;
                // The fault chart also has four bins, and every bar is red.
                case 3:
                    fMax = 1;
                    int fault_bin_0 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]);
                    int fault_bin_1 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]);
                    int fault_bin_2 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]);
                    int fault_bin_3 = mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]);
                    fMax = mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]) > 0 ? mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()])) ? mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()])) ? mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]) : fMax;
                    fMax = (fMax < mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()])) ? mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]) : fMax;

                    viewHolder.Title.setText("Fault Code Summary");
                    viewHolder.label1.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_0.ordinal()]));
                    viewHolder.label2.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_1.ordinal()]));
                    viewHolder.label3.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_2.ordinal()]));
                    viewHolder.label4.setText(mBundle.getString(Keys_String[Keys.FAULT_TEXT_BIN_3.ordinal()]));

                    viewHolder.Value1.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]));
                    viewHolder.Value2.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]));
                    viewHolder.Value3.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]));
                    viewHolder.Value4.setText(mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()])==0 ? "" : "" + mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]));

                    LinearLayout.LayoutParams params_fault1 = (LinearLayout.LayoutParams) viewHolder.bar1.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()]) / fMax;
                    params_fault1.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar1.setLayoutParams(params_fault1);
                    viewHolder.bar1.setBackgroundResource(R.drawable.red_bar);

                    LinearLayout.LayoutParams params_fault2 = (LinearLayout.LayoutParams) viewHolder.bar2.getLayoutParams();
                    percent =  (float) mBundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()]) / fMax;
                    params_fault2.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar2.setLayoutParams(params_fault2);
                    viewHolder.bar2.setBackgroundResource(R.drawable.red_bar);

                    LinearLayout.LayoutParams params_fault3 = (LinearLayout.LayoutParams) viewHolder.bar3.getLayoutParams();
                    percent =  (float) mBundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()]) / fMax;
                    params_fault3.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar3.setLayoutParams(params_fault3);
                    viewHolder.bar3.setBackgroundResource(R.drawable.red_bar);

                    LinearLayout.LayoutParams params_fault4 = (LinearLayout.LayoutParams) viewHolder.bar4.getLayoutParams();
                    percent = (float) mBundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()]) / fMax;
                    params_fault4.weight = (percent == 1.0f) ? 100 : percent / (1 - percent);
                    viewHolder.bar4.setLayoutParams(params_fault4);
                    viewHolder.bar4.setBackgroundResource(R.drawable.red_bar);
                    break;
                // A position past 3 returns the inflated row with its layout defaults; the four
                // placeholders mean the list never requests one.
                default:
                    break;
            }

            // The row goes back to the ListView with texts, weights and backgrounds already
            // applied.
            return rowView;
        }
    }

    // A record counts as empty when all its bytes are 0xFF or all are 0
    static boolean CheckRecordEmpty(byte[] record) {
        // The first pass looks for any byte that is not 0xFF. Masking with 0xff turns the signed
        // byte -1 into 255, so the compare against 0xff can match.
        boolean res = true;
        for (int i = 0; i < DeltaViewStatActivity.RECORD_LENGTH; i++) {
            int m = ((int) record[i]) & 0xff;
            if (m != 0xff) {
                res = false;
                break;
            }
        }
        // The all-zero pass runs only when the 0xFF pass fails. Eight 0x00 bytes fail pass one at
        // the first byte, then pass two finds no nonzero byte and the method returns true. A
        // record starting 0xFF, 0x00 fails both passes and returns false.
        if (!res) {
            res = true;
            for (int i = 0; i < DeltaViewStatActivity.RECORD_LENGTH; i++) {
                int m = ((int) record[i]) & 0xff;
                if (m != 0) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Views that getView looks up by id once per inflated row; the fields are package-visible and
     * filled directly, without a constructor.
     */
    static class ViewHolder {
        TextView Title;
        TextView label1;
        TextView label2;
        TextView label3;
        TextView label4;

        FrameLayout bar1;
        FrameLayout bar2;
        FrameLayout bar3;
        FrameLayout bar4;

        LinearLayout linear1;
        LinearLayout linear2;
        LinearLayout linear3;
        LinearLayout linear4;

        TextView Value1;
        TextView Value2;
        TextView Value3;
        TextView Value4;

        View  blank1;
        View  blank2;
        View  blank3;
        View  blank4;
        View  Separator;
    }

    /**
     * Created in onCreate over emptyItems and set on the list there.
     */
    private LeRecordListAdapter ReadingAdapter;

    /**
     * Names of the values expected in the intent extras. The order matters, because each ordinal
     * indexes Keys_String. Each chart has its bin counts, a display label per bin, and a count
     * entry (voltage also has a sum).
     */
    public enum Keys {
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
        FAULT_TEXT_BIN_3,
    };
    /**
     * Keys_String[k.ordinal()] is used as the bundle key for k, so each string must sit at the
     * same index as its enum constant. Inserting a constant without the matching string at the
     * same place shifts every later lookup to the wrong key. Both lists hold 35 entries, and
     * whoever builds the intent must use these exact strings as extra names.
     */
    public static final String[] Keys_String = new String[] {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);
        // Density is captured once at creation and is not refreshed later.
        SCALE = getResources().getDisplayMetrics().density;
        // The title uses the static device name held by FakeActivity, falling back to "DeltaView
        // Device" when that name is null or empty.
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle( FakeActivity.EXTRAS_DEVICE_NAME !=null && !FakeActivity.EXTRAS_DEVICE_NAME.equals("")? FakeActivity.EXTRAS_DEVICE_NAME : "DeltaView Device" );
        // Missing Bluetooth LE support only shows a short toast; creation continues and the charts
        // are still built from the extras.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
        }
        Intent mIntent = getIntent();
        mBundle = mIntent.getExtras();
        // finish() does not return from onCreate, so the list and adapter setup below still runs
        // after it is called.
        if(mBundle == null){
            finish();
        }

        list = (ListView) findViewById(R.id.gridview);

        // Enables the action bar's up arrow, which onOptionsItemSelected handles by going back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Setting the adapter triggers getView for the four rows, which read mBundle, so mBundle
        // must be assigned above this point.
        ReadingAdapter = new LeRecordListAdapter(this, emptyItems);
        list.setAdapter(ReadingAdapter);

        // Caps RECORD_NUMBER at 100: a device count of 60 sets it to 60, and a count of 250 leaves
        // it at 100. Because the field is static, the value persists for later instances.
        RECORD_NUMBER = 100> FakeActivity.EXTRAS_DEVICE_RECORD_NUM? FakeActivity.EXTRAS_DEVICE_RECORD_NUM : 100;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On each resume the title is rebuilt from the current static device name, and GOING is
        // cleared.
        GOING = false;
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle( FakeActivity.EXTRAS_DEVICE_NAME !=null && !FakeActivity.EXTRAS_DEVICE_NAME.equals("")? FakeActivity.EXTRAS_DEVICE_NAME : "DeltaView Device" );

        // Clears the flag that onPause set, so ExitPage is true only while the activity is paused.
        if (ExitPage) {
        ExitPage = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Pausing clears GOING and marks ExitPage, which the next onResume resets.
        super.onPause();
        GOING = false;
        ExitPage = true;
    }

    @Override
    protected void onDestroy() {
        // The log line is written before super.onDestroy runs.
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 is matched only with an OK or cancelled result, while request code 4
        // matches any result. Both branches just print an empty line, and super is not called.
        if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && requestCode == 5) {
            System.out.println();
        } else if (requestCode == 4) {
            System.out.println();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here: it runs onBackPressed and reports the event as
        // consumed by returning true, while every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        else
            onBackPressed();

        return true;
    }
}
