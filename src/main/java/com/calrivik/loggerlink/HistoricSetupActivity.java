/*
 * Lets the user edit how historic logger data is graphed: which series are shown, the legend, the
 * data range and its time unit, and fixed or automatic min/max values for the left and right axes.
 * All edits go into tempSetup, a copy of the shared HistoricSetup singleton, and into a per-table
 * map of copies loaded from storage, so nothing shared changes until Save. historicSetupToScreen
 * fills the widgets from tempSetup, and screenToHistoricSetup reads them back and caches the
 * result under its table name. That read must succeed before a child screen opens or anything is
 * saved. The table picker and the series editor return edited objects through onActivityResult,
 * which merge them into tempSetup and redraw the screen.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivik.pakbus.TableDef;

import java.util.HashMap;
import java.util.Iterator;

//========================================================================
//Historic Setup screen.
//========================================================================
public class HistoricSetupActivity extends ConnectedActivity {

	/**
	 * Request code for HistoricDataActivity, matched in onActivityResult.
	 */
	public static final int HISTORIC_DATA = 1;
	/**
	 * Request code for HistoricSeriesActivity, also sent to it as the "Display_Type" extra.
	 */
	public static final int HISTORIC_SERIES = 2;
	
	// Menu item ids
	private final int SAVE = 1;
	/**
	 * Menu item ids reuse the values 1 and 2, but they are matched only in onOptionsItemSelected,
	 * apart from the request codes.
	 */
	private final int CANCEL = 2;

	View rootView;
	/**
	 * The setup being edited. The same object is stored in tempSetupsMap under its currTable, so a
	 * change made through either reference is seen through the other.
	 */
	HistoricSetup tempSetup; 
	/**
	 * Setups keyed by table name. On a fresh start they are filled from storage. They survive
	 * recreation through the bundle, are handed to HistoricDataActivity, and each one is written
	 * on Save.
	 */
	HashMap<String, HistoricSetup> tempSetupsMap = new HashMap<String, HistoricSetup>();
	/**
	 * Holds the five unit names in the order they are added. Units are read and selected by their
	 * display string, not by position.
	 */
	ArrayAdapter<CharSequence> timeUnitsAdapter;
	/**
	 * Becomes true once Save succeeds, so no child screen is launched while the activity finishes.
	 */
	private boolean closing = false;

	//========================================================================
	// OnCreate()
	//========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setTitle(R.string.historic_setup);
		}
	     
		// Defaults the result to canceled, so leaving by Cancel, Up or back reports no change;
		// only a successful Save sets RESULT_OK.
		closing = false;
		setResult(Activity.RESULT_CANCELED);

		// A fresh start copies the singleton and loads each table's stored setup. After
		// recreation, both come from the bundle written in onSaveInstanceState, which keeps
		// unsaved edits.
		if (savedInstanceState == null) {
			tempSetup = new HistoricSetup(HistoricSetup.getInstance());
			loadTempSetups();
		} else { 
			tempSetup = (HistoricSetup) savedInstanceState.getSerializable("HistoricSetup");
			tempSetupsMap = (HashMap<String, HistoricSetup>) savedInstanceState.getSerializable("tempSetupsMap");
		};

		// Runs before the layout exists because it only touches tempSetup.
		setupHistoricSetupDefaults();

		setContentView(R.layout.historic_setup);

		Button b = (Button) findViewById(R.id.ButtonSeriesData);
		// The table button opens the table and series picker, provided the screen parses first.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configureData();
			}
		});
		
		//========================================================================
		// Populate the Time Units Spinner
		//========================================================================
		Spinner spinner = (Spinner) findViewById(R.id.spinnerDataRangeUnit);
		// Create an ArrayAdapter holding the time unit names
		timeUnitsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_string_item);
		// The order added here sets the spinner positions.
		timeUnitsAdapter.add( getString(R.string.seconds) );
		timeUnitsAdapter.add( getString(R.string.minutes) );
		timeUnitsAdapter.add( getString(R.string.hours) );
		timeUnitsAdapter.add( getString(R.string.days) );
		timeUnitsAdapter.add( getString(R.string.weeks) );
		// Apply the adapter to the spinner
		spinner.setAdapter(timeUnitsAdapter);
		
		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		CheckBox auto_cb = (CheckBox) findViewById(R.id.cb_left_axis_auto_minmax);
		// Copies the checkbox into tempSetup at once and shows or hides the min/max fields.
		// CompoundButton also fires this listener when historicSetupToScreen calls setChecked with
		// a changed value.
		auto_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	tempSetup.leftAxisAutoMinMax = isChecked;
				updateMinMaxVisibility();
		    }
		});
		
		auto_cb = (CheckBox) findViewById(R.id.cb_right_axis_auto_minmax);
		auto_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	tempSetup.rightAxisAutoMinMax = isChecked;
				updateMinMaxVisibility();
		    }
		});
		
		// Must come after the listeners and timeUnitsAdapter are set up, because it selects the
		// spinner position through the adapter.
		historicSetupToScreen();
	}


	//========================================================================
	// onSaveInstanceState()
	//
	// Invoked when the activity may be temporarily destroyed, save the instance state here 
	//========================================================================	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Reads the widgets before serializing, so typed but unapplied edits are kept. If a field
		// fails to parse, a toast shows, and only the values read before that field reach
		// tempSetup.
		screenToHistoricSetup();    // Collects the current contents of the screen
		outState.putSerializable("HistoricSetup", tempSetup);
		outState.putSerializable("tempSetupsMap", tempSetupsMap);
	}

	//========================================================================
	// saveHistoricSetup()
	//
	// Saves the setup to the instance in the Historic Setup activity.
	//========================================================================	
	protected void saveHistoricSetup() {

		// The result is not checked here; the Save menu path has already parsed the screen. This
		// call re-caches tempSetup so the loop below writes the current table's latest values.
		screenToHistoricSetup();
		
		// Save the current Historic table name
		SharedPreferences optionsPrefs = getSharedPreferences(
				"options_" + Station.getInstance().loggerProps.Id,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = optionsPrefs.edit();
		editor.putString("table", tempSetup.currTable);
		editor.commit();
		
		// Walk the Map and save all setups for each table
		Iterator<HashMap.Entry<String, HistoricSetup>> it = tempSetupsMap.entrySet().iterator();
		// Calls saveSetup once for each cached table setup, so settings for tables the user
		// visited but is not viewing are kept as well.
		while (it.hasNext()) {
			HashMap.Entry<String, HistoricSetup>pair = (HashMap.Entry<String, HistoricSetup>)it.next();
			pair.getValue().saveSetup(this, Station.getInstance().loggerProps.Id);
		}
		
		// Save the setup in the singleton instance so it's accessible from other activities
		HistoricSetup.getInstance().copyFrom(tempSetup);
		// The singleton is updated in place from tempSetup and then stored for this logger id.
		HistoricSetup.getInstance().saveSetup(this, Station.getInstance().loggerProps.Id);
	}


	//========================================================================
	// setupHistoricSetupDefaults()
	//========================================================================
	private void setupHistoricSetupDefaults() {
		
		// An empty currTable means no table has been chosen. In that case the series are cleared
		// and defaults applied: legend on, range 0 (shown blank), the unit StringToTimeUnit gives
		// for an empty string, and both axes automatic with bounds 0 to 100.
		if ( tempSetup.currTable.equals("") ) {
			tempSetup.seriesMap.clear();
	
			tempSetup.showLegend = true;
			tempSetup.dataRange = 0;
			tempSetup.dataRangeUnits = HistoricSetup.StringToTimeUnit(this, "");

			tempSetup.leftAxisAutoMinMax = true;
			tempSetup.leftAxisMin = 0.0f;
			tempSetup.leftAxisMax = 100.0f;
			tempSetup.rightAxisAutoMinMax = true;
			tempSetup.rightAxisMin = 0.0f;
			tempSetup.rightAxisMax = 100.0f;
		}
	}

	//========================================================================
	// configureData()
	//
	// Displays the configure data activity.
	//========================================================================	
	protected void configureData() {
		
		// Opens the picker only when the screen parses, the logger reports at least one table, and
		// Save is not finishing. With zero tables it shows a toast instead. Both tempSetup and the
		// map are passed so the picker can switch tables and keep each table's settings.
		if (screenToHistoricSetup()) {
			if (Station.getInstance().datalogger.get_tables_count() > 0) {
				if (!closing) {
					Intent intent = new Intent(this, HistoricDataActivity.class);
					intent.putExtra("HistoricSetup", tempSetup);
					intent.putExtra("tempSetupsMap", tempSetupsMap);
					startActivityForResult(intent, HISTORIC_DATA);
				}
			} else {
				Utility.showToast(this, R.string.no_tables);
			}
		}
	}

	//========================================================================
	// seriesClicked()
	//
	//Displays the Series activity.
	//========================================================================	
	protected void seriesClicked(HistoricSetup.Series series) {

		// Don't launch the activity if the screen hasn't converted properly
		// or if we've already clicked on a task.
		if (screenToHistoricSetup() && !closing) { 
			// Only the clicked series is passed; the result is merged back by column name in
			// onActivityResult.
			Intent intent = new Intent(this, HistoricSeriesActivity.class);
			intent.putExtra("Display_Type", HISTORIC_SERIES);
			intent.putExtra("Series", series);
			startActivityForResult(intent, HISTORIC_SERIES);
    	}
    }

	//========================================================================
	// Callback for returning from one of the other activities, like after
	// we've added a series to the historic setup ... with all changes made to
	// the historic setup.
	//========================================================================
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	     
	    switch(requestCode) {	
			case HISTORIC_DATA:
				// A canceled result leaves everything unchanged. An OK result replaces tempSetup
				// with the returned object, caches it under its currTable (which may name another
				// table) and redraws.
				if(resultCode==Activity.RESULT_OK){
		    	tempSetup = (HistoricSetup) intent.getSerializableExtra("HistoricSetup");
		    	cacheTempSetup();
		    	historicSetupToScreen();
		    	}
			break;
			
			case HISTORIC_SERIES:
				if(resultCode==Activity.RESULT_OK) {
				HistoricSetup.Series newSeries = (HistoricSetup.Series) intent.getSerializableExtra("Series");
    			// Keyed by columnName, so the returned series replaces the entry with the same
    			// column name.
    			tempSetup.seriesMap.put(newSeries.columnName, newSeries);
    			cacheTempSetup();
		    	historicSetupToScreen();
				}
			break;
			
			default:
			break;
		}   
	}

	//========================================================================
	// screenToHistoricSetup()
	//
	// Converts screen values into a Historic Setup
	//========================================================================	
	private boolean screenToHistoricSetup() {
		// Any exception in this block shows the data range error and returns false. Callers open
		// screens or save only on true.
		try {
			CheckBox cb = (CheckBox) findViewById(R.id.cb_show_legend);
			tempSetup.showLegend = cb.isChecked();

			EditText et_dataRange = (EditText) findViewById(R.id.editTextDataRange);
			String dataRangeStr = et_dataRange.getText().toString();
			// An empty field is read as 1. For example, the default range 0 is shown blank and
			// becomes 1 when read back, while "30" becomes 30. Text outside the int range throws
			// and fails the read.
			int dataRangeInt = dataRangeStr.equals("") ? 1 : Integer.parseInt(dataRangeStr);
			tempSetup.dataRange = (long) dataRangeInt;

			CheckBox leftAxisAutoCB = (CheckBox) findViewById(R.id.cb_left_axis_auto_minmax);
			tempSetup.leftAxisAutoMinMax = leftAxisAutoCB.isChecked();
			EditText min_et = (EditText) findViewById(R.id.EditTextLeftAxisMinValue);
			EditText max_et = (EditText) findViewById(R.id.EditTextLeftAxisMaxValue);
			
           	// Parsed even when automatic min/max is checked and the fields are hidden.
           	// historicSetupToScreen fills them with Float.toString (100.0f shows as "100.0"), so
           	// they parse unless edited to bad text.
           	tempSetup.leftAxisMin = Float.parseFloat(min_et.getText().toString());
           	tempSetup.leftAxisMax = Float.parseFloat(max_et.getText().toString());
			
			CheckBox rightAxisAutoCB = (CheckBox) findViewById(R.id.cb_right_axis_auto_minmax);
			tempSetup.rightAxisAutoMinMax = rightAxisAutoCB.isChecked();
			min_et = (EditText) findViewById(R.id.EditTextRightAxisMinValue);
			max_et = (EditText) findViewById(R.id.EditTextRightAxisMaxValue); 
			
           	tempSetup.rightAxisMin = Float.parseFloat(min_et.getText().toString());
           	tempSetup.rightAxisMax = Float.parseFloat(max_et.getText().toString());
		} catch(Exception e) {
			Toast.makeText(this, R.string.data_range_error, Toast.LENGTH_LONG).show();
			return false;
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.spinnerDataRangeUnit);
		// The unit is taken from the display text of the selected spinner item.
		String unitStr = spinner.getSelectedItem().toString();
		tempSetup.dataRangeUnits = HistoricSetup.StringToTimeUnit(this, unitStr);

		cacheTempSetup();  // Save this setup so it will be accessible when trying to navigate between series within a table
		return true;
	}

	//========================================================================
	// cacheTempSetup()
	//
	// Caches the current setup in the Map into the location for this current 
	// table name.
	//========================================================================	
	private void cacheTempSetup() {
		// Stores the object itself, not a copy. While no table is chosen, the key is the empty
		// string.
		tempSetupsMap.put(tempSetup.currTable, tempSetup);
	}

	//========================================================================
	// loadTempSetups()
	//
	// Loads all setups in the Map into each of the locations for each of the 
	// respective table names. This is used for saving off all of those setups
	// when the overall setup is saved.
	//========================================================================	
	private void loadTempSetups() {
		Station instance = Station.getInstance();
		int tblcnt = Station.getInstance().datalogger.get_tables_count();
		// Table indices run from 1 to the count inclusive. Each setup starts as a copy of the
		// singleton, loads the stored values for that table's name, and is keyed by the currTable
		// it holds afterwards.
		for (int i = 1; i <= tblcnt; i++) {
			TableDef table = instance.datalogger.get_table(i);
			HistoricSetup setup = new HistoricSetup(HistoricSetup.getInstance());
			setup.loadSetup(this, Station.getInstance().loggerProps.Id, table.name);
			tempSetupsMap.put(setup.currTable, setup);
		}
	}
	
	//========================================================================
	// historicSetupToScreen()
	//
	// Converts the Historic Setup into screen values
	//========================================================================	
	private void historicSetupToScreen() {

		// Update the currently selected table
		Button tableButton = (Button)findViewById(R.id.ButtonSeriesData);
		// The button shows the table name only once at least one series is chosen; otherwise it
		// shows the select prompt.
		if(tempSetup.seriesMap.size() > 0) {
			tableButton.setText(tempSetup.currTable);
		} else {
			tableButton.setText(R.string.select);
		}
		
		LinearLayout tll=(LinearLayout) findViewById(R.id.TableLayoutSeries);
		// Rows are rebuilt from scratch on each call so old rows do not pile up.
		tll.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		if (tempSetup.seriesMap.size() > 0) {
			int count = tempSetup.seriesMap.values().size();
			int c = 0;
			// Rows follow the iteration order of seriesMap's values. Each row carries its Series
			// in the tag so the shared click handler knows which one was tapped.
			for (HistoricSetup.Series series: tempSetup.seriesMap.values()) {
				TextView btn = (TextView) inflater.inflate(R.layout.historic_series_item, tll,false);
				btn.setText(series.columnName);
				
				btn.setTag(series);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HistoricSetup.Series series = (HistoricSetup.Series)v.getTag();
						seriesClicked(series);
					}
				});
				
				tll.addView(btn);
				c++;
				
				// A separator goes after every row but the last. For example, three series give
				// row, separator, row, separator, row.
				if (c < count) {
					View v = Utility.createSeparator(this);
					tll.addView(v);
				}
			}
		} else {
			// With no series, one bold placeholder row is shown. It has no listener, and its
			// drawables are removed.
			TextView btn = (TextView) inflater.inflate(R.layout.historic_series_item, tll,false);
			btn.setText( getString(R.string.table_fields_not_selected) );
			btn.setTypeface(null, Typeface.BOLD); 
			btn.setCompoundDrawables(null, null, null, null); // Shows not clickable visually
			tll.addView(btn);
		}
		
		CheckBox cb = (CheckBox)findViewById(R.id.cb_show_legend);
		cb.setChecked( tempSetup.showLegend );
		
		// Update Data Range
		EditText et_dataRange = (EditText)findViewById(R.id.editTextDataRange);
		// A range of 0 or less is shown blank; reading it back then yields 1.
		if(tempSetup.dataRange>0) {
			et_dataRange.setText(String.valueOf(tempSetup.dataRange));
		} else {
			et_dataRange.setText("");
		}
		Spinner spinner  = (Spinner) findViewById(R.id.spinnerDataRangeUnit);
		// Converts the unit to its display string and selects the adapter position holding that
		// string.
		spinner.setSelection( timeUnitsAdapter.getPosition(HistoricSetup.timeUnitToString(this, tempSetup.dataRangeUnits)) );
		
		// Update Left Axis Min and Max values
		CheckBox auto_cb = (CheckBox)findViewById(R.id.cb_left_axis_auto_minmax);
		auto_cb.setChecked( tempSetup.leftAxisAutoMinMax );
		EditText minEt = (EditText)findViewById(R.id.EditTextLeftAxisMinValue);
		EditText maxEt = (EditText)findViewById(R.id.EditTextLeftAxisMaxValue);
		minEt.setText( Float.toString(tempSetup.leftAxisMin) );
		maxEt.setText( Float.toString(tempSetup.leftAxisMax) );
		      			
		// Update Right Axis Min and Max values
		auto_cb = (CheckBox)findViewById(R.id.cb_right_axis_auto_minmax);
		auto_cb.setChecked( tempSetup.rightAxisAutoMinMax );
		minEt = (EditText)findViewById(R.id.EditTextRightAxisMinValue);
		maxEt = (EditText)findViewById(R.id.EditTextRightAxisMaxValue);
		minEt.setText( Float.toString(tempSetup.rightAxisMin) );
		maxEt.setText( Float.toString(tempSetup.rightAxisMax) );
		
		// Runs last so visibility reflects the checkbox states and series just set.
		updateMinMaxVisibility();
	}
	
	//========================================================================
	// updateMinMaxVisibility()
	//
	// Updates the visibility of the min and max controls based on whether the
	// left and right axes are being used.
	//========================================================================	
	private void updateMinMaxVisibility() {

		// The CR200 qualifier text is visible only when the connected device type is CR200.
		if(Station.getInstance().loggerProps.deviceType == DeviceSupport.DeviceType.CR200 ) {
			TextView cr200Qualifier = (TextView) findViewById(R.id.textViewCR200Qualifier);
			cr200Qualifier.setVisibility(View.VISIBLE);
		} else {
			TextView cr200Qualifier = (TextView) findViewById(R.id.textViewCR200Qualifier);
			cr200Qualifier.setVisibility(View.GONE);
		}
		
		TextView leftAxisOptionsLabel = (TextView)findViewById(R.id.textViewLeftAxisOptions);
		TextView leftAxisAutoMinMaxLabel = (TextView)findViewById(R.id.textViewLeftAxisAutoMinMax);
		CheckBox auto_cb = (CheckBox)findViewById(R.id.cb_left_axis_auto_minmax);
		EditText minEt = (EditText)findViewById(R.id.EditTextLeftAxisMinValue);
		EditText maxEt = (EditText)findViewById(R.id.EditTextLeftAxisMaxValue);
		TextView minLabel = (TextView)findViewById(R.id.textViewLeftAxisMinValue);
		TextView maxLabel = (TextView)findViewById(R.id.textViewLeftAxisMaxValue);
		// An axis's controls appear only when some series uses that axis. Its min/max fields
		// appear only when automatic is unchecked, and with no series everything is hidden.
		if ( leftAxisUsed() ) {
			leftAxisOptionsLabel.setVisibility(View.VISIBLE);
			leftAxisAutoMinMaxLabel.setVisibility(View.VISIBLE);
			auto_cb.setVisibility(View.VISIBLE);
			if ( auto_cb.isChecked() ) {
				minLabel.setVisibility(View.GONE);
				minEt.setVisibility(View.GONE);
				maxLabel.setVisibility(View.GONE);
				maxEt.setVisibility(View.GONE);
			} else {
				minLabel.setVisibility(View.VISIBLE);
				minEt.setVisibility(View.VISIBLE);
				maxLabel.setVisibility(View.VISIBLE);
				maxEt.setVisibility(View.VISIBLE);
			}
		} else {
			leftAxisOptionsLabel.setVisibility(View.GONE);
			leftAxisAutoMinMaxLabel.setVisibility(View.GONE);
			auto_cb.setVisibility(View.GONE);
			minLabel.setVisibility(View.GONE);
			minEt.setVisibility(View.GONE);
			maxLabel.setVisibility(View.GONE);
			maxEt.setVisibility(View.GONE);
		}

		TextView rightAxisOptionsLabel = (TextView)findViewById(R.id.textViewRightAxisOptions);
		TextView rightAxisAutoMinMaxLabel = (TextView)findViewById(R.id.textViewRightAxisAutoMinMax);
		auto_cb = (CheckBox)findViewById(R.id.cb_right_axis_auto_minmax);
		minEt = (EditText)findViewById(R.id.EditTextRightAxisMinValue);
		maxEt = (EditText)findViewById(R.id.EditTextRightAxisMaxValue);
		minLabel = (TextView)findViewById(R.id.textViewRightAxisMinValue);
		maxLabel = (TextView)findViewById(R.id.textViewRightAxisMaxValue);
		if ( rightAxisUsed() ) {
			rightAxisOptionsLabel.setVisibility(View.VISIBLE);
			rightAxisAutoMinMaxLabel.setVisibility(View.VISIBLE);
			auto_cb.setVisibility(View.VISIBLE);
			if ( auto_cb.isChecked() ) {
				minLabel.setVisibility(View.GONE);
				minEt.setVisibility(View.GONE);
				maxLabel.setVisibility(View.GONE);
				maxEt.setVisibility(View.GONE);
			} else {
				minLabel.setVisibility(View.VISIBLE);
				minEt.setVisibility(View.VISIBLE);
				maxLabel.setVisibility(View.VISIBLE);
				maxEt.setVisibility(View.VISIBLE);
			}
		} else {
			rightAxisOptionsLabel.setVisibility(View.GONE);
			rightAxisAutoMinMaxLabel.setVisibility(View.GONE);
			auto_cb.setVisibility(View.GONE);
			minLabel.setVisibility(View.GONE);
			minEt.setVisibility(View.GONE);
			maxLabel.setVisibility(View.GONE);
			maxEt.setVisibility(View.GONE);
		}
	}

	//========================================================================
	// leftAxisUsed()
	//
	// Returns true if the left axis is used in the Series Map, false otherwise.
	//========================================================================	
	private Boolean leftAxisUsed() {
		if (tempSetup.seriesMap.size() > 0 ) {
			for (HistoricSetup.Series series: tempSetup.seriesMap.values()) {
				// A series with axis 0 counts for the left axis. rightAxisUsed checks for axis 1,
				// so any other value counts for neither.
				if ( series.axis == 0 ) return true;
			}
		}
		return false;
	}

	//========================================================================
	// rightAxisUsed()
	//
	// Returns true if the right axis is used in the Series Map, false otherwise.
	//========================================================================	
	private Boolean rightAxisUsed() {
		if (tempSetup.seriesMap.size() > 0 ) {
			for (HistoricSetup.Series series: tempSetup.seriesMap.values()) {
				if ( series.axis == 1 ) return true;
			}
		}
		return false;
	}

	//========================================================================
	// onCreateOptionsMenu()
	//
	// Called on start up to create the menu.
	//========================================================================	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, SAVE, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(Menu.NONE, CANCEL, Menu.NONE, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu);

		return true;
	}

	//========================================================================
	// onOptionsItemSelected()
	//
	// Called when one of the menu items is selected.
	//========================================================================	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The superclass gets the item first, and this switch runs only when the superclass did
	    // not handle it. If the screen fails to parse, Save shows the error and leaves the screen
	    // open. Cancel finishes with the canceled result set in onCreate, discarding edits, and Up
	    // goes through the back-press handling.
	    if (!super.onOptionsItemSelected(item)) {
	        switch (item.getItemId()) {
				
	            case SAVE: {
	            	if(screenToHistoricSetup()) {
						closing = true;
		            	saveHistoricSetup();
						setResult(Activity.RESULT_OK);
						finish();
	            	}
	                break;
	            }

	            
	            case CANCEL: {
	            	finish();
	                return true;
	            }
	            
	            case android.R.id.home: {
	            	onBackPressed();
	                return true;
	            }
	        }
	    }
	    return false;
	}
}
