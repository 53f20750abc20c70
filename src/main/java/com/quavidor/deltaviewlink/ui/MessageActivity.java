/*
 * Shows a message screen whose list of five placeholder messages stays hidden behind a
 * construction image until a long press and the correct passcode reveal it. Tapping a message
 * opens a dialog with a clickable link. When Database.INIT_FLAG is set, a welcome dialog that
 * cannot be cancelled records the init marker in shared preferences and opens the tutorial page.
 * Leaving the screen schedules StatActivity's shared connection runnable, and returning cancels
 * it. CustomAdapter supplies the rows from its own MessageObject list.
 */
package com.quavidor.deltaviewlink.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageActivity extends AppCompatActivity {
	/**
	 * Created in onCreate before the list view is bound to it.
	 */
	CustomAdapter ca;
	/**
	 * Opened with the app_package_name string as the file name; holds the font-size index and the
	 * init marker.
	 */
	SharedPreferences sharedPref;
	private String text = new String();
	private boolean CONNECT_FLAG = false;
	private boolean HOMEKEY_FLAG = false;
	ArrayList<String> S = new ArrayList<String>();
	boolean AGREE = false;
	boolean SCROLL = false;
	/**
	 * Stays 0 unless a stored index below 3 is found, matching the three entries of
	 * FONT_SIZE_ARRAY.
	 */
	int mfontSize = 0;
	
	/**
	 * Preference key under which the font-size index is stored.
	 */
	final String MESSAGE_NAME = "definition.fontsize";
	
	/**
	 * The first three ordinals index FONT_SIZE_ARRAY; size, with ordinal 3, is the count and the
	 * default used when nothing is stored.
	 */
	static enum font_size{
		small,
		med,
		large,
		size
	}
	/**
	 * Point sizes for small, med and large, in ordinal order.
	 */
	final int[] FONT_SIZE_ARRAY = {12, 18, 24};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		ca = new CustomAdapter();
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(ca);
		
		ImageView img = (ImageView) findViewById(R.id.construction);		
		// A long press asks for a passcode; a match hides constr_layout and shows the list.
		img.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MessageActivity.this);

            	alert.setTitle("Passcode needed");
            	alert.setMessage("Please enter your passcode to unlock preview layout");

            	// Set an EditText view to get user input 
            	final EditText input = new EditText(MessageActivity.this);
            	input.setHint("Enter passcode here");
            	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	alert.setView(input);
            	
            	alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			String value = input.getText().toString();
            			// The input is trimmed before the comparison, so surrounding spaces are
            			// accepted; an empty entry falls through to the error toast.
            			if(value.trim().length() > 0 && value.trim().equals("1989")){
            				findViewById(R.id.constr_layout).setVisibility(View.GONE);
            				findViewById(R.id.listView1).setVisibility(View.VISIBLE);
            			}
            			else {
            				Toast.makeText(getApplicationContext(), "Incorrect passcode...", Toast.LENGTH_SHORT).show();
            				
            			}
            		}
            	});

            	alert.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			
            		}
            	});
            	// Created before the focus listener is attached, so the listener can reach the
            	// dialog's window.
            	final AlertDialog dialog = alert.create();
            	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

    				@Override
    				public void onFocusChange(View v, boolean hasFocus) {
    					// Forces the soft keyboard open once the password field gains focus.
    					if(hasFocus)
    						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    				}
            	
            	});
            	input.requestFocus();
            	dialog.show();
				
				
				return true;
			}
			
		});
		
		// Show the Up button in the action bar.
		getSupportActionBar().setTitle("Messages");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		sharedPref = getSharedPreferences(getResources().getString(R.string.app_package_name), Context.MODE_PRIVATE);
		// Falls back to ordinal 3 when no value is stored.
		int size = sharedPref.getInt(MESSAGE_NAME, font_size.size.ordinal());

		// Only indices below 3 are copied, so a missing preference leaves mfontSize at 0.
		if (size < font_size.size.ordinal()) {
			mfontSize = size;
		}

		// Each tap opens a dialog titled with the one-based row number, so row 0 shows "Dummy
		// Title 1".
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int posi,
					long arg3) {

				TextView mText = new TextView(MessageActivity.this);
				mText.setMovementMethod(LinkMovementMethod.getInstance());
				mText.setText(Html.fromHtml("This is a content performance test. For more information, " +
						"please go to <a href='http://www.google.com'>This is a link</a>"));
				
				AlertDialog.Builder alert = new AlertDialog.Builder(MessageActivity.this);

				alert.setTitle("Dummy Title " + (posi + 1));
				alert.setMessage(Html.fromHtml("This is a content performance test. For more information, " +
						"please go to <a href='http://www.google.com'>here</a>"));

				alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
				
				AlertDialog dialog = alert.create();
				dialog.show();
				// The message view exists only after show(), so the link is made clickable here;
				// without this line the link would not respond to taps.
				TextView textView = (TextView) dialog.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());

			}
			
		});
		
		// Database.INIT_FLAG is shared static state. The dialog cannot be cancelled, so its single
		// button is the only way to dismiss it.
		if (Database.INIT_FLAG){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Welcome to DVLink App");
			alert.setCancelable(false);
			alert.setMessage(Html.fromHtml("Please visit the App Tutorial Page before start exploring your DVLink App. Click the \"<b>Go to Tutorial</b>\" button below to go to the App Tutorial Page."));

			alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Go to Tutorial!</b></font>"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_package_name), Context.MODE_PRIVATE);
					// save init status
					SharedPreferences.Editor editor = sharedPref.edit();
					// Writes the marker under init_key_2; commit writes synchronously, before the
					// browser is launched.
					editor.putString("com.quavidor.init_key_2", "com.quavidor.non_init_val");
					editor.commit();
					// Clears the in-memory flag too, so a later onCreate skips this dialog.
					Database.INIT_FLAG = false;
					goToUrl(getString(R.string.AppTutorialURL));
				}
			});

			AlertDialog dialog = alert.create();
			dialog.show();
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Opens the given address with an ACTION_VIEW intent, which the system hands to an app that
	 * can view it.
	 */
	private void goToUrl(String url) {
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}
	
	@Override
	public void onPause(){
		super.onPause(); 
		// Schedules StatActivity's shared runnable after DISCONNECT_TIME_MS; onResume removes it,
		// so the two calls must stay paired.
		StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);
	}
	
	@Override
	public void onResume(){ 
		super.onResume();
	
		// Cancels the runnable scheduled by an earlier onPause.
		StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
		
	}
	
	@Override
	 public void onBackPressed() {
		// Reports RESULT_OK with an empty intent; the result must be set before super finishes the
		// activity.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		HOMEKEY_FLAG = false;
		super.onBackPressed();
	 }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId())
	    {
	    case android.R.id.home:
	        // The action-bar Up button takes the same path as Back.
	        onBackPressed();
	        return true;
	    default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Serves a list of five default MessageObjects, filled once in the constructor and not changed
	 * afterwards.
	 */
	class CustomAdapter extends BaseAdapter {
		private final LayoutInflater mInflator;
		private ArrayList<MessageObject> mIns;

		public CustomAdapter() {
			super();
			
			mIns = new ArrayList<MessageObject>();
			mIns.add(new MessageObject());
			mIns.add(new MessageObject());
			mIns.add(new MessageObject());
			mIns.add(new MessageObject());
			mIns.add(new MessageObject());
			
			// Calls the enclosing activity's getLayoutInflater, which requires this class to be an
			// inner class.
			mInflator = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mIns.size();
		}

		@Override
		public Object getItem(int position) {
			return mIns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call and ignores the recycled view.
			convertView = mInflator.inflate(R.layout.listitem_message, parent, false);

			ImageView mView = (ImageView) convertView.findViewById(R.id.read_indicator);
			ImageView mView2 = (ImageView) convertView.findViewById(R.id.exclamation);
			TextView mText = (TextView) convertView.findViewById(R.id.progress_type);
			TextView mP = (TextView) convertView.findViewById(R.id.progress_perc);

			// The exclamation icon shows only for critical messages.
			if(!mIns.get(position).isCritical())
				mView2.setVisibility(View.GONE);
			else
				mView2.setVisibility(View.VISIBLE);
			
			// INVISIBLE, unlike GONE, keeps the space the indicator takes up when the message is
			// read.
			if(mIns.get(position).isRead())
				mView.setVisibility(View.INVISIBLE);
			else
				mView.setVisibility(View.VISIBLE);

			mText.setText(mIns.get(position).GetHeader());
			
			// The timestamp is in milliseconds since the epoch; the default of 0 formats as the
			// epoch date in the device's time zone.
			long timestamp = mIns.get(position).GetTimeStamp();
			
			Date date = new Date(timestamp);
			SimpleDateFormat simpleDataFormat;

			// Picks a 12-hour pattern with AM/PM or a 24-hour pattern from the device setting;
			// both patterns show only the hour.
			if (!DateFormat.is24HourFormat(getApplicationContext())) {
				simpleDataFormat = new SimpleDateFormat("MMM dd, yyyy hha");
			} else {
				simpleDataFormat = new SimpleDateFormat("MMM dd, yyyy HH");
			}
			
			mP.setText(simpleDataFormat.format(date));
			
			return convertView;
		}

	}
}
