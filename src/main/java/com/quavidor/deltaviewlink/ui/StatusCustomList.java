/*
 * Builds the rows of a device status list as an ArrayAdapter, producing each row in getView from
 * the integer list handed to the constructor and from static fields on this class and on
 * FakeActivity. Position 0 is a header, position 1 decodes charge readings from the integer list,
 * and position 2 shows the serial number and product ID. The static CONNECTED flag decides whether
 * the readings are decoded or replaced by dashes. Start_Time and showBack persist across getView
 * calls, so the shown start time and the fault-state blinking depend on how often the list is
 * redrawn.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StatusCustomList extends ArrayAdapter<String> {
    /**
     * The constructor keeps the caller's list reference, so changes made to that list appear the
     * next time getView renders a row.
     */
    private ArrayList<Integer> mValues;
    private final Activity context;
    /**
     * Wall-clock millisecond estimate of when the charge began; 0 means not yet latched.
     */
    long Start_Time = 0;
    /**
     * Static, so the flag is shared by every instance and is read on each getView call.
     */
    static boolean CONNECTED;
    /**
     * Indexed by the low five bits of reading index 4; entry 0 is the placeholder used for
     * out-of-range states.
     */
    static String[] StateString = {"----", "Forming", "Bulk", "Absorption", "Finish", "Float", "Fault", "NONE", "Wait Batt", "Wait Init", "Wait AC"};
    /**
     * Indexed by the top three bits of reading index 4 (value >>> 5).
     */
    static String[] FaultString = {"None", "Form", "OverTime", "OverTemp", "fltBulkDVDT"};
    /**
     * Seconds offset converted to a date at position 2.
     */
    static long DEVICE_TIME = 0;
    /**
     * Toggled on each render while in state 6 to alternate the stage badge colour.
     */
    boolean showBack = false;

    /**
     * The web array sets how many rows the adapter reports, and so which positions getView is
     * asked for.
     */
    public StatusCustomList(Activity context, String[] web, ArrayList<Integer> values) {
        super(context, R.layout.listitem_param, web);
        this.context = context;
        mValues = values;
    }

    /**
     * Picks content only from Position and CONNECTED; positions above 2 match no case in either
     * switch and return the row with no text set.
     */
    @Override
    public View getView(int Position, View view, ViewGroup parent) {

        //Set Main Parameter Layout

        LayoutInflater inflater = context.getLayoutInflater();
        // Each call inflates a new row rather than reusing the passed-in view, so every visibility
        // change below starts from the layout's defaults.
        View rowView = inflater.inflate(R.layout.listitem_param, null, true);

        // l0 holds the header title and l1 to l7 hold name/value pairs; each position hides the
        // groups it does not use with GONE so they take no space.
        LinearLayout p0 = (LinearLayout) rowView.findViewById(R.id.l0);
        LinearLayout p1 = (LinearLayout) rowView.findViewById(R.id.l1);
        LinearLayout p2 = (LinearLayout) rowView.findViewById(R.id.l2);
        LinearLayout p3 = (LinearLayout) rowView.findViewById(R.id.l3);
        LinearLayout p4 = (LinearLayout) rowView.findViewById(R.id.l4);
        LinearLayout p5 = (LinearLayout) rowView.findViewById(R.id.l5);
        LinearLayout p6 = (LinearLayout) rowView.findViewById(R.id.l6);
        LinearLayout p7 = (LinearLayout) rowView.findViewById(R.id.l7);


        TextView title0 = (TextView) rowView.findViewById(R.id.param_name0);
        TextView title1 = (TextView) rowView.findViewById(R.id.param_name1);
        TextView value1 = (TextView) rowView.findViewById(R.id.param_value1);

        TextView title2 = (TextView) rowView.findViewById(R.id.param_name2);
        TextView value2 = (TextView) rowView.findViewById(R.id.param_value2);

        TextView title3 = (TextView) rowView.findViewById(R.id.param_name3);
        TextView value3 = (TextView) rowView.findViewById(R.id.param_value3);

        TextView title4 = (TextView) rowView.findViewById(R.id.param_name4);
        TextView value4 = (TextView) rowView.findViewById(R.id.param_value4);

        TextView title5 = (TextView) rowView.findViewById(R.id.param_name5);
        TextView value5 = (TextView) rowView.findViewById(R.id.param_value5);

        TextView title6 = (TextView) rowView.findViewById(R.id.param_name6);
        TextView value6 = (TextView) rowView.findViewById(R.id.param_value6);

        TextView title7 = (TextView) rowView.findViewById(R.id.param_name7);
        TextView value7 = (TextView) rowView.findViewById(R.id.param_value7);

        if (CONNECTED) {
            switch (Position) {
                case 0:
                    title0.setText("Real-Time Charger Status");

                    p1.setVisibility(View.GONE);
                    p2.setVisibility(View.GONE);
                    p3.setVisibility(View.GONE);
                    p4.setVisibility(View.GONE);
                    p5.setVisibility(View.GONE);
                    p6.setVisibility(View.GONE);
                    p7.setVisibility(View.GONE);
                    break;
                case 1:
                    p0.setVisibility(View.GONE);
                    long currentTime = System.currentTimeMillis();
                    // The cast to long happens before the multiplications, so minutes are
                    // converted in long arithmetic; for example, 30 becomes 30 * 60 * 1000 =
                    // 1,800,000 ms.
                    long ms_elapsed = (long)mValues.get(9) * 60 * 1000;          //minutes to milliseconds
                    long elapsed_since_start = 0;                                           //start immediately

                    // Start_Time is latched the first time a nonzero elapsed value is seen. Later
                    // changes to index 9 do not move it until elapsed returns to 0 as a new charge
                    // starts, or the disconnected path resets it.
                    if(ms_elapsed == 0) {
                        Start_Time = 0;     //reset timer flag
                    }else {
                        if((ms_elapsed != 0)&&(Start_Time == 0)) {
                            Start_Time = currentTime - ms_elapsed;
                        }
                    }

                    // elapsed_since_start stays 0, so the shown start is Start_Time itself: with
                    // 30 minutes elapsed at first latch, it reads as the current time minus 30
                    // minutes.
                    long start_ms = elapsed_since_start + Start_Time;
                    Date timet = new java.util.Date(start_ms);
                    SimpleDateFormat simpleDateFormat;
                    // The pattern follows the device's 12/24-hour setting.
                    if(DateFormat.is24HourFormat(context)) {
                        //24 hour clock
                        simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
                    }else{
                        //12 hour clock
                        simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
                    }

                    String ChargerDateStr = simpleDateFormat.format(timet);

                    title1.setText("Charger Started:");
                    // The start time appears only when the state in the low five bits of index 4
                    // is 1 to 5 and elapsed minutes are positive; otherwise dashes are shown, even
                    // if Start_Time is set.
                    if (((mValues.get(4) & 0x1F) < 1) || ((mValues.get(4) & 0x1F) > 5) || mValues.get(9) <= 0)
                        value1.setText("---");
                    else
                        value1.setText(ChargerDateStr);


                    DecimalFormat df2 = new DecimalFormat("####0.00");
                    title2.setText("Battery Voltage:");
                    // Index 0 holds hundredths of a volt: 1275 becomes "12.75 V".
                    value2.setText(df2.format((float)mValues.get(0)/100) + " V");

                    DecimalFormat df = new DecimalFormat("####0");
                    int per = (mValues.get(3));
                    title3.setText("Percent Charged:");
                    // Because && binds tighter than ||, the percentage is shown when the state is
                    // 1 to 5, or when the whole of index 4 equals 7.
                    if(((mValues.get(4) & 0x1F) >= 1) && ((mValues.get(4) & 0x1F) <= 5) || mValues.get(4) == 7)
                        value3.setText(df.format(per) + " %");
                    else
                        value3.setText("---");

                    title4.setText("Profile Stage:");
                    // The state name comes from the low five bits, and the fault name from the top
                    // three bits is appended after a dash when those bits are nonzero. For
                    // example, 0x25 gives state 5 and fault 1, shown as "Float-Form".
                    if (((mValues.get(4) & 0x1F) >= 1) && ((mValues.get(4) & 0x1F) < StateString.length))
                        value4.setText(StateString[((mValues.get(4)) & 0x1F)] + (((mValues.get(4) & 0xE0) == 0) ? "" : "-" + FaultString[((mValues.get(4)) >>> 5)]));
                    else
                        value4.setText(StateString[0] + " ");


                    // States 1 to 4 get a red rounded badge and state 5 a green one, both with
                    // black text; states other than 1 to 6 clear the background and use white
                    // text.
                    if(((mValues.get(4) & 0x1F) >= 1) && ((mValues.get(4) & 0x1F) <= 4)){
                        value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_r));
                        // Adding 0xFF000000 sets full alpha, so "000000" gives opaque black and
                        // "FFFFFF" gives opaque white.
                        value4.setTextColor(Integer.parseInt("000000",16) + 0xFF000000);
                    }else if((mValues.get(4) & 0x1F) == 5){
                        value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_g));
                        value4.setTextColor(Integer.parseInt("000000",16) + 0xFF000000);
                    }else if((mValues.get(4) & 0x1F) == 6){
                        // In state 6, each render flips showBack, so the badge alternates between
                        // red with black text and blue with white text as the list redraws.
                        showBack = !showBack;
                        if(showBack){
                            value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_r));
                            value4.setTextColor(Integer.parseInt("000000",16) + 0xFF000000);
                        }else{
                            value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_b));
                            value4.setTextColor(Integer.parseInt("FFFFFF",16) + 0xFF000000);
                        }
                    }else {
                        value4.setBackgroundColor(0);
                        value4.setTextColor(Integer.parseInt("FFFFFF",16) + 0xFF000000);
                    }

                    DecimalFormat df3 = new DecimalFormat("####0.00");
                    // Index 8 is multiplied by the fixed factors here, then by half of
                    // EXTRAS_DEVICE_VOLT_TYPE, and divided by 1000 to give volts; it is shown only
                    // for states 1 to 5.
                    float dvVoltage = (float)mValues.get(8);
                    dvVoltage *= 4F * 2.67176F;
                    title5.setText("Starting Voltage:");
                    if (((mValues.get(4) & 0x1F) >= 1) && ((mValues.get(4) & 0x1F) <= 5))
                        value5.setText(df3.format((double) dvVoltage * (FakeActivity.EXTRAS_DEVICE_VOLT_TYPE/2) / 1000.0) + " V");
                    else
                        value5.setText("---");


                    DecimalFormat df4 = new DecimalFormat("####0.0");
                    title6.setText("Amps Replaced:");
                    // Index 6 is divided by 40 and shown to one decimal place: 500 becomes "12.5
                    // Ah".
                    if (((mValues.get(4) & 0x1F) >= 1) && ((mValues.get(4) & 0x1F) <= 5))
                        value6.setText(df4.format(((float)mValues.get(6))/40) + " Ah");
                    else
                        value6.setText("---");


                    // Below CONST_LINEAR_VER_WITH_LOC the AC row is INVISIBLE, which hides it but
                    // keeps its space, unlike the GONE groups.
                    if(FakeActivity.EXTRAS_DEVICE_VERSION >= FakeActivity.CONST_LINEAR_VER_WITH_LOC) {
                        value7.setVisibility(View.VISIBLE);
                        title7.setVisibility(View.VISIBLE);
                    }else {
                        value7.setVisibility(View.INVISIBLE);
                        title7.setVisibility(View.INVISIBLE);
                    }
                    title7.setText("AC Voltage:");
                    // This check reads FakeActivity.Values rather than mValues and compares the
                    // unmasked index 4 with WAIT_AC_STATE.
                    if(FakeActivity.Values.get(4) == FakeActivity.WAIT_AC_STATE){        //No AC connected
                        value7.setText("---");
                    }else {
                        value7.setText(FakeActivity.GetACVolageString());
                    }

                    break;
                case 2:
                    title1.setText("Serial Number:");
                    // On a locked device the serial slot shows "Renaming Disabled" instead of the
                    // serial number.
                    if(FakeActivity.EXTRAS_DEVICE_LOCKED){
                        value1.setText("Renaming Disabled");
                    }else {
                        // The serial is shown unless it is empty or its first char equals 0xFF, in
                        // which case dashes are shown.
                        value1.setText(((FakeActivity.EXTRAS_DEVICE_SERIAL.length() != 0) && (!FakeActivity.EXTRAS_DEVICE_SERIAL.equals("")) && (FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(0) != 0xFF)) ? FakeActivity.EXTRAS_DEVICE_SERIAL : "---");
                    }

                    DecimalFormat df5 = new DecimalFormat("####00");
                    DecimalFormat df6 = new DecimalFormat("####000");
                    title2.setText("Product ID#:");
                    // The product ID is padded to three digits, then followed by the high byte of
                    // index 5 padded to two digits and the low byte padded to three. For example,
                    // ID 12 with index 5 = 0x0203 gives "012.02.003"; an ID of 0 gives dashes.
                    value2.setText(FakeActivity.EXTRAS_DEVICE_PRODUCTID != 0 ? (df6.format(FakeActivity.EXTRAS_DEVICE_PRODUCTID) + "." + df5.format((mValues.get(5)) >> 8) + "." + df6.format((mValues.get(5)) & 0x00FF)) : "---");

                    title3.setText("Version:");
                    // High byte is the major version and low byte the two-digit minor: 0x0203
                    // gives "V 2.03".
                    value3.setText("V " + ((mValues.get(5)) >> 8) + "." + df5.format((mValues.get(5)) & 0x00FF));

                    Date devtimet = new java.util.Date(1451606400000L + (1000 * DEVICE_TIME)); //device time counts seconds from Jan 1, 2016
                    SimpleDateFormat devsimpleDateFormat;
                    if(DateFormat.is24HourFormat(context)) {
                        //24 hour clock
                        devsimpleDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z");
                    }else{
                        //12 hour clock
                        devsimpleDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ssa z");
                    }
                    String DevTimeStr = devsimpleDateFormat.format(devtimet);
                    title4.setText("Device Time:");
                    value4.setText(DevTimeStr);

                    // After these calls only the serial and product ID groups remain visible at
                    // this position.
                    p0.setVisibility(View.GONE);
                    p3.setVisibility(View.GONE);
                    p4.setVisibility(View.GONE);
                    p5.setVisibility(View.GONE);
                    p6.setVisibility(View.GONE);
                    p7.setVisibility(View.GONE);
                    break;
            }
        }else{
            switch(Position){
                case 0:
                    title0.setText("Real-Time Charger Status");

                    p1.setVisibility(View.GONE);
                    p2.setVisibility(View.GONE);
                    p3.setVisibility(View.GONE);
                    p4.setVisibility(View.GONE);
                    p5.setVisibility(View.GONE);
                    p6.setVisibility(View.GONE);
                    p7.setVisibility(View.GONE);
                    break;
                case 1:
                    p0.setVisibility(View.GONE);
                    // Clearing the latch here makes the next connected render compute the start
                    // again from index 9, instead of keeping the earlier charge's start.
                    Start_Time = 0;     //Reset Timer
                    title1.setText("Charger started:");
                    value1.setText("---");

                    title2.setText("Battery Voltage:");
                    value2.setText("---");

                    title3.setText("Percent Charged:");
                    value3.setText("---");

                    title4.setText("Profile Stage:");
                    value4.setText("---");

                    // Gives the badge the same no-state styling as the connected path: no
                    // background and opaque white text.
                    value4.setBackgroundColor(0);
                    value4.setTextColor(Integer.parseInt("FFFFFF",16) + 0xFF000000);

                    title5.setText("Starting Voltage:");
                    value5.setText("---");

                    title6.setText("Amps Replaced:");
                    value6.setText("---");

                    title7.setText("AC Voltage:");
                    value7.setText("---");
                    break;
                case 2:
                    title1.setText("Serial Number:");
                    value1.setText("---");
                    title2.setText("Product ID#:");
                    value2.setText("---");
                    title3.setText("Version:");
                    value3.setText("---");

                    // Applies the same visibility as the connected position 2, so the row keeps
                    // its shape while showing dashes.
                    p0.setVisibility(View.GONE);
                    p3.setVisibility(View.GONE);
                    p4.setVisibility(View.GONE);
                    p5.setVisibility(View.GONE);
                    p6.setVisibility(View.GONE);
                    p7.setVisibility(View.GONE);
                    break;
            }
        }

        return rowView;
    }
}
