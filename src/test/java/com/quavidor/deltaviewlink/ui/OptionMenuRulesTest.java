/*
 * Checks the rules under the charger's option menu: how StatActivity chains and rejects records,
 * and how OptionActivity bins them into histogram counts and labels. It also covers what the
 * details list shows for each firmware version, the bytes of the exported .pcs file, and the
 * guards on the lock and firmware prompts. Every test runs in UTC, set in @Before and restored in
 * @After, and both hooks reset FileProvider roots through OptionMenuTest. Most tests build a
 * charger with OptionMenuTest.chargerWith and open its menu through menuOf.
 */
package com.quavidor.deltaviewlink.ui;

import static com.quavidor.deltaviewlink.ui.OptionMenuTest.answer;
import static com.quavidor.deltaviewlink.ui.OptionMenuTest.chargerWith;
import static com.quavidor.deltaviewlink.ui.OptionMenuTest.next;
import static com.quavidor.deltaviewlink.ui.OptionMenuTest.row;
import static com.quavidor.deltaviewlink.ui.OptionMenuTest.tapMenu;
import static com.quavidor.deltaviewlink.ui.OptionMenuTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;
import com.quavidor.deltaviewlink.ui.StatActivity.Keys;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TimeZone;

/** The rules the charger menu rests on: record decoding, histogram bins, the .pcs header, the prompts' guards. */
public class OptionMenuRulesTest extends AppHarness {
    private TimeZone zone;

    @Before
    public void utc() throws Exception {
        // Record stamps are formatted in the default zone, so the zone is saved here and set back
        // in restoreZone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        OptionMenuTest.forgetFileProviderRoots();
    }

    @After
    public void restoreZone() throws Exception {
        TimeZone.setDefault(zone);
        OptionMenuTest.forgetFileProviderRoots();
    }

    Activity menuOf(DeviceStandIn d) {
        Activity menu = tap(d);
        // Waits until more than RECORD_NUMBER entries are stored and the serial extra matches this
        // device.
        waitFor(() -> Database.Container.size() > StatActivity.RECORD_NUMBER
                && FakeActivity.EXTRAS_DEVICE_SERIAL.equals(d.serial), 5000);
        return menu;
    }

