/*
 * Shows a charger's live status list and drives it with a one-second polling runnable on a
 * Handler. While connected, each tick rotates through an RSSI read, an aux status request and a
 * main status request, then refreshes the menu's signal icon, the list adapter and the charge
 * button. While disconnected, it starts a background thread that asks the service to reconnect and
 * then reschedules the tick. Device details come in through the static EXTRAS_ fields, and
 * readings sit in the static Values list that the adapter also holds. Each dialog removes the
 * pending tick and reposts it from its buttons and from cancel, while onPause and onResume stop
 * and restart polling and arm or cancel StatActivity's disconnect timer.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.util.ArrayList;

public class FakeActivity extends AppCompatActivity {
    /**
     * The EXTRAS_ fields are static, so they keep their last value across activity instances.
     * onCreate, the poller and the dialogs read them directly.
     */
    static String EXTRAS_DEVICE_NAME = "";
    static int EXTRAS_DEVICE_VERSION;
    static String EXTRAS_DEVICE_SERIAL = "";
    static boolean EXTRAS_DEVICE_STRM;
    static boolean EXTRAS_DEVICE_SERL;
    static String EXTRAS_DEVICE_ADDRESS = "";
    static int EXTRAS_DEVICE_PRODUCTID;
    static int EXTRAS_DEVICE_RECORD_NUM;
    static int EXTRAS_DEVICE_VOLT_TYPE = 12;
    static int EXTRAS_DEVICE_LED_BGT = 50;
    static boolean EXTRAS_DEVICE_LED = false;
    static boolean EXTRAS_DEVICE_CALI = false;
    static boolean EXTRAS_DEVICE_LED_18080 = false;
    public static boolean EXTRAS_DEVICE_LOCKED = false;
    public static boolean EXTRAS_DEVICE_REV_M = false;

    /**
     * Copied from EXTRAS_DEVICE_ADDRESS in onCreate. The reconnect thread always connects to this
     * copy.
     */
    private String address;

    /**
     * Starts empty and is shared by reference with the adapter. getEqualizeName and SendPkt read
     * index 4 and GetACVoltage reads index 10, so those calls need the list to have at least 5 and
     * 11 entries.
     */
    static ArrayList<Integer> Values = new ArrayList<>();
    static StatusCustomList ReadingAdapter;
    static ListView list;

    /**
     * Six signal icons, indexed 0 to 5 by onCreateOptionsMenu from the current RSSI.
     */
    private int[] selector = new int[]{R.drawable.rssi0, R.drawable.rssi1,
            R.drawable.rssi2, R.drawable.rssi3, R.drawable.rssi4, R.drawable.rssi5};


    private Handler mHandler = new Handler();
    String[] titles = new String[]{
            "",
            "",
            "",
    };
    /**
     * Stays 0 until a non-empty device name has been put in the action bar. After that the poller
     * skips the title step.
     */
    int INDI = 0;
    /**
     * Firmware versions at or above this value get the charge button and the offer to lock the
     * name.
     */
    static int CONST_LINEAR_VER_WITH_LOC = 367;

    boolean notExitApp = false;
    static int WAIT_AC_STATE = 12;
    /**
     * Counts completed status requests. onResume resets it to 0.
     */
    int update_counter = 0;
    /**
     * Step of the three-tick poll cycle: 0 reads RSSI, 1 asks for aux status, 2 asks for main
     * status.
     */
    int ReadRssi = 0;

    // A dialog closed with the back key or a tap outside restarts polling like its Cancel button.
    final DialogInterface.OnCancelListener restartPolling = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface d) {
            mHandler.postDelayed(runnable, 1000);
        }
    };

    /**
     * One tick runs every 1000 ms while connected. The disconnected branch does not post itself;
     * the next tick comes only through Database.repost at the end of the reconnect thread.
     */
    Runnable runnable = new Runnable() {

        public void run() {

            // Any of the three conditions counts as disconnected.
            if (MainActivity.mBluetoothLeService == null || !MainActivity.mConnected
                    || BluetoothLeService.mStatus == 133)
            {
                // Not Connected
                StatusCustomList.CONNECTED = false;
                // -110 is below -90, so the menu redraw picks selector[1].
                BluetoothLeService.RSSI = -110;

                // Invalidating the menu makes onCreateOptionsMenu run again with the new RSSI.
                invalidateOptionsMenu();
                ReadingAdapter.notifyDataSetChanged();
                // Attempt reconnection, but not directly from here, spawn a thread to do it

                Thread attemptNReconnect = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // For-loop Attempter
                        for (int attemptCounter = 0; attemptCounter < 1; attemptCounter++) {

                            try {
                                if (MainActivity.mBluetoothLeService != null
                                        && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED
                                        || BluetoothLeService.mStatus == 133)) {
                                    // Make this happen from UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.mBluetoothLeService
                                                    .connect(address);
                                        }
                                    });
                                    // Check for connection up to 4 seconds with 200ms period

                                    for (int i = 0; i < 20; i++) {

                                        if (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                            Thread.sleep(200);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }

                        }

                        // Failed

                        if (MainActivity.mBluetoothLeService != null
                                && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED
                                || BluetoothLeService.mStatus == 133) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FakeActivity.this, "Reconnection failed, retry later...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Passes a 5000 ms delay after a failed attempt, against 1000 ms in
                            // the success branch below.
                            Database.repost(FakeActivity.this, mHandler, runnable, 5000);
                        }

                        // Return to normal mode

                        else {

                            Database.repost(FakeActivity.this, mHandler, runnable, 1000);
                        }

                    }

                });

                attemptNReconnect.start();

            } else {
                // Connected
                StatusCustomList.CONNECTED = true;

                try {
                    if (INDI == 0) {
                        String s = EXTRAS_DEVICE_NAME;
                        // An empty name does nothing and leaves INDI at 0, so the title is tried
                        // again on the next tick.
                        if (s.equals("") || s.length() <= 0)
                            ;
                        else {
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setTitle(s);
                            INDI++;
                        }
                    }

                    // Tick 1 reads RSSI, tick 2 sends the aux request, tick 3 sends the status
                    // request and resets the step. Each request therefore repeats every 3 seconds.
                    if (ReadRssi == 0) {
                        MainActivity.mBluetoothLeService.readRemoteRssi();
                        ReadRssi++;
                    } else if (ReadRssi == 1)
                    // Aux
                    {
                        MainActivity.appGetStatusAuxCommand();
                        ReadRssi++;
                    } else
                    // Status
                    {
                        MainActivity.appGetStatusCommand();
                        update_counter++;
                        ReadRssi = 0;
                    }
                } catch (Exception e) {
                    // Any exception in these calls backs out of the screen. The refresh and repost
                    // below still run after it.
                    onBackPressed();
                }

                invalidateOptionsMenu();// Forcing menu update.
                ReadingAdapter.notifyDataSetChanged();
                UpdateEqualizeButton();
                mHandler.postDelayed(this, 1000);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(EXTRAS_DEVICE_NAME);
        address = EXTRAS_DEVICE_ADDRESS;

        UpdateEqualizeButton();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ReadingAdapter = new StatusCustomList(this, titles, Values);
        list = (ListView) findViewById(R.id.cool);
        list.setAdapter(ReadingAdapter);
    }

    /**
     * Picks the button label from the reading at index 4: 0 or 12 give "Start Charge", while 5 or
     * any other value give "Restart Charge".
     */
    public String getEqualizeName() {
        String r = "Restart Charge";
        switch (Values.get(4)) {
            case 0:
                r = "Start Charge";
                break;
            case 5:
                r = "Restart Charge";
                break;

            case 12:
                r = "Start Charge";
                break;

        }
        return r;
    }

    /**
     * Below version 367 the button is made INVISIBLE, so it keeps its layout space but is not
     * shown.
     */
    public void UpdateEqualizeButton() {
        Button btn = (Button) findViewById(R.id.buttonSendPacket);
        if (EXTRAS_DEVICE_VERSION >= CONST_LINEAR_VER_WITH_LOC) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(getEqualizeName());
        } else
            btn.setVisibility(View.INVISIBLE);
    }

    /**
     * Polling is stopped while the dialog is open. Each button and the cancel listener repost it
     * after 1000 ms.
     */
    public void SendPkt(View v) {
        mHandler.removeCallbacks(runnable);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Only readings 12 or 5 at index 4 get the Confirm dialog. Any other value gets only an OK
        // button.
        if (Values.get(4) != 12 &&
                Values.get(4) != 5) {
            dialog.setTitle("Condition not allowed");
            dialog.setMessage("Please make sure your device is plugged into AC and in Float Stage");

            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface d, int which) {

                    mHandler.postDelayed(runnable, 1000);
                }
            });
        } else {
            dialog.setTitle("Confirm");
            dialog.setMessage("Are you sure you would like to start a profile?");

            dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog1, int which) {
                    // Sends control value 1 to the device before polling resumes.
                    MainActivity.SetControlDev(1);
                    mHandler.postDelayed(runnable, 1000);
                }
            });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface d, int which) {

                    mHandler.postDelayed(runnable, 1000);
                }
            });

        }

        dialog.setOnCancelListener(restartPolling);
        dialog.create().show();

    }


    /**
     * Locked devices get an unlock dialog that checks the serial. Unlocked devices get a name
     * editor, which may go on to the lock offer.
     */
    public void Rename(View v) {
        mHandler.removeCallbacks(runnable);

        // Use Alert Dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Prepare the textbox
        final EditText input = new EditText(this);

        if (EXTRAS_DEVICE_LOCKED == true) {
            // Ask to enter last 4 digits of device serial number to unlock device first
            // If authentication OK, then unlock
            // If authentication fail, show error message

            dialog.setTitle("Renaming Disabled");
            dialog.setMessage("Renaming of this device is disabled. To re-enable this feature, type in the last four digits of the serial number and click Unlock");

            input.setHint("Enter Last 4 Digits of Serial Number");
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            // The phone input type brings up a numeric dial pad for the digits.
            input.setInputType(InputType.TYPE_CLASS_PHONE);

            dialog.setView(input);

            dialog.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String New = input.getText().toString();
                            String Serial = EXTRAS_DEVICE_SERIAL.trim();

                            // Unlocking needs a trimmed serial of at least four characters. Both
                            // sides are trimmed before the last four are compared.
                            if (Serial.length() >= 4) {
                                String lastFour = Serial.substring(
                                        Serial.length() - 4).trim();
                                New = New.trim();

                                if (New.equals(lastFour)) {

                                    // Config value 0 is sent on a match, while LockDevice sends
                                    // 0x01.
                                    MainActivity.SetDeviceMiscConfig(0);

                                } else {
                                    Toast.makeText(
                                            FakeActivity.this,
                                            "Unable to unlock device, serial number missing or mismatch",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(
                                        FakeActivity.this,
                                        "Unable to unlock device, serial number missing or mismatch",
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Polling resumes whether the unlock succeeded or failed.
                            mHandler.postDelayed(runnable, 1000);
                        }

                    });

            dialog.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface d, int which) {

                            mHandler.postDelayed(runnable, 1000);
                        }
                    });

            dialog.setOnCancelListener(restartPolling);
            final AlertDialog A = dialog.create();
            // When the field gains focus, the dialog window is told to keep the soft keyboard
            // shown. requestFocus runs before show, so the keyboard appears with the dialog.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        if (A.getWindow() != null)
                            A.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            input.requestFocus();

            A.show();

        } else {

            dialog.setTitle("Enter Name");
            dialog.setMessage("Maximum 12 characters");

            // Set the text
            input.setText(EXTRAS_DEVICE_NAME);
            input.setHint("Name your charger");

            // Filter just to 12 characters
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            dialog.setView(input);

            dialog.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String New = input.getText().toString();
                            // A blank or whitespace-only name changes nothing and only resumes
                            // polling.
                            if (New.trim().length() > 0) {
                                if (getSupportActionBar() != null)
                                    getSupportActionBar().setTitle(New.trim());
                                // The trimmed name is stored in the static field, so the next
                                // Rename dialog prefills it.
                                EXTRAS_DEVICE_NAME = New.trim();

                                // Write onto BLE
                                MainActivity.appBLESetDeviceName(New.trim());

                                // Offer to lock the name on firmware that supports it
                                if (EXTRAS_DEVICE_VERSION >= CONST_LINEAR_VER_WITH_LOC) {

                                    AlertDialog.Builder lockDialog = new AlertDialog.Builder(FakeActivity.this);
                                    lockDialog.setTitle("Lock Device Name?");

                                    lockDialog.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Yes</b></font>"),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Yes opens another dialog instead of resuming
                                                    // polling. Its buttons and cancel listener resume
                                                    // polling.
                                                    LockDevice();
                                                }
                                            });

                                    lockDialog.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>No</font>"),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface d, int which) {

                                                    mHandler.postDelayed(runnable, 1000);
                                                }
                                            });

                                    lockDialog.setOnCancelListener(restartPolling);
                                    final AlertDialog A = lockDialog.create();

                                    A.show();
                                } else
                                    mHandler.postDelayed(runnable, 1000);

                            } else
                                mHandler.postDelayed(runnable, 1000);
                        }
                    });

            dialog.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface d, int which) {

                            mHandler.postDelayed(runnable, 1000);
                        }
                    });

            // Show me
            dialog.setOnCancelListener(restartPolling);
            final AlertDialog A = dialog.create();
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        if (A.getWindow() != null)
                            A.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            input.requestFocus();

            A.show();
        }
    }

    /**
     * Asks for the last four serial digits and sends config 0x01 on a match. Polling resumes from
     * its buttons or cancel in every outcome.
     */
    public void LockDevice() {

        // Use Alert Dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Prepare the textbox
        final EditText input = new EditText(this);

        dialog.setTitle("Enter Serial Number");

        // Set the text
        input.setText("");
        input.setHint("Enter Last 4 Digits of Serial Number");

        // Filter just to 4 characters
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        input.setInputType(InputType.TYPE_CLASS_PHONE);

        dialog.setView(input);

        dialog.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String New = input.getText().toString();
                        String Serial = EXTRAS_DEVICE_SERIAL.trim();

                        // The serial is trimmed, but the typed text is compared exactly as
                        // entered, so it must equal the last four characters with no extra spaces.
                        if (Serial.length() >= 4
                                && Serial.substring(Serial.length() - 4).equals(New)) {

                            MainActivity.SetDeviceMiscConfig(0x01);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Unable to lock device, serial number missing or mismatch",
                                    Toast.LENGTH_SHORT).show();
                        }

                        mHandler.postDelayed(runnable, 1000);
                    }

                });

        dialog.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int which) {

                        mHandler.postDelayed(runnable, 1000);
                    }
                });

        dialog.setOnCancelListener(restartPolling);
        final AlertDialog A = dialog.create();
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    if (A.getWindow() != null)
                        A.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        input.requestFocus();

        A.show();

    }

    /**
     * Converts the raw reading at index 10 by multiplying by 6.6811, 2 and 125, and dividing by
     * 1000 and 122. Example: raw 10000 gives 133.622 * 125 / 122 ≈ 136.9.
     */
    public static float GetACVoltage() {
        float r = Values.get(10);

        r = r * 6.6811F * 2F / 1000F * 125F / 122F;
        return r;
    }

    /**
     * Only REV_M devices get a category. Below 80 gives "---", up to 100 gives "Low", 140 and
     * above gives "High", and anything between gives "Normal" (136.9 gives Normal).
     */
    public static String GetACVolageString() {
        float f = GetACVoltage();
        if(EXTRAS_DEVICE_REV_M) {
            if (f < 80)
                return "---";

            if (f <= 100)
                return "Low";
            else if (f >= 140)
                return "High";
            else
                return "Normal";
        }
        else
        {
            return "---";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Polling stops, the disconnect timer is armed for Database.DISCONNECT_TIME_MS, and every
     * reading is reset to 0. The reset uses set, so the list keeps its length for the index reads.
     */
    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacks(runnable);

        if (MainActivity.mBluetoothLeService != null
                && MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED
                && !notExitApp) {
            System.out.println();
        }

        // Start timer for launching of disconnect
        StatActivity.ConnectionHandler.postDelayed(
                StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);
        for (int i = 0; i < Values.size(); i++)
            Values.set(i, 0);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset Control Flag
        notExitApp = false;

        // Reset counter
        update_counter = 0;

        // Polling restarts after 1000 ms, and the disconnect timer armed in onPause is cancelled.
        mHandler.postDelayed(runnable, 1000);

        // Cancel timer for launching of disconnect
        StatActivity.ConnectionHandler
                .removeCallbacks(StatActivity.ConnectionRunnable);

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

        int icon = -1;

        // Above -50 gives icon 5, below -90 gives icon 1. Otherwise icon = 5 - (-50 - RSSI) / 13;
        // for example, -70 gives span 20, 20 / 13 = 1, icon 4, and -90 gives icon 2.
        if (BluetoothLeService.RSSI > -50) {
            icon = selector.length - 1;
        } else if (BluetoothLeService.RSSI < -90) {
            icon = 1;
        } else {
            int span = -50 - BluetoothLeService.RSSI;
            icon = selector.length - 2 - (span / 13);
            icon++;
        }

        menu.getItem(0).setVisible(true);
        menu.findItem(R.id.action_settings).setIcon(selector[icon]);
        // The title shows the raw RSSI value, for example "RSSI:-70".
        menu.findItem(R.id.action_settings).setTitle(
                "RSSI:" + BluetoothLeService.RSSI);
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        return;
    }

}
