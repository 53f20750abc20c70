/*
 * Shows a six-row list of help and support actions and routes each tap by row position and by
 * which of two views in the row was pressed: some open a web page, the manual or message screen,
 * or a phone call, and others only show a toast. A handler loop is started in onResume and stopped
 * in onPause. It reposts itself every second to refresh the static list adapter and to enable or
 * disable its flash button from global flags. Dialing goes through a confirm dialog and then a
 * runtime permission check. An unconnected result from a child screen is passed up to this
 * screen's caller before it closes.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;

import java.util.ArrayList;

public class InfoActivity extends AppCompatActivity {
    private boolean CONNECT_FLAG = false;
    /**
     * Request code that ties onRequestPermissionsResult back to the CALL_PHONE request made in
     * call().
     */
    private final int PERMISSION_REQUEST_CALL_PHONE = 3;
    ListView lv;
    /**
     * Six empty row labels handed to the adapter, one for each of positions 0 to 5 that click()
     * handles.
     */
    private String strs[] = {"", "", "", "", "", ""};
    /**
     * Static so the refresh runnable can reach the current screen's adapter; onDestroy sets it
     * back to null.
     */
    static OptionsList ReadingAdapter;
    Handler fHandler = new Handler();
    /**
     * Runs on the main thread once a second while the screen is resumed. It toggles the adapter's
     * button, then enables flashing when MainActivity.hasNew or Database.INIT_FLAG is set, and
     * disables it otherwise.
     */
    Runnable fRunnable = new Runnable() {
        public void run() {
            if (ReadingAdapter != null) {
                ReadingAdapter.ToggleButton();
                if (MainActivity.hasNew || Database.INIT_FLAG) {
                    ReadingAdapter.EnableFlashButton();  //it important to use main activities varible because we need to act globally
                } else {
                    ReadingAdapter.DisableFlashButton();  //it important to use main activities varible because we need to act globally
                }

            }

            // Redraws the rows with the new button states; if the adapter is null, the call
            // throws, the exception is only logged, and the loop still reposts below.
            try {
                ReadingAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reposting itself is what makes the loop periodic; onPause removes the pending post
            // to stop it, and onResume starts it again.
            fHandler.postDelayed(fRunnable, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_info);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // This layout replaces the one set above and must contain the list_icon view that the
        // adapter is bound to.
        setContentView(R.layout.activity_option);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Make sure datalists are initialized so that never we end up with nullpointer exception
        Database.Container = new ArrayList<>(StatActivity.RECORD_NUMBER);
        // Both lists are replaced with fresh empty lists of initial capacity RECORD_NUMBER, so any
        // records held before are dropped each time this screen is created.
        Database.mLeRecordListAdapter = new ArrayList<>(StatActivity.RECORD_NUMBER);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ReadingAdapter = new OptionsList(this, strs,
                false);
        // click() maps a tapped view back to its row through this list view, so it must be the one
        // holding the adapter.
        lv = (ListView) findViewById(R.id.list_icon);
        lv.setAdapter(ReadingAdapter);
    }

    /**
     * getPositionForView finds the row holding the tapped view, and icon1 versus any other view
     * picks one of two actions in that row. For example, icon1 in row 3 opens the FAQ page, while
     * the other view in that row opens the manual screen; row 0 shows the same toast for both.
     */
    public void click(View v) {
        int pos = lv.getPositionForView(v);
        switch (pos) {
            case 0:
                if (v.getId() == R.id.icon1) {
                    Toast.makeText(
                            getApplicationContext(),
                            "You will be able to access this feature once you connect to an unlocked Eagle Charger",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "You will be able to access this feature once you connect to an unlocked Eagle Charger",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                if (v.getId() == R.id.icon1) {
                    Toast.makeText(
                            getApplicationContext(),
                            "You will be able to access this feature once you connect to an unlocked Eagle Charger",
                            Toast.LENGTH_LONG).show();
                } else {
                    this.finish();
                }
                break;

            case 2:
                if (v.getId() == R.id.icon1) {
                    Toast.makeText(
                            getApplicationContext(),
                            "You will be able to access this feature once you connect to an unlocked Eagle Charger",
                            Toast.LENGTH_LONG).show();
                } else {
                    LaunchHelp(v);
                }
                break;

            case 3:

                if (v.getId() == R.id.icon1) {
                    gotoFAQ(v);
                } else {
                    OpenManual(v);
                }

                break;
            case 4:

                if (v.getId() == R.id.icon1) {
                    gotoSetup(v);
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "You will be able to access this feature once you connect to an unlocked Eagle Charger",
                            Toast.LENGTH_LONG).show();
                }

                break;
            case 5:

                if (v.getId() == R.id.icon1) {
                    OpenMessage(v);
                } else {

                    callTech(v);
                }

                break;
            // Any other position, including the -1 that getPositionForView returns for a view
            // outside the list, does nothing.
            default:
                break;
        }

    }


    /**
     * Stores a marker value under an init key and clears Database.INIT_FLAG before opening the
     * tutorial page. The flash loop then disables the flash button on its next tick unless
     * MainActivity.hasNew is set.
     */
    public void LaunchHelp(View v) {
        SharedPreferences.Editor settingsEditor = getSharedPreferences(
                getResources().getString(R.string.app_package_name),
                Context.MODE_PRIVATE).edit();
        String initLabel = "com.quavidor.init_key_2";
        String initVal = "com.quavidor.non_init_val";
        settingsEditor.putString(initLabel, initVal);
        // apply writes to disk asynchronously, while the in-memory flag below changes at once, so
        // the loop sees the new state right away.
        settingsEditor.apply();
        Database.INIT_FLAG = false;

        String url = getString(R.string.AppTutorialURL);

        goToUrl(url);
    }

    public void gotoSetup(View v) {
        String url = "https://www.youtube.com/watch?v=hAVauVDhFgk";

        //Show Help video on YouTube
        goToUrl(url);
    }

    public void gotoFAQ(View v) {
        String url = "http://www.charger-maker.example/support/faq-troubleshooting/";
        goToUrl(url);
    }


    /**
     * OpenMessage uses the same request code 3, so onActivityResult treats results from both
     * screens alike.
     */
    public void OpenManual(View v) {
        Intent i = new Intent(this, AgreeActivity.class);
        i.putExtra("ClassName", 8);
        i.putExtra("Connect_Flag", CONNECT_FLAG);
        startActivityForResult(i, 3);
    }

    public void OpenMessage(View v) {
        Intent i = new Intent(this, MessageActivity.class);
        i.putExtra("ClassName", 9);
        i.putExtra("Connect_Flag", CONNECT_FLAG);
        startActivityForResult(i, 3);
    }

    /**
     * Only the Yes button goes on to call(); No passes a null listener, which just closes the
     * dialog.
     */
    public void callTech(View v) {
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_warning).setTitle("Confirm").setMessage("Dial Tech Support?")
                .setPositiveButton(Html.fromHtml("<b>Yes</b>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        call();

                    }
                }).setNegativeButton("No", null).show();

    }


    /**
     * Places the call only when CALL_PHONE is already granted. Otherwise it asks for the
     * permission and returns without calling, so the user must tap again after granting, as the
     * toast in onRequestPermissionsResult says.
     */
    public void call() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("In-app call permission required");
                builder.setMessage("This feature requires in-app call permission to this app. Please choose to grant/deny this in the next pop-up dialog.");
                builder.setPositiveButton(Html.fromHtml("<font color = \'#33b5e5\'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(InfoActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                PERMISSION_REQUEST_CALL_PHONE);
                    }
                });
                builder.setNegativeButton(Html.fromHtml("<font color = \'#33b5e5\'>Cancel</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the explanation closes this whole screen, not only the
                        // dialog.
                        InfoActivity.this.finish();

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST_CALL_PHONE);
            }
        } else {
            //Permission has already been granted
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials at once without showing the dialer first, which is why the
            // CALL_PHONE permission is checked above.
            callIntent.setData(Uri.parse("tel:" + "1-800-555-0100"));
            startActivity(callIntent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granting does not retry the call by itself; the user is told to tap
                        // again.
                        Toast.makeText(getApplicationContext(), "Dialing permission granted! Please click to try calling again", Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(getApplicationContext(), "Dialing permission not granted, we are sad to see you go this path, but you can grant this anytime at Settings->Apps", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }


    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it. If no app can, startActivity
     * throws ActivityNotFoundException.
     */
    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the postDelayed in onResume, so that a pause followed by a resume does not
        // leave two loops running.
        fHandler.removeCallbacks(fRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results come from the manual and message screens. An unconnected result is handed on to
        // this screen's caller with the same code, and this screen closes, so the caller receives
        // it too.
        if (resultCode == RESULT_OK) {
            System.out.println("Result ok...");
        } else if (resultCode == Database.RESULT_UNCONNECTED()) {
            setResult(Database.RESULT_UNCONNECTED());
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the refresh loop one second after the screen comes back to the foreground.
        fHandler.postDelayed(fRunnable, 1000);

        //drop a charger connection that is not fully established
        try {
            // If the service reference in MainActivity is null, this throws, and the catch below
            // only logs it.
            int connectionState = MainActivity.mBluetoothLeService.mConnectionState;
            if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                // Any state other than connected, such as connecting, leads to a disconnect.
                MainActivity.mBluetoothLeService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * Nothing fancy here, standard setup for the Android notions of Menu and MenuItem.
     *
     * (see the Javadoc for 'android.view.MenuInflater.') Also see the standard
     * notions of 'onItemSelected' and 'onItemClick' for analogy.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }


    @Override
    public void onBackPressed() {
        // The caller always gets RESULT_OK with an empty intent when leaving by back, whatever
        // happened on this screen.
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow is treated like back, so the caller gets the same RESULT_OK.
            onBackPressed();
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static adapter would keep this screen and its views after it is gone.
        ReadingAdapter = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back is consumed here and routed through onBackPressed, so it sets the same
        // result as the up arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            InfoActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
