package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * State shared by the screens: the record lists of the connected device, the start-up flags and
 * the constants of the link.
 */
public class Database {
    // Raw records as read from the device, and the non-empty ones the lists show.
    static ArrayList<byte[]> Container = new ArrayList<byte[]>();
    static ArrayList<byte[]> mLeRecordListAdapter = new ArrayList<byte[]>();
    // The same pair for the DeltaView screens.
    static ArrayList<byte[]> DVContainer = new ArrayList<byte[]>();
    static ArrayList<byte[]> mDVLeRecordListAdapter = new ArrayList<byte[]>();

    // Set by ScreenSplasher while the first-run key still holds its default value.
    static boolean INIT_FLAG;
    // Only the first start of the process waits on the splash screen.
    static boolean FIRST_FLAG = true;

    // Delay before a screen that was left disconnects the device.
    static final int DISCONNECT_TIME_MS = 5000;

    // Result code of a screen whose device is no longer connected.
    static int RESULT_UNCONNECTED() {
        return Activity.RESULT_FIRST_USER;
    }

    // Posts a screen's polling runnable when its reconnect thread ends. The post is made on the
    // main thread and only while the screen is resumed, in place of any run already pending, so a
    // thread that ends after onPause starts no polling off screen and one that ends after
    // onResume adds no second chain.
    static void repost(final AppCompatActivity screen, final Handler handler, final Runnable runnable,
                       final long delayMs) {
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screen.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, delayMs);
                }
            }
        });
    }

    // The two halves of a cycle record.
    enum RecordReadMode {
        RecordLow,
        RecordHigh
    }

    //XORs every character of the input with the key, cycled; the output is as long as the input
    static String Scramble(String _is) {
        String _key = "Qv7%k2Z!";
        StringBuilder forward_b = new StringBuilder();

        for (int i = 0; i < _is.length(); i++) {
            forward_b.append((char) (_is.charAt(i) ^ _key.charAt(i % _key.length())));
        }
        return forward_b.toString();
    }
}
