/*
 * Builds the rows of a three-row battery status list from an integer readings list and from static
 * device fields on FakeActivity. getView picks each row's content by position and by the static
 * CONNECTED flag. Position 0 is a header, position 1 shows the device name and battery readings,
 * and position 2 shows the serial number and version; when CONNECTED is false the same rows show
 * dashes. Every row inflates one layout of eight sub-rows and hides the ones it does not use. The
 * showBack and tCounter fields carry blink state from one getView call to the next.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The String array passed in only sets how many rows the list has, since getView writes its own
 * labels and never reads those names.
 */
public class LEDStatusList extends ArrayAdapter<String> {
	/**
	 * Supplies the layout inflater and the drawables for each row.
	 */
	private final Activity context;
	/**
	 * Readings are read from fixed slots: 0 is the charge level, 1 the version, 4 the
	 * profile-stage byte, 6 the raw voltage and 7 the raw current. The list is stored rather than
	 * copied, so changes its owner makes appear on the next redraw.
	 */
	private ArrayList<Integer> mValues;
	/**
	 * Shared by the charging-current counter and the fault blink of the profile stage, so a toggle
	 * from either path carries over to the other.
	 */
	boolean showBack = false;
	/**
	 * Counts renders with positive current, and drives the showBack toggle.
	 */
	int tCounter= 0;
	/**
	 * Indexed by the low five bits of the stage byte; index 0 is the placeholder shown for stages
	 * outside 1 to 7.
	 */
	static String StateString[] ={"----","Forming","Bulk","Absorption","Finish","Float","Fault", "NONE"};
	/**
	 * Indexed by the stage byte shifted right by five bits.
	 */
	static String FaultString[] = {"None","Form","OverTime","OverTemp","fltBulkDVDT"};
	/**
	 * Static, so one value covers every instance; when false, every row shows placeholder dashes
	 * instead of readings.
	 */
	static boolean CONNECTED;
	
	/**
	 * Gives ArrayAdapter listitem_param as its row layout, but getView inflates listitem_led
	 * itself.
	 */
	LEDStatusList(Activity context, String[] Names, ArrayList<Integer> mVal) {
	    super(context, R.layout.listitem_param, Names);
	    this.context = context;
	    mValues = mVal;
	}

