package com.quavidor.deltaviewlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The link watchdog on the Real-Time screen, and the rules of the status values it shows. */
public class LinkAndStatusTest extends AppHarness {

    /**
     * Reads one field of a visible list row, so it needs that row to be laid out already.
     */
    private static String shown(Activity screen, int row, int field) {
        ListView list = (ListView) screen.findViewById(R.id.cool);
        return ((TextView) list.getChildAt(row).findViewById(field)).getText().toString();
    }

    @Test
    public void watchdogMarksTheLostLinkReconnectsAndDisconnectsOnlyOnceTheAppIsLeft() {
        DeviceStandIn charger = charger("00:11:22:33:44:21", false, false);
        Activity screen = tap(charger);
        assertTrue(screen instanceof RealTimeActivity);
        assertTrue(waitFor(() -> StatusCustomList.CONNECTED, 3000));

        // Resetting here lets the toast check below see only toasts raised after the drop.
        ShadowToast.reset();
        charger.dropLink();
        assertTrue(waitFor(() -> !StatusCustomList.CONNECTED, 2000));
        ListView list = (ListView) screen.findViewById(R.id.cool);
        // Once the link is down, row 2 falls back to dashes for serial, product ID and version.
        assertEquals("Serial Number:|---|Product ID#:|---|Version:|---|||", Screens.texts(list.getAdapter().getView(2, null, list)));
        // A reconnect attempt that ends while the screen is paused starts no polling off screen.
        Phone.lifecycleOf(screen).pause();
        // Allows up to 300000 ms for the reconnect attempts to give up while the screen is paused.
        assertTrue(waitFor(() -> "Reconnection failed, retry later...".equals(ShadowToast.getTextOfLatestToast()), 300000));
        charger.inRange = true;
        charger.voltCv = 1234;
        // The charger is back in range, yet no connection is made during a minute while the screen
        // stays paused.
        assertFalse(waitFor(() -> StatusCustomList.CONNECTED, 60000));
        Phone.lifecycleOf(screen).resume();
        // Resuming restarts the link, and 1234 centivolts show as 12.34 V.
        assertTrue(waitFor(() -> StatusCustomList.CONNECTED && "12.34 V".equals(shown(screen, 1, R.id.param_value2)), 300000));

        // Leaving and coming back in time keeps the link; staying away drops it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Idling one second short of DISCONNECT_TIME_MS, then resuming, keeps the link, so the
        // state stays 2.
        Phone.idle(Database.DISCONNECT_TIME_MS - 1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        Phone.idle(Database.DISCONNECT_TIME_MS);
        assertEquals(2, MainActivity.mBluetoothLeService.mConnectionState);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Idling 100 ms past the limit drops the service to state 0 and clears mConnected.
        Phone.idle(Database.DISCONNECT_TIME_MS + 100);
        assertEquals(0, MainActivity.mBluetoothLeService.mConnectionState);
        assertTrue(!MainActivity.mConnected);
    }

    @Test
    public void statusShowsStageAndFaultNamesAcBandsAndTheSignalIcon() {
        DeviceStandIn charger = charger("00:11:22:33:44:22", false, false);
        charger.config = 0x02;  // Rev M: the AC voltage gets a band
        Activity screen = tap(charger);
        // Reads the config so the Rev M flag is set before the AC bands are checked.
        MainActivity.GetDeviceMiscConfig();
        assertTrue(waitFor(() -> FakeActivity.EXTRAS_DEVICE_REV_M, 1000));

        // State 0 has no stage name and shows the dashed placeholder with a trailing space.
        int[] states = {2, 5, 0x46, 0x64, 0};
        String[] stages = {"Bulk", "Float", "Fault-OverTime", "Finish-OverTemp", "---- "};
        for (int i = 0; i < states.length; i++) {
            charger.state = states[i];
            String stage = stages[i];
            assertTrue(stage, waitFor(() -> stage.equals(shown(screen, 1, R.id.param_value4)), 5000));
        }
        // A charge that restarts while connected shows its own start time.
        charger.state = 2;
        // At 90 minutes charging a start time appears. Setting 0 clears it to dashes, and setting
        // 1 brings back a start time that differs from the first one.
        charger.minutesCharging = 90;
        assertTrue(waitFor(() -> !"---".equals(shown(screen, 1, R.id.param_value1)), 5000));
        String firstStart = shown(screen, 1, R.id.param_value1);
        charger.minutesCharging = 0;
        assertTrue(waitFor(() -> "---".equals(shown(screen, 1, R.id.param_value1)), 5000));
        charger.minutesCharging = 1;
        assertTrue(waitFor(() -> !"---".equals(shown(screen, 1, R.id.param_value1)), 5000));
        assertNotEquals(firstStart, shown(screen, 1, R.id.param_value1));
        // Raw AC readings scale by 6.6811 * 2 / 1000 * 125 / 122 volts: 70 V, 100.0 V, 100.01 V, 139.99 V, 140.01 V.
        int[] raw = {5113, 7304, 7305, 10226, 10227};
        // 70 V shows dashes, readings up to 100.0 V are Low, 100.01 to 139.99 V are Normal, and
        // 140.01 V is High.
        String[] bands = {"---", "Low", "Normal", "Normal", "High"};
        for (int i = 0; i < raw.length; i++) {
            charger.acRaw = raw[i];
            String band = bands[i];
            assertTrue(band + " " + raw[i], waitFor(() -> band.equals(shown(screen, 1, R.id.param_value7)), 5000));
        }

        // Each RSSI value rebuilds the options menu. -40 and -50 both give rssi5, and each lower
        // step shows one bar less, down to rssi1 at -110.
        int[] rssi = {-40, -50, -63, -76, -90, -110};
        int[] icons = {R.drawable.rssi5, R.drawable.rssi5, R.drawable.rssi4, R.drawable.rssi3, R.drawable.rssi2, R.drawable.rssi1};
        for (int i = 0; i < rssi.length; i++) {
            BluetoothLeService.RSSI = rssi[i];
            Menu menu = new PopupMenu(screen, screen.findViewById(R.id.cool)).getMenu();
            screen.onCreateOptionsMenu(menu);
            assertEquals("RSSI " + rssi[i], icons[i], shadowOf(menu.findItem(R.id.action_settings).getIcon()).getCreatedFromResId());
        }
    }
}
