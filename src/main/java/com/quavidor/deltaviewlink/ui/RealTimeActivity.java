/*
 * Shows live readings from a connected Bluetooth LE charger and offers charge-start, rename and
 * name-lock actions. A runnable posted on mHandler once a second does one of two things. While
 * connected, it requests data in a three-step cycle and refreshes the shared Values list, the
 * ReadingAdapter and the RSSI menu icon. Otherwise it tries to reconnect on a worker thread. Each
 * action dialog is opened with that runnable removed, and every way out of the dialog posts it
 * again. onResume starts polling and cancels StatActivity's pending disconnect, while onPause
 * stops polling, re-arms that disconnect and zeroes Values.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RealTimeActivity extends AppCompatActivity {

    private int index;
    private int skip = 0;
    private double last = 0;
    /**
     * Address used by reconnect attempts. It is copied from EXTRAS_DEVICE_ADDRESS in onCreate, so
     * later changes to that static are not seen here.
     */
    private String address = new String();

    static ListView list;
    /**
     * RSSI icons indexed by onCreateOptionsMenu. Readings from −50 down to −90 map to entries 5
     * down to 2; stronger readings map to entry 5 and weaker ones to entry 1.
     */
    private int[] selector = {R.drawable.rssi0, R.drawable.rssi1, R.drawable.rssi2, R.drawable.rssi3, R.drawable.rssi4, R.drawable.rssi5};

    private Handler mHandler = new Handler();
    private Handler readHandler = new Handler();

    private int max = -50;
    private int min = -90;

    /**
     * Three empty titles passed to StatusCustomList together with Values.
     */
    String[] titles = {"", "", ""};
    /**
     * Static device state shared across screens. A successful rename here also writes
     * EXTRAS_DEVICE_NAME.
     */
    public static boolean EXTRAS_DEVICE_LOCKED;
    public static boolean EXTRAS_DEVICE_REV_M;
    static String EXTRAS_DEVICE_NAME = "";
    static String EXTRAS_DEVICE_ADDRESS = "";
    static int EXTRAS_DEVICE_VERSION = 0;
    static boolean EXTRAS_DEVICE_SERL = false;
    static boolean EXTRAS_DEVICE_STRM = false;
    static boolean EXTRAS_DEVICE_LED = false;
    static boolean EXTRAS_DEVICE_LED_18080 = false;
    static int EXTRAS_DEVICE_LED_BGT = 50;
    static boolean EXTRAS_DEVICE_CALI = false;
    static boolean HOMEKEY_FLAG = false;
    static int EXTRAS_DEVICE_RECORD_NUM = 0;
    static String EXTRAS_DEVICE_SERIAL = "";
    static int EXTRAS_DEVICE_PRODUCTID = 0;
    static int EXTRAS_DEVICE_VOLT_TYPE = 12;
    /**
     * Device version from which the charge button and the name-lock question appear.
     */
    static int CONST_LINEAR_VER_WITH_LOC = 367;

    /**
     * Becomes 1 once the action bar shows a non-empty device name, so the title is set on the
     * first connected tick that has a name.
     */
    int INDI = 0;
    String PIN = "PIN_PLACEHOLDER";

    /**
     * Set before opening RecordActivity and cleared in onResume.
     */
    boolean notExitApp = false;

    final int UPDATE_TIME = 2;
    /**
     * Counts finished three-step polling cycles and is reset in onResume.
     */
    int update_counter = 0;
    /**
     * Static, so the static voltage methods and every instance read the same readings. Index 4
     * drives the charge button and index 10 the AC voltage, so the list must hold at least 11
     * entries before both are read.
     */
    static ArrayList<Integer> Values = new ArrayList<Integer>();
    /**
     * Step of the polling cycle: 0 requests RSSI, 1 auxiliary status and 2 status.
     */
    int ReadRssi = 0;

    /**
     * Static and replaced in onCreate. The runnable calls it on every tick, so it must exist
     * before polling starts.
     */
    static StatusCustomList ReadingAdapter;
    Runnable runnable;

    // A dialog closed with the back key or a tap outside restarts polling like its Cancel button.
    final DialogInterface.OnCancelListener restartPolling = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface d) {
            mHandler.postDelayed(runnable, 1 * 1000);
        }
    };

    /**
     * The runnable is built in the constructor but first posted in onResume, which runs after
     * onCreate has created ReadingAdapter.
     */
    public RealTimeActivity() {
        // Polls the device once a second while connected; otherwise tries to reconnect in the background
        runnable = new Runnable() {
            @Override
            public void run() {
                // The charger counts as disconnected when the service is missing, the connected
                // flag is false or the last status is 133.
                if (MainActivity.mBluetoothLeService == null || !MainActivity.mConnected || BluetoothLeService.mStatus == 133) {
                    StatusCustomList.CONNECTED = false;
                    // −110 is below min, so the next menu rebuild shows selector[1].
                    BluetoothLeService.RSSI = -110;
                    invalidateOptionsMenu();
                    ReadingAdapter.notifyDataSetChanged();
                    // Reconnection waits with Thread.sleep, so it runs off the UI thread. This
                    // branch does not post the runnable itself; the thread reschedules it when the
                    // attempt ends.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                for (int i = 0; i < 1; i++) {
                                    // Runs once. connect is issued on the UI thread, then this
                                    // thread waits up to 20 × 200 ms = 4 s for the state to reach
                                    // STATE_CONNECTED.
                                    if (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED || BluetoothLeService.mStatus == 133) {
                                        if (MainActivity.mBluetoothLeService != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.mBluetoothLeService.connect(address);
                                                }
                                            });

                                            for (int j = 0; j < 20 && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED; j++)
                                                Thread.sleep(200);
                                        }
                                    }
                                }

                            } catch (Exception e) {

                            }

                            // A failed attempt shows a toast and schedules the next run in 5 s. A
                            // successful one resumes the 1 s poll.
                            if (MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED || BluetoothLeService.mStatus == 133) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RealTimeActivity.this, "Reconnection failed, retry later...", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Database.repost(RealTimeActivity.this, mHandler, runnable, 5000);
                            } else
                                Database.repost(RealTimeActivity.this, mHandler, runnable, 1 * 1000);
                        }
                    }).start();

                } else {
                    StatusCustomList.CONNECTED = true;

                    try {
                        if (INDI == 0) {
                            String text = RealTimeActivity.EXTRAS_DEVICE_NAME;
                            if (!text.equals("") && text.length() > 0) {
                                getSupportActionBar().setTitle(text);
                                INDI += 1;
                            }
                        }
                        // Example over three ticks: the first reads RSSI, the second requests
                        // auxiliary status, and the third requests status, increments
                        // update_counter and returns the step to 0. Each request therefore repeats
                        // every 3 s.
                        if (ReadRssi == 0) {
                            MainActivity.mBluetoothLeService.readRemoteRssi();
                            ReadRssi += 1;
                        } else if (ReadRssi == 1) {
                            MainActivity.appGetStatusAuxCommand();
                            ReadRssi += 1;
                        } else {
                            MainActivity.appGetStatusCommand();
                            update_counter += 1;
                            ReadRssi = 0;
                        }

                    } catch (Exception e) {
                        onBackPressed();
                    }

                    invalidateOptionsMenu();
                    ReadingAdapter.notifyDataSetChanged();
                    UpdateEqualizeButton();

                    // Reposting this same runnable keeps the 1 s rhythm while connected.
                    mHandler.postDelayed(this, 1 * 1000);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time);

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        getSupportActionBar().setTitle(EXTRAS_DEVICE_NAME);
        address = EXTRAS_DEVICE_ADDRESS;

        Intent intent = getIntent();
        index = intent.getIntExtra("Index", 0);

        // Reads Values.get(4) when the version threshold is met, so Values must already hold at
        // least five entries at this point.
        UpdateEqualizeButton();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ReadingAdapter = new StatusCustomList(this, titles, Values);
        list = (ListView) findViewById(R.id.cool);
        list.setAdapter(ReadingAdapter);

    }

    /**
     * Example: Values[4] of 12 or 0 gives "Start Charge", and any other value, such as 5, gives
     * "Restart Charge".
     */
    public String getEqualizeName() {
        String text = "Restart Charge";
        if (Values.get(4).intValue() == 12)
            text = "Start Charge";
        else if (Values.get(4).intValue() == 0)
            text = "Start Charge";
        return text;
    }

    /**
     * INVISIBLE hides the button but keeps its space in the layout. Every connected tick refreshes
     * the button's text.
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
     * A profile can be started only when Values[4] is 12 or 5. Confirming sends SetControlDev(1),
     * and any other value shows a refusal instead. Polling is removed first and restarts one
     * second after any way out of the dialog.
     */
    public void SendPkt(View v) {
        Button btn = (Button) findViewById(R.id.buttonSendPacket);
        mHandler.removeCallbacks(runnable);
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        if (Values.get(4).intValue() == 12 || Values.get(4).intValue() == 5) {
            aBuilder.setTitle("Confirm");
            aBuilder.setMessage("Are you sure you would like to start a profile?");
            aBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.SetControlDev(1);
                    mHandler.postDelayed(runnable, 1 * 1000);
                }
            });
            aBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    mHandler.postDelayed(runnable, 1 * 1000);
                }
            });
        } else {
            aBuilder.setTitle("Condition not allowed");
            aBuilder.setMessage("Please make sure your device is plugged into AC and in Float Stage");
            aBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    mHandler.postDelayed(runnable, 1 * 1000);
                }
            });
        }
        aBuilder.setOnCancelListener(restartPolling);
        AlertDialog alert = aBuilder.create();
        alert.show();
    }

    /**
     * Polling pauses while the dialog is open. A locked name shows the unlock prompt; otherwise a
     * name box filled with the current name appears.
     */
    public void Rename(View v) {
        mHandler.removeCallbacks(runnable);
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        // Unlocking needs the trimmed input to match the serial's last four characters. A serial
        // of fewer than four characters never matches. For example, serial "AB123456" needs "3456".
        if (EXTRAS_DEVICE_LOCKED) {

            aBuilder.setTitle("Renaming Disabled");

            aBuilder.setMessage("Renaming of this device is disabled. To re-enable this feature, type in the last four digits of the serial number and click Unlock");
            input.setHint("Enter Last 4 Digits of Serial Number");
            input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(4)
            });

            input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(4)
            });
            // The phone input type brings up a numeric keypad for the serial digits.
            input.setInputType(InputType.TYPE_CLASS_PHONE);

            aBuilder.setView(input);

            aBuilder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString();
                    String serial = EXTRAS_DEVICE_SERIAL.trim();
                    if (serial.length() >= 4 && text.trim().equals(serial.substring(serial.length() - 4).trim())) {

                        // A match sends configuration value 0. EXTRAS_DEVICE_LOCKED is not changed
                        // here.
                        MainActivity.SetDeviceMiscConfig(0);
                    } else {
                        Toast.makeText(RealTimeActivity.this,
                                "Unable to unlock device, serial number missing or mismatch", Toast.LENGTH_SHORT).show();
                    }
                    mHandler.postDelayed(runnable, 1 * 1000);
                }
            });

            aBuilder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.postDelayed(runnable, 1 * 1000);
                }
            });

            aBuilder.setOnCancelListener(restartPolling);
            final AlertDialog dialog = aBuilder.create();
            // Forces the soft keyboard open for this dialog's window when the input gains focus,
            // overriding the hidden mode set in onCreate.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                                SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            input.requestFocus();
            dialog.show();

        } else {
            aBuilder.setTitle("Enter Name");
            aBuilder.setMessage("Maximum 12 characters");
            input.setText(EXTRAS_DEVICE_NAME);
            input.setHint("Name your charger");
            input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(12)
            });
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            aBuilder.setView(input);

            aBuilder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString();
                    // A name that is empty after trimming is dropped and polling resumes.
                    // Otherwise the trimmed name goes to the action bar, the static name and the
                    // device.
                    if (text.trim().length() > 0) {
                        getSupportActionBar().setTitle(text.trim());
                        EXTRAS_DEVICE_NAME = text.trim();
                        MainActivity.appBLESetDeviceName(text.trim());

                        // On devices at or above the version threshold, polling stays paused
                        // through the lock question. Yes hands over to LockDevice, whose own
                        // buttons restart polling.
                        if (EXTRAS_DEVICE_VERSION >= CONST_LINEAR_VER_WITH_LOC) {
                            AlertDialog.Builder lockBuilder = new AlertDialog.Builder(RealTimeActivity.this);
                            lockBuilder.setTitle("Lock Device Name?");

                            lockBuilder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Yes</b></font>"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LockDevice();
                                }
                            });

                            lockBuilder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>No</font>"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mHandler.postDelayed(runnable, 1 * 1000);
                                }
                            });

                            lockBuilder.setOnCancelListener(restartPolling);
                            lockBuilder.create().show();

                        } else {
                            mHandler.postDelayed(runnable, 1 * 1000);
                        }

                    } else {
                        mHandler.postDelayed(runnable, 1 * 1000);
                    }

                }
            });

            aBuilder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.postDelayed(runnable, 1 * 1000);
                }
            });

            aBuilder.setOnCancelListener(restartPolling);
            final AlertDialog dialog = aBuilder.create();
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                                SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            input.requestFocus();
            dialog.show();

        }

    }

    /**
     * Reached from Rename with polling already stopped. Unlike the unlock check, the typed text is
     * compared without trimming. Example: serial "AB123456" locks with "3456" and sends
     * configuration value 1.
     */
    public void LockDevice() {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        aBuilder.setTitle("Enter Serial Number");
        input.setText("");
        input.setHint("Enter Last 4 Digits of Serial Number");
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });
        input.setInputType(InputType.TYPE_CLASS_PHONE);

        aBuilder.setView(input);

        aBuilder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                String serial = EXTRAS_DEVICE_SERIAL.trim();
                if (serial.length() >= 4 && serial.substring(serial.length() - 4).equals(text)) {

                    MainActivity.SetDeviceMiscConfig(1);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Unable to lock device, serial number missing or mismatch", Toast.LENGTH_SHORT).show();
                }

                mHandler.postDelayed(runnable, 1 * 1000);
            }
        });

        aBuilder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mHandler.postDelayed(runnable, 1 * 1000);
            }
        });

        aBuilder.setOnCancelListener(restartPolling);
        final AlertDialog dialog = aBuilder.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                            SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        input.requestFocus();
        dialog.show();
    }

    /**
     * Sets notExitApp before starting RecordActivity; onResume clears it on return.
     */
    public void Relay(View v) {
        Intent primaryIntent = new Intent(RealTimeActivity.this, RecordActivity.class);
        notExitApp = true;
        startActivity(primaryIntent);
    }

    /**
     * Example: Values[10] = 10000 gives 10000 × 2 × 6.6811 / 1000 = 133.62, and scaling by 125/122
     * gives about 136.91. Values needs at least 11 entries.
     */
    public static float GetACVoltage() {
        float result = 0;
        result = ((float) Values.get(10) * 2f * 6.6811f) / 1000.f;
        result = result * 125.0f / 122.0f;

        return result;
    }

    /**
     * Without EXTRAS_DEVICE_REV_M the text is always "---". Otherwise 100 or less reads Low and
     * 140 or more reads High, so the 136.91 from the example reads Normal.
     */
    public static String GetACVolageString() {
        float val = GetACVoltage();
        String txtValue = "---";
        if (EXTRAS_DEVICE_REV_M)
            txtValue = (val <= 100.0) ? "Low" : ((val >= 140) ? "High" : "Normal");
        return txtValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow behaves like the back key.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops polling. StatActivity's connection runnable is then armed for
        // Database.DISCONNECT_TIME_MS, and onResume cancels it if this screen returns first.
        mHandler.removeCallbacks(runnable);

        if (MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            if (!notExitApp) {
            }
        }

        StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);

        // Zeroes every reading, so Values[4] becomes 0 and the charge button reads "Start Charge"
        // until Values is filled again.
        for (int i = 0; i < Values.size(); i++)
            Values.set(i, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        notExitApp = false;
        update_counter = 0;

        // The first poll runs one second after the screen resumes.
        mHandler.postDelayed(runnable, 1 * 1000);

        StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Rebuilt on every polling tick through invalidateOptionsMenu, so the icon and title follow
     * the latest RSSI.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.real_time, menu);

        int id = 0;
        if (BluetoothLeService.RSSI > max)
            id = selector[5];
        else if (BluetoothLeService.RSSI < min)
            id = selector[1];
        else {
            // range is 40 / 3 = 13 by integer division. RSSI −70 gives range_diff 20, index 1 and
            // selector[4], while −90 gives 40 / 13 = 3 and selector[2].
            int range = (max - min) / 3;
            int range_diff = max - BluetoothLeService.RSSI;
            int index = range_diff / range;
            id = selector[3 - index + 2];
        }

        menu.getItem(0).setVisible(true);
        menu.findItem(R.id.action_settings).setIcon(id);
        menu.findItem(R.id.action_settings).setTitle("RSSI:" + Integer.toString(BluetoothLeService.RSSI));

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