	/**
	 * Inflates a fresh row on every call and ignores the recycled view, so each call's visibility
	 * settings start from the full layout.
	 */
	public View getView(int position,View view,ViewGroup parent) {
	    LayoutInflater inflater = context.getLayoutInflater();
	    View rowView=inflater.inflate(R.layout.listitem_led, null, true);
	    
	    //First Row
	    LinearLayout ll0 = (LinearLayout) rowView.findViewById(R.id.l0);
	    TextView name0 = (TextView) rowView.findViewById(R.id.param_name0);
	    
	    //Second Row
	    LinearLayout ll1 = (LinearLayout) rowView.findViewById(R.id.l1);
	    TextView name1 = (TextView) rowView.findViewById(R.id.param_name1);
	    TextView value1 = (TextView) rowView.findViewById(R.id.param_value1);
	    
	    LinearLayout ll2 = (LinearLayout) rowView.findViewById(R.id.l2);
	    //Third Row
	    TextView name2 = (TextView) rowView.findViewById(R.id.param_name2);
	    TextView value2 = (TextView) rowView.findViewById(R.id.param_value2);
	    //Fourth Row
	    LinearLayout ll3 = (LinearLayout) rowView.findViewById(R.id.l3);
	    TextView name3 = (TextView) rowView.findViewById(R.id.param_name3);
	    TextView value3 = (TextView) rowView.findViewById(R.id.param_value3);
	    
	    LinearLayout ll4 = (LinearLayout) rowView.findViewById(R.id.l4);
	    //Fifth Row
	    TextView name4 = (TextView) rowView.findViewById(R.id.param_name4);
	    TextView value4 = (TextView) rowView.findViewById(R.id.param_value4);
	    
	    LinearLayout ll5 = (LinearLayout) rowView.findViewById(R.id.l5);
	    //Sixth Row
	    TextView name5 = (TextView) rowView.findViewById(R.id.param_name5);
	    TextView value5 = (TextView) rowView.findViewById(R.id.param_value5);
	    
	    LinearLayout ll6 = (LinearLayout) rowView.findViewById(R.id.l6);
	    LinearLayout ll7 = (LinearLayout) rowView.findViewById(R.id.l7);
	    
	    // The connected and disconnected branches hide the same sub-rows for each position, so a
	    // layout change must be made in both.
	    if(CONNECTED){
	    	switch(position){
	    	case 0:
	    		// In the header row only ll0 stays visible.
	    		name0.setText("Battery System Status");
	    		ll1.setVisibility(View.GONE);
	    		ll2.setVisibility(View.GONE);
	    		ll3.setVisibility(View.GONE);
	    		ll4.setVisibility(View.GONE);
	    		ll5.setVisibility(View.GONE);
	    		ll6.setVisibility(View.GONE);
	    		ll7.setVisibility(View.GONE);
	    		break;
	    	
	    	case 1:
	    		ll0.setVisibility(View.GONE);
	    		// Two decimals are used for the percentage and the current; the voltage lines swap
	    		// in their own formats.
	    		DecimalFormat fmt = new DecimalFormat( "####0.00" );
	    		float soc = 0;
	    		// With either LED flag set, the row shows a charge level on a 0 to 9 scale;
	    		// otherwise it takes the profile-stage path below.
	    		if(FakeActivity.EXTRAS_DEVICE_LED || FakeActivity.EXTRAS_DEVICE_LED_18080){
	    			soc = mValues.get(0);
	        		float minsoc = 0;
	        		// Clamps the level to 0..9 before scaling, so a level of 4 gives 4/9*100 =
	        		// "44.44 %" and any level above 9 reads "100.00 %".
	        		if(soc > 9)
	        			soc = 9;
	        		if(soc < 0)
	    				soc = minsoc;
	        		
	        		name3.setText("Percentage Charged:");
	        		value3.setText(fmt.format(soc/9*100)+ " %");
	        		
	        		if(FakeActivity.EXTRAS_DEVICE_LED_18080){
	        			// The raw value is divided by 1000, halved, then multiplied by the
	        			// voltage-type factor; for example, 12600 with a factor of 2 gives 12.6,
	        			// shown as "12.60 V".
	        			float volt = (float)mValues.get(6)/1000/2*FakeActivity.EXTRAS_DEVICE_VOLT_TYPE;
	        			// Below 10 V three decimals are shown, so 3.15 becomes "3.150 V"; from 10
	        			// V up, the format keeps at least two integer digits.
	        			if(volt < 10){
	        				fmt = new DecimalFormat( "####0.000" );
	        				
	        				name4.setText("Battery Voltage:");
	        				value4.setText(fmt.format(volt)+ " V");
	        			}
	        			else{
	        				fmt = new DecimalFormat( "####00.00" );
	        				
	        				name4.setText("Battery Voltage:");
	        				value4.setText(fmt.format(volt)+ " V");
	        			}
	        			
	        			// Restores the two-decimal format, because the voltage branch replaced it.
	        			fmt = new DecimalFormat( "####0.00" );
	        			// For example, 46 counts give 46 / 4.6 = "10.00 Amps".
	        			float amps = CountsToAmps(mValues.get(7));
	        			
	        			// Readings within 0.5 A of zero in either direction show as 0.00. A
	        			// reading of exactly 0 takes the discharging branch and its label.
	        			if(amps > 0){
	        				if(amps <= 0.5)
	        					amps = 0;
	        			
	        				name5.setText("Charging Current:");
	        				// showBack flips on every twelfth positive-current render: tCounter
	        				// climbs from 0 to 11 and then resets.
	        				if(tCounter > 10){
	        					tCounter = 0;
	        					showBack = !showBack;
	        				}
	        				else
	        					tCounter++;
	        				
	        				if(showBack){
	        					value5.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_b));
	        					// Parsing "FFFFFF" and adding 0xFF000000 gives opaque white as an
	        					// ARGB int; "000000" gives opaque black the same way.
	        					value5.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
	        				}
	        				else{
	        					value5.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_b));
		        				value5.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
	        				}
	        				
	        			
	        				value5.setText(fmt.format(amps)+ " Amps");
	        				
	        			}else{
	        				if(amps >= -0.5)
	        					amps = 0;
	        				
	        				name5.setText("Discharging Current:");
	        				value5.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_b));
	        				value5.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
	        				value5.setText(fmt.format(amps)+ " A");
	        				}
	        			}
	        		
	        		else{
        				// Uses the same voltage scaling and formats as the 18080 branch, for
        				// devices with only the LED flag.
        				float volt = (float)mValues.get(6)/1000/2*FakeActivity.EXTRAS_DEVICE_VOLT_TYPE;
	        			if(volt < 10){
	        				fmt = new DecimalFormat( "####0.000" );
	        				
	        				name4.setText("Battery Voltage:");
	        				value4.setText(fmt.format(volt)+ " V");
	        			}
	        			else{
	        				fmt = new DecimalFormat( "####00.00" );
	        				
	        				name4.setText("Battery Voltage:");
	        				value4.setText(fmt.format(volt)+ " V");
	        				}	       
	        			} 
	    		}
	    		else{
	    			// low 5 bits hold the charge stage, the upper bits the fault code
	    			int state = mValues.get(4);
	    			// For example, 0x26 masks to 6 ("Fault") and shifts to 1 ("Form"), giving
	    			// "Fault-Form"; when bits 5 to 7 are clear, only the stage name shows.
	    			name4.setText("Profile Stage:");
	    			// Stage values outside 1 to 7, including 0, show the "----" placeholder
	    			// followed by a space.
	    			if((state & 0x1F) >= 1 && (state & 0x1F) <= 7)
	    				value4.setText(StateString[state & 0x1F] + ((state & 0xE0) == 0 ? "" : "-" + FaultString[state >>> 5]));
	    			else
	    				value4.setText(StateString[0] + " ");
	    			
	    			// Stages 1 to 4 get backshape_round_r with black text and stage 5 gets
	    			// backshape_round_g. Stage 6 alternates on each render, and any other stage
	    			// gets a transparent background with white text.
	    			if((state & 0x1F) >= 1 && (state & 0x1F) <= 4){
	    				value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_r));
	    				value4.setTextColor(Integer.parseInt("000000", 16) + 0xFF000000);
	    			}
	    			else if((state & 0x1F) == 5){
	    				value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_g));
	    				value4.setTextColor(Integer.parseInt("000000", 16) + 0xFF000000);
	    			}
	    			else if((state & 0x1F) == 6){
	    				// blink on fault
	    				showBack = !showBack;
	    				// Flips once per redraw, so the blink rate follows how often the list is
	    				// redrawn.
	    				if(showBack){
	    					value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_r));
	    					value4.setTextColor(Integer.parseInt("000000", 16) + 0xFF000000);
	    				}
	    				else{
	    					value4.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_b));
	    					value4.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
	    				}
	    			}
	    			else{
	    				value4.setBackgroundColor(0);
	    				value4.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
	    			}
	    		}
	    		
	    		// The device name comes from a static field on FakeActivity and is shown in either
	    		// connection state.
	    		name2.setText("Device Name:");
	    		value2.setText(FakeActivity.EXTRAS_DEVICE_NAME);
	    		ll0.setVisibility(View.GONE);
	    		ll1.setVisibility(View.GONE);
	    		// The current sub-row ll5 stays visible only for devices with the 18080 flag.
	    		if(!FakeActivity.EXTRAS_DEVICE_LED_18080)
	    			ll5.setVisibility(View.GONE);
	    		ll6.setVisibility(View.GONE);
	    		ll7.setVisibility(View.GONE);
	    		break;
	    		
	    	case 2:
	    		// Two-digit minimum, so a low byte of 3 prints as "03".
	    		fmt = new DecimalFormat("####00");
	    		
	    		name1.setText("Serial Number:");
	    		// A locked device shows a notice instead of the serial. An empty serial, or one
	    		// whose first character has code 255, shows "---".
	    		if(FakeActivity.EXTRAS_DEVICE_LOCKED)
	    			value1.setText("Renaming Disabled");
	    		else
	    			value1.setText((FakeActivity.EXTRAS_DEVICE_SERIAL.length() == 0 || FakeActivity.EXTRAS_DEVICE_SERIAL.equals("") || FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(0) == 255)? "---" :
	    				FakeActivity.EXTRAS_DEVICE_SERIAL);
	    		
	    		name3.setText("Version:");
	    		// The high byte is the major number and the low byte the minor; for example, 515
	    		// (0x0203) reads "V 2.03".
	    		value3.setText("V " + (mValues.get(1) >> 8) + "." + fmt.format((mValues.get(1) & 0x00FF)));
	    		
	    		if(mValues.get(1) >= 290)
	    			System.out.println();
	    		
	    		// Position 2 keeps only ll1 for the serial and ll3 for the version.
	    		ll0.setVisibility(View.GONE);
	    		ll2.setVisibility(View.GONE);
	    		ll4.setVisibility(View.GONE);
	    		ll5.setVisibility(View.GONE);
	    		ll6.setVisibility(View.GONE);
	    		ll7.setVisibility(View.GONE);
	    		break;
	    		
	    	// Positions beyond 2 return the inflated row without changes.
	    	default:
	    		break;
	    	}
	    }
	    else{
	    	// Shows the same rows as the connected branch, with dashes in place of readings.
	    	switch(position){
	    	case 0:
	    		name0.setText("Battery System Status");
	    		ll1.setVisibility(View.GONE);
	    		ll2.setVisibility(View.GONE);
	    		ll3.setVisibility(View.GONE);
	    		ll4.setVisibility(View.GONE);
	    		ll5.setVisibility(View.GONE);
	    		ll6.setVisibility(View.GONE);
	    		ll7.setVisibility(View.GONE);
	    		break;
	    	
	    	case 1:
	    		ll0.setVisibility(View.GONE);
	    		
	    		if(FakeActivity.EXTRAS_DEVICE_LED || FakeActivity.EXTRAS_DEVICE_LED_18080){
	    			name3.setText("Percentage Charged:");
	        		value3.setText("----");
	    			
	    			name4.setText("Battery Voltage:");
	    			value4.setText("---- V");
	    			
	    			// Devices with the 18080 flag still show the current sub-row, labelled
	    			// "Battery Current:".
	    			if(FakeActivity.EXTRAS_DEVICE_LED_18080){
	    				name5.setText("Battery Current:");
	    				value5.setText("---- Amps");
	    				value5.setBackground(context.getResources().getDrawable(R.drawable.backshape_round_b));
						value5.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
		        	}
	    		}
	    		else{
	    			name4.setText("Profile Stage:");
	    			value4.setText("----");
	    			value4.setBackgroundColor(0);
	    			value4.setTextColor(Integer.parseInt("FFFFFF", 16) + 0xFF000000);
	    		}
	    		
	    		name2.setText("Device Name:");
	    		value2.setText(FakeActivity.EXTRAS_DEVICE_NAME);
	    		
	    		ll0.setVisibility(View.GONE);
	    		ll1.setVisibility(View.GONE);
	    		if(!FakeActivity.EXTRAS_DEVICE_LED_18080)
	    			ll5.setVisibility(View.GONE);
	    		ll6.setVisibility(View.GONE);
	    		ll7.setVisibility(View.GONE);
	    		break;
	    		
	    	case 2:
	    		
	    		name1.setText("Serial Number:");
	    		value1.setText("---");
	    		
	    		name3.setText("Version:");
	    		value3.setText("---");
	    		
	    		ll0.setVisibility(View.GONE);
	    		ll2.setVisibility(View.GONE);
	    		ll4.setVisibility(View.GONE);
	    		ll5.setVisibility(View.GONE);
	    		ll6.setVisibility(View.GONE);
	    		ll7.setVisibility(View.GONE);
	    		break;
	    		
	    	default:
	    		break;
	    	}
	    }
	    return rowView;
	}
	
	/**
	 * Divides by 4.6 (23/5) to turn raw counts into amps and keeps the sign, so -23 counts give
	 * -5.0.
	 */
	private float CountsToAmps(int countsToAmp) {
		return countsToAmp/(23.0f/5.0f);
	}

}
