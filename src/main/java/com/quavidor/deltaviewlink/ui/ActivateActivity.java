/*
 * Runs a connected-charger screen that shows the device serial and checks the Bluetooth LE link
 * once a second while it is in front. onCreate starts SerialOperation, which waits on a worker
 * thread for FakeActivity.EXTRAS_DEVICE_SERIAL and then fills the serial field. The watchdog
 * runnable is posted by onResume and removed by onPause. When the link is down, it tries to
 * reconnect on its own thread and then passes itself back through Database.repost. The
 * tech-support buttons confirm first and then request CALL_PHONE before dialling. Each lifecycle
 * pause or resume starts or cancels StatActivity's shared disconnect delay.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

public class ActivateActivity extends AppCompatActivity {

    /**
     * Request codes that let onRequestPermissionsResult tell the phone and storage permission
     * answers apart.
     */
    private final int PERMISSION_REQUEST_CALL_PHONE = 3;
    final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;
    /**
     * Main-thread handler that carries the link watchdog; reposts go through this handler so each
     * check runs on the UI thread.
     */
    Handler mHandler = new Handler();
    // Watches the BLE link every second and tries to reconnect when it drops
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // A null service, a cleared MainActivity.mConnected flag or a
            // BluetoothLeService.mStatus of 133 each count as a lost link. Otherwise the link is
            // marked connected and this check runs again 1 s later.
            if (MainActivity.mBluetoothLeService == null || !MainActivity.mConnected
                    || BluetoothLeService.mStatus == 133) {
                // Cleared before the reconnect attempt, so readers of StatusCustomList.CONNECTED
                // see the link as down while the attempt runs.
                StatusCustomList.CONNECTED = false;
                // The reconnect wait sleeps, so it runs on its own thread instead of blocking the
                // UI thread this Runnable is posted on.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The loop body runs once. The break in the catch sends any exception
                        // straight to the final connection check below.
                        for (int i = 0; i < 1; i++) {
                            try {
                                // State is read again here because it may have changed between the
                                // UI-thread check and this thread starting.
                                if (MainActivity.mBluetoothLeService != null
                                        && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED
                                        || BluetoothLeService.mStatus == 133)) {
                                    // connect is issued on the UI thread with
                                    // FakeActivity.EXTRAS_DEVICE_ADDRESS, while this worker thread
                                    // only polls the connection state.
                                    ActivateActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.mBluetoothLeService
                                                    .connect(FakeActivity.EXTRAS_DEVICE_ADDRESS);
                                        }
                                    });
                                    // Polls at most 20 times with 200 ms sleeps, so the thread
                                    // waits up to about 4 s for the link before giving up.
                                    int count = 0;
                                    while (count < 20
                                            && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                        Thread.sleep(200);
                                        count++;
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // The outcome sets the next check: success keeps the 1 s cadence, and
                        // failure shows a toast and backs off to 5 s.
                        if (MainActivity.mBluetoothLeService != null
                                && MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED
                                && BluetoothLeService.mStatus != 133) {
                            Database.repost(ActivateActivity.this, mHandler, runnable, 1000);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivateActivity.this,
                                            "Reconnection failed, retry later...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            Database.repost(ActivateActivity.this, mHandler, runnable, 5000);
                        }
                    }
                }).start();
            } else {
                StatusCustomList.CONNECTED = true;
                mHandler.postDelayed(this, 1000);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_temp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        MainActivity.appBLEReadDeviceKey(1);
        // Runs on the thread pool executor so the 10 s wait does not queue behind other AsyncTasks
        // on the default serial executor.
        new SerialOperation(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Confirms with the user before dialling; only the Yes button reaches call().
     */
    public void callTech(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setIcon(R.drawable.ic_action_warning);
        adb.setTitle("Confirm").setMessage("Dial Tech Support?")
                .setPositiveButton(Html.fromHtml("<b>Yes</b>"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                call();
                            }
                        }).setNegativeButton("No", null).show();
    }

    /**
     * Forwards the tap to MainActivity.appGetAllRecords; the View argument is not read.
     */
    public void Unlock(View view) {
        MainActivity.appGetAllRecords();
    }

    /**
     * Dials only when CALL_PHONE is already granted. Otherwise it requests the permission, first
     * showing an explanation when the platform says a rationale is due, and the user must tap
     * again after granting.
     */
    public void call() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("In-app call permission required");
                builder.setMessage("This feature requires in-app call permission to this app. Please choose to grant/deny this in the next pop-up dialog.");
                builder.setPositiveButton(
                        Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(ActivateActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        PERMISSION_REQUEST_CALL_PHONE);
                            }
                        });
                builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling the explanation closes this screen without requesting
                                // the permission.
                                finish();
                            }
                        });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST_CALL_PHONE);
            }
        } else {
            // do call
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL places the call without a confirmation screen, which is why CALL_PHONE
            // must be held before this point.
            callIntent.setData(Uri.parse("tel:1-800-555-0199"));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array means the request was cancelled, so both cases treat it as a
        // denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted! Please tap Email to retry!",
                            Toast.LENGTH_SHORT).show();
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
                break;
            case PERMISSION_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(),
                            "Dialing permission granted! Please click to try calling again",
                            Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(
                            getApplicationContext(),
                            "Dialing permission not granted, we are sad to see you go this path, but you can grant this anytime at Settings->Apps",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the watchdog while hidden and starts StatActivity's shared delay of
        // Database.DISCONNECT_TIME_MS, which an onResume here or in AgreeActivity cancels.
        mHandler.removeCallbacks(runnable);
        StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable,
                Database.DISCONNECT_TIME_MS);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // A child screen reporting RESULT_UNCONNECTED makes this one pass the same code up and
        // close, so the result travels back through each screen. Other results are ignored.
        if (result == Database.RESULT_UNCONNECTED()) {
            setResult(Database.RESULT_UNCONNECTED());
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
        // The first watchdog run comes 1 s after resuming; later runs reschedule themselves.
        mHandler.postDelayed(runnable, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK with an empty Intent, which is distinct from the
        // RESULT_UNCONNECTED path in onActivityResult.
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up behaves like back, including the RESULT_OK result.
            onBackPressed();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and routes it through onBackPressed so RESULT_OK is set before the
        // screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Waits on a background thread for FakeActivity.EXTRAS_DEVICE_SERIAL to become non-empty while
     * a non-cancelable spinner is shown, then writes the serial or "----" into R.id.serial_act.
     */
    public class SerialOperation extends AsyncTask<Void, Void, String> {
        ProgressDialog pDialog;
        /**
         * Start of the wait window. It is set in onPreExecute, which runs before doInBackground,
         * so the 10 s count starts when the spinner appears.
         */
        long timestamp;

        SerialOperation(String message) {
            pDialog = new ProgressDialog(ActivateActivity.this);
        }

        // Waits up to 10 seconds for the device serial to arrive
        @Override
        protected String doInBackground(Void... v) {
            String result = "";
            // Polls every 100 ms, so about 100 checks fit in 10 000 ms, and an empty return means
            // the serial never arrived. Example: a serial set 2.35 s in is picked up on the poll
            // at about 2.4 s.
            while (System.currentTimeMillis() - timestamp < 10000) {
                if (FakeActivity.EXTRAS_DEVICE_SERIAL.equals("")) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        result = "InterruptedException";
                        break;
                    }
                } else {
                    result = FakeActivity.EXTRAS_DEVICE_SERIAL;
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pDialog != null) {
                pDialog.cancel();
            }
            TextView Serial = (TextView) findViewById(R.id.serial_act);
            // "----" covers a timeout, an interrupt, or FakeActivity.EXTRAS_DEVICE_SERL being
            // false even after a serial was read.
            if (result.isEmpty() || result.equals("InterruptedException") || !FakeActivity.EXTRAS_DEVICE_SERL) {
                Serial.setText("----");
            } else {
                Serial.setText(result);
            }
        }

        @Override
        protected void onPreExecute() {
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Loading");
            pDialog.setMessage("Gathering information for your charger...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            timestamp = System.currentTimeMillis();
        }

        protected void onProgressUpdate(Void... progress) {

        }

    }
}
