/*
 * Shows a message screen with a list of placeholder messages. When opened with ClassName 10, it
 * first shows either a one-time tutorial prompt or a firmware-update prompt, and a passcode dialog
 * can swap a construction layout for the list. While the activity is in front, a one-second BLE
 * watcher on mHandler keeps StatusCustomList.CONNECTED current. When the link held by
 * MainActivity.mBluetoothLeService drops, the watcher makes one reconnect attempt on a worker
 * thread. onResume starts the watcher and cancels StatActivity's pending disconnect; onPause stops
 * the watcher and schedules that disconnect again.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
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

public class UpdateActivity extends AppCompatActivity {

    private String text = new String();
    private boolean CONNECT_FLAG=false, HOMEKEY_FLAG=false;
    ArrayList<String> S = new ArrayList<>();
    boolean AGREE = false;
    boolean SCROLL = false;
    /**
     * Backs listView1; it is built once in onCreate before the list receives it.
     */
    CustomAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        adapter = new CustomAdapter();
        ListView lv = (ListView) findViewById(R.id.listView1);
        lv.setAdapter(adapter);

        // Only an intent whose ClassName extra is 10 shows a prompt; a missing extra reads as 100
        // and shows neither. The tutorial prompt takes precedence, so on a first run the update
        // offer waits for a later opening.
        if(getIntent().getIntExtra("ClassName",100) == 10)
        {
            if (Database.INIT_FLAG)
            {
                // Not cancelable and with a single button, so the dialog closes only through Go to
                // Tutorial, which both records the choice and opens the tutorial page.
                final AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setTitle("Welcome to DVLink App");
                builder.setCancelable(false);
                builder.setMessage(Html.fromHtml("Please visit the App Tutorial Page before start exploring your DVLink App. Click the \"<b>Go to Tutorial</b>\" button below to go to the App Tutorial Page."));
                builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Go to Tutorial!</b></font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Saves the init_key_2 value to prevent future triggering of the tutorial message
                        SharedPreferences.Editor prefsEditor = getSharedPreferences(getResources().getString(R.string.app_package_name), MODE_PRIVATE).edit();
                        prefsEditor.putString("com.quavidor.init_key_2", "com.quavidor.non_init_val");
                        prefsEditor.apply();
                        // Clears the in-memory flag as well, so reopening this screen in the same
                        // process skips the prompt without rereading preferences.
                        Database.INIT_FLAG=false;

                        //Send user to App Tutorial Page
                        goToUrl (getString(R.string.AppTutorialURL));
                    }
                });

                AlertDialog dialog = builder.create();
                // The movement method is set only after show(), because the dialog's message view
                // can be found only once the dialog is shown.
                dialog.show();
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            else if (FakeActivity.EXTRAS_DEVICE_VERSION / 100 * 1000 + FakeActivity.EXTRAS_DEVICE_VERSION % 100 < MainActivity.FileVersion && MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState == BluetoothGatt.STATE_CONNECTED) {

                // The device version is encoded as major*100+minor and is rewritten as
                // major*1000+minor to compare with FileVersion. For example, device 203 becomes
                // 2003, which is below a FileVersion of 2005, shown as Ver. 2.5. The offer appears
                // only while the service reports STATE_CONNECTED.
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setTitle("New Firmware Available!");

                builder.setMessage(Html.fromHtml("By pressing Update button below, you will start the <font><b>IRREVERSIBLE</b></font> bootloading process" +
                        "to <font><b>Ver. "+MainActivity.FileVersion/1000+"."+MainActivity.FileVersion%1000+"</b></font>.  This process usually will take 20 - 30 minutes. " +
                        "During this period, you may experience some slow performance and sporadic non-response. " +
                        "The process can be interrupted by completely shutting down the APP or navigate to the Homepage with <font><b>SAVED</b></font> progress." +
                        "The process will resume automatically next time when a smart device connect to this device."));
                builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the file's version to the device; Cancel closes the dialog and
                        // changes nothing.
                        MainActivity.bleSendAvailableVersion(MainActivity.FileVersion);
                    }
                });
                builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle("Message");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // storedSize defaults to the ordinal of the size sentinel (3), and only 0 to 2 are
        // adopted, matching the three entries of FONT_SIZE_ARRAY. Any other stored value leaves
        // mfontSize at 0.
        sharedPref = getSharedPreferences(getResources().getString(R.string.app_package_name), MODE_PRIVATE);
        int storedSize = sharedPref.getInt(MESSAGE_NAME, font_size.size.ordinal());
        if (storedSize < font_size.size.ordinal()) {
            mfontSize = storedSize;
        }

        ImageView icon = (ImageView) findViewById(R.id.construction);
        // Long press asks for a passcode that unlocks the preview layout
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setTitle("Passcode needed");
                builder.setMessage("Please enter your passcode to unlock preview layout");
                final EditText input = new EditText(UpdateActivity.this);
                input.setHint("Enter passcode here");
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(input);
                builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        // Leading and trailing spaces are ignored. A match hides the construction
                        // layout and reveals the message list; anything else just shows a toast,
                        // and the dialog still closes.
                        if (value.trim().length() > 0 && value.trim().equals("1989")) {
                            findViewById(R.id.constr_layout).setVisibility(View.GONE);
                            findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getApplicationContext(), "Incorrect passcode...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                final AlertDialog dialog = builder.create();
                // When the field gains focus, the dialog window is told to keep the soft keyboard
                // shown so typing can start at once. requestFocus runs before show() so focus is
                // already in place when the window appears.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                input.requestFocus();
                dialog.show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                TextView message = new TextView(UpdateActivity.this);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                message.setText(Html.fromHtml("This is a content performance test. For more information, please go to <a href='http://www.google.com'>This is a link</a>"));
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(UpdateActivity.this);
                // Titles number rows from 1, so position 0 gives Dummy Title 1; the body text is
                // the same for every row.
                builder.setTitle("Dummy Title "+(position+1));
                builder.setMessage(Html.fromHtml("This is a content performance test. For more information, please go to <a href='http://www.google.com'>here</a>"));
                builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog dialog = builder.create();
                // As in the tutorial prompt, links in the message become clickable only after
                // show(), once the message view can be found.
                dialog.show();
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    /**
     * Serves a fixed list of five default MessageObject entries, and item ids are simply their
     * positions.
     */
    class CustomAdapter extends BaseAdapter {
        ArrayList<MessageObject> messages = new ArrayList<>();
        private final LayoutInflater mInflator;

        public CustomAdapter(){
            super();
            mInflator= UpdateActivity.this.getLayoutInflater();
            messages.add(new MessageObject());
            messages.add(new MessageObject());
            messages.add(new MessageObject());
            messages.add(new MessageObject());
            messages.add(new MessageObject());
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new row instead of reusing the passed-in view, so every row is
            // bound from scratch.
            view = mInflator.inflate(R.layout.listitem_message, viewGroup, false);

            ImageView readIndicator= (ImageView) view.findViewById(R.id.read_indicator);
            ImageView exclamation = (ImageView) view.findViewById(R.id.exclamation);
            TextView type= (TextView) view.findViewById(R.id.progress_type);
            TextView progress= (TextView) view.findViewById(R.id.progress_perc);


            // The exclamation mark shows only for critical messages. The unread dot becomes
            // INVISIBLE, keeping its space, once a message is read.
            if(!messages.get(i).isCritical())
                exclamation.setVisibility(View.GONE);
            else
                exclamation.setVisibility(View.VISIBLE);
            if(messages.get(i).isRead())
                readIndicator.setVisibility(View.INVISIBLE);
            else
                readIndicator.setVisibility(View.VISIBLE);

            type.setText(messages.get(i).GetHeader());
            Date mDate = new Date(messages.get(i).GetTimeStamp());
            SimpleDateFormat format;
            // The timestamp is shown only to the hour, following the device setting: a 12-hour
            // hour with an AM/PM marker, or a 00 to 23 hour in 24-hour mode.
            if(!android.text.format.DateFormat.is24HourFormat(getApplicationContext()))
                format = new SimpleDateFormat("MMM dd, yyyy hha");
            else
                format = new SimpleDateFormat("MMM dd, yyyy HH");
            progress.setText(format.format(mDate));

            return view;
        }

    }

    /**
     * Opens the given address in whatever app handles ACTION_VIEW for it.
     */
    private void goToUrl (String url)
    {

        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * Created during construction on the main thread, so posted runs of runnable execute there and
     * update StatusCustomList on that thread.
     */
    Handler mHandler = new Handler();
    // Watches the BLE link and tries one reconnect when it drops
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Status 133 counts as a broken link even while mConnected is true. A healthy link
            // marks CONNECTED and checks again in one second; otherwise the reconnect moves to a
            // worker thread so its sleeps never block the UI.
            if(MainActivity.mBluetoothLeService != null && MainActivity.mConnected && BluetoothLeService.mStatus != 133) {
                StatusCustomList.CONNECTED = true;
                mHandler.postDelayed(this, 1000);
            }else{
                StatusCustomList.CONNECTED = false;
                Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    int counter = 0;
                    try {
                        // counter++ < 1 is tested last, so at most one connect attempt runs. Status 133
                        // counts as disconnected even when the state reads connected.
                        while(MainActivity.mBluetoothLeService != null && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothGatt.STATE_CONNECTED || BluetoothLeService.mStatus == 133) && counter++ < 1){
                            // The connect call is posted to the main thread, while this worker
                            // thread only waits and polls.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.mBluetoothLeService.connect(FakeActivity.EXTRAS_DEVICE_ADDRESS);
                                }
                            });
                            int counter2=0;
                            // Polls up to 20 x 200 ms, giving the connect about 4 s to reach
                            // STATE_CONNECTED.
                            while (counter2<20 && MainActivity.mBluetoothLeService.mConnectionState != BluetoothGatt.STATE_CONNECTED){
                                Thread.sleep(200);
                                counter2++;
                            }
                        }
                    }catch (Exception e){}

                    // After the single attempt, runnable goes to Database.repost with 1000 ms on
                    // success. On failure it goes with 5000 ms, after a toast posted to the main
                    // thread.
                    if(MainActivity.mBluetoothLeService != null && MainActivity.mBluetoothLeService.mConnectionState == BluetoothGatt.STATE_CONNECTED && BluetoothLeService.mStatus != 133 ) {
                        Database.repost(UpdateActivity.this, mHandler, runnable, 1000);
                    }else {
                        runOnUiThread(new Runnable() {
                                          public void run() {
                                              Toast.makeText(UpdateActivity.this, "Reconnection failed, retry later...", Toast.LENGTH_SHORT).show();
                                          }
                                      });
                        Database.repost(UpdateActivity.this, mHandler, runnable, 5000);
                    }
                }
            }); thread.start();}
        }
    };

    @Override
    public void onPause() {
    super.onPause();
    // Leaving this screen starts StatActivity's disconnect countdown of
    // Database.DISCONNECT_TIME_MS and removes any pending run of the watcher.
    StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onResume() {
    super.onResume();
    // Cancels any pending StatActivity disconnect countdown, such as one posted by an onPause,
    // then schedules the watcher's first check one second later.
    StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
    mHandler.postDelayed(runnable, 1000);
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // Reports RESULT_OK with an empty intent to the caller before super finishes the activity.
        setResult(Activity.RESULT_OK, resultIntent);
        HOMEKEY_FLAG = false;
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home){
            // The action bar's up arrow behaves exactly like Back, including the result it sets.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The last constant is a sentinel: its ordinal, 3, equals the number of real sizes and serves
     * as the out-of-range default when reading the preference.
     */
    enum font_size{
        small,
        med,
        large,
        size
    }
    int mfontSize=0;
    /**
     * Preference key under which onCreate reads the font-size index.
     */
    final String MESSAGE_NAME = "definition.fontsize";
    final int[] FONT_SIZE_ARRAY = {12, 18, 24};
    SharedPreferences sharedPref;
}
