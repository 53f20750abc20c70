/*
 * Shows live readings from a connected Bluetooth LE device in a list and polls the device while
 * this screen is in the foreground. onResume posts a runnable on mHandler. While the link is up,
 * each run sends one request in a four-step cycle, refreshes the list, signal icon, calibrate
 * button and LED image, and reposts itself after 100 ms. When the link is down, it starts a thread
 * that tries one reconnect and then reposts the poll. The rename and calibration flows take the
 * pending poll off mHandler and post it again when their dialogs close. Readings come from the
 * static Values list, where index 0 drives the LED image and index 1 is the device version.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.util.ArrayList;

public class LEDDispActivity extends AppCompatActivity {

    /**
     * Device address, copied from FakeActivity in onCreate and used by the reconnect thread in the
     * poll runnable.
     */
    private String address = "";

    // RSSI INDICATION
    private int[] selector={R.drawable.rssi0, R.drawable.rssi1, R.drawable.rssi2, R.drawable.rssi3, R.drawable.rssi4, R.drawable.rssi5};

    /**
     * Created with the activity on the main thread, so the poll runnable runs there. Every start
     * and stop of polling is a postDelayed or removeCallbacks of runnable on this handler.
     */
    private Handler mHandler = new Handler();

    /**
     * Static adapter, rebuilt in onCreate over readings and Values; the poll runnable calls
     * notifyDataSetChanged on it each run.
     */
    static LEDStatusList ReadingAdapter;
    /**
     * Shared readings list. onCreate and the poll read get(1) and get(0), so it must hold at least
     * two entries before this screen opens, or get throws IndexOutOfBoundsException. onPause sets
     * every entry to 0.
     */
    static ArrayList<Integer> Values = new ArrayList<Integer>();
    static ListView list;
    /**
     * Three empty strings handed to the adapter together with Values.
     */
    String[] readings = {"","",""};

    /**
     * INDI stays 0 until the first successful poll finds a non-empty device name; the poll then
     * sets the title and bumps INDI so it does not set it again. counter is zeroed by the
     * calibration task and read by its showResult.
     */
    int INDI = 0 , counter;
    /**
     * Shown in the successful calibration dialog; nothing in this class assigns it.
     */
    static int currentCalValue;

    /**
     * A device version below VersionHideCal (290) hides the calibrate button and skips the lock
     * prompt after a rename; 290 itself counts as supported.
     */
    static int devVersion, VersionHideCal = 290;
    boolean notExitApp = false;
    AlertDialog dialog;

    // Connection update
    int update_counter = 0;
    /**
     * Step of the poll cycle: 0 reads RSSI, 1 illumination, 2 status, 3 aux status. update_counter
     * counts finished cycles and is reset in onResume.
     */
    int ReadRssi = 0;

    // ERROR_CODE:
    static int ERR_CODE;
    /**
     * The only ERR_CODE value that onPostExecute treats as a successful calibration.
     */
    static final int NO_ERROR = 0;
    static final int ERROR_ADC_FAIL = 102;                    // Fault RTC or ADC in Controller
    static final int ERROR_CALI_WRONG = 103;                // Failed calibration process
    static final int ERROR_RTC_COUNT = 104;                    // Wrong counter from RTC
    static final int ERROR_CALI_UNSET = 105;                // Unset calibration process, LCD/SOH not present
    static final int ERROR_MISS_ABORT = 106;                // No one answer command
    static final int ERROR_MISS_CONFIG = 107;               // Configure failed from BFG side

    /**
     * Set true when the device answers a calibration command; the task clears it before sending
     * and waits on it.
     */
    static boolean FeedBack;
    /**
     * Raw LED value from the previous poll; the image is only reloaded when the new value differs.
     */
    int lastLED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leddisp);

        // Keeps the keyboard hidden on entry; the rename dialogs override this for their own
        // windows.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        }
        address =  FakeActivity.EXTRAS_DEVICE_ADDRESS;
        MainActivity.GetDeviceMiscConfig();
        // Show the Up button in the action bar.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter is built before the version check below, and both read the same Values list.
        ReadingAdapter = new LEDStatusList(this, readings, Values);
        list=(ListView)findViewById(R.id.cool);
        list.setAdapter(ReadingAdapter);
        LinearLayout buttonLayout1=(LinearLayout)findViewById(R.id.button_layout1);
        LinearLayout buttonLayout2=(LinearLayout)findViewById(R.id.button_layout2);

        // Hide the calibrate button if version is lower than 290
        Button but = (Button) findViewById(R.id.buttonCalibrate);
        // Reads the version straight from the shared list, so this needs index 1 filled before the
        // activity starts.
        devVersion = Values.get(1).intValue();
        // Example: version 289 hides the button (INVISIBLE keeps its space in the layout), 290
        // shows it.
        if(devVersion < VersionHideCal){
            but.setVisibility(View.INVISIBLE);
        }
        else{
            but.setVisibility(View.VISIBLE);
        }

        // Exactly one of the two button rows stays visible: layout2 for EXTRAS_DEVICE_LED_18080
        // devices, layout1 otherwise.
        if( FakeActivity.EXTRAS_DEVICE_LED_18080 ) {
            buttonLayout1.setVisibility(View.GONE);
        }
        else { buttonLayout2.setVisibility(View.GONE); }
    }

    /**
     * Bound to a view click. It stops polling first so no request goes out while a dialog is open.
     * A locked device gets an unlock prompt for the last four serial digits; otherwise the user
     * enters a new name of up to 12 characters. Every OK, Cancel and cancel-by-back path posts the
     * poll again after 1 s. The one exception is a rename on a version of 290 or above, which
     * hands over to the lock prompt, whose own buttons repost.
     */
    public void Rename(View v) {
        mHandler.removeCallbacks(runnable);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        if(FakeActivity.EXTRAS_DEVICE_LOCKED) {
            alert.setTitle("Renaming Disabled");
            alert.setMessage("Renaming of this device is disabled. To re-enable this feature, type in the last four digits of the serial number and click Unlock");
            input.setHint("Enter Last 4 Digits of Serial Number");
            // Four characters at most on a phone keypad, matching the length of the serial suffix
            // compared on OK.
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(4);
            input.setFilters(fArray);
            input.setFilters(fArray);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            alert.setView(input);
            alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String pin = input.getText().toString();
                    String serial = FakeActivity.EXTRAS_DEVICE_SERIAL.trim();
                    // Unlock compares the trimmed entry with the last four characters of the
                    // trimmed serial, and needs a serial of at least four characters.
                    if(serial.length() >= 4 && (pin.trim().equals(serial.substring(serial.length()-4).trim()))){
                        // 0 unlocks the device name
                        MainActivity.SetDeviceMiscConfig(0);
                    } else {
                        Toast.makeText(LEDDispActivity.this, "Unable to unlock device, serial number missing or mismatch", Toast.LENGTH_SHORT).show();
                    }
                    // Polling resumes whether or not the unlock matched.
                    mHandler.postDelayed(runnable, 1000L);
                }
            });

            alert.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mHandler.postDelayed(runnable, 1000L);
                }
            });
            alert.setOnCancelListener(restartPolling);
            // The dialog is created before the focus listener so the listener can reach its
            // window. When the field gains focus, it forces the keyboard visible in the dialog,
            // against the activity's always-hidden mode.
            final AlertDialog dialog = alert.create();
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });

            input.requestFocus();
            dialog.show();

        } else {
            alert.setTitle("Enter Name");
            alert.setMessage("Maximum 12 characters");
            // Prefilled with the current name so the user can edit it rather than retype it.
            input.setText(FakeActivity.EXTRAS_DEVICE_NAME);
            input.setHint("Name your BFG");
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(12);
            input.setFilters(fArray);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            alert.setView(input);
            alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String name = input.getText().toString();
                    // Send renaming command
                    if (name.trim().length() > 0) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(name.trim());
                        }
                        // Stored trimmed in FakeActivity, so later title refreshes and the next
                        // rename dialog show the new name, then sent to the device.
                        FakeActivity.EXTRAS_DEVICE_NAME = name.trim();
                        MainActivity.appBLESetDeviceName(name.trim());
                        // Same 290 threshold as the calibrate button. On older devices, polling
                        // restarts right after the rename.
                        if (devVersion >= VersionHideCal) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(LEDDispActivity.this);
                            alert.setTitle("Lock Device Name?");
                            alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Yes</b></font>"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    LockDevice();
                                }
                            });
                            alert.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>No</font>"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mHandler.postDelayed(runnable, 1000L);
                                }
                            });
                            alert.setOnCancelListener(restartPolling);
                            alert.create().show();
                        } else {
                            mHandler.postDelayed(runnable, 1000L);
                        }
                    } else {
                        mHandler.postDelayed(runnable, 1000L);
                    }
                }
            });

            alert.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mHandler.postDelayed(runnable, 1000L);
                }
            });
            alert.setOnCancelListener(restartPolling);
            final AlertDialog dialog = alert.create();
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });

            input.requestFocus();
            dialog.show();
        }
    }

    /**
     * Reached from the rename flow's Yes button, while polling is already stopped. Unlike unlock,
     * the entry is compared untrimmed with the last four characters of the trimmed serial.
     * Example: serial " AB1234 " trims to "AB1234" and needs exactly "1234". A serial shorter than
     * four characters always fails and shows the toast. Any button or cancel restarts polling
     * after 1 s.
     */
    public void LockDevice() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        alert.setTitle("Enter Serial Number");
        input.setText("");
        input.setHint("Enter Last 4 Digits of Serial Number");
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(4);
        input.setFilters(fArray);
        input.setInputType(InputType.TYPE_CLASS_PHONE);

        alert.setView(input);
        alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pin = input.getText().toString();
                String serial = FakeActivity.EXTRAS_DEVICE_SERIAL.trim();
                if(serial.length() >= 4 && serial.substring(serial.length()-4).equals(pin)){
                    // 1 locks the device name
                    MainActivity.SetDeviceMiscConfig(1);
                } else {
                    Toast.makeText(getApplicationContext(), "Unable to lock device, serial number missing or mismatch", Toast.LENGTH_SHORT).show();
                }
                mHandler.postDelayed(runnable, 1000L);
            }
        });
        alert.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mHandler.postDelayed(runnable, 1000L);
            }
        });
        alert.setOnCancelListener(restartPolling);
        final AlertDialog dialog = alert.create();
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        input.requestFocus();
        dialog.show();
    }

    /**
     * Asks the user to confirm zero current through the CT before calibrating. Polling keeps
     * running while this dialog is open, so Cancel has nothing to restart. It is the task's
     * onPreExecute that stops polling.
     */
    public void Calibrate (View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Calibrate Device");
        alert.setMessage("IMPORTANT: Ensure CT is powered and there is zero current flowing through the CT before pressing the OK button");
        alert.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // queuing behind them on the serial executor.
                new LongOperation(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        alert.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button behaves exactly like the back key.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause()
    {
        super.onPause();

        // Stops polling so no requests go out while the screen is hidden.
        mHandler.removeCallbacks(runnable);
        if(MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED && !notExitApp) {
            System.out.println();
        }

        // Starts StatActivity's disconnect timer. onResume removes the same runnable, so coming
        // back here before Database.DISCONNECT_TIME_MS elapses keeps the link.
        StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);
        // Zeroes every reading so a return visit shows 0 until fresh values arrive. Example: with
        // devVersion 300, the first poll after resume sees get(1) == 0 and hides the calibrate
        // button until the real version comes back.
        for(int i = 0; i < Values.size(); i++)
        {
            Values.set(i, 0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resets per-visit state and starts polling 1 s later, then cancels the disconnect timer
        // armed by onPause.
        notExitApp=false;
        update_counter = 0;
        mHandler.postDelayed(runnable, 1000L);
        StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fake, menu);

        int selectorvalue=0;
        // Maps RSSI to an icon index. Above -50 gives 5 and below -90 gives 1. In between, span =
        // -50 - RSSI (0..40) and the index is 5 - span/13. Example: -70 gives span 20, index 4;
        // -90 gives span 40, index 2. Index 0 is never chosen by this code.
        if (BluetoothLeService.RSSI>-50)
        {
            selectorvalue=5;
        }
        else if (BluetoothLeService.RSSI<-90)
        {
            selectorvalue=1;
        }
        else
        {
            int span = -50 - BluetoothLeService.RSSI;
            selectorvalue=3- (span/13)+2 ; //minus the max boundary and add any min

        }
        // The menu is rebuilt after each invalidateOptionsMenu from the poll, so the icon and the
        // "RSSI:" title track the latest reading.
        menu.getItem(0).setVisible(true);
        MenuItem myMenuItem = menu.findItem(R.id.action_settings);
        myMenuItem.setIcon(selector[selectorvalue]);
        myMenuItem.setTitle("RSSI:"+ BluetoothLeService.RSSI);

        return true;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // A dialog closed with the back key or a tap outside restarts polling like its Cancel button.
    final DialogInterface.OnCancelListener restartPolling = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface d) {
            mHandler.postDelayed(runnable, 1000L);
        }
    };

    /**
     * The polling loop. While connected and not in GATT error 133, each run sends one request and
     * refreshes the UI, then reposts itself after 100 ms. Otherwise it marks the list disconnected
     * and hands reconnection to a background thread, which decides when to post this runnable
     * again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // status 133: GATT error
            if(MainActivity.mBluetoothLeService != null && MainActivity.mConnected && BluetoothLeService.mStatus != 133) {
                // Lets the adapter show the list as connected; the else branch sets it back to
                // false.
                LEDStatusList.CONNECTED = true;
                try {
                    // Example: with a name of "Pump" and INDI 0, the title becomes "Pump" and INDI
                    // becomes 1, so later runs skip this.
                    if(INDI == 0 && (!FakeActivity.EXTRAS_DEVICE_NAME.equals("") && FakeActivity.EXTRAS_DEVICE_NAME.length() > 0) ){
                        if(getSupportActionBar() != null){
                            getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
                        }
                        INDI++;
                    }

                    // cycle through RSSI, illumination, status and aux status requests
                   if(ReadRssi == 0){
                       MainActivity.mBluetoothLeService.readRemoteRssi();
                       ReadRssi++;
                   }
                   else if(ReadRssi == 1)
                   {
                       MainActivity.appBLEGetDeviceIllumination();
                       ReadRssi++;
                   }
                   else if(ReadRssi ==2)
                   {
                       MainActivity.appGetStatusCommand();
                       ReadRssi++;
                   }
                    else
                   {
                       MainActivity.appGetStatusAuxCommand();
                       update_counter++;
                       if (ReadRssi < 20) {
                           // ReadRssi is 3 in this branch, so the cycle restarts at the RSSI read.
                           ReadRssi = 0;
                       }

                   }

                }
                catch(Exception e){
                    // A failure while sending leaves the screen via onBackPressed. The code after
                    // the catch still runs and reposts the runnable.
                    e.printStackTrace();
                    onBackPressed();
                }

                // Rebuilds the menu so onCreateOptionsMenu picks up the latest RSSI.
                LEDDispActivity.this.invalidateOptionsMenu();
                ReadingAdapter.notifyDataSetChanged();
                // Re-applies the version rule when the reported version changes. Example:
                // devVersion 0 with get(1) now 300 shows the button.
                if(devVersion != Values.get(1).intValue()) {
                    Button but = (Button) findViewById(R.id.buttonCalibrate);
                    devVersion = Values.get(1).intValue();
                    if(devVersion < VersionHideCal){
                        but.setVisibility(View.INVISIBLE);
                    }
                    else{
                        but.setVisibility(View.VISIBLE);
                    }
                }
                if(FakeActivity.EXTRAS_DEVICE_LED || FakeActivity.EXTRAS_DEVICE_LED_18080) {
                    if (lastLED != Values.get(0).intValue()) {
                        int value = Values.get(0).intValue();
                        // Clamps the value to 1..9 before choosing the drawable. Example: 12
                        // becomes 9, and 0 or any negative value becomes 1.
                        if ( value > 9)
                            value = 9;
                        else if ( value <= 0)
                            value = 1;

                        // LED state drawables follow a common base resource id
                        ((ImageView) findViewById(R.id.ledimage)).setImageResource(2131099747+value);

                    }
                }
                // Stores the raw, unclamped value. Example: a value that stays at 12 does not
                // reload the image on every run.
                lastLED = Values.get(0).intValue();

                mHandler.postDelayed(this, 100L);

            }else{
                //reconnect to device after disconnecting
                LEDStatusList.CONNECTED = false;
                // -110 is below -90, so the menu shows the lowest bar (icon index 1) while
                // disconnected.
                BluetoothLeService.RSSI = -110;
                LEDDispActivity.this.invalidateOptionsMenu();
                ReadingAdapter.notifyDataSetChanged();

                // Runs on its own thread so the sleeps do not block the main thread. The loop body
                // runs once. If the service exists and is not connected, or reports status 133, it
                // asks for a reconnect on the main thread. It then waits up to 20 × 200 ms = 4 s
                // for STATE_CONNECTED.
                Thread thread1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count  = 0;
                        while(count<1) {
                            try {
                                // status 133: GATT error
                                if (MainActivity.mBluetoothLeService!=null && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED || BluetoothLeService.mStatus == 133)) {
                                    LEDDispActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // connect is called on the main thread with the
                                            // address saved in onCreate.
                                            MainActivity.mBluetoothLeService.connect(address);
                                        }
                                    });

                                    int counter = 0;
                                    while (counter < 20 && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                        Thread.sleep(200);
                                        counter++;
                                    }
                                }

                                count++;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        try {
                            // Success hands the runnable to Database.repost with a 1 s delay.
                            // Failure shows a toast and uses a 5 s delay, so failed attempts retry
                            // at a slower pace.
                            if (MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED && BluetoothLeService.mStatus != 133 ) {
                                Database.repost(LEDDispActivity.this, mHandler, runnable, 1000L);
                            } else {
                                LEDDispActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LEDDispActivity.this, "Reconnection failed, retry later...", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Database.repost(LEDDispActivity.this, mHandler, runnable, 5000L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread1.start();
            }

        }
    };




    /**
     * Bound to a view click; opens CycleActivity.
     */
    public void GoCycle(View view){
        startActivity(new Intent(this,CycleActivity.class));
    }

    /**
     * Calibration task. onPreExecute stops polling on the main thread. doInBackground shows the
     * spinner through publishProgress, sends the calibrate command and waits for FeedBack.
     * onPostExecute closes the spinner, shows the result and offers Confirm to resume polling. Its
     * INDI field hides the activity's INDI inside this class.
     */
    private class LongOperation extends AsyncTask<Void, Void, String> {
        int INDI;
        int mIndex;
        int intcounter=0;
        ProgressDialog pDialog;
        LongOperation(int index){
            INDI = 0;
            mIndex = index;
            // Built in the constructor, which runs on the main thread from the Calibrate OK click,
            // so the dialog belongs to the activity window.
            pDialog = new ProgressDialog(LEDDispActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            intcounter++;
            int i = 0;
            // Zeroes the activity's counter, which showResult reads when deciding on a
            // missing-reply error.
            counter = 0;
            // Each run waits for its own answer.
            FeedBack = false;
            System.out.println("Inside this method");
            INDI = 0;
            // onProgressUpdate runs on the main thread and shows the non-cancelable spinner.
            publishProgress();
            // Without a connection the command is never sent and the task returns "Failed" after
            // posting showResult.
            if(MainActivity.mConnected) {
                System.out.println("CONNECTED and wait to send broadcast");
                System.out.println("boradcast sent");
                // FeedBack and ERR_CODE are only read in this class; FeedBack was cleared above, so
                // the wait below ends on this run's answer.
                MainActivity.appSendCalibrateCurrentCommand();
                try {
                    // Gives the device a short head start before polling FeedBack. The loop that
                    // follows exits as soon as the answer arrives. Example: a reply after 1.5 s
                    // ends the loop after about 15 iterations.
                    Thread.sleep(200);
                    System.out.println("Waiting 2");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // wait up to 30 s for the device to answer
                for(; i < 300 && !FeedBack; i++){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Adds 100 ms only when an answer came back without a calibration or missing-reply
                // error.
                if(FeedBack && ERR_CODE != ERROR_CALI_WRONG && ERR_CODE != ERROR_MISS_ABORT){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both branches post showResult and sleep the same way; only the returned string
                // differs, and onPostExecute reports "Failed" as a failed calibration.
                if(MainActivity.mConnected){
                    runOnUiThread(showResult);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return ("Executed");
                }
                else{
                    runOnUiThread(showResult);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return ("Failed");
                }
            }
            else{
                runOnUiThread(showResult);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "Failed";
            }
        }

        Runnable showResult = new Runnable() {
            @Override
            public void run() {
                // A reply counts as missing when none arrived, counter is at most 2, and no
                // calibration or configuration error was reported. counter is zeroed at the start
                // of doInBackground.
                if(!FeedBack && (counter <= 2 && ERR_CODE != ERROR_CALI_WRONG && ERR_CODE != ERROR_MISS_CONFIG)) {
                    // Example: a timeout with ERR_CODE at NO_ERROR and counter 0 becomes
                    // ERROR_MISS_ABORT (106), so onPostExecute reports "Error code: 106".
                    ERR_CODE = ERROR_MISS_ABORT;
                }
                Toast.makeText(LEDDispActivity.this, "Result reached.....", Toast.LENGTH_SHORT).show();
            }
        };

        @Override
        protected void onPostExecute(String result) {
            try {
                // Pauses 1 s on the main thread before the spinner is closed.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(pDialog != null){
                pDialog.cancel();
            }

            // currentCalValue is static and shown as last set; polling resumes from Confirm or when
            // the dialog is cancelled. A lost link or an error code reports a failure instead.
            AlertDialog.Builder builder = new AlertDialog.Builder(LEDDispActivity.this);
            // Example: "Executed" with ERR_CODE 0 shows currentCalValue. "Executed" with 103, or
            // any "Failed" result, shows the error dialog with the current ERR_CODE.
            if (result.equals("Executed") && ERR_CODE == NO_ERROR) {
                builder.setTitle("Calibration finished");
                builder.setMessage(Html.fromHtml("<big>Calibration Reading is: <b>" + currentCalValue + "</b>. <br>Hit Confirm to continue.</big>"));
            } else {
                builder.setTitle("Calibration failed");
                builder.setMessage(Html.fromHtml("<big>Error code: <b>" + ERR_CODE + "</b>. <br>Hit Confirm to continue.</big>"));
            }
            builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Confirm</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    System.out.println("Long operation finished");
                    // Polling only resumes here or through restartPolling, since onPreExecute
                    // removed the runnable.
                    mHandler.postDelayed(runnable, 1000L);
                }
            });
            builder.setOnCancelListener(restartPolling);
            builder.show();

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so polling is off before the
            // calibrate command is sent.
            intcounter = 0;
            mHandler.removeCallbacks(runnable);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Title and message are drawn 1.5× larger in black. setCancelable(false) keeps the
            // user from dismissing the spinner; only onPostExecute closes it.
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            SpannableString title = new SpannableString("Configuring");
            title.setSpan(new RelativeSizeSpan(1.5f), 0, title.length(), 0);
            title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);

            String msg = "Configuring device! Please <b>DO NOT</b> unplug the device until this dialog disappears.";
            SpannableString message = new SpannableString(Html.fromHtml(msg));
            message.setSpan(new RelativeSizeSpan(1.5f), 0, message.length(), 0);
            message.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message.length(), 0);
            pDialog.setTitle(title);
            pDialog.setMessage(message);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

}
