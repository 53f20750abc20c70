package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

import com.quavidor.deltaviewlink.R;

import java.util.Map;

/**
 * Splash screen shown at start-up before handing over to {@link MainActivity}.
 */
public class ScreenSplasher extends Activity {
    /**
     * Number of milliseconds the splash screen stays up before launching the main activity.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 4000;

    Handler mHandler = new Handler();
    Runnable mLaunchTask_0;
    Runnable mLaunchTask_1;
    public static  int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);    //remove title bar
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_splasher);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The file name comes from a string resource, so every key read or rewritten below lives
        // in that one file.
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_package_name), MODE_PRIVATE);
        String Virgin_Indicator = sharedPref.getString("Virgin_Indicator", "VIRGIN");
        String init_key = sharedPref.getString("com.quavidor.init_key_2", "com.quavidor.init_val");

        // INIT_FLAG is true when the key is absent or still holds its default value.
        Database.INIT_FLAG = init_key.equals("com.quavidor.init_val");

        mLaunchTask_0 = new Runnable() {
            @Override
            public void run() {
                // Clearing FIRST_FLAG sends any later onCreate in this process down the
                // immediate-launch branch instead of waiting again.
                Database.FIRST_FLAG = false;    //Turn this shit off.
                Intent jt = new Intent(getApplicationContext(), MainActivity.class);
                jt.putExtra("ClassName", 0);
                startActivityForResult(jt, 7);
                finish();       //we must be sure to do this.
            }
        };

        mLaunchTask_1 = new Runnable() {
            @Override
            public void run() {
                Database.FIRST_FLAG = false;    //Turn this shit off.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();       //we must be sure to do this.
            }
        };

        // On first start the main activity is launched after a delay; otherwise it is launched at once.
        if (Database.FIRST_FLAG) {
            // Both tasks wait the same 4000 ms. They differ only in the ClassName extra and in
            // starting MainActivity for a result with request code 7.
            if (Virgin_Indicator.equals("VIRGIN"))
                mHandler.postDelayed(mLaunchTask_0, AUTO_HIDE_DELAY_MILLIS);
            else
                mHandler.postDelayed(mLaunchTask_1, AUTO_HIDE_DELAY_MILLIS);

            String Recover_Indicator = sharedPref.getString("Recover_Indicator", "NON_RECOVERED");
            Map<String, ?> keys = sharedPref.getAll();

            if (Recover_Indicator.equals("NON_RECOVERED")) { //Re-scramble every stored value once, then mark the file as recovered
                SharedPreferences.Editor edit_commit = sharedPref.edit();
                // Each value, whatever its stored type, is rewritten as a String of exactly eight
                // characters, since Recover_Scramble always returns output as long as its key.
                for (Map.Entry<String, ?> entry_f : keys.entrySet()) {
                    String Scrambled = Database.Scramble(Recover_Scramble(entry_f.getValue().toString()));
                    edit_commit.putString(entry_f.getKey(), Scrambled);
                    edit_commit.apply();
                }
                edit_commit.putString("Recover_Indicator", "RECOVERED");
                // commit() writes synchronously, so RECOVERED is stored before the delayed launch
                // runs, and this pass never repeats for the same file.
                edit_commit.commit();  //Write it down.
            }
        } else {
            // FIRST_FLAG is already cleared, so there is no delay and MainActivity starts at once.
            if (Virgin_Indicator.equals("VIRGIN")) {
                Intent jt = new Intent(getApplicationContext(), MainActivity.class);
                jt.putExtra("ClassName", 0);
                startActivityForResult(jt, 7);
                finish();
            } else {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();       //We must be sure to do this.
            }
        }
    }

    //XORs the first 8 characters of the input with the key; positions past the input's end take the key byte alone
    String Recover_Scramble(String _is) {

        String _key = "s_D8@w6#";
        StringBuilder forward_b = new StringBuilder();

        byte[] is = new byte[_key.length()];
        byte is_byte, key_byte;

        //1. Iterate in key.
        for (int i = 0; i < _key.length(); i++) {
            if (i < _is.length()) {
                // A char above 0xFF keeps only its low byte. The & 0xFF changes nothing once the
                // result is cast back to byte.
                is_byte = (byte) ((byte) _is.charAt(i) & 0xFF);     //Signed & Unsigned same symmetric operation
                key_byte = (byte) ((byte) _key.charAt(i) & 0xFF);   //Signed & Unsigned same symmetric operation
                is[i] = (byte) ((is_byte ^ key_byte) & 0xFF);
            } else { //For reproducability sake we let un-needed XOR events still happen so index straddle does not change output
                key_byte = (byte) ((byte) _key.charAt(i) & 0xFF);   //Signed & Unsigned same symmetric operation
                is[i] = (byte) ((key_byte) & 0xFF);
            }
        }

        for (int j = 0; j < is.length; j++) {
            // Casting a negative byte to char sign-extends: byte 0x9A becomes char 0xFF9A, not
            // 0x009A.
            forward_b.append((char) is[j]);
        }
        return forward_b.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Cancel both pending launches so MainActivity does not open after the user backs out of
        // the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.removeCallbacks(mLaunchTask_1);
            mHandler.removeCallbacks(mLaunchTask_0);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash recreated during the delay posts its own launch, so this one's is cancelled.
        mHandler.removeCallbacks(mLaunchTask_1);
        mHandler.removeCallbacks(mLaunchTask_0);
    }
}
