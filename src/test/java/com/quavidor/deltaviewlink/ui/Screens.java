/*
 * Static helpers for reading and operating what a screen or dialog shows. texts flattens the
 * visible TextViews into one '|'-separated string. find walks the view tree depth first and
 * returns the first visible match. press, type and answer act on the button or field found that
 * way, and press and answer idle the Phone afterwards. settle waits for background work in real
 * time.
 */
package com.quavidor.deltaviewlink.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavidor.deltaviewlink.stubs.Phone;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Reads and clicks what a screen or dialog shows. */
final class Screens {
    private Screens() {
    }

    /** The texts of every visible TextView under the view, each followed by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, so hidden branches add nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their texts are included.
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The visible view of this type (and this text, unless null) under root. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text check casts to TextView, so a non-null text only works when type is a TextView
        // type.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Children are searched in order, depth first, and the first match wins.
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void press(android.app.Activity screen, String text) {
        Button b = find(screen.getWindow().getDecorView(), Button.class, text);
        if (b == null) {
            // The error lists every visible text on the screen, to show what was there instead.
            throw new AssertionError("no button " + text + " in " + texts(screen.getWindow().getDecorView()));
        }
        b.performClick();
        Phone.idle(100);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** Types into the dialog's text field. */
    static void type(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class, null).setText(text);
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the latest dialog, platform or support. */
    static void answer(int which) {
        Dialog d = dialog();
        // Platform and support AlertDialog are separate classes with their own getButton, hence
        // the two casts; any other Dialog type fails the cast.
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        b.performClick();
        Phone.idle(100);
    }

    /** Lets background tasks finish in real time without moving the main looper's clock. */
    static boolean settle(BooleanSupplier condition) {
        // Runs up to 500 rounds of 20 ms (about 10 s). Each round runs the pending main-looper
        // tasks, then sleeps so background threads get real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false.
                return false;
            }
        }
        // A last idle delivers what the final round posted before the condition is read once more.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
