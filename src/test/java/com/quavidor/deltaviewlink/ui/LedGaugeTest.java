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

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The LED gauge screen and the 18080's cycle list. */
public class LedGaugeTest extends AppHarness {

    /**
     * Builds a gauge with fixed readings that the assertions rely on. On the 18080, level 6 shows
     * as 66.67 %, 2108 mV as 12.65 V and 46 current counts as 10.00 Amps.
     */
    static DeviceStandIn gauge(int family, String address) {
        DeviceStandIn g = new DeviceStandIn(family, address, "Gauge");
        g.serial = "BFG00012345";
        g.versionWord = 1 << 8 | 40;  // V 1.40, 296: calibration offered
        g.level = 6;
        g.voltMv = 2108;
        g.currentCounts = 46;
        return g;
    }

    /** A cycle record: charge start, charge and discharge minutes, amps out and in, hour meter minutes. */
    static byte[] cycle(int start, int chargeMin, int dischargeMin, int ampsOut, int ampsIn, int meter) {
        // Lays the fields out little-endian in 16 bytes: start takes 3, charge minutes 2,
        // discharge minutes 3, amps out and amps in 2 each, and the meter 4. The byte cast in the
        // loop keeps only the low 8 bits, so -1 or 0xFFFF fill their slots with 0xFF.
        int[] v = {start, start >> 8, start >> 16, chargeMin, chargeMin >> 8, dischargeMin, dischargeMin >> 8, dischargeMin >> 16,
                ampsOut, ampsOut >> 8, ampsIn, ampsIn >> 8, meter, meter >> 8, meter >> 16, meter >> 24};
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    @Test
    public void gaugeShowsItsReadingsRenamesLocksAndCalibrates() {
        DeviceStandIn gauge = gauge(DeviceStandIn.LED_18080, "00:11:22:33:66:01");
        gauge.calibrationReading = 512;
        Activity screen = tap(gauge);
        ListView list = (ListView) screen.findViewById(R.id.cool);
        // Waits until both the level row and the version row are filled, then reads the whole list
        // once.
        assertTrue(waitFor(() -> texts(list).contains("66.67 %|") && texts(list).contains("V 1.40|"), 3000));
        String shown = texts(list);
        assertTrue(shown, shown.contains("Battery Voltage:|12.65 V|") && shown.contains("Charging Current:|10.00 Amps|"));
        assertTrue(shown, shown.contains("Serial Number:|BFG00012345|") && shown.contains("Version:|V 1.40|"));
        ImageView led = (ImageView) screen.findViewById(R.id.ledimage);
        // Level 6 picks the led_6 drawable, while the plain LED test below shows level 12 capped
        // at led_9.
        assertEquals(R.drawable.led_6, shadowOf(led.getDrawable()).getCreatedFromResId());

        press(screen, "Rename");
        type("Cart");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cart", gauge.name);
        // On this version a rename is followed by a lock offer; accepting it and giving a passcode
        // sets config to 1.
        answer(DialogInterface.BUTTON_POSITIVE);  // Lock Device Name? Yes
        type("2345");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, gauge.config);
        assertTrue(waitFor(() -> texts(list).contains("Renaming Disabled|"), 2000));
        press(screen, "Rename");
        assertTrue(dialogText().contains("Renaming of this device is disabled"));
        // Typing the same passcode at the disabled prompt unlocks the name and puts config back to
        // 0.
        type("2345");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, gauge.config);

