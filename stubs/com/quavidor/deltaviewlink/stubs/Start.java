/*
 * `main` runs the single test through JUnit, prints any failure traces and exits with 0 or 1. The
 * test calls `Phone.prepare` before anything else, and it idles the main looper so posted work
 * runs before the list rows are read.
 */
package com.quavidor.deltaviewlink.stubs;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * STARTS THE APP, not a test: places a stand-in charger and LED gauge, launches the launcher
 * activity, lets the splash screen's 4 s pass and prints the device list that then shows.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Phone.prepare();
        DeviceStandIn charger = new DeviceStandIn(DeviceStandIn.CHARGER, "00:11:22:33:44:01", "Charger 12V");
        charger.streamed = charger.serialized = true;
        charger.version = 367;
        DeviceStandIn gauge = new DeviceStandIn(DeviceStandIn.LED, "00:11:22:33:44:02", "LED Gauge");

        Activity splash = Phone.launch();
        System.out.println("Showing: " + splash.getClass().getSimpleName());
        Phone.idle(4000);
        Activity main = Phone.startNext();
        charger.advertise();
        gauge.advertise();
        Phone.idle(100);

        System.out.println("Showing: " + main.getClass().getSimpleName() + ", devices found:");
        ListView list = (ListView) main.findViewById(com.quavidor.deltaviewlink.R.id.device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            TextView address = (TextView) list.getChildAt(i).findViewById(android.R.id.text2);
            System.out.println("  " + name.getText() + "  " + address.getText());
        }
    }
}
