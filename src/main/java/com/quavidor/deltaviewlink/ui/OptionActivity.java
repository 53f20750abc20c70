/*
 * Shows a six-row option page for one connected charger, keeps requesting the charger's stored
 * records, and offers summary, export, rename, help and support actions. Records come in through
 * mReceiver, which asks for the next index straight away. List_Refresher runs every second on the
 * main thread: it requests the index at Database.Container's size when nothing new has arrived,
 * and copies new non-empty entries into Database.mLeRecordListAdapter. SummaryOperation turns that
 * list into histogram counts through BuildHystGraphs and the cGetBits decoders, then opens
 * StatActivity; EmailOperation packs a header, a checksum and the records into a file and hands it
 * to a share chooser. Two more one-second loops watch and restore the link and refresh the list
 * buttons; onResume starts all three loops and onPause stops them and sets ExitPage, which also
 * stops the receiver's chain of requests.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothProfile;
import android.Manifest;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.ui.StatActivity.Keys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.quavidor.deltaviewlink.ui.Database.mLeRecordListAdapter;
import static com.quavidor.deltaviewlink.ui.StatActivity.Keys_String;
import static com.quavidor.deltaviewlink.ui.StatActivity.RECORD_LENGTH;

/**
 * Most of the data lives in static fields of Database, FakeActivity, MainActivity and StatActivity
 * rather than in the instance. onCreate replaces the shared record lists, so opening this page
 * drops any records gathered by an earlier visit.
 */
public class OptionActivity extends AppCompatActivity {
    private String text = new String();
    /**
     * The list of option rows; click() asks it which row a tapped view belongs to.
     */
    ListView lv;
    /**
     * Only read in this class: its value is forwarded as the Connect_Flag extra by OpenManual and
     * OpenMessage.
     */
    private boolean CONNECT_FLAG = false;
    /**
     * Raised in onResume and lowered whenever the user leaves through a button, the back key or
     * the home arrow.
     */
    private boolean HOMEKEY_FLAG = false;
    /**
     * Request code handed to requestPermissions for the phone permission and matched again in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CALL_PHONE = 3;
    private final int TEXT_DISPLAY_LONG = 1000;
    private final int TEXT_DISPLAY_SHORT = 500;
    /**
     * Request code for the external storage permission, used by click() and matched in
     * onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;
    /**
     * Six entries, one for each row position 0 to 5 that click() handles; the texts themselves are
     * empty.
     */
    private String[] labels = new String[] {
            "","","","","",""
    };
    /**
     * Set in onPause and cleared in onResume; while it is set, mReceiver stops asking for the next
     * record.
     */
    boolean ExitPage = false;
    /**
     * When set, the next free turn sends FakeActivity.EXTRAS_DEVICE_NAME to the device instead of
     * a record request and then clears the flag; both mReceiver and List_Refresher check it.
     */
    boolean ChangeName = false;
    /**
     * Set by EmailOperation.onPreExecute. List_Refresher then calls appBLEReadDeviceKey(1) once no
     * record is left to request, and clears the flag.
     */
    boolean UpdateSerial = false;
    /**
     * Static adapter rebuilt in each onCreate; fRunnable toggles its buttons and refreshes it
     * every second.
     */
    static com.quavidor.deltaviewlink.ui.OptionsList ReadingAdapter;

    /**
     * Fragment whose view is the fragment_info layout, with no state or behaviour of its own.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

            // attachToRoot is false, so the caller adds the returned view to container.
            View rootView = inflater.inflate(R.layout.fragment_info, container, false);
            return rootView;
        }

    }

    /**
     * Background task that waits for a full set of records and then opens StatActivity with the
     * histogram bundle; a non-cancelable spinner covers the page while it waits.
     */
    public class SummaryOperation extends AsyncTask<Void, Void, String>
    {
        String modelNumber;
        long timestamp;
        /**
         * Created in the constructor, which click() calls on the UI thread; it is shown in
         * onPreExecute and cancelled in onPostExecute.
         */
        ProgressDialog pDialog;

