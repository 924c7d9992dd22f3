/*
 * Shows the newest record of one chosen datalogger table as a list of field values, keeps it
 * refreshed by polling, and lets the user write new values to fields that are not read-only.
 * onCreateView picks the table, fills AllFields from its columns and restores saved settings;
 * collectData then queues a DataUpdater, whose on_records and on_poll_complete callbacks fill the
 * list and report errors. Long-pressing a row opens an edit dialog whose value is sent as a
 * SetValuesTran, and on_complete may then queue a GetValuesTran to read that field back.
 * AllFields, fieldList, selectedFields, varField and setVarIndex carry this shared state between
 * the callbacks, dialogs and lifecycle methods. onPause saves the settings to SharedPreferences
 * and LoadConfiguration reads them back.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.calrivik.pakbus.ColumnDef;
import com.calrivik.pakbus.DataUpdater;
import com.calrivik.pakbus.DataUpdaterClient;
import com.calrivik.pakbus.Datalogger;
import com.calrivik.pakbus.GetValuesClient;
import com.calrivik.pakbus.GetValuesTran;
import com.calrivik.pakbus.Record;
import com.calrivik.pakbus.SetValuesClient;
import com.calrivik.pakbus.SetValuesTran;
import com.calrivik.pakbus.TableDef;
import com.calrivik.pakbus.ValueBase;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class NumericFragment extends ListFragment implements DataUpdaterClient, SetValuesClient,
		GetValuesClient, TableDefEventListener {
	
	/**
	 * Request codes for startActivityForResult; SELECT_OPT reuses CONFIG_SELECTION as the menu
	 * item id, so the settings item and the table selector result share the value 1.
	 */
	public static final int CONFIG_SELECTION = 1;
	public static final int ENTER_SECURITY_CODE = 2;
	final int SELECT_OPT = CONFIG_SELECTION;
	
	/**
	 * When true, the next on_records for the current table rebuilds fieldList and the adapter;
	 * when false it only updates values in place. collectData and onDestroyView set it back to
	 * true.
	 */
	boolean createDataTables = true;
	View rootView = null;
	/**
	 * The running poll transaction, or null when none is running; onResume starts collection only
	 * when this is null.
	 */
	DataUpdater dataAdvise = null;
	String currTable;
	/**
	 * Field currently being edited; it is kept after a result 7 so onActivityResult can retry the
	 * write once a security code is entered.
	 */
	FieldValue varField;
	/**
	 * Rows shown by the adapter, in display order; a list position passed to SetVariable indexes
	 * straight into it.
	 */
	List<FieldValue> fieldList;
	/**
	 * Names of the chosen fields; when empty, isFieldSelected treats every field as selected.
	 */
	ArrayList<String> selectedFields;
	/**
	 * A LinkedHashMap keeps insertion order, so SaveConfiguration writes the Field_n entries in
	 * table column order.
	 */
	HashMap<String,FieldValue> AllFields;
	HashMap<String,FieldSettings> SelectedHashMap;
	EditText inputEditText;
	String inputValue;
	/**
	 * Text last passed to setVar, resent after a security code is accepted.
	 */
	String lastNewValueStr;
	ProgressDialog waitingDialog;
	ProgressDialog updateTableDefsDialog;
	boolean restarting;
	/**
	 * Row being edited, or -1 when none; saved across rotation so the dialog can be reopened.
	 */
	int setVarIndex;
    /**
     * Poll period counted in the unit chosen by timeUnitIndex: 0 seconds, 1 minutes, 2 hours (see
     * calculatePollInterval).
     */
    int pollInterval;
    int timeUnitIndex;
	/**
	 * noneSelected stops getSelectedField from appending any row except Record Number; allSelected
	 * makes collectData add no column names for a non-empty selection.
	 */
	boolean showUnits, noneSelected, allSelected;
	/**
	 * Set when the security code screen is cancelled, so later result-7 replies do not reopen it;
	 * a long click, applyBool and selectTable clear it again.
	 */
	boolean securityCancelled;

	
    
    /**
     * Starts with one-second polling, units shown and empty collections; onCreateView later
     * overwrites most of this from saved preferences.
     */
    public NumericFragment() {
		super();
		createDataTables = true;
		rootView = null;
		dataAdvise = null;
		varField = null;	
     	pollInterval = 1;
    	timeUnitIndex = 0; 
       	
		fieldList = new ArrayList<FieldValue>();
		selectedFields = new ArrayList<String>();
		AllFields = new LinkedHashMap<String,FieldValue>();
		SelectedHashMap = new HashMap<String,FieldSettings>();
		showUnits = true;
		noneSelected = false;
		allSelected = false;
		securityCancelled = false;
	}

		
	@Override
	public void on_poll_start(DataUpdater update) {
	}

	/**
	 * Maps the poll result code to a message. Result 0 stops after the wait dialog is dismissed; 7
	 * opens the security code screen unless it was cancelled; 8 is silent; 10 re-reads the table
	 * definitions behind a cancelable progress dialog that onGetTableDefsSuccess or
	 * onGetTableDefsFailed dismisses. Any unlisted code gives unknown_error. Communication
	 * failures get a custom toast, other messages a plain one prefixed with collection_failed.
	 */
	@Override
	public void on_poll_complete(DataUpdater update, int result) throws Exception {
		String errorMessage = null;

		// Dismissed before the switch so every outcome, including success, clears the wait dialog.
		if (waitingDialog != null) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
		

		switch (result) {
		case 0:
			// Stop here.. remaining code is to display error mesage
			return;

		case 1:
			errorMessage = getString(R.string.connection_failed);
			break;
		case 2:
			errorMessage = getString(R.string.port_failed);
			break;
		case 3:
			errorMessage = getString(R.string.comm_timeout);
			break;
		case 4:
			errorMessage = getString(R.string.unroutable);
			break;
		case 5:
			errorMessage = getString(R.string.invalid_response);
			break;
		case 6:
			errorMessage = getString(R.string.unsupported_transaction);
			break;
		case 7:
			if(!securityCancelled)
				startActivityForResult(new Intent(getActivity(), SecurityCodeActivity.class),ENTER_SECURITY_CODE);
			errorMessage = null;
			break;
		case 8:
			errorMessage = null;
			break;
		case 9:
			errorMessage = getString(R.string.invalid_table_name);
			break;
		case 10:
			// The old updater is closed here; collectData builds a new one after the definitions
			// are refreshed.
			update.close();
			updateTableDefsDialog = ProgressDialog.show(
					getActivity(), "", getString(R.string.updating_table_defs),
					true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Station.getInstance().stopUpdatingTableDefs();
						}
					});
			Station.getInstance().updateTableDefs();
			return;
		case 12:
			errorMessage = getString(R.string.encryption_required);
			break;
		case 13:
			errorMessage = getString(R.string.invalid_encryption_key);
			break;
		default:
			errorMessage = getString(R.string.unknown_error);
			break;
		}
		
		if (Station.isCommFailureMessage(getActivity(), errorMessage)) {
			Utility.showCustomToast(getActivity(), getString(R.string.communication_failure), errorMessage);
		}
		else if (errorMessage != null) {
			Utility.showToast(getActivity(), getActivity().getString(R.string.collection_failed) + " " + errorMessage);
		}
	}

	/**
	 * Uses a batch only when the first record's table matches currTable, and shows only the last
	 * record in the batch. The first batch after collectData builds the rows; later batches update
	 * the existing rows and notify the adapter.
	 */
	@Override
	public void on_records(DataUpdater update, List<Record> records) {
		if (currTable.equalsIgnoreCase(records.get(0).get_table_def().name)) {
			if (waitingDialog != null) {
				waitingDialog.dismiss();
				waitingDialog = null;
			}
			if(rootView==null)
				return;
			
			int index = records.size() - 1;
			Record rec = records.get(index);
			ValueBase newValue;
			FieldValue fv;
			
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			String timestamp = df.format(rec.get_time_stamp().to_calendar().getTime());
			((TextView)rootView.findViewById(R.id.tv_timestamp_value)).setText(timestamp);
			
			// Build path: getSelectedField inserts the Record Number row at index 0, then each
			// value updates its AllFields entry and gets a row of its own if it counts as
			// selected.
			if(createDataTables){
				createDataTables=false;
				
				// Add RecordNumber value
				String recordFieldName = "Record Number";
				fv = getSelectedField(recordFieldName, null);
				fv.setMyValue(Long.toString(rec.get_record_no()));
				fv.setShowUnits(showUnits);
				TableDef tab = rec.get_table_def();
				
				for (int ii = 0; ii < rec.get_values_count(); ii++) {
					newValue = rec.get_value(ii);
					String fieldName = newValue.format_name();	
					fv = getField(fieldName);
					fv.UpdateValue(rec.get_value(ii));
					if(isFieldSelected(fieldName)){
						fv = getSelectedField(fieldName,rec.get_value(ii));
						fv.setShowUnits(showUnits);
					}
					
					// The read-only flag comes from the first column, in table order, whose name
					// is contained in the field name; for example a field named "Temp(2)" takes
					// the flag of a column named "Temp".
					for(int i = 0; i < tab.columns.size(); i++) {
						ColumnDef cd = tab.columns.get(i);
						if(fv.getName().contains(cd.name)) {
							fv.setReadOnly(cd.read_only);
							break;
						}
					}
				}
				// With no saved selection, every row just built becomes the selection, so
				// SaveConfiguration stores it.
				if(selectedFields.size()==0){
					for(int ii=0;ii<fieldList.size();ii++)
						selectedFields.add(fieldList.get(ii).getName());
				}
				setListAdapter(new FieldListAdapter(getActivity(), fieldList));
			}else{
				// Relies on the build path having put the Record Number row at index 0.
				fv = fieldList.get(0);
				fv.setMyValue(Long.toString(rec.get_record_no()));
				for (int ii = 0; ii < rec.get_values_count(); ii++) {
					newValue = rec.get_value(ii);
					String fieldName = newValue.format_name();
					fv = getField(fieldName);
					// Values whose names are not in AllFields are skipped rather than given new
					// rows.
					if (fv != null){
						fv.UpdateValue(rec.get_value(ii));
					}
				}

				((FieldListAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
		// After rotation the edit dialog is reopened only once records have arrived, because
		// SetVariable indexes into fieldList, which is empty until then.
		if(setVarIndex > -1 && restarting) {
			SetVariable(setVarIndex);
			restarting = false;
		}
	}

	/**
	 * Returns the AllFields entry for a name. Because isFieldDefined itself checks AllFields, the
	 * only name created here is "Record Number" (while the current table exists); any other
	 * unknown name yields null.
	 */
	private FieldValue getField(String fieldName) {
		FieldValue fv = AllFields.get(fieldName);
		if (fv == null){
			if(isFieldDefined(fieldName)){
				fv = new FieldValue(currTable, fieldName, null);
				AllFields.put(fieldName, fv);
			}
		}
		return fv;
	}
	
	/**
	 * Finds a row by comparing the hash code of the name, not the string, and updates it with
	 * newValue, which may be null. If no row matches and the name is defined, "Record Number" is
	 * inserted at the front and any other field is appended unless noneSelected is set. An empty
	 * name returns null.
	 */
	private FieldValue getSelectedField(String fieldName, ValueBase newValue) {
		FieldValue fv = null;
		int ii, hc;
		boolean found = false;
		hc = fieldName.hashCode();
		if(!fieldName.equals("")){
			for (ii = 0; ii < fieldList.size(); ii++) {
				fv = fieldList.get(ii);
				if (fv.getHash() == hc){
					fv.UpdateValue(newValue);
					found = true;
					break;
				}
			}
			
			if(!found){
				if(isFieldDefined(fieldName)){
					fv = getField(fieldName);
					if(fieldName.equalsIgnoreCase("Record Number")) {
						fieldList.add(0,fv);
					} else if(!noneSelected) {
						fieldList.add(fv);
					}
	
				}
			}
		}
		return fv;
	}
	
	/**
	 * False whenever the current table is missing from the datalogger; otherwise true for names in
	 * AllFields and for "Record Number" in any letter case.
	 */
	private boolean isFieldDefined(String fieldName){
		//Verify that the field is known for the current table
		TableDef tab = Station.getInstance().datalogger.get_table(currTable);
		if(tab == null)
			return false;
		
		FieldValue fv = AllFields.get(fieldName);
		if (fv == null) {
			if(fieldName.equalsIgnoreCase("Record Number"))
				return true;
			else
				return false;
		}
		else
			return true;

	}	
	
	/**
	 * An empty selection makes every field count as selected; otherwise a name counts only if
	 * fieldList already holds a row with the same name hash.
	 */
	private boolean isFieldSelected(String fieldName){
		boolean found;
		if(selectedFields.size()==0)
			found = true;
		else
			found = false;
		FieldValue fv;
		int hc;
		hc = fieldName.hashCode();
		if(!found){
			for(int ii=0;ii<fieldList.size();ii++){
				fv = fieldList.get(ii);
				if (fv.getHash() == hc){
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * On result 1 the write succeeded; if polling is slower than 5000 ms the field is read
	 * straight back instead of waiting for the next poll, e.g. pollInterval 6 with seconds gives
	 * 6000 ms and triggers the read. The read asks for 100 values for data type 11 and 1
	 * otherwise. Other codes become a short toast prefixed with set_failed; codes that map to an
	 * empty message show nothing.
	 */
	@Override
	public void on_complete(SetValuesTran tran, int result) {
		String errorMessage;
		switch(result) {
			case 1:
				if (calculatePollInterval() > 5000){
					if(varField != null) {
						int count = 1;
						try {
							if(varField.getDataType()==11)
								count = 100;
							Station.getInstance().datalogger.add_transaction(new GetValuesTran(this, varField.getTable(), varField.getName(), (short) count ,varField.getDataType()));
						} catch(Exception ex) {
								Station.getInstance().writeExceptionToLog(this, R.string.code_error, ex);
						}
					}
				}
				return; // We don't display this message
			case 3:
				errorMessage = getString(R.string.connection_failed);
				break;
			case 4:
				errorMessage = getString(R.string.port_failed);
				break;
			case 5:
				errorMessage = getString(R.string.comm_timeout);
				break;
			case 6:
				errorMessage = getString(R.string.unroutable);
				break;
			case 8:
			case 10:
				errorMessage = getString(R.string.not_supported);
				break;
			case 7:
				errorMessage = "";
				if(!securityCancelled)
					startActivityForResult(new Intent(getActivity(), SecurityCodeActivity.class),ENTER_SECURITY_CODE);
				break;
			case 9:
				errorMessage = getString(R.string.invalid_table_name);
				break;
			case 11:
				errorMessage = getString(R.string.memory_error);
				break;
			case 12:
				errorMessage = getString(R.string.encryption_required);
				break;
			case 13:
				errorMessage = getString(R.string.invalid_encryption_key);
				break;
			default:
				errorMessage = "";
				break;
		}
		
		if (Station.isCommFailureMessage(getActivity(), errorMessage)) {
			Utility.showCustomToast(getActivity(), getString(R.string.communication_failure), errorMessage);
		}
		else if (!errorMessage.equals("")) {
			Utility.showToastShort(getActivity(), getString(R.string.set_failed) + " " + errorMessage);
		}
		// On result 7 varField is kept so the write can be retried from onActivityResult; on
		// success the earlier return keeps it for the read-back in the GetValues on_complete.
		if( result != 7 )
			varField = null;
	}
	
	/**
	 * On success, copies the last value of the returned record into the edited field and refreshes
	 * the list.
	 */
	@Override
	public void on_complete(GetValuesTran tran, int result, Record rec) {
		if (result == 1) {
			if(varField != null) {
				int index = rec.get_values_count()-1;
				varField.setValue(rec.get_value(index));
				((FieldListAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Drops the view and all rows but keeps selectedFields; createDataTables makes the next
	 * records rebuild the list.
	 */
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		rootView=null;
		AllFields.clear();
		fieldList.clear();
		createDataTables = true;
	}
	
	/**
	 * Polling stops before the settings are saved, and table-definition events stop here to match
	 * the listener added in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopCollection();
		SaveConfiguration(currTable);
		Station.getInstance().stopListeningToTableDefEvents(this);
	}

	/**
	 * Writes two preference files. The per-logger file holds the last table plus its units, poll
	 * and time-unit values under keys prefixed with the table name; the per-table file holds each
	 * field's settings string and the selected names, indexed from 0. For table "Public" the keys
	 * are "PublicField_0", "PublicNum_Selected", "PublicSelectedField_0" and so on.
	 */
	private void SaveConfiguration(String TableName) {
		SharedPreferences options = getActivity().getSharedPreferences("options_" + Station.getInstance().loggerProps.Id,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = options.edit();
        int ii;
		FieldValue field;
        
        editor.putString("numericTable", TableName);
        editor.putBoolean(TableName + "Show_Units", showUnits);
    	editor.putInt(TableName + "Poll_Interval", pollInterval);
    	editor.putInt(TableName + "TimeUnit_Index", timeUnitIndex);
		editor.commit();


		options = getActivity().getSharedPreferences("options_" + Station.getInstance().loggerProps.Id + "_" + TableName + "_numeric",
				Context.MODE_PRIVATE);
		editor = options.edit();

		editor.putInt(TableName + "Num_Fields", AllFields.size());
		ii=0;
		for (String key : AllFields.keySet())
		{
			field = AllFields.get(key);
			editor.putString(TableName + "Field_" + ii, field.settingsToString());
			ii++;
		}
		editor.putInt(TableName + "Num_Selected", selectedFields.size());
		for(int i=0;i<selectedFields.size();i++){
			editor.putString(TableName + "SelectedField_" + i,selectedFields.get(i));
		}
		editor.commit();
	}

	/**
	 * After a pause stopCollection has cleared dataAdvise, so collection restarts here; right
	 * after onCreateView has started it, only the action bar title is set.
	 */
	@Override
    public void onResume() {
    	Station.getInstance().writeToLog(this, "onResume()", false);
		super.onResume();
		Station.getInstance().listenToTableDefEvents(this);
		if(dataAdvise==null)
			collectData();
		else{
	        ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null && currTable != ""){
				actionBar.setTitle(Station.getInstance().loggerProps.name + "." + currTable);
			}

		}
	}
	
	/**
	 * Saving the row index and the typed text lets onCreateView and on_records reopen the edit
	 * dialog after rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("setVarIndex",setVarIndex);
		if(inputEditText != null)
			outState.putString("input", inputEditText.getText().toString());
	}
	
	/**
	 * Returns no view when there is no datalogger. Otherwise it restores any rotation state,
	 * clears the field collections, picks the stored table (falling back to Public, then Status),
	 * computes the poll settings, loads the saved configuration, and either starts collection or
	 * opens the table selector when the table is not found.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	
    	
		setHasOptionsMenu(true);	
		if(Station.getInstance().datalogger == null)
			return null;
		
    	// Did we return from rotation?
    	if(savedInstanceState != null) {
        	setVarIndex = savedInstanceState.getInt("setVarIndex", -1);
        	// restarting makes on_records reopen the editor and SetVariable show the saved text
        	// instead of the current value.
        	restarting = setVarIndex != -1; // We were going to change a var
        	inputValue = savedInstanceState.getString("input");
		} else {
			setVarIndex = -1;
			restarting = false;
			inputValue = "";
    	}


		AllFields.clear();
		fieldList.clear();
		selectedFields.clear();
		rootView=null;
		
		boolean tableFound = false;
		int tableIndex=0;
		int tableCount;
		String tableName;

		try{
			Datalogger datalogger = Station.getInstance().datalogger;
			rootView = inflater.inflate(R.layout.numdisplay, container, false);
                // open shared preference file
        	SharedPreferences options = getActivity().getSharedPreferences("options_" + Station.getInstance().loggerProps.Id,
                    Context.MODE_PRIVATE);

        	currTable = options.getString("numericTable", "Public");
        	showUnits = options.getBoolean(currTable + "Show_Units", true);

       		// if the current table is not defined, use Public, if that exists, otherwise use Status
       		TableDef tab = datalogger.get_table(currTable);
       		if (tab == null)
       		{
       			if (!currTable.equalsIgnoreCase("Public"))
                {
	       			currTable = "Public";
	       			tab = datalogger.get_table(currTable);
                }
       			if (tab == null)
                {
	       			currTable = "Status";
	       			tab = datalogger.get_table(currTable);
                }
       		}

       		// Default poll is the table interval divided by 1,000,000,000 and then by 4, at least
       		// 1; e.g. 60,000,000,000 gives 60 / 4 = 15, while 2,000,000,000 gives 0 and is raised
       		// to 1.
       		int poll = Math.max((Math.round(tab.interval/1000000000L))/4,1);	// get default poll interval relative to table interval
       		pollInterval = options.getInt(currTable + "Poll_Interval", poll);

            // set the time units index (sec[0] = milliseconds*1000, min[1] = seconds*60, hours[2] = seconds*3600)
        	int time = options.getInt(currTable + "TimeUnit_Index", 0);
        	timeUnitIndex = time;
        	// An out-of-range stored index falls back to 0, i.e. seconds.
        	if (timeUnitIndex > 2 || timeUnitIndex < 0)
        		timeUnitIndex = 0;

       		// check if the current table exists in the datalogger
       		tableCount = datalogger.get_tables_count();
       		// Tables are fetched by a 1-based index, so tableIndex + 1 covers 1 through
       		// tableCount, and names are compared ignoring case.
       		for(;tableIndex < tableCount; tableIndex ++) {
       			tab = datalogger.get_table(tableIndex+1);
       			if(tab != null){
       				tableName = tab.name;
       				if(tableName.equalsIgnoreCase(currTable)){
       					tableFound = true;
       				}
       			}
       		}
       		// AllFields and the saved configuration are loaded only for a table the datalogger
       		// actually lists.
       		if (tableFound)
       		{
       			setupTableNameHashList();
       			LoadConfiguration(currTable);
       		}
		}catch(Exception e){
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
		}

		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		// A long press opens the editor for that row and clears securityCancelled so a new
		// security prompt can appear.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) 
            {
				securityCancelled = false;
				SetVariable(pos);
            	// return true tells android that the long click was consumed. 
            	//   longclick will always precede regular lick event but we want to declare it consumed 
            	//   to guarantee an additional click doesn't come later
                return true;
            }
        }); 

		if (!tableFound)
		{
			// An empty table name makes the selector start with no current table.
			currTable = "";
			selectTable();
		}
		else
			collectData();
		
		return rootView;
	}
	
	/**
	 * Adds one AllFields entry per value: a column with one value gets one name from begin_index,
	 * and an array column gets one name for each index from begin_index to begin_index + count -
	 * 1.
	 */
	private void setupTableNameHashList(){
		TableDef tab = Station.getInstance().datalogger.get_table(currTable);
		AllFields.clear();
		for(int ii=0;ii<tab.columns.size();ii++){
			ColumnDef col = tab.columns.get(ii);
			String fieldName="";
			int vals = col.get_values_count();
			if(vals == 1) {
				fieldName = col.format_name(col.begin_index);
    			FieldValue fv = new FieldValue(currTable, fieldName, null);
				AllFields.put(fieldName, fv);
			} else {
				for(int jj=0;jj<vals;jj++){
					fieldName = col.format_name(col.begin_index + jj);
	    			FieldValue fv = new FieldValue(currTable, fieldName, null);
					AllFields.put(fieldName, fv);
				}
			}
		}		
	}
	
	/**
	 * Each stored settings string starts with the field name, ended by the first '*'; e.g.
	 * "Batt*..." gives "Batt", and a string with no '*' (or one at index 0) is used whole. Names
	 * not in AllFields are skipped. Each stored selected name gets a row and is marked selected
	 * both there and in AllFields; only names still defined go back into selectedFields, and if
	 * any were lost the table selector opens.
	 */
	private void LoadConfiguration(String TableName){
		int fields = 0;
		int ii;
		String fieldName, value;
		FieldValue fv;
		
		SharedPreferences options = getActivity().getSharedPreferences("options_" + Station.getInstance().loggerProps.Id + "_" + TableName + "_numeric",
				Context.MODE_PRIVATE);
		fields = options.getInt(TableName + "Num_Fields", 0);
		
		for(ii=0;ii<fields;ii++){
			value = options.getString(TableName + "Field_" + ii, "");
			int jj = value.indexOf('*');
			if(jj>0){
				fieldName = value.substring(0,jj);
			}else{
				fieldName = value;
			}
			fv = getField(fieldName);
			if (fv != null)
				fv.RestoreSettings(value);
		}
		
		selectedFields.clear();
		final int num_selected = options.getInt(TableName + "Num_Selected", 0);
		for(ii=0;ii<num_selected;ii++){
			String selectedFieldName = options.getString(TableName + "SelectedField_" + ii, "");
			fv = getSelectedField(selectedFieldName, null);
			if (fv != null)
				fv.setSelected(true);
			fv = getField(selectedFieldName);
			if(fv != null) {
				fv.setSelected(true);
				selectedFields.add(selectedFieldName);
			}
		}
		if (selectedFields.size() < num_selected)
			selectTable();
	}
	
	/**
	 * Checks the selection against refreshed definitions, skipping index 0, which is taken to be
	 * Record Number. A missing table empties currTable; any unknown field clears the selection,
	 * and a false result sends the caller to selectTable.
	 */
	private boolean updateSelection(){
		boolean selectionValid = false;
		
		TableDef tab = Station.getInstance().datalogger.get_table(currTable);
		if(tab!=null){
			selectionValid = true;
			for(int ii=1;ii<selectedFields.size();ii++){ // the first is the record number
				if(tab.find_column(selectedFields.get(ii)) == null){
					selectionValid = false;
					break;
				}
			}
		}else{
			currTable = "";
		}
		if(!selectionValid)
			selectedFields.clear();
		
		return selectionValid;
	}
	
	/**
	 * Converts to milliseconds; e.g. pollInterval 2 with index 1 gives 2 * 1000 * 60 = 120000, and
	 * with index 2 gives 7200000.
	 */
	private int calculatePollInterval()  {
		int tempInterval = (pollInterval * 1000);
		if(timeUnitIndex==2)
			tempInterval = (tempInterval*60*60);
	   	else if (timeUnitIndex == 1)		// Minutes
	 		tempInterval = (tempInterval*60);
		return tempInterval;
	}

	/**
	 * Does nothing when the current table is unknown. Otherwise it replaces any running updater,
	 * shows the wait dialog if none is up, names the columns to poll and queues the updater.
	 */
	private void collectData()  {
		createDataTables = true;
		try {
			Datalogger datalogger = Station.getInstance().datalogger;
			TableDef tab = datalogger.get_table(currTable);
			
			if (tab != null) {
				stopCollection();
				if (waitingDialog == null) {
					waitingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait),
						true, true, null);
				}
				
				dataAdvise = new DataUpdater(this, currTable, calculatePollInterval());
				ColumnDef colDef;
				if(selectedFields.size()==0){
					// With no selection, columns are taken from the first 100, skipping any whose
					// value count plus its position reaches 100; e.g. a column at position 95 with
					// 10 values gives 105 and is left out.
					for(int ii=0;ii<Math.min(tab.columns.size(),100);ii++){
						colDef = tab.columns.get(ii);
						if(colDef.get_values_count()+ii < 100){
							String columnName = colDef.format_name(colDef.begin_index); 
							dataAdvise.add_column_name(columnName);
						}
					}
				}else{
					FieldValue selectedField;
					for(int ii=0;ii<selectedFields.size();ii++){
						String fieldName = selectedFields.get(ii);
						if(isFieldDefined(fieldName)){
							// The row's settings are copied from its AllFields entry, and Record
							// Number is never requested as a column.
							String settings = getField(fieldName).settingsToString();
							selectedField = getSelectedField(fieldName, null);
							selectedField.RestoreSettings(settings);
							if(selectedField != null){
								if(!selectedField.getName().equalsIgnoreCase("Record Number") && !allSelected)
									dataAdvise.add_column_name(fieldName);
							}
						}
					}
				}
				// The adapter is refreshed only if one exists; on the first run it is created
				// later by on_records.
				datalogger.add_transaction(dataAdvise);
				FieldListAdapter fla = (FieldListAdapter)getListAdapter();
				if (fla != null) {
					fla.notifyDataSetChanged();
				}
		   }
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
		}
	}

	/**
	 * Closes the running updater; dataAdvise becomes null only when close does not throw.
	 */
	private void stopCollection()  {
		if (dataAdvise != null) {
			try {
				dataAdvise.close();
				dataAdvise = null;
			} catch(Exception ex) {
				Station.getInstance().writeExceptionToLog(this, R.string.code_error, ex);
			}
		}
	}

	/**
	 * Runs after the refresh started by poll result 10; polling restarts with the same selection
	 * if it is still valid, else the user picks again.
	 */
	@Override
    public void onGetTableDefsSuccess() {
		if (updateTableDefsDialog != null) {
			updateTableDefsDialog.dismiss();
			updateTableDefsDialog = null;
		}
		
		if (updateSelection()) {
			collectData();
		} 
		else {
			selectTable();
		}
		Toast.makeText(getActivity(), R.string.update_table_defs_complete, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Polling is not restarted here; only the dialog is dismissed and the failure is shown.
	 */
	@Override
    public void onGetTableDefsFailed(int errorCode, String errorMessage) {
		if (updateTableDefsDialog != null) {
			updateTableDefsDialog.dismiss();
			updateTableDefsDialog = null;
		}
	    Toast.makeText(getActivity(), getString(R.string.update_table_defs_failed) + " " + errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * pos must be a valid fieldList index. Read-only rows are ignored; boolean fields get a switch
	 * dialog, all others a text dialog whose OK sends the value through setVar.
	 */
	public void SetVariable(int pos)
	{
		setVarIndex = pos;
		varField = fieldList.get(pos);
		if ((!varField.isReadOnly()))
		{
			if(!varField.isBoolean())
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getString(R.string.change_value));
				
				alert.setMessage(varField.getName());

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.set_value, null);
				alert.setView(dialogView);

				inputEditText = (EditText) dialogView.findViewById(R.id.editValue);
				final TextView tvMaxSize = (TextView) dialogView.findViewById(R.id.textViewMaxSize);
				// Data type 11 gets multi-line text input with a byte counter; every other type
				// gets signed decimal input with the current value as a hint.
				if (varField.getDataType() == 11) {

					inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

					tvMaxSize.setVisibility(View.VISIBLE);
				} 
				else {
					inputEditText.setHint(varField.getValue());
					inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				}

				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Line feeds become CRLF pairs before sending, and the edit state is
						// cleared so rotation does not reopen the dialog.
						setVar(Utility.replaceLFsWithCRLFs(inputEditText.getText().toString()));
						setVarIndex = -1;
						inputEditText = null;
						dialog.dismiss();
					}
				});

				alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setVarIndex = -1;
						inputEditText = null;
						dialog.dismiss();
					}
				});

				final AlertDialog setVarDlg = alert.create();
				setVarDlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				setVarDlg.show();

				// edit text field has a max size constraint - must check when string changes
				if (varField.getDataType() == 11)
				{
					// Maxsize table field defined as the Variable size in bytes minus a null termination byte
					final int maxSize = Station.getInstance().datalogger.get_table(currTable).find_column(varField.getName()).get_values_size() - 1;
					inputEditText.addTextChangedListener(new TextWatcher() {
						String lastValidString = varField.getValue();   // max size validated characters

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// Input String must occupy no more than specified maxSize bytes
							int numBytes = getNumUTF8bytes(s.toString());		// num bytes in the input string
							// Only growth past the limit is undone; a shorter edit is accepted
							// even if still over the limit, so the user can delete down. E.g. with
							// a maximum of 10 and a 12-byte value, deleting to 11 bytes is kept
							// but OK stays disabled.
							if (numBytes > maxSize && s.toString().length() > lastValidString.length()) {
								// delete the latest user input
								inputEditText.setText(lastValidString);
								inputEditText.setSelection(lastValidString.length());
								numBytes = getNumUTF8bytes(lastValidString);
							} 
							else {
								// validated - store the string
								lastValidString = s.toString();
							}

							// Set validity text and ok button enabled state based on string byte count
							if (numBytes > maxSize) {
								tvMaxSize.setTextColor(Color.RED);
							} 
							else {
								tvMaxSize.setTextColor(Color.BLACK);
							}
							setVarDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(numBytes <= maxSize);

							// display the validity text
							tvMaxSize.setText(numBytes + " / " + maxSize);

						}

						// Counts the bytes of the CRLF form that will be sent, so each newline
						// counts 2; if UTF-8 is unavailable it falls back to the character count.
						private int getNumUTF8bytes(String str) {
							int length = 0;
							try {
								length = Utility.replaceLFsWithCRLFs(str).getBytes("UTF-8").length;
							} 
							catch (UnsupportedEncodingException e) {
								length = str.length();
							}
							return length;
						}
					});
				}

				// put up current value
				if (!restarting)
				{
					inputEditText.setText(varField.getValue().replaceAll("\r\n", "\n"));
					inputEditText.selectAll();
				}
				else
					inputEditText.setText(this.inputValue);
			}
			else
				setBoolVar();
		}
	}

    /**
     * Parses the text by the field's data type: 7, 8, 9 and 18 as float, 11 as a string, and the
     * listed integer types as int; any other type sends nothing. A parse failure is logged and no
     * transaction is queued.
     */
    public void setVar(String newVar)
    {
    	if(varField != null){
    		lastNewValueStr = newVar;
	    	byte dataType = varField.getDataType();
	    	switch(dataType) {
	    		case 7:
	            case 8:
	            case 9:
	    		case 18:
						try {
							float f = Float.valueOf(newVar);
							Station.getInstance().datalogger.add_transaction(new SetValuesTran(this, currTable, varField.getName(), f));
						} catch(Exception ex) {
							Station.getInstance().writeExceptionToLog(this, R.string.code_error, ex);
						}
	    				break;
	                case 11:
					try {
						Station.getInstance().datalogger.add_transaction(new SetValuesTran(this, currTable, varField.getName(), newVar));
					} catch(Exception ex) {
						Station.getInstance().writeExceptionToLog(this, R.string.code_error, ex);
					}
					break;
	    		case 1:
	    		case 2:
	    		case 3:
	    		case 4:
	            case 5:
	            case 6:
	            case 19:
	            case 20:
	            case 21:
	            case 22:
	            case 24:
	            case 25:
					try {
						int i = Integer.valueOf(newVar);
						Station.getInstance().datalogger.add_transaction(new SetValuesTran(this, currTable, varField.getName(), i));
					} catch(Exception ex) {
						Station.getInstance().writeExceptionToLog(this, R.string.code_error, ex);
					}
					break;
	    	}
    	}
    }
    
    /**
     * The switch starts checked when the current value reads "true" in any case; OK sends the
     * switch state through applyBool.
     */
    public void setBoolVar(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.change_value));
		alert.setMessage(varField.getName());
	
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.set_bool_value, null);
		alert.setView(dialogView);
		
		final Switch switchValue = (Switch) dialogView.findViewById(R.id.bool_value);
		
		switchValue.setTextOn(getString(R.string.true_str));
		switchValue.setTextOff(getString(R.string.false_str));
		switchValue.setChecked(varField.getValue().equalsIgnoreCase("true"));

		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			applyBool(switchValue.isChecked());
			setVarIndex = -1;
			dialog.dismiss();
		  }
		});
	
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  setVarIndex = -1;
			  dialog.dismiss();
		  }
		});
	  		
		alert.create().show();
    }

	/**
	 * The write uses the field's own table rather than currTable.
	 */
	private void applyBool(boolean newValue) {
		securityCancelled = false;
		try {
			Station.getInstance().datalogger.add_transaction(new SetValuesTran(this, varField.getTable(), varField.getName(), newValue));
		} catch (Exception ex) {
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, ex);
		}
	}
    
    /**
     * Opens the selector with the current settings and display type 1; onActivityResult handles
     * CONFIG_SELECTION. Without any tables only a toast is shown.
     */
    public void selectTable(){

		if(Station.getInstance().datalogger.get_tables_count() > 0){
	    	securityCancelled = false;
       		Intent intent = new Intent(getActivity(), HistoricDataActivity.class);
    		intent.putExtra("Display_Type", 1);
    		intent.putExtra("Current_Table", currTable);
    		intent.putExtra("Show_Units", showUnits);
    		intent.putExtra("Poll_Interval", pollInterval);
    		intent.putExtra("TimeUnit_Index", timeUnitIndex);
    
    		startActivityForResult(intent, CONFIG_SELECTION);
		}else{
			Utility.showToastShort(getActivity(), getString(R.string.no_tables));
		}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONFIG_SELECTION && resultCode == Activity.RESULT_OK) {
			// A table change rebuilds AllFields from the new table's columns; rows are cleared
			// either way so collectData rebuilds them.
			String tempTable = data.getStringExtra("Current_Table"); 
			if(!currTable.equalsIgnoreCase(tempTable)) {
				currTable = tempTable;
				AllFields.clear();
				setupTableNameHashList();
			}
			fieldList.clear();
			showUnits = data.getBooleanExtra("Show_Units", true);
			allSelected = data.getBooleanExtra("All_Selected", false);
    		pollInterval = data.getIntExtra("Poll_Interval", 1);

            // set the time units index (sec[0] = milliseconds*1000, min[1] = seconds*60, hours[2] = seconds*3600)
        	int time = data.getIntExtra("TimeUnit_Index", 0);
        	timeUnitIndex = time;
        	if (timeUnitIndex > 2 || timeUnitIndex < 0)
        		timeUnitIndex = 0;
        		
           	// Every field is unselected first, so only the names LoadConfiguration reads end up
           	// selected.
           	for (String key : AllFields.keySet())
           		AllFields.get(key).setSelected(false);
           	
           	// read the selected fields from the updated config file
           	LoadConfiguration(currTable);
           	// noneSelected is computed after LoadConfiguration, so it affects the rows that
           	// collectData adds, not those added while loading.
           	noneSelected = (allSelected == false && selectedFields.size() == 0);
           	collectData();
		} 
		else if(requestCode == ENTER_SECURITY_CODE) { // Updated security code
			// On OK the pending write is retried, a boolean by reopening its dialog and others by
			// resending lastNewValueStr; on cancel, later result-7 replies stop prompting and the
			// wait dialog is dismissed.
			if(resultCode == Activity.RESULT_OK) {
				if(varField != null) {
					if(varField.isBoolean())
						setBoolVar();
					else
						setVar(lastNewValueStr);
				}
			} else {
				securityCancelled = true;
				if (waitingDialog != null) {
					waitingDialog.dismiss();
					waitingDialog = null;
				}
			}
		}
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The item id is SELECT_OPT, which onOptionsItemSelected matches to open the table
    	// selector.
    	MenuItem item = menu.add(0, SELECT_OPT, 0, getString(R.string.settings));
        item.setIcon(R.drawable.ic_action_settings_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);      		
	}    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case SELECT_OPT:
    		selectTable();
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
}
