/*
 * Drives the charger menu (OptionActivity) under Robolectric. Each test builds a charger with
 * chargerWith, either with the six RECORDS or with none. menuOf taps the charger through
 * AppHarness and waits until the menu has read every record. The test then taps one icon of one
 * list row and checks the screen, dialog, intent or file that follows. The tests share static app
 * state (Database, the FakeActivity extras), and the waits and Phone.idle calls after each tap
 * keep them in step with background work. utc and restoreZone bracket each test so printed times
 * use UTC and FileProvider forgets the previous test's storage roots.
 */
package com.quavidor.deltaviewlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** Each entry of the charger menu (OptionActivity), tapped in its list. */
public class OptionMenuTest extends AppHarness {
    // Per record: byte 0 = faults << 4 | finish state << 2 | battery type, quarter hours, raw volts,
    // Ah replaced, and the start minute (bytes 5..7).
    static final int[][] RECORDS = {{0x0C, 20, 190, 60, 10000}, {0x8C, 20, 190, 0, 0}, {0xAC, 20, 190, 0, 0},
            {0xA8, 40, 182, 0, 0}, {0x18, 40, 182, 0, 0}, {0x05, 60, 170, 0, 0}};
    /**
     * Default zone saved by utc and put back by restoreZone; TimeZone.setDefault is JVM-wide, so
     * without this the UTC setting would leak into later tests.
     */
    private TimeZone zone;

