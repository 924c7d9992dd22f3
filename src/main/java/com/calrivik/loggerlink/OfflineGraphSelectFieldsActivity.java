package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Chooses the fields of a data file to graph: checked fields keep their series or get a new one,
 * unchecked ones lose theirs. It returns the updated OfflineGraphSetup.
 */
public class OfflineGraphSelectFieldsActivity extends LoggerLinkActivity {

	private final int SAVE = Menu.FIRST;
	private final int CANCEL = Menu.FIRST + 1;

	private OfflineGraphSetup setup;
	private final ArrayList<String> columns = new ArrayList<String>();
	private CheckBoxAdapter columnAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.historic_data);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.select_fields);
		}
		findViewById(R.id.spinnerTable).setVisibility(View.GONE);
		findViewById(R.id.cbShowUnits).setVisibility(View.GONE);
		findViewById(R.id.tv_polling_interval).setVisibility(View.GONE);
		findViewById(R.id.iv_interval).setVisibility(View.GONE);

		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		setup = (OfflineGraphSetup) state.getSerializable("OfflineGraphSetup");

		// the time stamp and record number are the x axis, not fields to graph
		for (int i = 2; i < setup.fieldNames.size(); i++)
			columns.add(setup.fieldNames.get(i));
		columnAdapter = new CheckBoxAdapter(this, columns);
		((ListView) findViewById(R.id.listViewColumns)).setAdapter(columnAdapter);
		columnAdapter.notifyDataSetChanged(false);
		for (int i = 0; i < columns.size(); i++)
			columnAdapter.setChecked(i, setup.seriesMap.containsKey(columns.get(i)));
		columnAdapter.notifyDataSetChanged(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		screenToSetup();
		outState.putSerializable("OfflineGraphSetup", setup);
	}

	public void OnSelectAllClick(View v) {
		boolean checked = ((CheckBox) v).isChecked();
		for (int i = 0; i < columns.size(); i++)
			columnAdapter.setChecked(i, checked);
		columnAdapter.notifyDataSetChanged(true);
	}

	private void screenToSetup() {
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.get(i);
			if (!columnAdapter.getChecked(i))
				setup.seriesMap.remove(name);
			else
				setup.addNewSeries(setup.currTable, name, (byte) 9, setup.fieldNames.indexOf(name));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SAVE, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, CANCEL, Menu.NONE, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
			case SAVE:
				screenToSetup();
				setResult(Activity.RESULT_OK, new Intent().putExtra("OfflineGraphSetup", setup));
				finish();
				return true;
			case CANCEL:
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}
}
