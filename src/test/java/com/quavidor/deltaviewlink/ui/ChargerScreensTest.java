/*
 * Drives the charger screens end to end through AppHarness. Each test builds a charger with
 * charger(...), sets its flags, records or state, taps it in the device list, and checks both what
 * the opened screen shows and what it changed on the device. The streamed flag leads to the
 * DeltaView screen, serialized alone to activation, and neither to real time. The DeltaView tests
 * wait for the records to arrive, then check row texts, a recycled row and the histogram bins; the
 * others use the Screens helpers to press buttons and to type into and answer dialogs.
 */
package com.quavidor.deltaviewlink.ui;

import static com.quavidor.deltaviewlink.ui.Screens.answer;
import static com.quavidor.deltaviewlink.ui.Screens.dialog;
import static com.quavidor.deltaviewlink.ui.Screens.dialogText;
import static com.quavidor.deltaviewlink.ui.Screens.press;
import static com.quavidor.deltaviewlink.ui.Screens.settle;
import static com.quavidor.deltaviewlink.ui.Screens.texts;
import static com.quavidor.deltaviewlink.ui.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The DeltaView, activation and real-time screens of a charger. */
public class ChargerScreensTest extends AppHarness {

    /** A charger record: flags (type, finish state, faults), quarter hours, raw volts, Ah, start minute. */
    static byte[] record(int flags, int quarters, int volts, int ah, int minute) {
        // Eight bytes: flags, quarter hours, volts, Ah, a zero byte, then the start minute in
        // three bytes, low byte first. For example, 3000 is 0x000BB8 and is stored as 0xB8, 0x0B,
        // 0x00.
        return new byte[]{(byte) flags, (byte) quarters, (byte) volts, (byte) ah, 0, (byte) minute, (byte) (minute >> 8), (byte) (minute >> 16)};
    }