    @Before
    public void utc() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Cleared before as well as after, so a root cache left by any earlier test cannot point
        // this test's Uri at another storage folder.
        forgetFileProviderRoots();
    }

    @After
    public void restoreZone() throws Exception {
        TimeZone.setDefault(zone);
        forgetFileProviderRoots();
    }

    /** FileProvider caches its roots in a static, but each test has its own external storage folder. */
    static void forgetFileProviderRoots() throws Exception {
        // Reaches the private static sCache map by reflection; emptying it makes FileProvider
        // build its roots again on the next lookup.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static DeviceStandIn chargerWith(int[][] records) {
        // Packs each five-int row into an 8-byte record. Byte 4 is always 0, and the start minute
        // is split low byte first over bytes 5 to 7. For example, 10000 = 0x002710 becomes 0x10,
        // 0x27, 0x00. The byte casts drop any bits above 8 in each value.
        DeviceStandIn d = charger("00:11:22:33:44:55", true, true);
        for (int[] r : records) {
            d.records.add(new byte[]{(byte) r[0], (byte) r[1], (byte) r[2], (byte) r[3], 0,
                    (byte) r[4], (byte) (r[4] >> 8), (byte) (r[4] >> 16)});
        }
        return d;
    }

    /** Connects to the charger and waits while the menu reads its records. */
    Activity menuOf(DeviceStandIn d) {
        // Waits up to 5 s for three signs that the read finished: Database.Container has grown
        // past StatActivity.RECORD_NUMBER, the record list adapter holds one entry per charger
        // record, and FakeActivity has taken this charger's serial.
        Activity menu = tap(d);
        waitFor(() -> Database.Container.size() > StatActivity.RECORD_NUMBER
                && Database.mLeRecordListAdapter.size() == d.records.size()
                && FakeActivity.EXTRAS_DEVICE_SERIAL.equals(d.serial), 5000);
        return menu;
    }

    /** Taps icon1 or icon2 of a row of the menu list. */
    static void tapMenu(Activity menu, int row, int icon) {
        // setSelection scrolls the row into view, but getChildAt counts only visible children,
        // hence row minus getFirstVisiblePosition. The idle before the click lets the list lay
        // out, and the one after lets the click's work run.
        ListView lv = (ListView) menu.findViewById(R.id.list_icon);
        lv.setSelection(row);
        Phone.idle(10);
        assertTrue(lv.getChildAt(row - lv.getFirstVisiblePosition()).findViewById(icon).performClick());
        Phone.idle(100);
    }

    static Activity next(Activity from, long ms) {
        // Polls for an activity start requested by from and fails if none comes within ms;
        // otherwise Phone starts it and the new activity is returned.
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, ms));
        return Phone.startNext();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(Activity a, int listId, int i) {
        ListView list = (ListView) a.findViewById(listId);
        // Builds a fresh row from the adapter instead of reading a laid-out child, so rows that
        // are off screen can be checked too.
        return list.getAdapter().getView(i, null, list);
    }


    /** Types into the latest platform dialog and presses its positive button. */
    static void answer(String typed) {
        // Works on the latest platform AlertDialog only; support dialogs are handled through title
        // and getButton in the tests. A null text just presses the positive button, for plain
        // confirm dialogs.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) {
            Screens.find(d.getWindow().getDecorView(), EditText.class, null).setText(typed);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(200);
    }

    static String title(Dialog d) {
        // A support AlertDialog puts its title in the appcompat alertTitle view, so it is read
        // from there.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Summary (row 0, icon1) opens StatActivity with four charts built from RECORDS.
     */
    @Test
    public void summaryShowsTheFourHistogramsOfTheChargersRecords() {
        Activity menu = menuOf(chargerWith(RECORDS));
        tapMenu(menu, 0, R.id.icon1);
        Activity stat = next(menu, 5000);
        assertTrue(stat instanceof StatActivity);
        String[] titles = {"Starting Voltage (Volts)", "Early/Normal Charge Terminations", "Charge Length (Hours)", "Fault Code Summary"};
        // Each string joins one chart's four bucket values with spaces, using an empty value for a
        // blank bucket. Raw volts 170, 182 and 190 occur once, twice and three times, giving "1 2
        // 3 ". Finish states 1, 2 and 3 (bits 2-3 of byte 0) occur once, twice and three times,
        // filling buckets 2 to 4. Quarter hours 20, 40 and 60 occur three, two and one times.
        String[] counts = {"1 2 3 ", " 1 2 3", "3 2 1 ", "1 2  3"};
        for (int i = 0; i < 4; i++) {
            View chart = row(stat, R.id.gridview, i);
            assertEquals(titles[i], text(chart, R.id.graph_title));
            assertEquals(counts[i], text(chart, R.id.value1) + " " + text(chart, R.id.value2) + " "
                    + text(chart, R.id.value3) + " " + text(chart, R.id.value4));
        }
        assertEquals("11.58 - 11.88", text(row(stat, R.id.gridview, 0), R.id.label2));
        // Both counts start at 1 and add one a record.
        assertEquals(RECORDS.length + 1, stat.getIntent().getIntExtra("TERMINATION_COUNT", 0));
        assertEquals(RECORDS.length + 1, stat.getIntent().getIntExtra("FAULT_COUNT", 0));
    }

    /**
     * Details (row 0, icon2) lists one decoded row per record.
     */
    @Test
    public void detailsListsTheDecodedRecords() {
        Activity menu = menuOf(chargerWith(RECORDS));
        tapMenu(menu, 0, R.id.icon2);
        Activity details = next(menu, 1000);
        ListView list = (ListView) details.findViewById(R.id.cool_list);
        // The list fills in the background, hence the long wait for exactly RECORDS.length rows.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == RECORDS.length, 60000));
        View first = row(details, R.id.cool_list, 0);
        // The first row shows RECORDS[0] but is numbered 6, the record count. Its 20 quarter hours
        // / 4 give 5.00 hrs, raw 190 gives 12.18 and 60 Ah is shown as replaced.
        assertEquals("No. 6", text(first, R.id.record_index));
        assertEquals("Float", text(first, R.id.finish_state));
        assertEquals("WET/AGM", text(first, R.id.batt_type));
        assertEquals("12.18", text(first, R.id.begin_volt));
        assertEquals("5.00 hrs", text(first, R.id.charge_duration));
        assertEquals("60", text(first, R.id.ah_replaced));
        assertEquals("54", text(first, R.id.ah_used));
        assertEquals("110.0%", text(first, R.id.perc_return));
        assertEquals("Jan 07, 2016 10:40PM", text(first, R.id.charge_start));
        // The start minute 10000 = 8640 (6 days) + 1320 (22 h) + 40, the same 22:40 that
        // charge_start shows.
        assertEquals("6d 22h 40m", text(first, R.id.time_btw_charge));
        ProgressBar bar = (ProgressBar) ((ViewGroup) first.findViewById(R.id.progress_record)).getChildAt(0);
        assertEquals(5 / 9f, bar.percent, 1e-4);
        assertEquals("Float-BulkDvDt", text(row(details, R.id.cool_list, 1), R.id.finish_state));
        // RECORDS[1], which has 0 Ah replaced, shows "-" for Ah used.
        assertEquals("-", text(row(details, R.id.cool_list, 1), R.id.ah_used));
        assertEquals("Finish-Forming", text(row(details, R.id.cool_list, 4), R.id.finish_state));
        // RECORDS[5] is 0x05: finish state 1, battery type 1, raw 170 and start minute 0. It reads
        // Absorption, GEL, 10.90 and "-" for the time between charges.
        View last = row(details, R.id.cool_list, 5);
        assertEquals("Absorption GEL 10.90 -", text(last, R.id.finish_state) + " " + text(last, R.id.batt_type)
                + " " + text(last, R.id.begin_volt) + " " + text(last, R.id.time_btw_charge));
        // A recycled row shows only the bar of its new record.
        list.getAdapter().getView(5, first, list);
        assertEquals(1, ((ViewGroup) first.findViewById(R.id.progress_record)).getChildCount());
    }

    /**
     * Real-Time (row 1, icon1) polls the charger status; its start button works only in the
     * allowed states.
     */
    @Test
    public void realTimeShowsTheStatusAndStartsAChargeOnlyInFloatOrWaitAc() {
        DeviceStandIn d = chargerWith(new int[0][]);
        // voltCv is in hundredths of a volt, so 1265 shows as 12.65 V. State 5 shows as Float, and
        // startVoltRaw 190 shows as 12.18 V, as in the details rows.
        d.voltCv = 1265;
        d.percent = 80;
        d.state = 5;
        d.startVoltRaw = 190;
        // Amps replaced are kept in fortieths: 1000 / 40 = 25.0 Ah.
        d.ampsReplacedX40 = 1000;
        Activity menu = menuOf(d);
        d.clock = 600000;
        tapMenu(menu, 1, R.id.icon1);
        Activity fake = next(menu, 1000);
        // Idles long enough for a status poll to fill the rows before they are read.
        Phone.idle(3500);
        assertTrue(Screens.texts(row(fake, R.id.cool, 1)).contains("|Battery Voltage:|12.65 V|Percent Charged:|80 %|Profile Stage:|Float|"
                + "Starting Voltage:|12.18 V|Amps Replaced:|25.0 Ah|AC Voltage:|"));
        assertEquals("Serial Number:|PCS1234567890|Product ID#:|1201.03.067|Version:|V 3.67|Device Time:|Jan 07, 2016 10:40:00PM UTC|",
                Screens.texts(row(fake, R.id.cool, 2)));
        // A PopupMenu supplies a real Menu to pass to onCreateOptionsMenu, whose action_settings
        // item carries the RSSI title and signal icon.
        Menu bar = new PopupMenu(fake, null).getMenu();
        fake.onCreateOptionsMenu(bar);
        assertEquals("RSSI:-60", bar.findItem(R.id.action_settings).getTitle().toString());
        assertEquals(R.drawable.rssi5, shadowOf(bar.findItem(R.id.action_settings).getIcon()).getCreatedFromResId());

        // In Float (state 5), confirming the start moves the charger to state 2. The next press,
        // made in that state, gets the refusal dialog with no positive button.
        fake.findViewById(R.id.buttonSendPacket).performClick();
        assertEquals("Are you sure you would like to start a profile?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(null);
        assertEquals(2, d.state);
        Phone.idle(3000);
        fake.findViewById(R.id.buttonSendPacket).performClick();
        assertEquals("Condition not allowed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Polling goes on after a dialog closed with Back, and after a rename with no lock offer.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        d.voltCv = 1301;
        assertTrue(waitFor(() -> Screens.texts(row(fake, R.id.cool, 1)).contains("|13.01 V|"), 5000));
        // With the version at 366 rather than the 367 a charger reports after connecting, the
        // rename below brings no lock offer.
        FakeActivity.EXTRAS_DEVICE_VERSION = 366;
        Screens.press(fake, "Rename");
        answer("Van");
        assertEquals("Van", d.name);
        d.voltCv = 1302;
        assertTrue(waitFor(() -> Screens.texts(row(fake, R.id.cool, 1)).contains("|13.02 V|"), 5000));
    }

    /**
     * Rename (row 2, icon1) sends the name and then offers to lock it with the serial.
     */
    @Test
    public void renameSendsTheNameAndLocksAndUnlocksItWithTheSerial() {
        DeviceStandIn d = chargerWith(new int[0][]);
        OptionActivity menu = (OptionActivity) menuOf(d);
        tapMenu(menu, 2, R.id.icon1);
        // A blank name is ignored, and the charger keeps "Charger".
        answer("  ");
        assertEquals("Charger", d.name);
        tapMenu(menu, 2, R.id.icon1);
        answer("Boat 7");
        assertEquals("Boat 7", d.name);
        assertEquals("Boat 7", menu.getSupportActionBar().getTitle().toString());
        // Yes to the lock offer opens a serial prompt. 7890 is the end of the serial PCS1234567890
        // that the status screen shows; 1234 is rejected further down.
        assertEquals("Lock Device Name?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(null);
        answer("7890");
        // Bit 0 of the charger config holds the lock, and EXTRAS_DEVICE_LOCKED follows it.
        assertEquals(1, d.config & 1);
        assertTrue(FakeActivity.EXTRAS_DEVICE_LOCKED);

        tapMenu(menu, 2, R.id.icon1);
        // While the name is locked, the same entry opens the unlock prompt. A wrong code leaves
        // bit 0 set and shows a toast.
        assertEquals("Renaming Disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("1234");
        assertEquals("Unable to unlock device, serial number missing or mismatch", ShadowToast.getTextOfLatestToast());
        assertEquals(1, d.config & 1);
        tapMenu(menu, 2, R.id.icon1);
        answer("7890");
        assertEquals(0, d.config & 1);
        assertFalse(FakeActivity.EXTRAS_DEVICE_LOCKED);
    }

    @Test
    public void emailAsksForStorageThenWritesThePcsFileAndOffersIt() throws Exception {
        Activity menu = menuOf(chargerWith(RECORDS));
        tapMenu(menu, 4, R.id.icon2);
        // Without the permission, the tap only requests WRITE_EXTERNAL_STORAGE (seen as the
        // permission activity start) and starts nothing else.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(menu).peekNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapMenu(menu, 4, R.id.icon2);
        // Writing the file runs in the background, so the chooser may take a while to appear.
        assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null, 60000));
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quavidor.deltaviewlink.com.quavidor.deltaviewlink.provider", uri.getAuthority());
        // The file sits in PersonData under external storage, and the Uri's last segment is its
        // name.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "PersonData"), uri.getLastPathSegment());
        assertTrue(file.getName().startsWith("DeltaView_Charger_") && file.getName().endsWith(".pcs"));
        byte[] b = Files.readAllBytes(file.toPath());
        // 200 × 8 + 80 = 1680 bytes; the records start at offset 64.
        assertEquals(200 * 8 + 80, b.length);
        assertEquals("PCSDVLVD", new String(b, 0, 8, "US-ASCII"));
        assertEquals("8 0 6 0", b[8] + " " + b[9] + " " + b[10] + " " + b[11]);
        assertEquals("PCS1234567890", new String(b, 12, 13, "US-ASCII"));
        assertEquals("-1 -1 -1", b[25] + " " + b[26] + " " + b[27]);
        // Product id and version are stored low byte first at 35-36 and 37-38. For example, 1201 =
        // 0x04B1 gives 177 then 4. The & 0xFF turns signed bytes back into 0..255.
        assertEquals("6 0 12 " + (1201 & 0xFF) + " " + (1201 >> 8) + " " + (367 & 0xFF) + " " + (367 >> 8),
                b[32] + " " + b[33] + " " + b[34] + " " + (b[35] & 0xFF) + " " + b[36] + " " + (b[37] & 0xFF) + " " + b[38]);
        // Bytes 0 to 61 are summed as unsigned values, and bytes 62-63 are added as a
        // little-endian word. Because the low 16 bits of the total must be 0, the stored word is
        // the negated sum of the rest.
        int sum = 0;
        for (int i = 0; i < 64; i++) {
            sum += (i < 62 ? b[i] & 0xFF : (b[i] & 0xFF) << (8 * (i - 62)));
        }
        assertEquals(0, sum & 0xFFFF);
        for (int r = 0; r < RECORDS.length; r++) {
            // A record's flag byte and raw-volt byte are copied unchanged to slot 64 + 8 × index.
            assertEquals((byte) RECORDS[r][0], b[64 + 8 * r]);
            assertEquals((byte) RECORDS[r][2], b[64 + 8 * r + 2]);
        }
        // The first byte of the slot after the last record stays zero.
        assertEquals(0, b[64 + 8 * RECORDS.length]);
    }

    @Test
    public void messagesWelcomeOnFirstRunThenOfferTheNewFirmware() {
        DeviceStandIn d = chargerWith(new int[0][]);
        d.version = 366;
        Activity menu = menuOf(d);
        // On the first run the messages screen opens with the welcome dialog. Its positive button
        // opens the tutorial page and stores the non-first-run value.
        tapMenu(menu, 5, R.id.icon1);
        Activity update = next(menu, 1000);
        android.support.v7.app.AlertDialog welcome = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to DVLink App", title(welcome));
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals(Uri.parse(update.getString(R.string.AppTutorialURL)), shadowOf(update).getNextStartedActivity().getData());
        assertEquals("com.quavidor.non_init_val", update.getSharedPreferences("com.quavidor.deltaviewlink", 0)
                .getString("com.quavidor.init_key_2", null));
        update.onBackPressed();

        // The second visit, no longer a first run, shows the firmware offer, and accepting it
        // gives the charger the offered version 3067.
        tapMenu(menu, 5, R.id.icon1);
        update = next(menu, 1000);
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New Firmware Available!", title(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals(3067, d.offeredVersion);

        // A long press on the construction view asks for a passcode. 1989 shows the list and hides
        // the construction layout.
        update.findViewById(R.id.construction).performLongClick();
        Dialog passcode = ShadowDialog.getLatestDialog();
        Screens.find(passcode.getWindow().getDecorView(), EditText.class, null).setText("1989");
        ((android.support.v7.app.AlertDialog) passcode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals(View.VISIBLE, update.findViewById(R.id.listView1).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.constr_layout).getVisibility());
    }

    /**
     * Definitions (row 3, icon2) lists the terms and keeps the chosen font size in the app
     * preferences.
     */
    @Test
    public void definitionsListTheTermsAndTheFontMenuStoresTheSize() {
        Activity menu = menuOf(chargerWith(new int[0][]));
        tapMenu(menu, 3, R.id.icon2);
        Activity agree = next(menu, 1000);
        assertEquals(19, ((ListView) agree.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals(agree.getText(R.string.DeltaVolt).toString(), text(row(agree, R.id.listView1, 0), R.id.English));
        // Large is stored as 2 under definition.fontsize.
        assertTrue(shadowOf(agree).clickMenuItem(R.id.font_large));
        assertEquals(2, agree.getSharedPreferences("com.quavidor.deltaviewlink", 0).getInt("definition.fontsize", -1));
        agree.onBackPressed();

        tapMenu(menu, 3, R.id.icon2);
        agree = next(menu, 1000);
        // When reopened, the rows use the stored size, 24 px. The font menu marks Large with √,
        // and other items keep two leading spaces.
        assertEquals(24f, ((TextView) row(agree, R.id.listView1, 0).findViewById(R.id.English)).getTextSize(), 0.01);
        Menu font = new PopupMenu(agree, null).getMenu();
        agree.onCreateOptionsMenu(font);
        assertEquals("\u221A Large", font.getItem(2).getTitle().toString());
        assertEquals("  Small", font.getItem(0).getTitle().toString());
    }

    @Test
    public void devicesGoesBackToTheListAndLeavingDisconnects() {
        Activity menu = menuOf(chargerWith(new int[0][]));
        assertTrue(MainActivity.mConnected);
        tapMenu(menu, 1, R.id.icon2);
        // The Devices entry finishes the menu. The test then runs its pause and destroy through
        // Instrumentation and cycles the main screen; after that the link is down and the list
        // shows the one charger.
        assertTrue(menu.isFinishing());
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(menu);
        host.callActivityOnDestroy(menu);
        mainController.pause().resume();
        Phone.idle(100);
        assertFalse(MainActivity.mConnected);
        assertEquals(1, ((ListView) main.findViewById(R.id.device_list)).getAdapter().getCount());
    }
}
