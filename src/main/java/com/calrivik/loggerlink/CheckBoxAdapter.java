/*
 * Backs a list of strings with one check box per row and keeps the ticks in a boolean array
 * indexed by position, not in the row views, because rows are recycled. Each row's listener writes
 * its tick back through setChecked. When the owning activity is HistoricDataActivity, the listener
 * also asks it to recheck the selection. The settings image shows only while that activity's
 * myOwner is CONFIG_SELECTION. Call notifyDataSetChanged(boolean) after changing the list so the
 * array matches the list's size.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

/**
 * A list of field names, each with a check box, and, when fields are chosen for the numeric
 * display, a settings button tagged with the row's position.
 */
public class CheckBoxAdapter extends ArrayAdapter<String> {

	private final Activity myActivity;
	private final List<String> items;
	/**
	 * Starts empty: positions past its end read as unticked, and setChecked grows it to the list
	 * size.
	 */
	private boolean[] checked = new boolean[0];

	public CheckBoxAdapter(Activity activity, List<String> items) {
		super(activity, R.layout.checkbox_item, items);
		myActivity = activity;
		this.items = items;
	}

	public boolean getChecked(int position) {
		return position >= 0 && position < checked.length && checked[position];
	}

	public void setChecked(int position, boolean isChecked) {
		// Growing only up to items.size() means a position still past the list is ignored, e.g.
		// position 5 on a 3-item list.
		if (position >= checked.length)
			checked = Arrays.copyOf(checked, items.size());
		if (position >= 0 && position < checked.length)
			checked[position] = isChecked;
	}

	/**
	 * Refreshes the list after its items changed; keepChecked false clears every check box.
	 */
	public void notifyDataSetChanged(boolean keepChecked) {
		// Keeping copies the old ticks and pads new positions with false; a shorter list drops the
		// ticks past its end.
		checked = keepChecked ? Arrays.copyOf(checked, items.size()) : new boolean[items.size()];
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null)
			view = myActivity.getLayoutInflater().inflate(R.layout.checkbox_item, null, true);

		CheckBox cb = (CheckBox) view.findViewById(R.id.cb_item);
		// The listener is removed before setChecked so that refilling a recycled row does not fire
		// the previous row's listener and tick the wrong position.
		cb.setOnCheckedChangeListener(null);
		cb.setText(items.get(position));
		cb.setChecked(getChecked(position));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setChecked(position, isChecked);
				if (myActivity instanceof HistoricDataActivity)
					((HistoricDataActivity) myActivity).CheckSelection();
			}
		});

		ImageView settings = (ImageView) view.findViewById(R.id.iv_field_setting);
		// The tag is reset on every call because a recycled row still carries its previous
		// position.
		settings.setTag(position);
		boolean showSettings = myActivity instanceof HistoricDataActivity
				&& ((HistoricDataActivity) myActivity).myOwner == HistoricDataActivity.CONFIG_SELECTION;
		settings.setVisibility(showSettings ? View.VISIBLE : View.GONE);
		return view;
	}
}
