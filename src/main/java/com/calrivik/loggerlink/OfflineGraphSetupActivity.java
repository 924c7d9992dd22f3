/*
 * Edits a working copy of the offline graph settings and writes it to the shared instance only
 * when the user chooses Save. OfflineGraphSetupToScreen draws the copy onto the widgets, and
 * screenToOfflineGraphSetup reads them back. Every step that leaves the screen (saving state,
 * opening field selection or a series editor, saving) reads the screen first, so edits are not
 * lost. Child activity results come back through onActivityResult, which updates the copy and
 * redraws the series list.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class OfflineGraphSetupActivity extends LoggerLinkActivity
{
	/**
	 * Working copy edited on this screen; the shared instance from getInstance changes only in
	 * saveOfflineGraphSetup.
	 */
	OfflineGraphSetup tempSetup;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int SELECT_FIELDS = 1;
	public static final int CONFIG_SERIES = 2;
	/**
	 * Holds the unit labels in fixed order; the spinner position is found by matching a label
	 * string against these entries.
	 */
	ArrayAdapter<CharSequence> timeUnitsAdapter;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		ActionBar actionBarTemp = getActionBar();
		if (actionBarTemp != null)
		{
			actionBarTemp.setDisplayHomeAsUpEnabled(true);
			actionBarTemp.setTitle(getString(R.string.graph_setup));
		}
        
        // Preset so that leaving by Cancel, Back or Up reports cancellation; only the Save path
        // changes it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        // A fresh start copies the shared setup; after recreation the copy stored in
        // onSaveInstanceState is restored instead, keeping unsaved edits.
        if (savedInstanceState == null)
        { 
			tempSetup = new OfflineGraphSetup(OfflineGraphSetup.getInstance());
			
		}
		else
		{
			tempSetup = (OfflineGraphSetup)savedInstanceState.getSerializable("OfflineGraphSetup");
		}

		setContentView(R.layout.offline_graph_setup);
		
		Button btnSelectFields = (Button)findViewById(R.id.btnSelectFields);
		btnSelectFields.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) 
				{
					selectFields();
				}
			});
			
		Spinner spinnerDataRangeUnit = (Spinner)findViewById(R.id.spinnerDataRangeUnit);
		timeUnitsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_string_item);
		
		timeUnitsAdapter.add(getString(R.string.seconds));
		timeUnitsAdapter.add(getString(R.string.minutes));
		timeUnitsAdapter.add(getString(R.string.hours));
		timeUnitsAdapter.add(getString(R.string.days));
		timeUnitsAdapter.add(getString(R.string.weeks));
		spinnerDataRangeUnit.setAdapter(timeUnitsAdapter);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must run after the spinner adapter is set, since it looks up the unit's position in
		// timeUnitsAdapter.
		OfflineGraphSetupToScreen();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outSate)
	{
		super.onSaveInstanceState(outSate);
		
		// The boolean result is ignored, so text that does not parse keeps the previous range and
		// unit in the stored copy.
		screenToOfflineGraphSetup();
		outSate.putSerializable("OfflineGraphSetup", tempSetup );  
	}
	
	protected void saveOfflineGraphSetup()
	{
		screenToOfflineGraphSetup();
		// Pushes the edits into the shared instance, then persists the copy, which now holds the
		// same values.
		OfflineGraphSetup.getInstance().copyFrom(tempSetup);
		tempSetup.saveSetup(this);
	}
	
	protected void selectFields()
	{
		// Opens field selection only if the range parsed, passing the copy so selection starts
		// from the current edits.
		if (screenToOfflineGraphSetup())
		{
			Intent showSelectFields = new Intent(this, OfflineGraphSelectFieldsActivity.class);
			showSelectFields.putExtra("OfflineGraphSetup", tempSetup );
			startActivityForResult(showSelectFields, SELECT_FIELDS);
		}
	}
	
	protected void seriesClicked(OfflineGraphSetup.Series series)
	{
		if (screenToOfflineGraphSetup())
		{
			Intent showSeriesConfig = new Intent(this, HistoricSeriesActivity.class);
			showSeriesConfig.putExtra("Series", series);
			startActivityForResult(showSeriesConfig, CONFIG_SERIES);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
		case SELECT_FIELDS:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The returned setup replaces the whole copy, so field selection can add or drop
				// series.
				tempSetup = (OfflineGraphSetup)data.getSerializableExtra("OfflineGraphSetup");
				OfflineGraphSetupToScreen();
			}
			break;
		}
		
		case CONFIG_SERIES:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				OfflineGraphSetup.Series series = (OfflineGraphSetup.Series)data.getSerializableExtra("Series");
				// Replaces the entry with the same columnName, e.g. an edited series for column
				// Temp overwrites the existing Temp entry.
				tempSetup.seriesMap.put(series.columnName, series);
				OfflineGraphSetupToScreen();
			}
			break;
		}
		}
    }
	
	private void OfflineGraphSetupToScreen()
	{
		LinearLayout tableLayoutSeries = (LinearLayout)findViewById(R.id.TableLayoutSeries);
		LayoutInflater inflater = getLayoutInflater();
		tableLayoutSeries.removeAllViews();
		
		if (tempSetup.seriesMap.size() > 0)
		{
			// Holds the number of series; with three series itemIndex becomes 1, 2, 3, and
			// separators follow only the first two.
			final int LAST_ITEM_INDEX = tempSetup.seriesMap.values().size();
			int itemIndex = 0;
			TextView tv;
			
			for (final OfflineGraphSetup.Series series : tempSetup.seriesMap.values())
			{
				tv = (TextView)inflater.inflate(R.layout.historic_series_item, tableLayoutSeries, false);
				tv.setText(series.columnName);
				tv.setTag(series);
				tv.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v) 
					{
						seriesClicked((OfflineGraphSetup.Series)v.getTag());
					}
				});
				tableLayoutSeries.addView(tv);
				
				itemIndex++;
				if (itemIndex < LAST_ITEM_INDEX)
				{
					tableLayoutSeries.addView(Utility.createSeparator(this));
				}
			}
		}
		else
		{
			// With no series, one bold placeholder row without the item's drawables is shown, and
			// it has no click handler.
			TextView tv = (TextView)inflater.inflate(R.layout.historic_series_item, tableLayoutSeries, false);
			tv.setText(getString(R.string.table_fields_not_selected));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setCompoundDrawables(null, null, null, null);
			tableLayoutSeries.addView(tv);
		}
		
		CheckBox cb = (CheckBox)findViewById(R.id.cb_show_legend);
		cb.setChecked(tempSetup.showLegend);
		
		EditText dataRangeEditText = (EditText)findViewById(R.id.editTextDataRange);
		// A range of zero or less is shown as an empty field, which screenToOfflineGraphSetup
		// reads back as 1.
		if (tempSetup.dataRange > 0)
			dataRangeEditText.setText(String.valueOf(tempSetup.dataRange));
		else
			dataRangeEditText.setText("");
		Spinner spinnerDataRangeUnit = (Spinner)findViewById(R.id.spinnerDataRangeUnit);
		// The stored unit is converted to its label and matched against the adapter entries to
		// pick the spinner position.
		spinnerDataRangeUnit.setSelection(timeUnitsAdapter.getPosition(
			OfflineGraphSetup.timeUnitToString(this, tempSetup.dataRangeUnits)));
	}
	
	private boolean screenToOfflineGraphSetup()
	{
		try
		{
			CheckBox cb = (CheckBox)findViewById(R.id.cb_show_legend);
			tempSetup.showLegend = cb.isChecked();
		
			EditText dataRangeEditText = (EditText)findViewById(R.id.editTextDataRange);
			String s = dataRangeEditText.getText().toString();
			// Empty input defaults to 1; text that is not an integer throws and is reported by the
			// toast below.
			int i = 1;
			if (!s.equals(""))
				i = Integer.parseInt(s);
			tempSetup.dataRange = i;
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.data_range_error, Toast.LENGTH_LONG).show();
			return false;
		}
		
		
		Spinner spinnerDataRangeUnit = (Spinner)findViewById(R.id.spinnerDataRangeUnit);
		String dataRangeUnits = spinnerDataRangeUnit.getSelectedItem().toString();
		tempSetup.dataRangeUnits = OfflineGraphSetup.StringToTimeUnit(this, dataRangeUnits);
		
		return true;
	}

	private final int SAVE = Menu.FIRST;
	private final int CANCEL = Menu.FIRST + 1;
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, SAVE, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM 
										| MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		menu.add(Menu.NONE, CANCEL, Menu.NONE, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
										| MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return false;
		
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case CANCEL:
			{
				finish();
				handled = true;
				break;
			}
			case SAVE:
			{
				// If the range fails to parse, the toast is shown and the screen stays open, but
				// the item still counts as handled.
				if (screenToOfflineGraphSetup())
				{
					saveOfflineGraphSetup();
					setResult(Activity.RESULT_OK);
					finish();
				}
				handled = true;
				break;
			}
			case  android.R.id.home:  // Respond to the action bar's Up/Home button
			{
				onBackPressed(); 
				handled = true; 
				break;
			} 
		}
		
		return handled;
	}
}