    /**
     * Builds a new row view for the position, so the text comes from the adapter and not from what
     * is on screen.
     */
    static String value(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Joins the four bin texts of one histogram row with bars; an empty bin shows as nothing
     * between them.
     */
    static String bins(ListView histograms, int row) {
        return value(histograms, row, R.id.value1) + "|" + value(histograms, row, R.id.value2) + "|"
                + value(histograms, row, R.id.value3) + "|" + value(histograms, row, R.id.value4);
    }

    @Test
    public void deltaViewReadsAndListsTheRecordsAndSummaryOpensTheHistograms() {
        // The screen reads records until DVContainer holds this many, and the loop below waits for
        // all 100.
        DeltaViewStatActivity.RECORD_NUMBER = 100;
        DeviceStandIn charger = charger("00:11:22:33:55:01", true, false);
        charger.records.add(record(0x0E, 40, 180, 120, 3000));  // CC, Normal, 10 h, 1.92 V/cell
        charger.records.add(record(0x0D, 33, 186, 100, 1470));  // GEL, Normal, 8.25 h, 1.99 V/cell
        charger.records.add(record(0x01, 10, 185, 50, 30));     // GEL, Bulk, 2.5 h, 1.98 V/cell
        Activity screen = tap(charger);
        assertTrue(settle(() -> !dialog().isShowing()));
        // Up to 300 one-second idles, stopping as soon as all 100 records are filed.
        for (int i = 0; i < 300 && Database.DVContainer.size() < 100; i++) {
            Phone.idle(1000);
        }
        assertEquals(100, Database.DVContainer.size());

        ListView list = (ListView) screen.findViewById(R.id.cool_list);
        // Only the three records the charger holds are listed, out of the 100 read.
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 holds the first record added yet is labelled No. 3; its time between charges is
        // 3000 - 1470 = 1530 minutes, shown as 1d 1h 30m.
        assertEquals("No. 3", value(list, 0, R.id.record_index));
        assertEquals("Float", value(list, 0, R.id.finish_state));
        assertEquals("CC", value(list, 0, R.id.batt_type));
        assertEquals("11.54", value(list, 0, R.id.begin_volt));
        assertEquals("10.00 hrs", value(list, 0, R.id.charge_duration));
        assertEquals("1d 1h 30m", value(list, 0, R.id.time_btw_charge));
        assertEquals("Bulk", value(list, 2, R.id.finish_state));
        // A recycled row shows only the bar of its new record.
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Rebinding row 0's view to record 1 must leave one bar, not add a second to the first.
        list.getAdapter().getView(1, row, list);
        assertEquals(1, ((android.view.ViewGroup) row.findViewById(R.id.progress_record)).getChildCount());

        shadowOf(screen).clickMenuItem(R.id.summary);
        assertTrue(settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Activity stat = Phone.startNext();
        ListView histograms = (ListView) stat.findViewById(R.id.gridview);
        // Starting voltage: one record in each bin; terminations: one Bulk, two Float; length:
        // one under 8 h, two of 8 to 12.25 h; faults: none, so every fault bar is empty.
        assertEquals("1|1|1|", bins(histograms, 0));
        assertEquals("1|||2", bins(histograms, 1));
        assertEquals("1|2||", bins(histograms, 2));
        assertEquals("|||", bins(histograms, 3));
        android.view.View faults = histograms.getAdapter().getView(3, null, histograms);
        for (int bar : new int[]{R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4}) {
            // A zero weight means the bar takes no space in its row.
            assertEquals(0f, ((android.widget.LinearLayout.LayoutParams) faults.findViewById(bar).getLayoutParams()).weight, 0f);
        }
    }

    @Test
    public void activateShowsTheSerialUnlocksStreamingAndDialsTechSupport() {
        // Serialized but not streamed, so the tap opens ActivateActivity.
        DeviceStandIn charger = charger("00:11:22:33:55:02", false, true);
        Activity screen = tap(charger);
        TextView serial = (TextView) screen.findViewById(R.id.serial_act);
        // The serial comes in the pGetKey reply after discovery, so the test waits until the field
        // is filled.
        assertTrue(settle(() -> serial.getText().length() > 0));
        assertEquals("PCS1234567890", serial.getText().toString());

        // Unlocking is checked on the device itself: it is now streamed, and its advert carries
        // the change.
        press(screen, "Unlock");
        assertTrue(charger.streamed);
        assertTrue((charger.advert()[6] ^ charger.advert()[13]) % 2 == 1);

        press(screen, "Call");
        assertTrue(dialogText().contains("Dial Tech Support?"));
        // The first Yes only requests CALL_PHONE; once the permission is granted, a second Yes
        // starts an ACTION_CALL with a tel number.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        press(screen, "Call");
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }

    @Test
    public void realTimeShowsTheStatusStartsAChargeRenamesAndOpensTheDetails() {
        DeviceStandIn locked = charger("00:11:22:33:55:04", false, false);
        // Config 1 sets bit 0, the lock, so the status shows Renaming Disabled.
        locked.config = 1;
        locked.version = 366;  // below the lock version: a rename offers no lock
        Activity first = tap(locked);
        ListView lockedStatus = (ListView) first.findViewById(R.id.cool);
        // Status row 2 holds the version, with 367 shown as V 3.67.
        assertTrue(waitFor(() -> texts(lockedStatus.getAdapter().getView(2, null, lockedStatus)).contains("|Version:|V 3.67|Device Time:|"), 5000));
        assertTrue(texts(lockedStatus.getAdapter().getView(2, null, lockedStatus)).startsWith("Serial Number:|Renaming Disabled|"));
        press(first, "Rename");
        assertTrue(dialogText().contains("type in the last four digits of the serial number"));
        // 7890 is the last four digits of PCS1234567890, so the lock is cleared to config 0.
        type("7890");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, locked.config);
        // Polling goes on after a rename with no lock offer, and after a dialog closed with Back.
        assertTrue(waitFor(() -> !texts(lockedStatus).contains("Renaming Disabled"), 5000));
        press(first, "Rename");
        type("Van");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Van", locked.name);
        // A new voltage in hundredths, 1301 shown as 13.01 V, proves status polling still runs
        // after the rename.
        locked.voltCv = 1301;
        assertTrue(waitFor(() -> texts(lockedStatus).contains("13.01 V|"), 5000));
        press(first, "Rename");
        // cancel stands for closing the dialog with Back; polling must resume here too.
        dialog().cancel();
        locked.voltCv = 1302;
        assertTrue(waitFor(() -> texts(lockedStatus).contains("13.02 V|"), 5000));
        backToList(first);

        DeviceStandIn charger = charger("00:11:22:33:55:03", false, false);
        // An empty serial leaves nothing to match when locking is tried later.
        charger.serial = "";
        // State 5 shows as Float, and 1265 shows as 12.65 V.
        charger.state = 5;
        charger.voltCv = 1265;
        charger.percent = 100;
        Activity screen = tap(charger);
        ListView list = (ListView) screen.findViewById(R.id.cool);
        assertTrue(waitFor(() -> texts(list).contains("12.65 V|") && texts(list).contains("Float|"), 5000));
        assertTrue(texts(list).contains("100 %|"));

        press(screen, "Restart Charge");
        assertTrue(dialogText().contains("Are you sure you would like to start a profile?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming moves the device to state 2, shown as Bulk.
        assertEquals(2, charger.state);
        assertTrue(waitFor(() -> texts(list).contains("Bulk|"), 5000));
        // Out of Float, a second press shows the condition for a restart instead of asking, and
        // that message is dismissed.
        press(screen, "Restart Charge");
        assertTrue(dialogText().contains("plugged into AC and in Float Stage"));
        answer(DialogInterface.BUTTON_NEGATIVE);

        press(screen, "Rename");
        type("Boat");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Boat", charger.name);
        // Renaming a charger at version 367 offers the lock, unlike the version 366 charger above.
        assertTrue(dialogText().contains("Lock Device Name?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        type("7890");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The typed digits cannot match the empty serial, so the lock fails and config stays 0.
        assertEquals("Unable to lock device, serial number missing or mismatch", ShadowToast.getTextOfLatestToast());
        assertEquals(0, charger.config);

        press(screen, "Records");
        assertEquals(RecordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deltaViewDecodersFillTheRightBinsAndRowTexts() {
        DeltaViewStatActivity.RECORD_NUMBER = 100;
        DeviceStandIn charger = charger("00:11:22:33:55:04", true, false);
        // Product 70 turns the type column into LITH, as row 0 shows.
        charger.productId = 70;
        charger.records.add(record(0xF0, 31, 180, 10, 2000));  // Bulk, every fault, 7.75 h, 1.924 V
        charger.records.add(record(0x05, 32, 181, 10, 1880));  // Absorption, 8 h, 1.934 V
        charger.records.add(record(0x0A, 49, 185, 10, 1835));  // Finish, 12.25 h, 1.977 V
        charger.records.add(record(0x0F, 65, 186, 255, 305));  // Normal, 16.25 h, 1.988 V, Ah capped
        charger.records.add(record(0x2C, 64, 186, 10, 400));   // Normal, OverTemp, 16 h
        Activity screen = tap(charger);
        assertTrue(settle(() -> !dialog().isShowing()));
        ListView list = (ListView) screen.findViewById(R.id.cool_list);
        // Waits up to 20 s until all five records are listed.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 5, 20000));

        android.os.Bundle bins = ((DeltaViewActivity) screen).BuildHystGraphs();
        String[] keys = {"VOLTAGE_BIN_", "TERMINATION_BIN_", "DURATION_BIN_", "FAULT_BIN_"};
        StringBuilder counts = new StringBuilder();
        for (String key : keys) {
            for (int b = 0; b < 4; b++) {
                counts.append(bins.getInt(key + b));
            }
            counts.append(' ');
        }
        // One group of four bins per histogram; each group adds up to five, one count per record.
        assertEquals("1220 1112 1121 1211 ", counts.toString());
        // Both counts start at 1 and add one a record.
        assertEquals(6, bins.getInt("TERMINATION_COUNT"));
        assertEquals(6, bins.getInt("FAULT_COUNT"));
        assertEquals("< 11.58|11.58 - 11.88|> 11.88", bins.getString("VOLTAGE_TEXT_BIN_0") + "|"
                + bins.getString("VOLTAGE_TEXT_BIN_1") + "|" + bins.getString("VOLTAGE_TEXT_BIN_2"));

        // In row 0, 31 quarters is 7.75 hrs, and 2000 - 1880 = 120 minutes shows as 2h.
        assertEquals("Bulk-BulkDvDt|LITH|2h |7.75 hrs", value(list, 0, R.id.finish_state) + "|" + value(list, 0, R.id.batt_type)
                + "|" + value(list, 0, R.id.time_btw_charge) + "|" + value(list, 0, R.id.charge_duration));
        // 1880 - 1835 = 45 minutes.
        assertEquals("45m", value(list, 1, R.id.time_btw_charge));
        assertEquals("Finish|1d 1h 30m", value(list, 2, R.id.finish_state) + "|" + value(list, 2, R.id.time_btw_charge));
        // 255 Ah shows as >250, and the start minute 305 comes before the next record's 400, so
        // the gap shows as -.
        assertEquals(">250|100.0%|-", value(list, 3, R.id.ah_replaced) + "|" + value(list, 3, R.id.perc_return) + "|" + value(list, 3, R.id.time_btw_charge));
        assertEquals("Float-OverTemp|-", value(list, 4, R.id.finish_state) + "|" + value(list, 4, R.id.ah_used));
    }

    @Test
    public void activateShowsDashesWhenNoSerialArrives() {
        DeviceStandIn charger = charger("00:11:22:33:55:05", false, true);
        charger.serial = "";
        Activity screen = tap(charger);
        TextView serial = (TextView) screen.findViewById(R.id.serial_act);
        assertTrue(settle(() -> serial.getText().length() > 0));
        // With an empty serial the field shows four dashes instead of staying blank.
        assertEquals("----", serial.getText().toString());
    }
}
