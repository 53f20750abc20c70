/*
 * Lists charger and app term definitions taken from string resources, with a menu for choosing
 * small, medium or large text. The chosen size index is saved in SharedPreferences under FONT_KEY
 * and read back in onCreate. Both the menu check mark and the adapter's row text sizes come from
 * this index. Pause and resume start and cancel StatActivity's shared disconnect delay.
 */
package com.quavidor.deltaviewlink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.deltaviewlink.R;

import java.util.ArrayList;

public class AgreeActivity extends AppCompatActivity {
	CustomAdapter adapter;
	SharedPreferences sharedPref;
	/**
	 * Index into FONT_SIZE_ARRAY and into the menu items; it stays 0 (small, 12 sp) unless a valid
	 * saved choice is loaded.
	 */
	int mfontSize = 0;
	final String FONT_KEY = "definition.fontsize";
	/**
	 * Text sizes in sp, in the same order as font_size small, med and large.
	 */
	final int[] FONT_SIZE_ARRAY = { 12, 18, 24 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);
		adapter = new CustomAdapter();
		ListView lV = (ListView) findViewById(R.id.listView1);
		lV.setAdapter(adapter);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("Definitions");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		sharedPref = getSharedPreferences(
				getResources().getString(R.string.app_package_name),
				Context.MODE_PRIVATE);
		// The default is the size sentinel, which fails the range check, so a missing or
		// out-of-range value leaves the small size. Example: saved 2 gives 24 sp; saved 3 or 7
		// gives 12 sp.
		int tempfontSize = sharedPref.getInt(FONT_KEY, font_size.size.ordinal());
		if (tempfontSize < font_size.size.ordinal())
			mfontSize = tempfontSize;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving this screen starts the shared disconnect delay, and onResume cancels it.
		StatActivity.ConnectionHandler.postDelayed(
				StatActivity.ConnectionRunnable, Database.DISCONNECT_TIME_MS);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatActivity.ConnectionHandler
				.removeCallbacks(StatActivity.ConnectionRunnable);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK, new Intent());
		super.onBackPressed();
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.font, menu);

        // Mark the selected font size and show each entry at its own relative size
        for (int idx = 0; idx < menu.size(); idx++) {
            MenuItem mi = menu.getItem(idx);
			SpannableString s;
			// The selected entry gets a check-mark prefix and bold text; the others get two spaces
			// so their titles line up.
			if (idx == mfontSize)
				s = new SpannableString("\u221A "+menu.getItem(idx).getTitle().toString());
			else
				s = new SpannableString("  "+menu.getItem(idx).getTitle().toString());

			final int STRING_LENGTH = s.length();
			// Each title is scaled against the smallest size: 12/12 = 1.0, 18/12 = 1.5, 24/12 =
			// 2.0. The font menu therefore must have no more items than FONT_SIZE_ARRAY has
			// entries.
			s.setSpan(new RelativeSizeSpan((float) (FONT_SIZE_ARRAY[idx])
					/ ((float) FONT_SIZE_ARRAY[0])), 0, STRING_LENGTH,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (idx == mfontSize)
				s.setSpan(new StyleSpan(Typeface.BOLD),0,STRING_LENGTH,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
		else if (id == R.id.font_small) {
			// Each size item saves its ordinal, rebuilds the menu so the check mark moves, and
			// redraws the list rows at the new size.
			mfontSize = font_size.small.ordinal();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(FONT_KEY,font_size.small.ordinal());
			editor.apply();
			invalidateOptionsMenu();
			adapter.notifyDataSetChanged();
			return true;
		}
		else if (id == R.id.font_medium) {
			mfontSize = font_size.med.ordinal();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(FONT_KEY,font_size.med.ordinal());
			editor.apply();
			invalidateOptionsMenu();
			adapter.notifyDataSetChanged();
			return true;
		}
		else if (id == R.id.font_large) {
			mfontSize = font_size.large.ordinal();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(FONT_KEY,font_size.large.ordinal());
			editor.apply();
			invalidateOptionsMenu();
			adapter.notifyDataSetChanged();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
	/**
	 * Ordinals 0 to 2 index FONT_SIZE_ARRAY; size is a count sentinel that serves as the upper
	 * bound and as the saved default.
	 */
	enum font_size {
		small,med,large,size
	};
	/**
	 * Supplies the definition rows. Row positions follow the order of the adds in the constructor,
	 * and getView relies on Bulk being at position 2 and Equalization at position 6.
	 */
	class CustomAdapter extends BaseAdapter {

		private final LayoutInflater mInflator;
		ArrayList<CharSequence> mIns;

		CustomAdapter() {
			super();
			mIns = new ArrayList<>();
			mInflator = getLayoutInflater();
			mIns.add(getText(R.string.DeltaVolt));
			mIns.add(getText(R.string.Forming));
			mIns.add(getText(R.string.Bulk));
			mIns.add(getText(R.string.Absorption));
			mIns.add(getText(R.string.Finish));
			mIns.add(getText(R.string.Finish_2));
			mIns.add(getText(R.string.Equalization));
			mIns.add(getText(R.string.DeltaView));
			mIns.add(getText(R.string.VPC));
			mIns.add(getText(R.string.ChargeFinish));
			mIns.add(getText(R.string.PercReturn));
			mIns.add(getText(R.string.Summery));
			mIns.add(getText(R.string.CycleNum));
			mIns.add(getText(R.string.CellVol));
			mIns.add(getText(R.string.Mouseover));
			mIns.add(getText(R.string.Sort));
			mIns.add(getText(R.string.BattType));
			mIns.add(getText(R.string.NumStored));
			mIns.add(getText(R.string.FaultCode));
		}

		@Override
		public int getCount() {
			return mIns.size();
		}

		@Override
		public Object getItem(int i) {
			return mIns.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			View rowView;
			// Rows 2 (Bulk) and 6 (Equalization) use the layout with sub-entries
			if (i != 2 && i != 6 && i < mIns.size()) {
				rowView = mInflator.inflate(R.layout.listitem_help, viewGroup,
						false);
				TextView en = (TextView) rowView.findViewById(R.id.English);
				TextView sub = (TextView) rowView.findViewById(R.id.sub);
				// Makes links in the definition text tappable in this layout; the sub-entry layout
				// sets no movement method.
				en.setMovementMethod(LinkMovementMethod.getInstance());
				en.setText(mIns.get(i));
				if (i == 1) {
					sub.setVisibility(View.GONE);
				} else {
					sub.setVisibility(View.GONE);
				}
				// The bound check keeps a sentinel value from indexing past FONT_SIZE_ARRAY.
				if (mfontSize < font_size.size.ordinal()) {
					en.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
					sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
				}
			} else {
				rowView = mInflator.inflate(R.layout.listitem_help_sub,
						viewGroup, false);
				TextView en = (TextView) rowView.findViewById(R.id.English);
				TextView sub1 = (TextView) rowView.findViewById(R.id.sub_1);
				TextView sub2 = (TextView) rowView.findViewById(R.id.sub_2);
				TextView sub3 = (TextView) rowView.findViewById(R.id.sub_3);
				TextView sub4 = (TextView) rowView.findViewById(R.id.sub_4);
				TextView sub5 = (TextView) rowView.findViewById(R.id.sub_5);
				en.setText(mIns.get(i));
				// Only the first sub-entry is filled with the second definition string; the other
				// four are hidden.
				if (i == 2) {
					sub1.setText(R.string.Bulk_2);
					sub2.setVisibility(View.GONE);
					sub3.setVisibility(View.GONE);
					sub4.setVisibility(View.GONE);
					sub5.setVisibility(View.GONE);
				} else if (i == 6) {
					sub1.setText(R.string.Equalization_2);
					sub2.setVisibility(View.GONE);
					sub3.setVisibility(View.GONE);
					sub4.setVisibility(View.GONE);
					sub5.setVisibility(View.GONE);
				}
				if (mfontSize < font_size.size.ordinal()) {
					en.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
					sub1.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
					sub2.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
					sub3.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
					sub4.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
					sub5.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_ARRAY[mfontSize]);
				}
			}
			return rowView;
		}
	}

}
