package com.quavidor.deltaviewlink.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its users do, from the launcher, and taps stand-in devices in its list. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected MainActivity main;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void freshProcess() {
        Database.FIRST_FLAG = true;
        Database.INIT_FLAG = false;
        MainActivity.mConnected = false;
        MainActivity.hasNew = false;
        BluetoothLeService.mStatus = 0;
        Phone.prepare();
    }

    /** Launcher, the splash screen's 4 s, then the device list. */
    protected MainActivity startApp() {
        Phone.launch();
        Phone.idle(4000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        return main;
    }

    /** Leaves the device's screen with Back; the device list comes back to the front. */
    protected void backToList(Activity screen) {
        screen.onBackPressed();
        mainController.pause().resume();
        Phone.idle(100);
    }

    /** Shows the device to the scan, taps its row and opens the screen the app asks for. */
    protected Activity tap(DeviceStandIn device) {
        if (main == null) {
            startApp();
        }
        device.advertise();
        Phone.idle(100);
        ListView list = (ListView) main.findViewById(R.id.device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView address = (TextView) list.getChildAt(i).findViewById(android.R.id.text2);
            if (address.getText().toString().equals(device.device.getAddress())) {
                list.performItemClick(list.getChildAt(i), i, i);
                Activity screen = Phone.startNext();
                Phone.idle(500);
                return screen;
            }
        }
        throw new AssertionError("device not listed: " + device.device.getAddress());
    }

    /** Idles the main looper in small steps until the condition holds or the time is up. */
    protected static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            Phone.idle(100);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    protected static DeviceStandIn charger(String address, boolean streamed, boolean serialized) {
        DeviceStandIn d = new DeviceStandIn(DeviceStandIn.CHARGER, address, "Charger");
        d.streamed = streamed;
        d.serialized = serialized;
        d.version = 367;
        d.productId = 1201;
        d.versionWord = 3 << 8 | 67;
        d.serial = "PCS1234567890";
        return d;
    }
}