        public SummaryOperation(String modelNumber)
        {
            this.modelNumber = modelNumber;
            pDialog = new ProgressDialog(OptionActivity.this);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String ret = new String();

            // Polls every 100 ms until Database.Container holds StatActivity.RECORD_NUMBER entries
            // or RECORD_WAIT_TIMEOUT ms have passed since onPreExecute stamped timestamp. If the
            // time runs out first, the loop simply ends with the empty string and no activity is
            // started.
            while(System.currentTimeMillis() - timestamp < StatActivity.RECORD_WAIT_TIMEOUT) {

                if(Database.Container.size() < StatActivity.RECORD_NUMBER) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interruption ends the wait at once with a named result; onPostExecute
                        // here ignores the result and only closes the spinner.
                        return "InterruptedException";
                    }
                    System.out.println("size is "+ Database.Container.size());
                }else{
                    try {
                        // The bundle is built from Database.mLeRecordListAdapter, not from
                        // Container, so records that List_Refresher skipped as empty are not
                        // counted.
                        Bundle Graph_Data = BuildHystGraphs();
                        if(Graph_Data != null)
                        {
                            Intent i = new Intent(OptionActivity.this, StatActivity.class);
                            i.putExtras(Graph_Data);
                            // startActivity is called from the worker thread; the break below ends
                            // the loop whether the launch worked or threw.
                            startActivity(i);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ret = "UnknownException";
                    }
                    break;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String param)
        {
            // dismiss progress dialog
            if(pDialog != null)
            {
                // The spinner is closed on every outcome: success, timeout or exception.
                pDialog.cancel();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Show progress dialog
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Analyzing");
            pDialog.setMessage("Your summary will be ready in seconds, please sit tight...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the back key cannot dismiss the spinner while the worker is still
            // waiting.
            pDialog.setCancelable(false);
            pDialog.show();

            // Start of the wait window measured in doInBackground; it is set here on the UI thread
            // before the worker begins.
            timestamp = System.currentTimeMillis();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Export task: waits for a serial of at least 13 characters, writes a binary file of header,
     * checksum and records under external storage, and opens a share chooser with that file.
     */
    public class EmailOperation extends AsyncTask<Void, Void, String>
    {
        String modelNumber;
        long timestamp;
        ProgressDialog pDialog;

        public EmailOperation(String modelNumber)
        {
            this.modelNumber = modelNumber;
            pDialog = new ProgressDialog(OptionActivity.this);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String ret = "";

            // Same 100 ms polling and time window as SummaryOperation, but the condition is a
            // serial of 13 or more characters. If the window passes first, the loop ends and "" is
            // returned.
            while(System.currentTimeMillis() - timestamp < StatActivity.RECORD_WAIT_TIMEOUT) {

                if(FakeActivity.EXTRAS_DEVICE_SERIAL == null || FakeActivity.EXTRAS_DEVICE_SERIAL.length() < 13) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return "InterruptedException";
                    }
                    System.out.println("size is "+ Database.Container.size());
                }else{
                    try {
                    	Thread.sleep(1500);
                        // Buffer sized for RECORD_NUMBER records of RECORD_LENGTH bytes plus
                        // StatActivity.EXTRA_BYTE_NUM. The header and checksum written below take
                        // 64 bytes before the first record.
                        byte[] MergedArray = new byte[StatActivity.RECORD_NUMBER * StatActivity.RECORD_LENGTH + StatActivity.EXTRA_BYTE_NUM];
                        int Num_Records = 0;
                        // Caps the export at RECORD_NUMBER records; fewer are written when fewer
                        // have been listed.
                        if(Database.mLeRecordListAdapter.size()>StatActivity.RECORD_NUMBER)
                            Num_Records = StatActivity.RECORD_NUMBER;
                        else
                            Num_Records = Database.mLeRecordListAdapter.size();
                        // Parses the six colon-separated hex groups of the device address, e.g.
                        // "1A" gives 26. An address with fewer than six groups throws, and the
                        // outer catch returns "UnknownException".
                        String[] Address = FakeActivity.EXTRAS_DEVICE_ADDRESS.split(":");
                        Byte[] Address_Byte = new Byte[6];
                        for(int i=0;i<6;i++){
                            Address_Byte[i] = (byte) Integer.parseInt(Address[i], 16);
                        }
                        // Seconds since the epoch; only its low 32 bits go into the header, at
                        // offsets 28 to 31.
                        long Time_since_EpochS = System.currentTimeMillis() / 1000;
                        //put header into file
                        String header = "PCSDVLVD";
                        // Header layout, low byte first for every multi-byte field: 0-7 the eight
                        // characters of header, 8-9 record length, 10-11 record count, 12-26
                        // serial, 27 0xFF, 28-31 time, 32-33 device record number, 34 volt type,
                        // 35-36 product id, 37-38 version, 39-49 phone model, 50-59 OS release,
                        // 60-61 app version code, 62-63 checksum.
                        int id = 0;
                        MergedArray[id++] = (byte) header.charAt(0);
                        MergedArray[id++] = (byte) header.charAt(1);
                        MergedArray[id++] = (byte) header.charAt(2);
                        MergedArray[id++] = (byte) header.charAt(3);
                        MergedArray[id++] = (byte) header.charAt(4);
                        MergedArray[id++] = (byte) header.charAt(5);
                        MergedArray[id++] = (byte) header.charAt(6);
                        MergedArray[id++] = (byte) header.charAt(7);
                        // Each two-byte field is stored low byte first, e.g. a count of 300 is
                        // written as 0x2C and then 0x01. Serial characters 0 to 12 follow; the
                        // wait loop only reaches here with 13 or more, and the (byte) cast keeps
                        // the low 8 bits of each char.
                        MergedArray[id++] = (byte)((StatActivity.RECORD_LENGTH) & 0xFF);
                        MergedArray[id++] = (byte)(((StatActivity.RECORD_LENGTH) >>> 8) & 0xFF);
                        MergedArray[id++] = (byte)(Num_Records & 0xFF);
                        MergedArray[id++] = (byte)(((Num_Records) >>> 8) & 0xFF);
                        //put serial number here
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(0);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(1);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(2);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(3);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(4);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(5);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(6);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(7);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(8);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(9);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(10);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(11);
                        MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(12);
                        // Characters 13 and 14 are optional, and a missing one is written as 0xFF.
                        // A 13-character serial therefore ends in two 0xFF bytes, followed by the
                        // fixed 0xFF at offset 27.
                        if(FakeActivity.EXTRAS_DEVICE_SERIAL.length()>13)
                            MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(13);
                        else
                            MergedArray[id++] = (byte)-1;
                        if(FakeActivity.EXTRAS_DEVICE_SERIAL.length()>14)
                            MergedArray[id++] = (byte) FakeActivity.EXTRAS_DEVICE_SERIAL.charAt(14);
                        else
                            MergedArray[id++] = (byte)-1;
                        MergedArray[id++] = (byte)-1;
                        MergedArray[id++] = (byte)(Time_since_EpochS & 0xFF);               //Time 0
                        MergedArray[id++] = (byte)((Time_since_EpochS >>> 8) & 0xFF);       //Time 1
                        MergedArray[id++] = (byte)((Time_since_EpochS >>> 16) & 0xFF);      //Time 2
                        MergedArray[id++] = (byte)((Time_since_EpochS >>> 24) & 0xFF);      //Time 3
                        // Device record number, volt type, product id and version come from
                        // FakeActivity fields; the volt type is cut to one byte and the others to
                        // two.
                        MergedArray[id++] = (byte)(FakeActivity.EXTRAS_DEVICE_RECORD_NUM & 0xFF);
                        MergedArray[id++] = (byte)((FakeActivity.EXTRAS_DEVICE_RECORD_NUM >>> 8) & 0xFF);
                        MergedArray[id++] = (byte)(FakeActivity.EXTRAS_DEVICE_VOLT_TYPE & 0xFF);
                        MergedArray[id++] = (byte)(FakeActivity.EXTRAS_DEVICE_PRODUCTID & 0xFF);
                        MergedArray[id++] = (byte)((FakeActivity.EXTRAS_DEVICE_PRODUCTID >>> 8) & 0xFF);
                        MergedArray[id++] = (byte)(FakeActivity.EXTRAS_DEVICE_VERSION & 0xFF);
                        MergedArray[id++] = (byte)((FakeActivity.EXTRAS_DEVICE_VERSION >>> 8) & 0xFF);
                        
                        // Build.MODEL is written as exactly 11 bytes: a longer name is cut, and a
                        // shorter or null one is padded with 0xFF. For example, a 7-character
                        // model is followed by four 0xFF bytes.
                        String model = Build.MODEL;
						if (model != null) {
							for(int i=0;i<11;i++){
								if(model.length() > i) {
									MergedArray[id++] = (byte)model.charAt(i);
								}else {
									MergedArray[id++] = (byte)-1;
								}
							}
						}else {
							for(int i=0;i<11;i++){
								MergedArray[id++] = (byte)-1;
							}
						}
						
						// Build.VERSION.RELEASE gets the same fixed-width treatment in 10 bytes,
						// with the same 0xFF padding.
						String osversion = Build.VERSION.RELEASE;
						if (osversion != null) {
							for(int i=0;i<10;i++){
								if(osversion.length() > i) {
									MergedArray[id++] = (byte)osversion.charAt(i);
								}else {
									MergedArray[id++] = (byte)-1;
								}
							}
						}else {
							for(int i=0;i<10;i++){
								MergedArray[id++] = (byte)-1;
							}
						}
						
                        // Only the low 16 bits of MainActivity.AppVersionCode are kept.
                        MergedArray[id++] = (byte)(MainActivity.AppVersionCode & 0xFF);
                        MergedArray[id++] = (byte)((MainActivity.AppVersionCode >>> 8) & 0xFF);
                       
                        // The checksum covers bytes 0 to 61 only. Each byte is masked with 0xFF,
                        // so negative Java bytes are added as values from 0 to 255.
                        int totalsum = 0;
                        for (int index = 0; index < id; index++) {
                            totalsum += (MergedArray[index] & 0xFF);//sum all the bytes in this packet. do not include the packet chksum
                        }
                        //calculate checksum and append it
                        int chksum = totalsum & 0xFFFF;
                        // Adding the stored 16-bit value to the byte sum gives a multiple of
                        // 0x10000. A sum of 0x1234 gives 0xEDCC, stored as 0xCC then 0xED; a sum
                        // whose low 16 bits are zero gives 0x10000, which is stored as two zero
                        // bytes.
                        chksum = 0x10000 - chksum;
                        MergedArray[id++] = (byte)(chksum & 0xFF);
                        MergedArray[id++] = (byte)((chksum >>> 8) & 0xFF);
                        
                        //chksum calc ends
                        int index1 = id;
                        // Records start at offset 64, and only the first 8 bytes of each list
                        // entry are copied. An entry shorter than 8 bytes throws into the catch
                        // below.
                        for(int i = 0; i < Num_Records; i++)
                        {
                            byte[] temp_bytearray = Database.mLeRecordListAdapter.get(i);
                            MergedArray[index1++] = temp_bytearray[0];
                            MergedArray[index1++] = temp_bytearray[1];
                            MergedArray[index1++] = temp_bytearray[2];
                            MergedArray[index1++] = temp_bytearray[3];
                            MergedArray[index1++] = temp_bytearray[4];
                            MergedArray[index1++] = temp_bytearray[5];
                            MergedArray[index1++] = temp_bytearray[6];
                            MergedArray[index1++] = temp_bytearray[7];
                            System.out.println("index1 "+index1+"record1 "+i+"");
                        }

                        FileOutputStream fos;
                        File file = null;
                        
                        // When external storage cannot be written, no file is created and file
                        // stays null for the URI step below.
                        File sdCard = Environment.getExternalStorageDirectory();
                        // create a new file
                        if (sdCard.canWrite())
                        {
                            // The file goes in a PersonData folder under the external storage root
                            // and is named after the device name and the current epoch second,
                            // with a .pcs suffix. mkdirs does no harm when the folder already
                            // exists.
                            String dir = sdCard.getAbsolutePath() + "/PersonData";
                            File d = new File(dir);
                            d.mkdirs();
                            file = new File(d, "DeltaView_"+ FakeActivity.EXTRAS_DEVICE_NAME + "_"+System.currentTimeMillis() / 1000+".pcs");
                            try {
                                // Failures to open or write the file return named results, which
                                // onPostExecute turns into the failure toast.
                                fos = new FileOutputStream(file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return "FileNotFoundException";
                            }
                            try {
                                //write the bytes in file
                                fos.write(MergedArray);
                            } catch (IOException e) {
                                fos.close();
                                e.printStackTrace();
                                return "IOException";
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return "IOException";
                            }
                        }
                        
                        // The authority is the package name plus a fixed suffix, which must match
                        // a FileProvider declared for the app; a content URI is shared instead of
                        // the raw file path.
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".com.quavidor.deltaviewlink.provider", file);
                        
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // Grants the receiving app read access to that content URI.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DeltaView file");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "DeltaView file for "+FakeActivity.EXTRAS_DEVICE_NAME + "\r\n\r\nOpen with DeltaView software, available at: "+Html.fromHtml(getString(R.string.email_link)));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        emailIntent.setType("text/plain");
                        // The chooser lets the user pick any app that handles ACTION_SEND; it is
                        // started from the worker thread.
                        startActivity(Intent.createChooser(emailIntent, "Pick a method below to email"));
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = "UnknownException";
                    }
                    break;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String param)
        {
            // dismiss progress dialog
            if(pDialog != null)
            {
                pDialog.cancel();
            }
            // A made and sent file ends with ""; any failure ends with its name.
            if(param != null && param.length() > 0)
                Toast.makeText(OptionActivity.this, "Unable to create the DeltaView file", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute()
        {
            // Show progress dialog
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setTitle("Processing");
            pDialog.setMessage("Generating your Delta View file, please sit tight...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

            timestamp = System.currentTimeMillis();

            // Raised before the worker starts, so List_Refresher issues appBLEReadDeviceKey(1)
            // while the worker polls for the serial.
            UpdateSerial = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Resets the shared record lists, builds the six-row adapter, registers mReceiver and calls
     * MainActivity.GetDeviceMiscConfig; the periodic loops start later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        // Keeps the keyboard hidden on this page; the rename dialogs ask for it again on their own
        // windows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The fresh lists drop records from any earlier visit, so collection starts again with a
        // request for index 0.
        Database.Container = new ArrayList<byte[]>(StatActivity.RECORD_NUMBER);
        Database.mLeRecordListAdapter = new ArrayList<byte[]>(StatActivity.RECORD_NUMBER);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
        ReadingAdapter = new com.quavidor.deltaviewlink.ui.OptionsList(OptionActivity.this,labels,true);
        lv = (ListView) findViewById(R.id.list_icon);
        lv.setAdapter(ReadingAdapter);
        // Registered here and unregistered in onDestroy, so records still arrive while the page is
        // paused, though ExitPage stops the receiver from asking for more.
        registerReceiver(mReceiver, makeGattUpdateIntentFilter());
        MainActivity.GetDeviceMiscConfig();
    }
    /**
     * Only the record-received action is added, so mReceiver is given nothing else.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        Log.i("RecordTag","Filter has been set...");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ACTION_RECORD_RECIEVED);
        return intentFilter;
    }

    /**
     * Opens a fixed web page through goToUrl.
     */
    public void gotoNave(View view) {
        String youtubeURL = "http://youtube.com";
        goToUrl(youtubeURL);
    }
    /**
     * Stores a fixed value under a fixed preference key and clears Database.INIT_FLAG before
     * opening the tutorial URL. With the flag cleared, fRunnable may disable the flash button
     * again.
     */
    public void LaunchHelp(View view)
    {
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_package_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("com.quavidor.init_key_2","com.quavidor.non_init_val");
        // apply() writes in the background, so the page opens without waiting for storage.
        editor.apply();
        Database.INIT_FLAG = false;

        String youtubeURL = getString(R.string.AppTutorialURL);
        goToUrl(youtubeURL);
    }

    /**
     * Opens the fixed setup video page through goToUrl.
     */
    public void gotoSetup(View view) {
        String youtubeURL = "https://www.youtube.com/watch?v=hAVauVDhFgk";
        goToUrl(youtubeURL);
    }
    /**
     * Opens the fixed FAQ page through goToUrl.
     */
    public void gotoFAQ(View view) {
        String youtubeURL = "http://www.charger-vendor.example/support/faq-troubleshooting/";
        goToUrl(youtubeURL);
    }

    /**
     * Opens AgreeActivity with ClassName 8 and the connection flag; request code 3 brings any
     * RESULT_UNCONNECTED back through onActivityResult.
     */
    public void OpenManual(View view) {
        HOMEKEY_FLAG = false;
        Intent i = new Intent(this,AgreeActivity.class);
        i.putExtra("ClassName",8);
        i.putExtra("Connect_Flag",this.CONNECT_FLAG);
        startActivityForResult(i,3);
    }

    /**
     * Same as OpenManual, but for UpdateActivity with ClassName 10.
     */
    public void OpenMessage(View view) {
        HOMEKEY_FLAG = false;
        Intent i = new Intent(this,UpdateActivity.class);
        i.putExtra("ClassName",10);
        i.putExtra("Connect_Flag",this.CONNECT_FLAG);
        startActivityForResult(i,3);
    }

    /**
     * Asks for confirmation first, so a stray tap never dials: Yes goes on to call(), and No only
     * closes the dialog.
     */
    public void callTech(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle("Confirm");
        builder.setMessage("Dial Tech Support?")
                .setPositiveButton(
                        Html.fromHtml("<b>Yes</b>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                call();

                            }
                        }
                )
                .setNegativeButton("No", null)
                .show();
    }

    public void call()
    {
        // Dials the support line directly only when CALL_PHONE is already granted. Otherwise it
        // requests the permission, first showing a rationale when the platform says one is due,
        // and after a grant the user must tap again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle("In-app call permission required");
                builder.setMessage("This feature requires in-app call permission to this app. Please choose to grant/deny this in the next pop-up dialog.");
                builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(OptionActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                PERMISSION_REQUEST_CALL_PHONE);
                    }
                });
                builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the rationale closes the whole page, not just the dialog.
                        finish();
                    }
                });
                builder.create().show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST_CALL_PHONE);
            }
        } else {
            // ACTION_CALL places the call without a dialer confirmation step, which is why
            // CALL_PHONE has to be granted.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + "1-800-555-0100"));
            startActivity(intent);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A grant does not start the email export by itself, so the user has to tap again.
            case PERMISSION_REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(OptionActivity.this,"Permission granted! Please tap Email to retry!",Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OptionActivity.this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since external storage permission access has not been granted, this app will not" +
                            " be able to create and send DeltaView files.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                        }
                    });
                    builder.show();
                }
                return;
            }
            // The call permission gets the same treatment as storage: a toast either way, and the
            // next tap on the call row dials once the permission is granted.
            case PERMISSION_REQUEST_CALL_PHONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(getApplicationContext(), "Dialing permission granted! Please click to try calling again", Toast.LENGTH_SHORT).show();
                } else {Toast.makeText(getApplicationContext(), "Dialing permission not granted, we are sad to see you go this path, but you can grant this anytime at Settings->Apps", Toast.LENGTH_SHORT).show();
                }

                return;

        }
    }
    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
    /**
     * Stops all three one-second loops and raises ExitPage so no further record requests go out,
     * then schedules StatActivity.ConnectionRunnable after Database.DISCONNECT_TIME_MS. This
     * activity's onResume cancels that post, so it runs only if the page stays away that long.
     */
    @Override
    public void onPause() {
        super.onPause();
        ExitPage = true;
        List_Handler.removeCallbacks(List_Refresher);
        mHandler.removeCallbacks(runnable);
        fHandler.removeCallbacks(fRunnable);
        StatActivity.ConnectionHandler.postDelayed(StatActivity.ConnectionRunnable,Database.DISCONNECT_TIME_MS);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Rescanning from 0 on every start lets List_Refresher walk all Container entries again;
        // its contains check keeps them from being listed twice.
        Refresh_Counter = 0;
    }
    /**
     * Reports true when the top activity of the topmost running task belongs to another package.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ComponentName topActivity = tasks.get(0).topActivity;
        if (!tasks.isEmpty()) {
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only RESULT_UNCONNECTED from a child page is acted on: the same code is passed up and this
     * page closes, so the chain unwinds back to its caller. RESULT_OK and any other codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            if (resultCode == Database.RESULT_UNCONNECTED()) {
                // Return unconnected status
                this.setResult(Database.RESULT_UNCONNECTED());
                this.finish();
            }
        }
    }

    /**
     * Every row has two tap targets, icon1 and another view. The row position from the ListView,
     * together with whether icon1 was tapped, picks the action; for example row 4 opens the setup
     * video on icon1 and starts the export otherwise.
     */
    public void click(View v) {
        switch (lv.getPositionForView(v)) {
            case 0:
                if (v.getId() == R.id.icon1) {
                    // Run on the thread-pool executor, so the task runs alongside other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    new SummaryOperation(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                	Intent i = new Intent(OptionActivity.this, RecordActivity.class);
                    startActivity(i);
                }
                break;
            case 1:
                if (v.getId() == R.id.icon1) {
                    startActivity(new Intent(this, FakeActivity.class));
                } else {
                    // The second target on row 1 closes this page.
                    finish();
                }
                break;
            case 2:
                if (v.getId() == R.id.icon1) {
                    RenameDevice(v);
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
                    // The export needs write access to external storage. Without it, the
                    // permission is requested (with an explanation first when the platform asks
                    // for a rationale), and the export does not start until a later tap.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(OptionActivity.this);
                            builder.setTitle("This app needs permission to write external storage");
                            builder.setMessage("Please grant external storage access so this app can create and save" +
                                    " DeltaView files.");
                            builder.setPositiveButton(android.R.string.ok, null);
                            // the permission is requested once the explanation is dismissed
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    // Uses the activity's own requestPermissions, which the
                                    // platform provides from API level 23, rather than
                                    // ActivityCompat.
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            PERMISSION_REQUEST_EXTERNAL_STORAGE);
                                }
                            });
                            builder.show();

                        } else {

                            // No explanation needed, we can request the permission.

                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_EXTERNAL_STORAGE);
                        }
                    } else {
                        // Same parallel executor as the summary task.
                        new EmailOperation(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case 5:
                if (v.getId() == R.id.icon1) {
                    OpenMessage(v);
                } else {
                    callTech(v);
                }
                break;
        }
    }

    /**
     * Stops List_Refresher while a dialog is open, so no record, name or serial command is sent in
     * the meantime. Every way out of the dialogs (OK, Cancel, back key, outside tap, or the lock
     * chain) posts it again after one second. A locked device gets the unlock prompt, and any
     * other device gets the name prompt.
     */
    public void RenameDevice(View view)
    {
        List_Handler.removeCallbacks(List_Refresher);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(OptionActivity.this);
        final EditText input = new EditText(OptionActivity.this);
        if(FakeActivity.EXTRAS_DEVICE_LOCKED)
        {
            builder.setTitle("Renaming Disabled");
            builder.setMessage("Renaming of this device is disabled. To re-enable this feature, type in the last four digits of the serial number and click Unlock");
            input.setHint("Enter Last 4 Digits of Serial Number");
            // Four characters on a phone keypad, to match the last four characters of the serial.
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            builder.setView(input);
            builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String SerialNumberTxT = input.getText().toString();
                    String SerialNumber = FakeActivity.EXTRAS_DEVICE_SERIAL.trim();
                    // The serial must be at least four characters, and the trimmed entry must
                    // equal its last four.
                    if(SerialNumber.length() >= 4 && SerialNumberTxT.trim().equals(SerialNumber.substring(SerialNumber.length() - 4).trim()))
                    {
                        // Code 0 is sent on a match, while LockDevice sends 1.
                        MainActivity.SetDeviceMiscConfig(0);
                    }else{
                        Toast.makeText(OptionActivity.this,"Unable to unlock device, serial number missing or mismatch",Toast.LENGTH_SHORT).show();
                    }
                    List_Handler.postDelayed(List_Refresher, 1000);
                }
            });
            builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List_Handler.postDelayed(List_Refresher, 1000);
                }
            });
            builder.setOnCancelListener(restartRefresher);
            final android.app.AlertDialog dialog = builder.create();
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        // The activity window was told to hide the keyboard in onCreate, so the
                        // dialog's own window asks for it once the field has focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            input.requestFocus();
            dialog.show();
        } else {

            builder.setTitle("Enter Name");
            builder.setMessage("Maximum 12 characters");
            // Prefilled with the current name and capped at 12 characters, matching the dialog
            // message.
            input.setText(FakeActivity.EXTRAS_DEVICE_NAME);
            input.setHint("Name your charger");
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            builder.setView(input);
            builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CharSequence name = input.getText().toString();
                    // A blank or all-space name changes nothing and only restarts the refresher.
                    // Otherwise the trimmed name, e.g. "  Shop Cart " becomes "Shop Cart", goes to
                    // the title bar, to FakeActivity and to the device.
                    if (name.toString().trim().length() > 0) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(name.toString().trim());
                        }
                        FakeActivity.EXTRAS_DEVICE_NAME = name.toString().trim();
                        MainActivity.appBLESetDeviceName(name.toString().trim());
                        // The lock offer only appears for firmware at or above
                        // FakeActivity.CONST_LINEAR_VER_WITH_LOC; older devices just get the
                        // refresher back.
                        if(FakeActivity.EXTRAS_DEVICE_VERSION >= FakeActivity.CONST_LINEAR_VER_WITH_LOC)
                        {
                            android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(OptionActivity.this);
                            builder1.setTitle("Lock Device Name?");
                            builder1.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>Yes</b></font>"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // LockDevice restarts the refresher itself on each of its
                                    // exits, so this branch does not.
                                    LockDevice();
                                }
                            });
                            builder1.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>No</font>"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    List_Handler.postDelayed(List_Refresher, 1000);
                                }
                            });
                            builder1.setOnCancelListener(restartRefresher);
                            android.app.AlertDialog alertDialog1 = builder1.create();
                            alertDialog1.show();
                        } else {
                            List_Handler.postDelayed(List_Refresher, 1000);
                        }
                    } else {
                        List_Handler.postDelayed(List_Refresher, 1000);
                    }
                }
            });
            builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List_Handler.postDelayed(List_Refresher, 1000);
                }
            });

            builder.setOnCancelListener(restartRefresher);
            final android.app.AlertDialog dialog = builder.create();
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
        }
    }
    /**
     * Locks renaming on the device when the typed digits equal the last four characters of the
     * trimmed serial; for example, serial "AB12345678" needs "5678". Unlike the unlock check, the
     * typed text is not trimmed. A mismatch, or a serial shorter than four characters, only shows
     * a toast, and List_Refresher is restarted on every exit from the dialog.
     */
    public void LockDevice()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(OptionActivity.this);
        final EditText input = new EditText(OptionActivity.this);
        builder.setTitle("Enter Serial Number");
        input.setText("");
        input.setHint("Enter Last 4 Digits of Serial Number");
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(input);
        builder.setPositiveButton(Html.fromHtml("<font color = '#33b5e5'><b>OK</b></font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CharSequence DecodeDeviceNumber = input.getText().toString();
                String SerialNumber = FakeActivity.EXTRAS_DEVICE_SERIAL.trim();
                if(SerialNumber.length() >= 4 && SerialNumber.substring(SerialNumber.length() - 4).equals(DecodeDeviceNumber))
                {
                    MainActivity.SetDeviceMiscConfig(1);
                }else{
                    Toast.makeText(getApplicationContext(),"Unable to lock device, serial number missing or mismatch",Toast.LENGTH_SHORT).show();
                }
                List_Handler.postDelayed(List_Refresher, 1000);
            }
        });
        builder.setNegativeButton(Html.fromHtml("<font color = '#33b5e5'>Cancel</font>"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                List_Handler.postDelayed(List_Refresher, 1000);
            }
        });

        builder.setOnCancelListener(restartRefresher);
        final android.app.AlertDialog dialog = builder.create();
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
    }
    /**
     * Undoes onPause: clears ExitPage, refreshes the title, cancels the pending
     * StatActivity.ConnectionRunnable, and starts the three loops after one second.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(ExitPage)
        {
            ExitPage = false;
        }
        try {
            if (getSupportActionBar() != null) {
                // Read again on every resume because FakeActivity.EXTRAS_DEVICE_NAME is a shared
                // static field.
                getSupportActionBar().setTitle(FakeActivity.EXTRAS_DEVICE_NAME);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        HOMEKEY_FLAG = true;
        List_Handler.postDelayed(List_Refresher, 1000);
        StatActivity.ConnectionHandler.removeCallbacks(StatActivity.ConnectionRunnable);
        mHandler.postDelayed(runnable, 1000);
        fHandler.postDelayed(fRunnable, 1000);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }
    /**
     * Reports RESULT_OK with an empty intent to the caller before the default back handling closes
     * the page.
     */
    @Override
    public void onBackPressed() {
        this.setResult(RESULT_OK, new Intent());
        HOMEKEY_FLAG = false;
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow is handled like back, followed by an explicit finish().
        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Unregisters mReceiver and disconnects the BLE service. Each step has its own catch, so a
     * failure in the first does not skip the second.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mReceiver);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        try{
            MainActivity.mBluetoothLeService.disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onBackPressed so that the RESULT_OK result gets set, and the key
        // event is consumed.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles each record that MainActivity broadcasts. It logs the bytes, passes the record and
     * its index to StatActivity.CheckDataValid, and requests the next index, so records are
     * fetched one after another without waiting for List_Refresher.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("RecordTag","Inside the onReceive for mReceiver");
            final String action = intent.getAction();
            Log.i("RecordTag","Action: "+action);
            if (MainActivity.ACTION_RECORD_RECIEVED.equals(action)) {
                Log.i("RecordTag","Record Received...");
                try {
                    byte[] record = intent.getByteArrayExtra(MainActivity.RECORD_DATA);
                    // Boxed copy used only to log the bytes readably; a missing byte array throws
                    // here and ends up in the catch.
                    ArrayList<Byte> recordBytes = new ArrayList<Byte>();
                    for (byte b : record) {
                        recordBytes.add(b);
                    }
                    Log.i("RecordData", recordBytes.toString());
                    // A missing index defaults to RECORD_NUMBER + 1, which fails the check below,
                    // so no follow-up request goes out.
                    int recordIndex = intent.getIntExtra(MainActivity.RECORD_INDEX, StatActivity.RECORD_NUMBER + 1);
                    StatActivity.CheckDataValid(record, recordIndex);
                    // request the next record while this page is active
                    if (recordIndex < StatActivity.RECORD_NUMBER && !ExitPage) {
                        // For example, when index 5 arrives, index 6 is requested. A pending name
                        // change takes that turn instead, and the next record request then comes
                        // from List_Refresher.
                        if (ChangeName) {
                            MainActivity.appBLESetDeviceName(FakeActivity.EXTRAS_DEVICE_NAME);
                            ChangeName = false;
                        } else {
                            recordIndex++;
                            MainActivity.appReadRecordCommand(recordIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Container size seen at the previous List_Refresher tick; entries from this position onward
     * are new.
     */
    int Refresh_Counter = 0;
    /**
     * Created along with the activity on the main thread, so List_Refresher runs there too.
     */
    Handler List_Handler = new Handler();

    // A dialog closed with the back key or a tap outside restarts the refresher like its Cancel button.
    final DialogInterface.OnCancelListener restartRefresher = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface d) {
            List_Handler.postDelayed(List_Refresher, 1000);
        }
    };

    /**
     * One-second tick. If Container has not grown since the last tick, it requests the record at
     * index Container.size() while fewer than RECORD_NUMBER - 1 entries are held; otherwise it
     * sends a pending name, or else a pending serial read, or else raises the stored device record
     * count. If Container has grown, the new entries are copied into the list. In every case it
     * reposts itself.
     */
    Runnable List_Refresher = new Runnable() {
        @Override
        public void run() {
            if(Database.Container.size()<=Refresh_Counter)
            {
                // For example, with RECORD_NUMBER 100 and 40 entries held, index 40 is requested;
                // once 99 entries are held, this branch stops.
                if(Database.Container.size()<StatActivity.RECORD_NUMBER-1)
                {
                	Log.i("RecordTag","Inside else in the runnable and Database.Container.size() = "+Database.Container.size()+"...");
                	MainActivity.appReadRecordCommand(Database.Container.size());
                } else if(ChangeName)
	            {
	                //change name during connecting
	                MainActivity.appBLESetDeviceName(FakeActivity.EXTRAS_DEVICE_NAME);
	                ChangeName = false;
	            }else if(UpdateSerial) {
	                //read serial number
	                MainActivity.appBLEReadDeviceKey(1);
	                UpdateSerial = false;
	            } else
                {
                    // Keeps FakeActivity.EXTRAS_DEVICE_RECORD_NUM at least as large as the number
                    // of listed records; here it only ever grows.
                    if(Database.mLeRecordListAdapter.size()>FakeActivity.EXTRAS_DEVICE_RECORD_NUM)
                    {
                        FakeActivity.EXTRAS_DEVICE_RECORD_NUM = Database.mLeRecordListAdapter.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {

                            }
                    });
                    }
                }
            }else {
                System.out.println("List index "+Refresh_Counter+"size "+Database.Container.size());
                // This tick already runs on the main thread, so runOnUiThread executes the loop at
                // once, before Refresh_Counter is moved up further down.
                OptionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("RecordTag","Inside of List_Refresher...");
                        for (int i = Refresh_Counter; i < Database.Container.size(); i++) {
                        	Log.i("RecordTag","Inside of List_Refresher for loop "+i+"...");
                        	
                            // Empty records are left out of the list but still count in
                            // Container's size.
                            if(StatActivity.CheckRecordEmpty(Database.Container.get(i),i))
                            	continue;
                            Log.i("RecordTag","Inside of List_Refresher, record is not empty...");
                        	// contains() on byte arrays compares references, not contents, so this
                        	// only blocks the same array object from being added twice, for
                        	// example on a rescan after onStart.
                        	if(!Database.mLeRecordListAdapter.contains(Database.Container.get(i)))
                        	{
                        		Log.i("RecordTag","Inside of List_Refresher, Database does not contain the record...");
                        		Database.mLeRecordListAdapter.add(Database.Container.get(i));
                                // Each newly listed record is also handed to
                                // MainActivity.selectedDevice.
                                MainActivity.selectedDevice.addRecord(Database.Container.get(i));
                                Log.i("RecordTag","Record Added...");
                        	}
                    	}
                    }
                });
            }
            // Updated after both branches, so the next tick compares against this size.
            Refresh_Counter = Database.Container.size();
            List_Handler.postDelayed(List_Refresher, 1000);
        }
    };

    Handler mHandler = new Handler();
    /**
     * Link watchdog. While the BLE service reports connected and its status is not 133, it sets
     * StatusCustomList.CONNECTED and checks again one second later. Otherwise it clears that mark
     * and stops reposting itself; a worker thread tries one reconnect and then reschedules this
     * check through Database.repost, after 1000 ms on success or 5000 ms on failure.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.mBluetoothLeService != null && MainActivity.mConnected
                    && BluetoothLeService.mStatus != 133) {
                StatusCustomList.CONNECTED = true;
                mHandler.postDelayed(this, 1000);
            } else {
                StatusCustomList.CONNECTED = false;
                // try to reconnect off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The wait below sleeps, so it runs on a plain thread while connect() is
                        // posted to the UI thread. This loop runs exactly once, and an exception
                        // such as an interrupted sleep ends the attempt early.
                        for (int attempt = 0; attempt < 1; attempt++) {
                            try {
                                // A missing service skips the attempt and falls through to the
                                // failure branch, which checks again in five seconds.
                                if (MainActivity.mBluetoothLeService != null
                                        && (MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED
                                        || BluetoothLeService.mStatus == 133)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.mBluetoothLeService.connect(FakeActivity.EXTRAS_DEVICE_ADDRESS);
                                        }
                                    });
                                    // Waits at most 20 x 200 ms = 4 s for the connection state to
                                    // reach STATE_CONNECTED.
                                    for (int wait = 0; wait < 20
                                            && MainActivity.mBluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED; wait++) {
                                        // Waits up to 20 × 200 ms = 4 s for the state to change.
                                        Thread.sleep(200);
                                    }
                                }
                            } catch (Exception e) {
                                break;
                            }
                        }
                        // Success needs the same conditions as the watchdog, so a status of 133
                        // counts as failure even when the state is connected.
                        if (MainActivity.mBluetoothLeService != null
                                && MainActivity.mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED
                                && BluetoothLeService.mStatus != 133) {
                            Database.repost(OptionActivity.this, mHandler, runnable, 1000);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OptionActivity.this, "Reconnection failed, retry later...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            Database.repost(OptionActivity.this, mHandler, runnable, 5000);
                        }
                    }
                }).start();
            }
        }
    };

    Handler fHandler = new Handler();
    /**
     * Refreshes the option list every second: ToggleButton is called on each tick, and the flash
     * button is switched on or off before the list is redrawn.
     */
    Runnable fRunnable = new Runnable() {
        @Override
        public void run() {
            if (ReadingAdapter != null) {
                ReadingAdapter.ToggleButton();
                // flashing is offered only when newer firmware is available or on first run
                if (!MainActivity.hasNew && FakeActivity.EXTRAS_DEVICE_VERSION / 100 * 1000
                        + FakeActivity.EXTRAS_DEVICE_VERSION % 100 >= MainActivity.FileVersion
                        && !Database.INIT_FLAG) {
                    // Before the comparison, the device version is rewritten as its hundreds times
                    // 1000 plus its last two digits, e.g. 205 becomes 2005 and 312 becomes 3012.
                    ReadingAdapter.DisableFlashButton();
                } else {
                    ReadingAdapter.EnableFlashButton();
                }
            }
            try {
                // When ReadingAdapter is null this call throws and is caught, and the loop carries
                // on.
                ReadingAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fHandler.postDelayed(fRunnable, 1000);
        }
    };

    /**
     * Voltage bin edges in volts, compared with cBattVoltage divided by 1000; the duration edges
     * are in hours, as returned by cChargeTimeHours.
     */
    float VOLTAGE_BIN_0_Value = 1.93f;
    float VOLTAGE_BIN_1_Value = 1.98f;
    float DURATION_BIN_1_Value = 8f;
    float DURATION_BIN_2_Value = 12.25f;
    float DURATION_BIN_3_Value = 16.25f;

    /**
     * Builds the bundle that StatActivity reads. For voltage, termination, duration and fault it
     * stores per-bin counts, a total and one label per bin, keyed by Keys_String at each Keys
     * ordinal. It then walks every record in Database.mLeRecordListAdapter and bumps the matching
     * counters, reading each counter back from the bundle and writing it again, so the bundle
     * holds the only tally.
     */
    Bundle BuildHystGraphs()
    {
        Bundle Filter_Bundle = new Bundle();
        int VOLTAGE_BIN_0_CNT = 0;
        int VOLTAGE_BIN_1_CNT = 0;
        int VOLTAGE_BIN_2_CNT = 0;
        int VOLTAGE_COUNT = 0;
        int VOLTAGE_SUM = 0;

        int TERMINATION_BIN_0_CNT = 0;
        int TERMINATION_BIN_1_CNT = 0;
        int TERMINATION_BIN_2_CNT = 0;
        int TERMINATION_BIN_3_CNT = 0;
        int TERMINATION_COUNT = 1;

        int DURATION_BIN_0_CNT = 0;
        int DURATION_BIN_1_CNT = 0;
        int DURATION_BIN_2_CNT = 0;
        int DURATION_BIN_3_CNT = 0;
        int DURATION_COUNT = 1;

        int FAULT_BIN_0_CNT = 0;
        int FAULT_BIN_1_CNT = 0;
        int FAULT_BIN_2_CNT = 0;
        int FAULT_BIN_3_CNT = 0;
        int FAULT_COUNT = 1;

        Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_COUNT.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_SUM.ordinal()],0);

        // The labels scale the edges by EXTRAS_DEVICE_VOLT_TYPE / 2; for example, a type of 12
        // gives "< 11.58", "11.58 - 11.88" and "> 11.88".
        Filter_Bundle.putString(Keys_String[Keys.VOLTAGE_TEXT_BIN_0.ordinal()],String.format("< %.2f",VOLTAGE_BIN_0_Value*FakeActivity.EXTRAS_DEVICE_VOLT_TYPE/2.0f));
        Filter_Bundle.putString(Keys_String[Keys.VOLTAGE_TEXT_BIN_1.ordinal()],String.format("%.2f - %.2f",VOLTAGE_BIN_0_Value*FakeActivity.EXTRAS_DEVICE_VOLT_TYPE/2.0f,VOLTAGE_BIN_1_Value*FakeActivity.EXTRAS_DEVICE_VOLT_TYPE/2.0f));
        Filter_Bundle.putString(Keys_String[Keys.VOLTAGE_TEXT_BIN_2.ordinal()],String.format("> %.2f",VOLTAGE_BIN_1_Value*FakeActivity.EXTRAS_DEVICE_VOLT_TYPE/2.0f));

        Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_BIN_1.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_BIN_2.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_BIN_3.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_COUNT.ordinal()],1);

        // The termination labels use the long names Bulk, Absorption, Finish and Float.
        Filter_Bundle.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_0.ordinal()],cChargeFinishStateHeader(0,false));
        Filter_Bundle.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_1.ordinal()],cChargeFinishStateHeader(1,false));
        Filter_Bundle.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_2.ordinal()],cChargeFinishStateHeader(2,false));
        Filter_Bundle.putString(Keys_String[Keys.TERMINATION_TEXT_BIN_3.ordinal()],cChargeFinishStateHeader(3,false));

        Filter_Bundle.putInt(Keys_String[Keys.DURATION_BIN_0.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.DURATION_BIN_1.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.DURATION_BIN_2.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.DURATION_BIN_3.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.DURATION_COUNT.ordinal()],1);

        Filter_Bundle.putString(Keys_String[Keys.DURATION_TEXT_BIN_0.ordinal()],String.format("< %.2f",DURATION_BIN_1_Value));
        Filter_Bundle.putString(Keys_String[Keys.DURATION_TEXT_BIN_1.ordinal()],String.format("%.2f - %.2f",DURATION_BIN_1_Value,DURATION_BIN_2_Value));
        Filter_Bundle.putString(Keys_String[Keys.DURATION_TEXT_BIN_2.ordinal()],String.format("%.2f - %.2f",DURATION_BIN_2_Value,DURATION_BIN_3_Value));
        Filter_Bundle.putString(Keys_String[Keys.DURATION_TEXT_BIN_3.ordinal()],String.format("> %.2f",DURATION_BIN_3_Value));

        Filter_Bundle.putInt(Keys_String[Keys.DURATION_COUNT.ordinal()],1);

        Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_0.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_1.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_2.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_3.ordinal()],0);
        Filter_Bundle.putInt(Keys_String[Keys.FAULT_COUNT.ordinal()],1);

        Filter_Bundle.putString(Keys_String[Keys.FAULT_TEXT_BIN_0.ordinal()],"Forming");
        Filter_Bundle.putString(Keys_String[Keys.FAULT_TEXT_BIN_1.ordinal()],"Overtemp");
        Filter_Bundle.putString(Keys_String[Keys.FAULT_TEXT_BIN_2.ordinal()],"Bulk Time");
        Filter_Bundle.putString(Keys_String[Keys.FAULT_TEXT_BIN_3.ordinal()],"Bulk Dv/Dt");


        for(int i=0;i<Database.mLeRecordListAdapter.size();i++)
        {
            // For example, a voltage byte of 180 gives 180 × 4 × 2.67176 ≈ 1923.7 mV, and 1.924 V
            // is under 1.93, so it counts in bin 0. A reading of 1.95 V goes to bin 1, and
            // anything from 1.98 up goes to bin 2.
            float Volt = cBattVoltage(i)/1000.0f;
            if(Volt < (VOLTAGE_BIN_0_Value))
            {
                VOLTAGE_BIN_0_CNT = Filter_Bundle.getInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()], 0);
                VOLTAGE_BIN_0_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_BIN_0.ordinal()], VOLTAGE_BIN_0_CNT);
            }
            else if(Volt < (VOLTAGE_BIN_1_Value))
            {
                VOLTAGE_BIN_1_CNT = Filter_Bundle.getInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()], 0);
                VOLTAGE_BIN_1_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_BIN_1.ordinal()],VOLTAGE_BIN_1_CNT);
            }
            else{
                VOLTAGE_BIN_2_CNT = Filter_Bundle.getInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()], 0);
                VOLTAGE_BIN_2_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_BIN_2.ordinal()],VOLTAGE_BIN_2_CNT);
            }
            VOLTAGE_COUNT = Filter_Bundle.getInt(Keys_String[Keys.VOLTAGE_COUNT.ordinal()], 0);
            VOLTAGE_COUNT++;
            Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_COUNT.ordinal()], VOLTAGE_COUNT);
            // The sum adds each record's voltage in millivolts.
            VOLTAGE_SUM = Filter_Bundle.getInt(Keys_String[Keys.VOLTAGE_SUM.ordinal()], 0);
            // The cast truncates, so 1923.7 adds 1923.
            VOLTAGE_SUM += (int) cBattVoltage(i);
            Filter_Bundle.putInt(Keys_String[Keys.VOLTAGE_SUM.ordinal()], VOLTAGE_SUM);

            // The finish state 0 to 3 is added to TERMINATION_BIN_0's ordinal, so the four
            // termination keys must stay consecutive, in the same order, in Keys and in
            // Keys_String.
            int TERM = Filter_Bundle.getInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()+cChargeFinishState(i)], 0);
            ++TERM;
            Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_BIN_0.ordinal()+cChargeFinishState(i)], TERM);
            TERMINATION_COUNT = Filter_Bundle.getInt(Keys_String[Keys.TERMINATION_COUNT.ordinal()], 0);
            ++TERMINATION_COUNT;
            Filter_Bundle.putInt(Keys_String[Keys.TERMINATION_COUNT.ordinal()], TERMINATION_COUNT);

            // Duration in hours; for example, a byte of 50 gives 12.5 h, which is at least 12.25
            // and under 16.25, so it lands in DURATION_BIN_2.
            float Duration = cChargeTimeHours(i);
            int DUR_I = 0;
            if(Duration < (DURATION_BIN_1_Value))
            {
                DUR_I = Keys.DURATION_BIN_0.ordinal();
            }
            else if(Duration < (DURATION_BIN_2_Value))
            {
                DUR_I = Keys.DURATION_BIN_1.ordinal();
            }
            else if(Duration < (DURATION_BIN_3_Value))
            {
                DUR_I = Keys.DURATION_BIN_2.ordinal();
            }
            else{
                DUR_I = Keys.DURATION_BIN_3.ordinal();
            }

            // DURATION_BIN_0_CNT is only scratch space for whichever bin DUR_I names.
            DURATION_BIN_0_CNT = Filter_Bundle.getInt(Keys_String[DUR_I], 0);
            DURATION_BIN_0_CNT++;
            Filter_Bundle.putInt(Keys_String[DUR_I], DURATION_BIN_0_CNT);
            DURATION_COUNT = Filter_Bundle.getInt(Keys_String[Keys.DURATION_COUNT.ordinal()], 0);
            DURATION_COUNT++;
            Filter_Bundle.putInt(Keys_String[Keys.DURATION_COUNT.ordinal()], DURATION_COUNT);

            // The four fault checks are independent, so one record can count in several fault bins
            // or in none, while FAULT_COUNT rises once per record.
            if(cFaultForming(i))
            {
                FAULT_BIN_0_CNT = Filter_Bundle.getInt(Keys_String[Keys.FAULT_BIN_0.ordinal()],0);
                FAULT_BIN_0_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_0.ordinal()], FAULT_BIN_0_CNT);
            }
            if(cFaultOverTemp(i))
            {
                FAULT_BIN_1_CNT = Filter_Bundle.getInt(Keys_String[Keys.FAULT_BIN_1.ordinal()],0);
                FAULT_BIN_1_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_1.ordinal()],FAULT_BIN_1_CNT);
            }

            if(cFaultBulkTimeout(i))
            {
                FAULT_BIN_2_CNT = Filter_Bundle.getInt(Keys_String[Keys.FAULT_BIN_2.ordinal()],0);
                FAULT_BIN_2_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_2.ordinal()],FAULT_BIN_2_CNT);
            }

            if(cFaultBulkDvDt(i))
            {
                FAULT_BIN_3_CNT = Filter_Bundle.getInt(Keys_String[Keys.FAULT_BIN_3.ordinal()],0);
                FAULT_BIN_3_CNT++;
                Filter_Bundle.putInt(Keys_String[Keys.FAULT_BIN_3.ordinal()],FAULT_BIN_3_CNT);
            }

            FAULT_COUNT = Filter_Bundle.getInt(Keys_String[Keys.FAULT_COUNT.ordinal()],0);
            FAULT_COUNT++;
            Filter_Bundle.putInt(Keys_String[Keys.FAULT_COUNT.ordinal()],FAULT_COUNT);

        }
        return Filter_Bundle;
    }
    /**
     * Reads byte ByteGroup of record recordIndex and masks it. An index past the list, a record
     * whose length is not RECORD_LENGTH, or a ByteGroup of 3 or more gives 0. The byte is
     * sign-extended before masking, so with 0xFF a stored 0xB4 comes back as 180, not -76.
     */
    int cGetBits(int recordIndex,int ByteGroup,int BitMask)
    {
        if(isRecordValid(recordIndex)&&ByteGroup<3)
        {
            int ret = (mLeRecordListAdapter.get(recordIndex)[ByteGroup]&BitMask);
            return ret;
        }
        return 0;
    }
    /**
     * The length must equal RECORD_LENGTH exactly; a shorter or longer array counts as invalid,
     * and every decoder then sees 0.
     */
    boolean isRecordValid(int recordIndex)
    {
        if(recordIndex>=mLeRecordListAdapter.size())
            return false;
        if(mLeRecordListAdapter.get(recordIndex).length!=RECORD_LENGTH)
            return false;
        return true;
    }

    public int cVersion()
    {
        int mvalue;

        // Joins the low nibble of byte 0 and the high nibble of byte 1 of the first record; for
        // example, 0x3A and 0x5C give 0xA5 = 165. With no records the result is 0.
        mvalue = cGetBits(0,0,0x0F)<<4;
        mvalue |= ((cGetBits(0,1,0xF0)>>4)&0x0F);

        return mvalue;
    }
    int cLifeTimeCyclesPerformed()
    {
        int mvalue;

        // Puts the low nibble of byte 1 of the first record at bits 8 to 11 and the high nibble of
        // byte 2 at bits 0 to 3; for example, 0x5C and 0x7E give 0xC07 = 3079.
        mvalue = cGetBits(0,1,0x0F)<<8;
        mvalue |= ((cGetBits(0,2,0xF0)>>4)&0x0F);
        return mvalue;
    }
    //ChargeFinishState 0x0C 2 BIT  00:Bulk  01:Absorption 10:Finish 11:Float
    public int cChargeFinishState(int recordIndex)
    {
        // Bits 2 and 3 of byte 0 shifted down, so the result is always 0 to 3; for example, 0x0C
        // gives 3.
        return (this.cGetBits(recordIndex,0,0x0C)>>2);
    }
    public String cChargeFinishStateString(int recordIndex)
    {
        // The state is always 0 to 3, so this four-entry table is never indexed past its end.
        String[] S = {"Bulk","Absorption","Finish","Float"};
        return S[cChargeFinishState(recordIndex)];
    }
    /**
     * Takes a finish state 0..3. Any other value gives "UNK".
     */
    String cChargeFinishStateHeader(int finishState, boolean short_)
    {
        String[] Long = {"Bulk","Absorption","Finish","Float"};
        String[] Short = {"[B]","[A]","[F]","[N]"};

        String ret_str = "UNK";
        if(finishState<Short.length)
            ret_str = short_?Short[finishState]:Long[finishState];
        return ret_str;
    }
    String cChargeFinishStateString(int recordIndex, boolean short_)
    {
        // Same lookup as cChargeFinishStateHeader, starting from a record index instead of a
        // state.
        return cChargeFinishStateHeader(cChargeFinishState(recordIndex), short_);
    }
    //Bit0 Forming Fault0x10
    boolean cFaultForming(int recordIndex)
    {
        return (this.cGetBits(recordIndex,0,0x10)>0);
    }
    //Bit1 Over Temperature 0x20
    boolean cFaultOverTemp(int recordIndex)
    {
        return (this.cGetBits(recordIndex,0,0x20)>0);
    }
    //Bit2 Timer expired before completion  0x40
    boolean cFaultBulkTimeout(int recordIndex)
    {
        return (this.cGetBits(recordIndex,0,0x40)>0);
    }
    //Bit3 Abnormal Charge Voltage Ramp during Bulk Stage 0x80
    boolean cFaultBulkDvDt(int recordIndex)
    {
        return (this.cGetBits(recordIndex,0,0x80)>0);
    }
    public int cFaultCode(int recordIndex)
    {
        // All four fault bits together, left in place rather than shifted: forming plus
        // over-temperature gives 0x30 = 48, not 3.
        return this.cGetBits(recordIndex,0,0xF0);
    }
    //Battery Type 0x03 00: Wet (AGM)   01: GEL 10: CC  11: UNDEFINED
    public int cBatteryType(int recordIndex)
    {
        // Masked with 0x03 twice, so the result is 0 to 3.
        return this.cGetBits(recordIndex,0,0x03)&0x03;
    }
    public String cBatteryTypeString(int recordIndex)
    {
        // Maps the type to its short name, e.g. 2 gives "CC".
        String[] S = {"WET/AGM","GEL","CC","UND","UKN"};
        int BatteryType = cBatteryType(recordIndex);
        if(BatteryType>=S.length)
        {
            BatteryType = S.length-1;
        }
        return S[BatteryType];
    }
    public float cBattVoltage(int recordIndex)
    {
        // Byte 2 times 4 × 2.67176, about 10.687 per count, in the millivolt units that
        // BuildHystGraphs divides by 1000; 255 gives about 2725.2.
        return ((float)(this.cGetBits(recordIndex,2,0xFF)))* 4.0f*2.67176f;
    }
    public float cChargeTimeHours(int recordIndex)
    {
        // Byte 1 counts quarter hours, e.g. 33 gives 8.25 h, and the largest value, 255, gives
        // 63.75 h.
        return ((float)(this.cGetBits(recordIndex,1,0xFF)))/4.0f;
    }
}