    /**
     * Reads n bins from consecutive Keys starting at first, so a group's bins must be declared
     * next to each other.
     */
    static int[] counts(Bundle b, Keys first, int n) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            c[i] = b.getInt(StatActivity.Keys_String[first.ordinal() + i]);
        }
        return c;
    }

    @Test
    public void recordsAreTakenInOrderAndBinnedAtTheirBounds() {
        DeviceStandIn d = charger("00:11:22:33:44:66", true, true);
        d.voltType = 24;
        OptionActivity menu = (OptionActivity) tap(d);
        // The chain keeps only the next expected index of RECORD_LENGTH bytes; empty records are all 0 or all 0xFF.
        Database.Container = new ArrayList<>();
        // Index 1 is ignored because the chain expects index 0 first, and a 7-byte record at index
        // 0 is refused.
        StatActivity.CheckDataValid(new byte[8], 1);
        StatActivity.CheckDataValid(new byte[7], 0);
        assertEquals(0, Database.Container.size());
        StatActivity.CheckDataValid(new byte[8], 0);
        assertEquals(1, Database.Container.size());
        assertTrue(StatActivity.CheckRecordEmpty(new byte[8], 0));
        assertTrue(StatActivity.CheckRecordEmpty(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}, 0));
        // One byte that is not 0xFF makes the record non-empty.
        assertFalse(StatActivity.CheckRecordEmpty(new byte[]{-1, -1, -1, -1, -1, -1, -1, 0}, 0));

        // Raw volts 180/181 and 185/186 straddle 1.93 and 1.98 V per cell; 32, 49 and 65 quarter hours are 8, 12.25, 16.25 h.
        int[][] raw = {{31, 180}, {32, 181}, {49, 185}, {65, 186}, {64, 186}};
        Database.mLeRecordListAdapter = new ArrayList<>();
        for (int[] r : raw) {
            // Byte 1 carries the duration in quarter hours and byte 2 the raw volts, taken from
            // the pairs above.
            Database.mLeRecordListAdapter.add(new byte[]{0x0C, (byte) r[0], (byte) r[1], 0, 0, 0, 0, 1});
        }
        Bundle b = menu.BuildHystGraphs();
        // Raw volts 180 land in the low bin, 181 and 185 in the middle bin, and both 186s in the
        // high bin.
        assertArrayEquals(new int[]{1, 2, 2}, counts(b, Keys.VOLTAGE_BIN_0, 3));
        // Durations of 31 fall under 8 h, 32 opens the second bin, 49 and 64 share the third, and
        // 65 takes the last.
        assertArrayEquals(new int[]{1, 1, 2, 1}, counts(b, Keys.DURATION_BIN_0, 4));
        // All five records carry the same termination bytes, so every one falls in the last bin.
        assertArrayEquals(new int[]{0, 0, 0, 5}, counts(b, Keys.TERMINATION_BIN_0, 4));
        // With voltType 24, twelve cells times 1.93 V give 23.16, and twelve times 1.98 V give
        // 23.76.
        assertEquals("< 23.16", b.getString(StatActivity.Keys_String[Keys.VOLTAGE_TEXT_BIN_0.ordinal()]));
        assertEquals("> 23.76", b.getString(StatActivity.Keys_String[Keys.VOLTAGE_TEXT_BIN_2.ordinal()]));
    }

    @Test
    public void detailsCapAmpHoursSpellGapsFollowTheFirmwareAndSurviveAPause() {
        // The 255 in the first record is capped on screen as >250 replaced and >227 used.
        Activity menu = menuOf(chargerWith(new int[][]{{0x0C, 10, 190, 255, 2000}, {0x0C, 10, 190, 30, 560},
                {0x0C, 10, 190, 30, 499}, {0x0C, 10, 190, 30, 499}}));
        tapMenu(menu, 0, R.id.icon2);
        Activity details = next(menu, 1000);
        ListView list = (ListView) details.findViewById(R.id.cool_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 4, 60000));
        View first = row(details, R.id.cool_list, 0);
        assertEquals(">250 >227", text(first, R.id.ah_replaced) + " " + text(first, R.id.ah_used));
        // The gaps of the first three rows read 1d, 1h 1m and a dash.
        assertEquals("1d ", text(first, R.id.time_btw_charge));
        assertEquals("1h 1m", text(row(details, R.id.cool_list, 1), R.id.time_btw_charge));
        assertEquals("-", text(row(details, R.id.cool_list, 2), R.id.time_btw_charge));

        FakeActivity.EXTRAS_DEVICE_VERSION = 120;  // before 123 the stamp marks the end of the charge
        // Firmware 120 reads the stamp as the charge end, which in UTC is Jan 02, 2016 06:50AM.
        assertEquals("Jan 02, 2016 06:50AM", text(row(details, R.id.cool_list, 0), R.id.charge_start));
        FakeActivity.EXTRAS_DEVICE_VERSION = 145;  // firmware 145 shows the serial and its version instead
        first = row(details, R.id.cool_list, 0);
        // At version 145 the first row swaps its gap for the firmware label and its start time for
        // the serial.
        assertEquals("Firmware Version 1201.01.45", text(first, R.id.time_btw_charge_name) + " " + text(first, R.id.time_btw_charge));
        assertEquals("PCS1234567890", text(first, R.id.charge_start));

        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // A pause and resume followed by 3 s of idle must neither reload the list nor drop rows.
        host.callActivityOnPause(details);
        host.callActivityOnResume(details);
        Phone.idle(3000);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void pcsHeaderKeepsAFourteenCharacterSerialAndADeniedStorageExplains() throws Exception {
        DeviceStandIn d = chargerWith(new int[][]{{0x0C, 10, 190, 30, 499}});
        d.serial = "PCS12345678901";
        OptionActivity menu = (OptionActivity) menuOf(d);
        // Request code 2 with a denied storage permission brings up the explanation dialog.
        menu.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality limited", OptionMenuTest.title(ShadowDialog.getLatestDialog()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 4 exports the records and starts a chooser whose wrapped intent carries the file's
        // Uri.
        tapMenu(menu, 4, R.id.icon2);
        assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null, 60000));
        Uri uri = shadowOf(menu).getNextStartedActivity().<android.content.Intent>getParcelableExtra(android.content.Intent.EXTRA_INTENT)
                .getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The file is read directly from PersonData on external storage, named by the Uri's last
        // segment.
        byte[] b = Files.readAllBytes(new File(new File(Environment.getExternalStorageDirectory(), "PersonData"), uri.getLastPathSegment()).toPath());
        // Bytes 12 to 25 hold the 14-character serial in full.
        assertEquals("PCS12345678901", new String(b, 12, 14, "US-ASCII"));
        assertEquals("1 -1 -1", b[10] + " " + b[26] + " " + b[27]);
        // The 16-bit little-endian word at byte 62, added to the sum of bytes 0 to 61, must come
        // to 0 modulo 65536. So the word is the negated byte sum.
        int sum = (b[62] & 0xFF) | (b[63] & 0xFF) << 8;
        for (int i = 0; i < 62; i++) {
            sum += b[i] & 0xFF;
        }
        assertEquals(0, sum & 0xFFFF);
    }

    @Test
    public void promptsRefuseWrongDigitsAndWrongPasscodesAndOfferNoFirmwareToACurrentCharger() {
        DeviceStandIn d = chargerWith(new int[0][]);
        Activity menu = menuOf(d);
        // Menu item 2 runs the lock prompts: a name, a confirmation and a passcode. Here the lock
        // is refused with the serial toast, and config stays 0.
        tapMenu(menu, 2, R.id.icon1);
        answer("Boat");
        answer(null);
        answer("0000");
        assertEquals("Unable to lock device, serial number missing or mismatch", ShadowToast.getTextOfLatestToast());
        assertEquals(0, d.config);

        Database.INIT_FLAG = false;
        // With INIT_FLAG cleared, opening item 5 raises no new dialog; the latest dialog stays the
        // same object.
        Dialog before = ShadowDialog.getLatestDialog();
        tapMenu(menu, 5, R.id.icon1);
        Activity update = next(menu, 1000);
        assertSame(before, ShadowDialog.getLatestDialog());
        // A long click on the construction view opens the passcode dialog.
        update.findViewById(R.id.construction).performLongClick();
        Dialog passcode = ShadowDialog.getLatestDialog();
        Screens.find(passcode.getWindow().getDecorView(), EditText.class, null).setText("1988");
        ((android.support.v7.app.AlertDialog) passcode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the wrong passcode the version list stays hidden and no firmware version is
        // offered.
        Phone.idle(100);
        assertEquals("Incorrect passcode...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, update.findViewById(R.id.listView1).getVisibility());
        assertEquals(0, d.offeredVersion);
    }
}
