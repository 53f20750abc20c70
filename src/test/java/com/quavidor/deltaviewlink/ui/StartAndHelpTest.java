/*
 * Checks what the start reads and rewrites in the app's shared preferences, and what the help
 * pages under the info menu do with no charger connected. The first test seeds the preferences and
 * launches the splash. It then checks the first-run flag, the re-keyed value and the recovery
 * marker, and launches a second time. The other tests open InfoActivity from MainActivity's menu
 * and tap its rows, reading toasts, browser and call intents, permission requests and dialogs.
 */
package com.quavidor.deltaviewlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavidor.deltaviewlink.R;
import com.quavidor.deltaviewlink.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start's stored settings and the help pages without a charger. */
public class StartAndHelpTest extends AppHarness {
    /**
     * The toast shown by each entry that needs a charger.
     */
    private static final String NEEDS_CHARGER = "You will be able to access this feature once you connect to an unlocked Eagle Charger";

    /**
     * The app's preferences file, read and written directly so the test can seed and check it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.quavidor.deltaviewlink", 0);
    }

    /**
     * Removes and returns the application's next start request, or null if there is none.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void splashReadsTheFirstRunFlagRewritesTheValuesOnceAndBackCancelsTheHandOver() {
        // Clears the file, then stores the first-run value under the init key and a two-character
        // value under "name".
        prefs().edit().clear().putString("com.quavidor.init_key_2", "com.quavidor.init_val").putString("name", "ab").commit();
        Activity splash = Phone.launch();
        // The init value marks a first run, so the splash sets INIT_FLAG.
        assertTrue(Database.INIT_FLAG);
        // Old scheme undone (each char XOR "s_D8@w6#", key bytes past the end), new one applied (XOR "Qv7%k2Z!").
        String oldKey = "s_D8@w6#", newKey = "Qv7%k2Z!", in = "ab";
        StringBuilder expected = new StringBuilder();
        // The input is padded to 8 chars with 0, so positions 2 to 7 hold oldKey[i] ^ newKey[i]
        // alone.
        for (int i = 0; i < 8; i++) {
            expected.append((char) ((i < in.length() ? in.charAt(i) : 0) ^ oldKey.charAt(i) ^ newKey.charAt(i)));
        }
        assertEquals(expected.toString(), prefs().getString("name", null));
        // This marker records that the rewrite is done, which keeps the second launch from
        // rewriting again.
        assertEquals("RECOVERED", prefs().getString("Recover_Indicator", null));

        // Back on the splash: no hand-over, even after the 4 s.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idles 5 s, past the 4 s hand-over, to show that Back cancelled it rather than delayed
        // it.
        Phone.idle(5000);
        assertTrue(splash.isFinishing());
        assertNull(next());

        // A later start finds the file recovered and rewrites nothing; the rewritten key no longer holds the default.
        Phone.launch();
        assertFalse(Database.INIT_FLAG);
        assertEquals(expected.toString(), prefs().getString("name", null));
        // 4100 ms passes the hand-over time, which this time does start the next screen.
        Phone.idle(4100);
        assertNotNull(next());
    }

    private static View row(ListView list, int position, int button) {
        // Scrolls to the row and returns one of its icon views; the child index is counted from
        // the first visible position.
        list.setSelection(position);
        Phone.idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(button);
    }


    @Test
    public void infoMenuOffersTheHelpPagesWithoutACharger() {
        startApp();
        // Set by hand so that the App Tutorial tap below can be seen clearing it.
        Database.INIT_FLAG = true;
        shadowOf(main).clickMenuItem(R.id.action_info);
        Activity info = Phone.startNext();
        assertTrue(info instanceof InfoActivity);
        ListView list = (ListView) info.findViewById(R.id.list_icon);

        // Entries that need a charger: Summary, Details, Real-Time, Rename, Email DeltaView.
        int[][] locked = {{0, R.id.icon1}, {0, R.id.icon2}, {1, R.id.icon1}, {2, R.id.icon1}, {4, R.id.icon2}};
        for (int[] entry : locked) {
            // Reset so that each check reads this tap's toast and not an earlier one.
            ShadowToast.reset();
            row(list, entry[0], entry[1]).performClick();
            assertEquals(NEEDS_CHARGER, ShadowToast.getTextOfLatestToast());
        }
        // FAQ, Setup Video and App Tutorial open the browser; the tutorial clears the first-run flag.
        int[][] pages = {{3, R.id.icon1}, {4, R.id.icon1}, {2, R.id.icon2}};
        String[] urls = {"http://www.charger-maker.example/support/faq-troubleshooting/",
                "https://www.youtube.com/watch?v=hAVauVDhFgk", "https://example.com/deltaview-link/tutorial"};
        for (int i = 0; i < pages.length; i++) {
            // Each tap starts an ACTION_VIEW intent at its page; next() takes it off the queue so
            // the following tap's intent is the one read.
            row(list, pages[i][0], pages[i][1]).performClick();
            Intent browser = next();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(urls[i], browser.getDataString());
        }
        // The tutorial tap has cleared INIT_FLAG and stored the non-first-run value.
        assertFalse(Database.INIT_FLAG);
        assertEquals("com.quavidor.non_init_val", prefs().getString("com.quavidor.init_key_2", null));

        // Definitions starts AgreeActivity, even without a charger.
        row(list, 3, R.id.icon2).performClick();
        assertEquals(AgreeActivity.class.getName(), next().getComponent().getClassName());

        // Tech Support asks first; without CALL_PHONE it requests it, with it it dials.
        row(list, 5, R.id.icon2).performClick();
        // Without CALL_PHONE, confirming the dialog only requests the permission and starts no
        // call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(next().getAction()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, confirming the same dialog starts ACTION_CALL with the
        // support number.
        row(list, 5, R.id.icon2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1-800-555-0100", call.getDataString());
    }

    @Test
    public void messagesShowTheWelcomeOnFirstRunAndThePreviewBehindThePasscode() {
        startApp();
        shadowOf(main).clickMenuItem(R.id.action_info);
        Activity info = Phone.startNext();
        // Set after the info screen opens, so the messages screen starts as a first run and shows
        // the welcome.
        Database.INIT_FLAG = true;
        row((ListView) info.findViewById(R.id.list_icon), 5, R.id.icon1).performClick();
        Activity messages = Phone.startNext();
        assertTrue(messages instanceof MessageActivity);

        android.support.v7.app.AlertDialog welcome = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        welcome.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        // The welcome's positive button cleared the flag and opened the tutorial page.
        assertFalse(Database.INIT_FLAG);
        assertEquals("https://example.com/deltaview-link/tutorial", next().getDataString());

        View preview = messages.findViewById(R.id.listView1);
        // The wrong code 1234 comes first: it shows a toast and the preview stays hidden. 1989
        // then shows the preview and hides the construction layout.
        String[] codes = {"1234", "1989"};
        for (String code : codes) {
            messages.findViewById(R.id.construction).performLongClick();
            android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            Screens.find(ask.getWindow().getDecorView(), EditText.class, null).setText(code);
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.idle(100);
            if (code.equals("1234")) {
                assertEquals("Incorrect passcode...", ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, preview.getVisibility());
            }
        }
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.constr_layout).getVisibility());
    }
}