        press(screen, "Calibrate");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settle(() -> dialogText().contains("Calibration finished")));
        assertTrue(dialogText().contains("Calibration Reading is: 512."));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Setting this error makes the next calibration fail, and the dialog reports it as error
        // code 103.
        gauge.calibrationError = LEDDispActivity.ERROR_CALI_WRONG;
        press(screen, "Calibrate");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settle(() -> dialogText().contains("Calibration failed")));
        assertTrue(dialogText().contains("Error code: 103."));
    }

    /** Taps the gauge, opens its Cycles screen and waits until the list holds this many rows. */
    Activity cyclesOf(DeviceStandIn gauge, int rows) {
        Activity screen = tap(gauge);
        press(screen, "Cycles");
        Activity cycles = Phone.startNext();
        // Waits for the loading dialog to close before counting rows.
        assertTrue(settle(() -> !dialog().isShowing()));
        ListView list = (ListView) cycles.findViewById(R.id.cool_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == rows, 5000));
        return cycles;
    }

    @Test
    public void cyclesListsChargeAndDischargeWithTheHourMeter() {
        DeviceStandIn gauge = gauge(DeviceStandIn.LED_18080, "00:11:22:33:66:02");
        // The first record's 1565 discharge minutes show as 1D. 2H. 5M. (1440 + 120 + 5).
        gauge.records.add(cycle(1000, 90, 1565, 35, 40, 125));
        gauge.records.add(cycle(3000, 60, 45, 5, 6, 200));
        // Each record with both halves run gives two rows, so two records are waited on as four.
        Activity cycles = cyclesOf(gauge, 4);
        ListView list = (ListView) cycles.findViewById(R.id.cool_list);
        // The total is 200 minutes, which is the second record's meter and not the sum of 125 and
        // 200.
        assertEquals("Hour Meter Total: 3 Hr. 20 Min.", ((TextView) cycles.findViewById(R.id.hr_mtr_total)).getText().toString());
        String discharge = texts(list.getAdapter().getView(0, null, list));
        // Rows count down from 4. Row 0 is the first record's discharge and row 1 its charge; row
        // 2 is the second record's discharge, with its 45 minutes and 5 amps.
        assertTrue(discharge, discharge.contains("Cycle 4|") && discharge.contains("Amps Removed: |35|") && discharge.contains("1D. 2H. 5M.|"));
        String charge = texts(list.getAdapter().getView(1, null, list));
        assertTrue(charge, charge.contains("Cycle 3|") && charge.contains("Charge Started: |") && charge.contains("Amps Replaced: |40|"));
        String second = texts(list.getAdapter().getView(2, null, list));
        assertTrue(second, second.contains("45M.|") && second.contains("Amps Removed: |5|"));
    }

    /**
     * Writes each index/value pair into the adapter's shared values list, then renders rows 1 and
     * 2. Earlier writes stay in the list, so each call builds on the state left by the one before.
     */
    static String row(LEDStatusList adapter, java.util.ArrayList<Integer> values, int... v) {
        for (int i = 0; i < v.length; i += 2) {
            values.set(v[i], v[i + 1]);
        }
        return texts(adapter.getView(1, null, null)) + texts(adapter.getView(2, null, null));
    }

    @Test
    public void ledStatusRulesNameTheStageAndConvertVoltsAmpsLevelAndVersion() {
        DeviceStandIn gauge = gauge(DeviceStandIn.LED, "00:11:22:33:66:03");
        // Level 12 is above the top LED, so it reads 100.00 % and shows led_9.
        gauge.level = 12;
        gauge.voltMv = 1500;
        gauge.versionWord = 1 << 8 | 5;  // 261: no calibration
        Activity screen = tap(gauge);
        ListView list = (ListView) screen.findViewById(R.id.cool);
        assertTrue(waitFor(() -> texts(list).contains("V 1.05|"), 3000));
        String shown = texts(screen.getWindow().getDecorView());
        // Plain LED volts show three decimals (1500 gives 9.000 V), against two on the 18080, and
        // no current row appears.
        assertTrue(shown, shown.contains("Percentage Charged:|100.00 %|Battery Voltage:|9.000 V|") && !shown.contains("Current"));
        assertTrue(shown, !shown.contains("Calibrate") && !shown.contains("Cycles") && shown.contains("Rename"));
        ImageView led = (ImageView) screen.findViewById(R.id.ledimage);
        assertEquals(R.drawable.led_9, shadowOf(led.getDrawable()).getCreatedFromResId());
        // Below 290 a rename offers no lock, and polling goes on after it.
        press(screen, "Rename");
        type("Cart");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cart", gauge.name);
        // A new voltage read after the rename shows that polling went on: 1400 reads 8.400 V.
        gauge.voltMv = 1400;
        assertTrue(waitFor(() -> texts(list).contains("8.400 V|"), 3000));

        // Twelve zeroed slots that the adapter reads by index. The calls below use slot 0 for
        // level, 4 for stage, 6 for volts and 7 for current.
        java.util.ArrayList<Integer> values = new java.util.ArrayList<>(java.util.Collections.nCopies(12, 0));
        LEDStatusList adapter = new LEDStatusList(screen, new String[3], values);
        // This static family flag switches the adapter to the 18080 formats until it is cleared
        // below.
        FakeActivity.EXTRAS_DEVICE_LED_18080 = true;
        // With the 18080 flag on, -23 counts read as -5.00 A discharging, 2 counts as 0.00 Amps
        // charging, and a level of -3 as 0.00 %.
        assertTrue(row(adapter, values, 6, 2108, 7, -23).contains("12.65 V|Discharging Current:|-5.00 A|"));
        assertTrue(row(adapter, values, 7, 2).contains("Charging Current:|0.00 Amps|"));
        assertTrue(row(adapter, values, 0, -3).contains("|0.00 %|"));
        FakeActivity.EXTRAS_DEVICE_LED = FakeActivity.EXTRAS_DEVICE_LED_18080 = false;
        // With both flags off the stage slot is named, and 0x08, which has no name, shows the
        // dashed placeholder.
        assertTrue(row(adapter, values, 4, 0x05).contains("Profile Stage:|Float|"));
        assertTrue(row(adapter, values, 4, 0x46).contains("Profile Stage:|Fault-OverTime|"));
        assertTrue(row(adapter, values, 4, 0x08).contains("Profile Stage:|---- |"));
        // Once disconnected, stage, serial and version all show dashes whatever the values list
        // holds.
        LEDStatusList.CONNECTED = false;
        assertTrue(row(adapter, values).contains("Profile Stage:|----|Serial Number:|---|Version:|---|"));
    }

    @Test
    public void cycleDecodersSkipEmptyRecordsAndUnrunCyclesAndJoinTheHalves() {
        // Dates are formatted in the default zone, so it is pinned to UTC here and restored in
        // finally.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        try {
            DeviceStandIn gauge = gauge(DeviceStandIn.LED_18080, "00:11:22:33:66:04");
            // 0x012345 is 74565 minutes after 1 Jan 2016 00:00, which is 51 days plus 18:45.
            // Adding 135 charge minutes gives a charge end of 21:00.
            gauge.records.add(cycle(0x012345, 135, 0, 0, 7, 45));  // started 21 Feb 2016 18:45 UTC, not discharged yet
            // Every byte of this record comes out 0xFF, so it is skipped as empty.
            gauge.records.add(cycle(0xFFFFFF, 0xFFFF, 0xFFFFFF, 0xFFFF, 0xFFFF, -1));
            gauge.records.add(cycle(10, 20, 30, 1, 2, 3));
            // Three rows result: only the charge of the first record, since it never discharged,
            // and both halves of the last record.
            Activity cycles = cyclesOf(gauge, 3);
            ListView list = (ListView) cycles.findViewById(R.id.cool_list);
            // The total of 45 minutes matches the first record's meter; the empty record's
            // all-0xFF meter does not show.
            assertEquals("Hour Meter Total: 45 Min.", ((TextView) cycles.findViewById(R.id.hr_mtr_total)).getText().toString());
            String charge = texts(list.getAdapter().getView(0, null, list));
            assertTrue(charge, charge.contains("Cycle 5|Charge Started: |Feb 21, 2016 06:45 PM|Charge Ended: |Feb 21, 2016 09:00 PM|Amps Replaced: |7|"));
            String next = texts(list.getAdapter().getView(1, null, list));
            // The last record's discharge starts when its charge ends: 10 + 20 minutes past
            // midnight on 1 Jan 2016 gives 12:30 AM.
            assertTrue(next, next.contains("Cycle 4|Discharge Started: |Jan 01, 2016 12:30 AM|") && next.contains("30M.|Amps Removed: |1|"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
