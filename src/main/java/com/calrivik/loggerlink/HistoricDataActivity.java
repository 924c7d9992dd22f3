/*
 * Lets the user choose which columns of a datalogger table to show, in one of two modes picked by
 * the "Display_Type" intent extra. In CONFIG_SELECTION mode, per-table field settings, the chosen
 * fields, the show-units flag and the poll interval are read from and written to
 * SharedPreferences. In the other mode the checkboxes edit the series map of a HistoricSetup
 * passed in the intent. Choosing a table in the spinner calls loadColumns, which rebuilds the
 * column list from Station's datalogger table definitions and then restores the checks. Save
 * returns the choices in a RESULT_OK intent, and the two dialogs report back through the listener
 * methods.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calrivik.pakbus.ColumnDef;
import com.calrivik.pakbus.TableDef;
import com.calrivik.pakbus.ValueBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for the field options dialog and the interval picker dialog, both of which
 * it shows itself.
 */
public class HistoricDataActivity extends ConnectedFragmentActivity 
implements FieldOptionsDialog.FieldOptionsDialogListener, 
IntervalPickerDialog.IntervalPickerDialogListener
{
	/**
	 * Values of the "Display_Type" extra; any value other than CONFIG_SELECTION, including a
	 * missing extra, runs the historic-series path.
	 */
	public static final int CONFIG_SELECTION = 1;
	public static final int HISTORIC_SERIES = 2;
	
	/**
	 * Sized from the stored "Num_Fields" count in LoadFieldConfiguration and reset to an empty
	 * array when the table changes.
	 */
	boolean[] checkedFields;
	Spinner spinnerTables;
	ArrayList<String> tables;
	/**
	 * Display names backing columnAdapter, so an index here is an adapter row; an entry may be
	 * "name*newName" or "name*" after the options dialog.
	 */
	ArrayList<String> columns;
	ArrayList<String> selectedFields = null;
	CheckBoxAdapter columnAdapter;
	/**
	 * In config mode, buildColumnList fills it in column order, and CacheSettings writes its
	 * settings strings in that order as "Field_i".
	 */
	List<FieldValue> fieldList = new ArrayList<FieldValue>();
	/**
	 * Keyed by formatted column name; the LinkedHashMap keeps table column order, and
	 * setupTableNameHashList rebuilds it for the current table.
	 */
	HashMap<String, FieldValue> AllFields = new LinkedHashMap<String, FieldValue>();
	
	/**
	 * Menu item ids for the Save and Cancel actions.
	 */
	private final int SAVE = 1;
	private final int CANCEL = 2;
	
	int myOwner;
	
	String currTable;

	int pollInterval;
	int timeUnitIndex;
	
	HistoricSetup tempSetup;
	/**
	 * Indexed by table name; loadColumns switches tempSetup to the entry for a newly chosen table
	 * when one exists.
	 */
	HashMap<String, HistoricSetup> tempSetupsMap;	// HistoricSetups cached per table
	
	/**
	 * Shown while columns load; loadColumns dismisses it and sets it back to null.
	 */
	ProgressDialog waitingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		ActionBar bar = getActionBar();		
		if(bar != null)
			bar.setDisplayHomeAsUpEnabled(true);

		// Back, Cancel and the home button leave the result as cancelled; only saveChanges sets
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.historic_data);	
		
		myOwner = getIntent().getIntExtra("Display_Type", HISTORIC_SERIES);
		if(myOwner == CONFIG_SELECTION)
		{
			setTitle(R.string.select_fields);
			tempSetup = null;
			boolean bShowUnits;
			if(savedInstanceState == null)
			{
			    View view = findViewById(android.R.id.content);
			    Context context = view.getContext();
			    
			    // The dialog can be cancelled by the user and stays up until loadColumns runs from
			    // the spinner's selection callback.
			    if(waitingDialog == null)
			    	waitingDialog = ProgressDialog.show(context, "", this.getString(R.string.please_wait), true, true, null);
			    
			    currTable = getIntent().getStringExtra("Current_Table");
			    bShowUnits = getIntent().getBooleanExtra("Show_Units", true);
			    pollInterval = getIntent().getIntExtra("Poll_Interval", 1);
			    timeUnitIndex = getIntent().getIntExtra("TimeUnit_Index", 0);

			    if(selectedFields == null)
			    	selectedFields = new ArrayList<String>();
			    // AllFields has to be filled before LoadFieldConfiguration, because getField and
			    // getSelectedField look names up in it.
			    setupTableNameHashList();
		    	
		    	LoadFieldConfiguration(currTable);   
		    	
		    }
		    else
		    {
		    	View view = findViewById(android.R.id.content);
			    Context context = view.getContext();
			    
			    if(waitingDialog == null)
			    {
			    	waitingDialog = ProgressDialog.show(context, "", this.getString(R.string.please_wait), true, true, null);
				    view.invalidate();
			    }
		    	
		    	currTable = savedInstanceState.getString("Current_Table");
			    bShowUnits = savedInstanceState.getBoolean("Show_Units", true);
			    pollInterval = savedInstanceState.getInt("Poll_Interval", 1);
			    timeUnitIndex = savedInstanceState.getInt("TimeUnit_Index", 0);
			    
			    if(selectedFields == null)
			    	selectedFields = new ArrayList<String>();			    
			    // On a restore the map is rebuilt only when it is empty; loadColumns rebuilds it
			    // again in any case.
			    if(AllFields.size() == 0)
			    setupTableNameHashList();
		    }
			
			// Keeps the index in 0..2, because DisplayInterval uses it directly as an index into
			// the interval_values array.
			if(timeUnitIndex > 2 || timeUnitIndex < 0)
				timeUnitIndex = 0;
			
			// display interval
			DisplayInterval();
			
			CheckBox cbShowUnits = (CheckBox) findViewById(R.id.cbShowUnits);
			cbShowUnits.setVisibility(View.VISIBLE);
			cbShowUnits.setChecked(bShowUnits);
			
			TextView tvInterval = (TextView) findViewById(R.id.tv_polling_interval);
			tvInterval.setVisibility(View.VISIBLE);
			
			ImageView ivInterval = (ImageView) findViewById(R.id.iv_interval);
			ivInterval.setVisibility(View.VISIBLE);
		}
		else
		{
			setTitle("Historic");
			if(savedInstanceState == null)
			{
				// tempSetup must not be null here, since its currTable is read a few lines below.
				tempSetup = (HistoricSetup) getIntent().getSerializableExtra("HistoricSetup");
				tempSetupsMap = (HashMap<String, HistoricSetup>) getIntent().getSerializableExtra("tempSetupsMap");
			}
			else
			{
				tempSetup = (HistoricSetup) savedInstanceState.getSerializable("HistoricSetup");
				tempSetupsMap = (HashMap<String, HistoricSetup>) savedInstanceState.getSerializable("tempSetupsMap");
			}
			currTable = tempSetup.currTable;
			// hide CheckBox and tvInterval
			CheckBox cbShowUnits = (CheckBox) findViewById(R.id.cbShowUnits);
			cbShowUnits.setVisibility(View.GONE);
			TextView tvInterval = (TextView) findViewById(R.id.tv_polling_interval);
			tvInterval.setVisibility(View.GONE);
			ImageView ivInterval = (ImageView) findViewById(R.id.iv_interval);
			ivInterval.setVisibility(View.GONE);
		}
		
		
		tables = new ArrayList<String>();
		buildTableList();
		
		spinnerTables = (Spinner) findViewById(R.id.spinnerTable);
		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, R.layout.simple_string_item, tables);
		spinnerTables.setAdapter(spinAdapter);
		// This selects the table that was passed in or restored. The selection callback then
		// fills, checks and refreshes the column list.
		spinnerTables.setSelection(tables.indexOf(currTable));
		spinnerTables.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int arg2, long arg3) 
			{
				loadColumns();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				loadColumns();				
			}			
		});
		
		ListView listview = (ListView) findViewById(R.id.listViewColumns);
		columns = new ArrayList<String>();
		// The adapter wraps the same columns list that loadColumns later clears and refills, so
		// changes show only after notifyDataSetChanged.
		columnAdapter = new CheckBoxAdapter(this, columns);
		listview.setAdapter(columnAdapter);
		columnAdapter.notifyDataSetChanged(true);		
	}
	
	/**
	 * Walks the rows in order and collects the checked ones, cutting any "*" suffix so that only
	 * the logger's own field names are returned.
	 */
	public ArrayList<String> GetSelectedFields()
	{
		ArrayList<String> selected = new ArrayList<String>();
		
		for(int i=0; i<columns.size(); i++)
		{
			if(columnAdapter.getChecked(i))
			{
				String field = columns.get(i);
				selected.add(getFieldName(field));
			}
		}
		return selected;
	}
	
	public int GetSelectedCount()
	{
		int count = 0;
		
		for(int i=0; i<columns.size(); i++)
		{
			if(columnAdapter.getChecked(i))
				count++;
		}
		return count;		
	}
	
	private void DisplayInterval()
	{
		String timeUnits[] = getResources().getStringArray(R.array.interval_values);
		String units = timeUnits[timeUnitIndex];
		// For an interval of exactly 1 the last character is dropped to make the unit singular;
		// for example an entry "Minutes" would show as "Minute".
		if(pollInterval == 1) units = units.substring(0, units.length()-1);
		TextView tvInterval = (TextView) findViewById(R.id.tv_polling_interval);
		tvInterval.setText(getText(R.string.polling_interval)+" "+Integer.toString(pollInterval)+" "+units);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if(myOwner == CONFIG_SELECTION)
		{
			// In config mode the current choices are also written to SharedPreferences, not only
			// to the bundle.
			String tableName = (String)spinnerTables.getSelectedItem();
			outState.putString("Current_Table", tableName);
			CacheSettings(tableName);

		    CheckBox cbShowUnits = (CheckBox) findViewById(R.id.cbShowUnits);
			outState.putBoolean("Show_Units", cbShowUnits.isChecked());
			outState.putInt("Poll_Interval", pollInterval);
			outState.putInt("TimeUnit_Index", timeUnitIndex);
		}
		else
		{
			// Folds the checkbox state into tempSetup before it is serialized, so a restore sees
			// the current selection.
			screenToHistoricSetup();
			outState.putSerializable("HistoricSetup", tempSetup);
			outState.putSerializable("tempSetupsMap", tempSetupsMap);
		}
		
	}

	/**
	 * When the table has changed, every series is dropped. Otherwise series whose column is gone
	 * or unchecked are removed. Survivors are then put back in column order, and each newly
	 * checked column gets a new series through addNewSeries with -1 as its last argument.
	 */
	protected void screenToHistoricSetup() 
	{
		String currTable = (String) spinnerTables.getSelectedItem();

		if(!tempSetup.currTable.equalsIgnoreCase(currTable))
		{
			tempSetup.currTable = currTable;
			tempSetup.seriesMap.clear();
		}
		else
		{			
			// remove any series not selected
			Set<Map.Entry<String, HistoricSetup.Series>> mapEntrySet = tempSetup.seriesMap.entrySet();
			Iterator<Map.Entry<String, HistoricSetup.Series>> entries = mapEntrySet.iterator();
			while(entries.hasNext())
			{
				Map.Entry<String, HistoricSetup.Series> curr = entries.next();
				HistoricSetup.Series series = curr.getValue();
				
				int index = columns.indexOf(series.columnName);
				if(index == -1 || columnAdapter.getChecked(index) == false)
				{
					entries.remove();
				}
			}
		}
		
		// Survivors are copied out by column name and the map is cleared, so reinserting them
		// follows column order. Example: series order B, A with columns A, B both checked becomes
		// A, B.
		LinkedHashMap<String, HistoricSetup.Series> orgSeries = new LinkedHashMap<String, HistoricSetup.Series>();
		orgSeries.clear();
		for(HistoricSetup.Series series : tempSetup.seriesMap.values())
		{
			orgSeries.put(series.columnName, series);
		}
		tempSetup.seriesMap.clear();
		
		// restore org order
		for(int i=0; i<columns.size(); i++)
		{
			if(!columnAdapter.getChecked(i))
				continue;
			String columnName = (String)columns.get(i);
			HistoricSetup.Series series = orgSeries.get(columnName);
			if(series != null)
				tempSetup.seriesMap.put(columnName, series);
		}
			
		// check for any new selections
		for(int i=0; i<columns.size(); i++)
		{
			if(!columnAdapter.getChecked(i))
				continue;
			// The column definition supplies the data type that a new series is created with.
			TableDef tableDef = Station.getInstance().datalogger.get_table(currTable);
			String columnName = (String)columns.get(i);
			ColumnDef def = tableDef.find_column(columnName);
			HistoricSetup.Series series = tempSetup.seriesMap.get(columnName);
			if(series == null)
				tempSetup.addNewSeries(currTable, columnName, def.data_type, -1);
		}
	}


	/**
	 * A column holding n values adds n entries, named by format_name(begin_index + j); a
	 * single-value column adds one entry. Each entry starts with a null value.
	 */
	private void setupTableNameHashList()
	{
		TableDef tableDef = Station.getInstance().datalogger.get_table(currTable);
		AllFields.clear();
		for(int i=0; i<tableDef.columns.size(); i++)
		{
			ColumnDef colDef = tableDef.columns.get(i);
			int valuesCount = colDef.get_values_count();
			if(valuesCount == 1)
			{
				String name = colDef.format_name(colDef.begin_index);
				FieldValue field = new FieldValue(currTable, name, null);
				AllFields.put(name, field);
			}
			else
			{
				
				for(int j=0; j<valuesCount; j++)
				{
					String name = colDef.format_name(colDef.begin_index + j);
					FieldValue field = new FieldValue(currTable, name, null);
					AllFields.put(name, field);    // store name
				}
			}
		}
		
	}
	
	/**
	 * "Record Number" counts as defined even though it is never added to AllFields, provided the
	 * current table exists.
	 */
	private boolean isFieldDefined(String fieldName)
	{
		TableDef loggerTable = Station.getInstance().datalogger.get_table(currTable);
		if(loggerTable == null)
			return false;
		if(AllFields.get(fieldName) == null && !fieldName.equalsIgnoreCase("Record Number"))
			return false;
		return true;
	}
	
	/**
	 * Returns null for an empty name, and also for a name already in fieldList, whose value is
	 * only updated. A defined name not yet listed is added, with "Record Number" put first, and
	 * returned.
	 */
	private FieldValue getSelectedField(String name, ValueBase value)
	{
		if(name.equals(""))
			return null;
		
		FieldValue field = null;
		boolean bFound = false;
		for(int i=0; i<fieldList.size(); i++)
		{
			FieldValue existing = fieldList.get(i);
			if(existing.getName().equalsIgnoreCase(name))
			{
				existing.UpdateValue(value);
				bFound = true;
				break;
			}
		}
		if(!bFound)
		{
			if(isFieldDefined(name))
			{
				field = AllFields.get(name);
				if(field == null)
				{
					field = new FieldValue(currTable, name, value);
					AllFields.put(name, field);
				}
				if(name.equalsIgnoreCase("Record Number"))
					fieldList.add(0, field);
				else
					fieldList.add(field);
				return field;
			}
				
		}
		return field;
	}
	
	/**
	 * Reads the per-logger, per-table "_numeric" preferences file. Each stored field string holds
	 * the field name before the first "*", e.g. "Temp*..." gives "Temp", and the full string goes
	 * to RestoreSettings.
	 */
	private void LoadFieldConfiguration(String tableName)
	{
		String prefsName = "options_" + Station.getInstance().loggerProps.Id+ "_" +tableName+"_numeric";
		Context context = this.getBaseContext();
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// With no stored count this is 0, so no field settings are restored.
		int size = prefs.getInt(tableName + "Num_Fields", 0);
		checkedFields = new boolean[size];
		for(int i=0; i<size; i++)
		{
			String f = prefs.getString(tableName + "Field_" + i, "");
			int pos = f.indexOf("*");
			String name;
			if(pos > -1)
				name = f.substring(0, pos);
			else
				name = f;
			FieldValue field = getField(name);
			if(field != null)
			{
				field.RestoreSettings(f);
				checkedFields[i] = field.getSelected();
			}
		}
		// restore selected fields
		int num = prefs.getInt(tableName + "Num_Selected", 0);
		for(int i=0; i<num; i++)
		{
			String name = prefs.getString(tableName + "SelectedField_" + i, "");
			// Only a non-null result is marked selected and added to selectedFields.
			FieldValue field = getSelectedField(name, null);
			if(field != null)
			{
				field.setSelected(true);
				selectedFields.add(name);
			}
		}		
	}
	
	/**
	 * Writes two files. The logger-wide "options_<Id>" file holds the last table plus that table's
	 * units, interval and unit index. The table's "_numeric" file holds the field settings and the
	 * selected names, using the keys that LoadFieldConfiguration and loadColumns read back.
	 */
	private void CacheSettings(String tableName)
	{
	    CheckBox cbShowUnits = (CheckBox) findViewById(R.id.cbShowUnits);
	    boolean bShowUnits = cbShowUnits.isChecked();
		
		Context context = getBaseContext();
		SharedPreferences prefs = context.getSharedPreferences("options_" + Station.getInstance().loggerProps.Id,  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("numericTable", tableName);
		editor.putBoolean(tableName + "Show_Units", bShowUnits);
		editor.putInt(tableName + "Poll_Interval", pollInterval);
		editor.putInt(tableName+"TimeUnit_Index", timeUnitIndex);
		// commit writes synchronously, so the values are stored before the second file is opened.
		editor.commit();
		
		String prefsName = "options_" + Station.getInstance().loggerProps.Id+ "_" +tableName+"_numeric";
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		// store number of fields in settings
		editor.putInt(tableName + "Num_Fields", fieldList.size());
		for(int i=0; i<fieldList.size(); i++)
		{
			String value = fieldList.get(i).settingsToString();
			editor.putString(tableName + "Field_" + i, value);
		}
		// store number of selected fields
		ArrayList<String> columns = GetSelectedFields();
		editor.putInt(tableName + "Num_Selected", columns.size());
		for(int i=0; i<columns.size(); i++)
		{
			String name = (String) columns.get(i);
			editor.putString(tableName + "SelectedField_" + i, name);
		}
		editor.commit();		
	}

	/**
	 * Runs on every spinner selection. On a table change it first caches the old table's settings
	 * (config mode) and resets the per-table state. It then rebuilds the names, lists and checks,
	 * restoring them from preferences or from the HistoricSetup.
	 */
	protected void loadColumns() 
	{
		String currTable = (String) spinnerTables.getSelectedItem();
		if(!currTable.equalsIgnoreCase(this.currTable))
		{
			// The mode is read again from the intent, which defaults to HISTORIC_SERIES when the
			// extra is missing.
			myOwner = getIntent().getIntExtra("Display_Type", HISTORIC_SERIES);
			if(myOwner == CONFIG_SELECTION)
				CacheSettings(this.currTable);
			this.currTable = currTable;
			checkedFields = new boolean[0]; 
			fieldList.clear();
		}
		setupTableNameHashList();		
		
		buildColumnList();		
		// onCreate sets this title only in config mode, so renamed fields are marked only there.
		if(getTitle().toString().equalsIgnoreCase(getString(R.string.select_fields)))
		{
			for(int i=0; i<columns.size(); i++)  // show any new names after a "*" separator
			{
				String name = (String) columns.get(i);
				FieldValue field = getField(name);
				if(field != null &&	!name.equalsIgnoreCase(field.getNewName()))
					columns.set(i, name+"*"+field.getNewName());
			}
		}
		columnAdapter.notifyDataSetChanged(false);
		if(myOwner == CONFIG_SELECTION)
		{
			Context context = getBaseContext();
			SharedPreferences prefs = context.getSharedPreferences("options_"+Station.getInstance().loggerProps.Id, Context.MODE_PRIVATE);
			if(prefs != null)
			{
				this.currTable = currTable;
				boolean bShowUnits = prefs.getBoolean(this.currTable + "Show_Units", true);
				pollInterval = prefs.getInt(this.currTable + "Poll_Interval", 1);
				timeUnitIndex = prefs.getInt(this.currTable + "TimeUnit_Index", 0);
				
				if(selectedFields == null)
					selectedFields = new ArrayList<String>();
				selectedFields.clear();
				
				// selectedFields was cleared above, so it now holds only this table's stored
				// selections.
				LoadFieldConfiguration(this.currTable);			
				
				CheckBox cbShowUnits = (CheckBox) findViewById(R.id.cbShowUnits);
				cbShowUnits.setVisibility(View.VISIBLE);
				cbShowUnits.setChecked(bShowUnits);				
			}
			
			for(int i=0; i<selectedFields.size(); i++)
			{
				String f = (String) selectedFields.get(i);
				FieldValue field = AllFields.get(f);
				if(field != null)
				{
					field.setSelected(true);
				}
			}
			
			// Each adapter row text is cut at "*" to find its AllFields entry, and the row is
			// checked to match that entry's selected flag.
			for(int i=0; i<columnAdapter.getCount(); i++)
			{
				String str = columnAdapter.getItem(i);
				int pos = str.indexOf("*");
				if(pos > -1)
					str = str.substring(0, pos);
				FieldValue field = AllFields.get(str);
				if(field != null)
				{
					columnAdapter.setChecked(i, field.getSelected());
				}
			}
		}
		else
		{
			// Switches to the cached setup for the chosen table only when the current setup
			// belongs to another table.
			if(tempSetupsMap.containsKey(currTable) && !tempSetup.currTable.equals(currTable))
			{
				tempSetup = tempSetupsMap.get(currTable);
			}
			
			for(HistoricSetup.Series series : tempSetup.seriesMap.values())
			{
				// Series from other tables are skipped, so only columns of the shown table get
				// checked.
				if(series.tableName.equals(currTable))
				{
					 int index = columns.indexOf(series.columnName);
					 if(index > -1)
					 {
						 columnAdapter.setChecked(index, true);
					 }
				}
			}
		}
		// Brings the select-all box in line with the checks set above before the list is redrawn.
		CheckSelection();
		columnAdapter.notifyDataSetChanged(true);
		
		ListView listview = (ListView) findViewById(R.id.listViewColumns);
		listview.setSelectionAfterHeaderView();
		
	    if(waitingDialog != null)
	    {
	    	waitingDialog.dismiss();
	    	waitingDialog = null;
	    }
	}
	
	/**
	 * A "*" at position 0 is not treated as a separator. A null input throws inside the try block
	 * and is caught, so the method returns null.
	 */
	private String getFieldName(String field)
	{
		try
		{
			int pos = field.indexOf('*');
			if(pos > 0)
				field = field.substring(0, pos);
		}
		catch(Exception ex)
		{
			
		}
		return field;
	}

	/**
	 * Tables are fetched by number from 1 through the count inclusive.
	 */
	private void buildTableList()
	{
		tables.clear();
		
		Station sta = Station.getInstance();
		int count = sta.datalogger.get_tables_count();
		for(int i=1; i<=count; i++)
		{
			TableDef field = sta.datalogger.get_table(i);
			tables.add(field.name);
		}
	}

	/**
	 * Names come from format_name(get_logical_index() + j). In config mode fieldList gets one
	 * entry per column in the same order, taken from AllFields or built from a "name**units**-1"
	 * string.
	 */
	private void buildColumnList()
	{
		String currTable = (String) spinnerTables.getSelectedItem();

		columns.clear();
		fieldList.clear();
		Station sta = Station.getInstance();
		TableDef field = sta.datalogger.get_table(currTable);
		
		if(field != null)
		{
			for(int i=0; i<field.columns.size(); i++)
			{
				ColumnDef coldef = field.columns.get(i);
				int valuesCount = coldef.get_values_count();
				if(valuesCount == 1)
				{
					String name = coldef.format_name(coldef.get_logical_index());
					columns.add(name);
					if(myOwner == CONFIG_SELECTION)
					{
						FieldValue value = AllFields.get(name);
						if(value == null)
							value = new FieldValue(name + "**" + coldef.units+"**"+"-1");
						fieldList.add(value);
					}
				}
				else
				{
					for(int j=0; j<valuesCount; j++)
					{
						String name = coldef.format_name(coldef.get_logical_index() + j);
						columns.add(name);
						if(myOwner == CONFIG_SELECTION)
						{
							FieldValue value = AllFields.get(name);
							if(value == null)
								value = new FieldValue(name + "**" + coldef.units+"**"+"-1");
							fieldList.add(value);
						}							
					}
				}
			}
		}		
	}


	
	private FieldValue getField(String name)
	{
		FieldValue field = AllFields.get(name);
		return field;
	}
	
	public void OnSelectAllClick(View  v)
	{
		// The select-all view is a CheckBox; its new state is copied onto every row.
		CheckBox checkBox = (CheckBox) v;
		boolean checked = checkBox.isChecked();
		
		for(int i=0; i<columnAdapter.getCount(); i++)
			columnAdapter.setChecked(i, checked);
		
		columnAdapter.notifyDataSetChanged(true);
	}
	
	/**
	 * The select-all box is checked only when every row is checked; an empty list leaves it
	 * checked.
	 */
	public void CheckSelection()
	{
		boolean bAllChecked = true;
		for(int i=0; i<columnAdapter.getCount(); i++)
		{
			if(!columnAdapter.getChecked(i))
			{
				bAllChecked = false;
				break;
			}			
		}
		
		CheckBox cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
		cbSelectAll.setChecked(bAllChecked);
	}
	
	public void onFieldSettingClick(View v)
	{
		// The row's position is stored in the settings button's tag.
		int position = (Integer) v.getTag();

		String name = columnAdapter.getItem(position);
		int pos = name.indexOf("*"); // a new name follows the field's own after a "*"
		if(pos > -1)
			name = name.substring(0, pos);
		FieldValue field = getField(name);
		if(field != null)
		{
			FieldOptionsDialog dlg = new FieldOptionsDialog();
			dlg.index = position;
			dlg.setFieldValues(field.settingsToString());
			dlg.show(getSupportFragmentManager(), "Field_Options");
		}
	}
	
	public void onSetIntervalClick(View v)
	{
		IntervalPickerDialog dlg = new IntervalPickerDialog();
		dlg.SetInterval(pollInterval, timeUnitIndex);
		dlg.show(getSupportFragmentManager(), "Interval_Picker");	
	}
	
	/**
	 * The dialog returns a settings string whose name part ends at the first "*" after position 0.
	 * The string is applied to that field, and the row is rewritten as "name*newName", or as
	 * "name*" when the name is unchanged.
	 */
	@Override
	public void onOkClick(DialogFragment dialog) 
	{
		FieldOptionsDialog fDialog = (FieldOptionsDialog) dialog;
		String fieldSettings = fDialog.getFieldValues();
		int pos = fieldSettings.indexOf('*');
		String name = fieldSettings;	
		if(pos > 0)
			name = fieldSettings.substring(0, pos);
		FieldValue field = getField(name);
		field.RestoreSettings(fieldSettings);
		
		pos = fDialog.index;
		// The index is checked against the current list so a stale dialog position cannot write
		// outside it.
		if(pos > -1 && pos < columns.size())
		{
			if(!field.getName().equalsIgnoreCase(field.getNewName()))
				columns.set(pos, field.getName()+"*"+field.getNewName());
			else
				columns.set(pos, field.getName()+"*");
		}
		
		columnAdapter.notifyDataSetChanged(true);
	}
	
	@Override
	public void onIntervalOkClick(DialogFragment dialog) 
	{
		IntervalPickerDialog ipDialog = (IntervalPickerDialog) dialog;
		// The new interval and unit index are redrawn at once; they are stored only on save or on
		// a state save.
		pollInterval = ipDialog.GetInterval();
		timeUnitIndex = ipDialog.GetIndex();
		
		DisplayInterval();
	}
	
	@Override
	public void onCancelClick(DialogFragment dialog) 
	{
	}	
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, SAVE, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, CANCEL, Menu.NONE, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	public boolean seriesSelected()
	{
		ArrayList<String> selections = GetSelectedFields();
		return selections.size() > 0;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// A menu item already handled by the parent class returns false here without going through
		// this switch.
		if(super.onOptionsItemSelected(item))
			return false;

        switch(item.getItemId())
        {
        case SAVE:
			int count = GetSelectedCount();
			// Up to 1000 checked rows are saved at once. Above that the user has to confirm, and
			// the method falls through to return false while the dialog is open.
			if(count <= 1000)
				return saveChanges();
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Confirm");
				alert.setMessage("You have selected more than 1000 fields.  This may result in a very slow user interface.  Do you want to continue?");
				alert.setPositiveButton("YES", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						saveChanges();
						dialog.dismiss();
					}
				});
				
				alert.setNegativeButton("NO", new DialogInterface.OnClickListener() 
				{	
					  public void onClick(DialogInterface dialog, int whichButton) 
					  {
						  dialog.dismiss();
					  }
				});
				
				AlertDialog dialog = alert.create();
				dialog.show();
			}
			break;
			
        case CANCEL:
        	finish();
        	return true;
			
        case android.R.id.home:
        	// The home button behaves like back, so the result stays RESULT_CANCELED.
        	onBackPressed();
        	return true;
        }
		
		return false;
	}

	/**
	 * Config mode writes the settings to preferences and returns the table, units flag, interval
	 * and select-all state as extras. The other mode returns the updated HistoricSetup. Both then
	 * finish with RESULT_OK.
	 */
	private boolean saveChanges() 
	{
		Intent data = new Intent();
		if(myOwner == CONFIG_SELECTION)
		{
			String currTable = (String) spinnerTables.getSelectedItem();
			CacheSettings(currTable);
			data.putExtra("Current_Table", currTable);
			CheckBox cbShowUnits = (CheckBox) findViewById(R.id.cbShowUnits);
			data.putExtra("Show_Units", cbShowUnits.isChecked());
			data.putExtra("Poll_Interval", pollInterval);
			data.putExtra("TimeUnit_Index", timeUnitIndex);

			CheckBox cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
			data.putExtra("All_Selected", cbSelectAll.isChecked());
		}
		else
		{
			screenToHistoricSetup();
			data.putExtra("HistoricSetup", tempSetup);
		}
		
		setResult(RESULT_OK, data);
		this.finish();
		
		return true;
	}
}
