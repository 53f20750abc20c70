/*
 * Covers the path from launch to a connected device screen. The splash hands over to MainActivity
 * once, and the scan lists each advertising DeviceStandIn once. A tap connects, fills the static
 * FakeActivity and RealTimeActivity extras, writes the charger clock and opens the screen that
 * matches the device's kind and flags.
 */
package com.quavidor.deltaviewlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start, scan and connect. */
public class StartAndDevicesTest extends AppHarness {

    @Test
    public void splashHandsOverToTheDeviceListAfterFourSeconds() {
        Activity splash = Phone.launch();
        assertTrue(splash instanceof ScreenSplasher);
        // Turned during the wait, the splash waits again and hands over once.
        Phone.idle(2000);
        Phone.lifecycleOf(splash).recreate();
        // 2000 + 3900 ms is past four seconds from launch, yet nothing starts, because the
        // recreated splash counts from its own start. 200 ms more passes four seconds after the
        // recreate.
        Phone.idle(3900);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Phone.idle(200);
        assertTrue(Phone.startNext() instanceof MainActivity);
        // The first instance's timer adds no second start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void scanListsEachAdvertisingDeviceOnce() {
        startApp();
        DeviceStandIn charger = charger("00:11:22:33:44:01", true, true);
        DeviceStandIn gauge = new DeviceStandIn(DeviceStandIn.LED, "00:11:22:33:44:02", "Gauge");
        charger.advertise();
        gauge.advertise();
        // The charger advertises twice, but the list still has two rows.
        charger.advertise();
        Phone.idle(100);
        ListView list = (ListView) main.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        // In each row, text1 holds the advertised name and text2 the address.
        assertEquals("Charger", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:11:22:33:44:02", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void tapFillsTheExtrasConnectsSyncsTheClockAndOpensTheScreenOfItsKind() {
        DeviceStandIn charger = charger("00:11:22:33:44:01", true, true);
        charger.records.add(new byte[8]);
        // Config bits 0 and 1 are set, and they come back as EXTRAS_DEVICE_LOCKED and
        // EXTRAS_DEVICE_REV_M.
        charger.config = 0x03;
        Activity screen = tap(charger);
        assertTrue(screen instanceof OptionActivity);
        assertTrue(MainActivity.mConnected);
        assertEquals(367, FakeActivity.EXTRAS_DEVICE_VERSION);
        assertEquals(1201, RealTimeActivity.EXTRAS_DEVICE_PRODUCTID);
        // One record was added, so the record number is 1.
        assertEquals(1, FakeActivity.EXTRAS_DEVICE_RECORD_NUM);
        assertEquals(12, FakeActivity.EXTRAS_DEVICE_VOLT_TYPE);
        assertEquals("00:11:22:33:44:01", FakeActivity.EXTRAS_DEVICE_ADDRESS);
        assertTrue(charger.clock > 0);
        // the screen asks for the lock and Rev M bits before the link is up; the request waits for it
        assertTrue(FakeActivity.EXTRAS_DEVICE_LOCKED && RealTimeActivity.EXTRAS_DEVICE_REV_M);

        backToList(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachKindOfDeviceOpensItsOwnScreen() {
        startApp();
        // The charger flag pairs give (true, false) → DeltaViewActivity, (false, true) →
        // ActivateActivity and (false, false) → RealTimeActivity. Both LED kinds open
        // LEDDispActivity.
        DeviceStandIn[] devices = {charger("00:11:22:33:44:11", true, false), charger("00:11:22:33:44:12", false, true),
                charger("00:11:22:33:44:13", false, false), new DeviceStandIn(DeviceStandIn.LED, "00:11:22:33:44:14", "Gauge"),
                new DeviceStandIn(DeviceStandIn.LED_18080, "00:11:22:33:44:15", "Gauge")};
        Class<?>[] screens = {DeltaViewActivity.class, ActivateActivity.class, RealTimeActivity.class,
                LEDDispActivity.class, LEDDispActivity.class};
        for (int i = 0; i < devices.length; i++) {
            Activity screen = tap(devices[i]);
            assertEquals(screens[i], screen.getClass());
            // Returns to the list so the next device can be tapped from MainActivity.
            backToList(screen);
        }
    }
}
