/*
 * Builds the rows of a six-row option list, each row holding two buttons with captions whose text
 * and background drawables depend on the row position. The Enabled flag given to the constructor
 * chooses between two drawable sets for several buttons. Flash and Flash_Inid, changed through
 * EnableFlashButton, DisableFlashButton and ToggleButton, choose the left button of the last row.
 * getView reads these fields each time it builds a row, so a change appears only when the list
 * asks for rows again.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;

/**
 * The string array given to the constructor only sets how many rows the list has. getView never
 * reads those items and sets its own captions by position.
 */
public class OptionsList extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * When true, the left buttons of rows 0 to 2, the right button of row 0 and the email button
     * of row 4 get their plain drawables. When false, they get the variants whose names end in
     * highlight_x.
     */
    boolean Enabled = false;
    /**
     * When false, the left button of row 5 uses the messages drawable and Flash_Inid is ignored.
     */
    boolean Flash = false;
    /**
     * Read only while Flash is true, to choose between the highlight and basic message drawables
     * for row 5. ToggleButton flips it.
     */
    boolean Flash_Inid = false;
    static boolean CONNECTED = false;

    public OptionsList(Activity context, String[] params, boolean x) {
        super(context, R.layout.listitem_param, params);
        this.context = context;
        this.Enabled = x;
    }

    /**
     * A new row is inflated on every call and the recycled view passed in is not reused, so each
     * row reflects the flag values at the moment it is built.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater layoutInflater = context.getLayoutInflater();
        // With a null root the attachToRoot argument has no effect, and the row comes back
        // unattached for the list to add.
        View rowView = layoutInflater.inflate(R.layout.listitem_icon, null, true);

        LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.iconlayout2);

        TextView txtTitle1 = (TextView) rowView.findViewById(R.id.text1);
        TextView txtTitle2 = (TextView) rowView.findViewById(R.id.text2);

        Button mLeftButton = (Button) rowView.findViewById(R.id.icon1);
        Button mRightButton = (Button) rowView.findViewById(R.id.icon2);

        // Positions above 5 match no case and keep the text and backgrounds defined in the
        // listitem_icon layout.
        switch (position) {
            case 0:
                txtTitle1.setText("Summary");
                txtTitle2.setText("Details");
                if (Enabled) {
                    mLeftButton.setBackgroundResource(R.drawable.stat);
                    mRightButton.setBackgroundResource(R.drawable.detail);
                } else {
                    mLeftButton.setBackgroundResource(R.drawable.summary_highlight_x);
                    mRightButton.setBackgroundResource(R.drawable.detail_highlight_x);
                }
                break;
            case 1:
                txtTitle1.setText("Real-Time");
                txtTitle2.setText("Devices");
                if (Enabled) {
                    mLeftButton.setBackgroundResource(R.drawable.real);
                } else {
                    mLeftButton.setBackgroundResource(R.drawable.realtime_highlight_x);
                }
                // The Devices button has one drawable whether or not Enabled is set, as do both
                // buttons of row 3 and the Setup Video button.
                mRightButton.setBackgroundResource(R.drawable.devices);
                break;
            case 2:
                txtTitle1.setText("Rename");
                txtTitle2.setText("App Tutorial");
                if (Enabled) {
                    mLeftButton.setBackgroundResource(R.drawable.rename);
                } else {
                    mLeftButton.setBackgroundResource(R.drawable.rename_highlight_x);
                }
                mRightButton.setBackgroundResource(R.drawable.apptutorial_2);
                break;
            case 3:
                txtTitle1.setText("FAQ");
                txtTitle2.setText("Definitions");
                mLeftButton.setBackgroundResource(R.drawable.faq);
                mRightButton.setBackgroundResource(R.drawable.ownersmanual_2);
                break;
            case 4:
                txtTitle1.setText("Setup Video");
                txtTitle2.setText("Email DeltaView");
                mLeftButton.setBackgroundResource(R.drawable.play);
                if (Enabled) {
                    mRightButton.setBackgroundResource(R.drawable.email);
                } else {
                    mRightButton.setBackgroundResource(R.drawable.email_highlight_x);
                }
                break;
            case 5:
                txtTitle2.setText("Tech Support");
                mRightButton.setBackgroundResource(R.drawable.phone);
                txtTitle1.setText("Message/Updates");
                // Example: after EnableFlashButton, each ToggleButton call switches the left
                // drawable between message_updates_highlight and message_updates_basic on the next
                // redraw. DisableFlashButton brings back messages and leaves Flash_Inid as it was.
                if (Flash) {
                    if (Flash_Inid) {
                        mLeftButton.setBackgroundResource(R.drawable.message_updates_highlight);
                    } else {
                        mLeftButton.setBackgroundResource(R.drawable.message_updates_basic);
                    }
                } else {
                    mLeftButton.setBackgroundResource(R.drawable.messages);
                }
                break;
        }
        if (!CONNECTED) {
        }

        return rowView;
    }

    /**
     * Has no visible effect unless Flash is true, and shows only when getView next runs.
     */
    void ToggleButton() {
        Flash_Inid = !Flash_Inid;
    }

    void EnableFlashButton() {
        Flash = true;
    }

    void DisableFlashButton() {
        Flash = false;
    }

}
