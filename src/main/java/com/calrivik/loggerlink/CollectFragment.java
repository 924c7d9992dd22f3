/*
 * Lets the user choose how data is collected from the connected logger and which of its tables to
 * collect, then starts the collecting screen. onCreate fills the Station singleton's tables (only
 * on a fresh start) and copies stored per-table state onto them from the database; onCreateView
 * restores this station's CollectSettings and wires radio groups whose listeners write straight
 * into that object and refresh the explanation text. onResume rebuilds one row per table, each
 * checkbox writing back into its TableProps. The Collect menu item validates input, saves settings
 * and table state, and launches CollectingActivity; a matching result reloads database info and
 * rows. The database opened in onCreate is closed in onDestroy.
 */
package com.calrivik.loggerlink;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Iterator;

public class CollectFragment extends Fragment {

	/**
	 * Inflated in onCreateView; every later widget lookup goes through it, so those methods need
	 * onCreateView to have run first.
	 */
	private View rootView;
	/**
	 * Kept from onCreateView so loadTableViews can inflate table rows later, on each resume.
	 */
	private LayoutInflater inflater;
	MainConnectedActivity parentActivity;
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	final int COLLECT = 1;
	/**
	 * Serves both as the request code for CollectingActivity and as the result code
	 * onActivityResult requires before reloading.
	 */
	private final int COLLECTING = 1;
	/**
	 * Holds the localized unit labels in TimeUnit order; the saved unit is selected by matching
	 * its label string.
	 */
	ArrayAdapter<CharSequence> timeUnitsAdapter;
	
	/**
	 * Helper and database are opened in onCreate and closed in onDestroy; loadTableDatabaseInfo
	 * and collectData both use them.
	 */
	private LoggerLinkDBHelper dbHelper;
	private SQLiteDatabase db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d("DataCollection", "CollectFragment.onCreate");
	    
	    // The host activity is expected to be a MainConnectedActivity; it supplies the storage
	    // permission checks.
	    this.parentActivity = (MainConnectedActivity)getActivity();
        if(savedInstanceState == null){
        	// Only reload tables if we don't have a saved state.
        	Station.getInstance().loadTables();
        }
        
  		// Open the database
		dbHelper = new LoggerLinkDBHelper(getActivity());
		// The writable handle serves both reads here and the table-state writes in collectData.
		db = dbHelper.getWritableDatabase();
        
        // Read table info from the database into the logger's tables.
        loadTableDatabaseInfo();
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DataCollectFragment", "onDestroy");
		// Both are nulled after closing, so any use after onDestroy throws a NullPointerException.
		db.close();
		db = null;
		dbHelper.close();
		dbHelper = null;
	}	
	
	@Override
	public void onDestroyView (){
		super.onDestroyView();
		Log.d("DataCollectFragment", "onDestroyView()");
	}		
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    // Needed for onCreateOptionsMenu to be called, which adds the Collect action.
	    setHasOptionsMenu(true);
	    
	    Log.d("DataCollectFragment", "onCreateView()");
	    
	    this.inflater = inflater;
	     
        rootView = inflater.inflate(R.layout.collect, container, false);
      
        // A fresh object is loaded from this station's preferences each time the view is created,
        // so choices made but not yet saved by collectData are dropped.
        collectSettings = new CollectSettings();
        collectSettings.load(getActivity());

        final RadioButton collectAllButton = (RadioButton) rootView.findViewById(R.id.collectAllRadioButton);
        final RadioButton collectNewButton = (RadioButton) rootView.findViewById(R.id.collectNewRadioButton);
        final RadioButton mostRecentButton = (RadioButton) rootView.findViewById(R.id.collectMostRecentRadioButton);
        
        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.collectOptions);
        // Installed before the saved mode is checked below, so that initial check goes through
        // this listener whenever it changes the checked button, setting panel visibility and the
        // explanation.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// Looked up on each change and null-checked; when absent, only the settings update
            	// runs.
            	LinearLayout mostRecentView = (LinearLayout) rootView.findViewById(R.id.mostRecent);
            	if(mostRecentView != null){
            		if(mostRecentButton.isChecked()){
            			mostRecentView.setVisibility(View.VISIBLE);
            		}
            		else{
            			mostRecentView.setVisibility(View.GONE);
            		}
            	}
            	
        		// Any state other than all or new maps to most recent.
        		if(collectAllButton.isChecked()){
        			collectSettings.collectMode = CollectSettings.CollectMode.collect_all;
        		}
        		else if(collectNewButton.isChecked()){
        			collectSettings.collectMode = CollectSettings.CollectMode.collect_new;
        		}
        		else{
        			collectSettings.collectMode = CollectSettings.CollectMode.collect_most_recent;
        		}
        		
    			updateCollectExplanation();
            	}
        	}
        );
        
		// Set the correct radio button as checked.
		if(collectSettings.collectMode == CollectSettings.CollectMode.collect_all){
			collectAllButton.setChecked(true);
		}
		else if(collectSettings.collectMode == CollectSettings.CollectMode.collect_new){
			collectNewButton.setChecked(true);
		}
		else{
			mostRecentButton.setChecked(true);
		}	        
        
		final RadioGroup mostRecentModeGroup = (RadioGroup) rootView.findViewById(R.id.mostRecentMode);
		final RadioButton recordsButton = (RadioButton) rootView.findViewById(R.id.mostRecentModeRecords);
		final RadioButton mostRecentTimeButton = (RadioButton) rootView.findViewById(R.id.mostRecentModeTime);
		final EditText recordCountEdit = (EditText) rootView.findViewById(R.id.recordsCountEdit);
		final EditText timeBackfillEdit = (EditText) rootView.findViewById(R.id.editTimeBackfill);
		
		recordCountEdit.setText(Integer.toString(collectSettings.numRecords));
		timeBackfillEdit.setText(Integer.toString(collectSettings.mostRecentTime));
		
		final Spinner spinnerTimeBackfillUnits = (Spinner) rootView.findViewById(R.id.spinnerTimeBackfillUnits);
		timeUnitsAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.simple_string_item);

		// The positions of these match up with the TimeUnit enum.
		timeUnitsAdapter.add(getString(R.string.seconds));
		timeUnitsAdapter.add(getString(R.string.minutes));
		timeUnitsAdapter.add(getString(R.string.hours));
		timeUnitsAdapter.add(getString(R.string.days));
		timeUnitsAdapter.add(getString(R.string.weeks));
		
		spinnerTimeBackfillUnits.setAdapter(timeUnitsAdapter);
		// ArrayAdapter.getPosition returns -1 when the saved label is not one of the five current
		// labels.
		spinnerTimeBackfillUnits.setSelection(timeUnitsAdapter.getPosition(collectSettings.mostRecentTimeUnits));
		
		mostRecentModeGroup.setOnCheckedChangeListener(
			new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Record count is editable only in record mode; the time value and its units only
				// in time mode.
				timeBackfillEdit.setEnabled(!recordsButton.isChecked());
				spinnerTimeBackfillUnits.setEnabled(!recordsButton.isChecked());
				recordCountEdit.setEnabled(recordsButton.isChecked());

				if(recordsButton.isChecked()){
					collectSettings.mostRecentMode = CollectSettings.MostRecentMode.record_number;
				}
				else{
					collectSettings.mostRecentMode = CollectSettings.MostRecentMode.time;
				}
				
				updateCollectExplanation();
			}	             
		}); 			

		// Set the correct radio button as checked.
		if(collectSettings.mostRecentMode == CollectSettings.MostRecentMode.record_number){
			recordsButton.setChecked(true);
		}
		else{
			mostRecentTimeButton.setChecked(true);
		}
		
		// File options
		RadioGroup fileOptionGroup = (RadioGroup) rootView.findViewById(R.id.fileOptions);
		final RadioButton appendToFileButton = (RadioButton) rootView.findViewById(R.id.appendToFileRadioButton);
		final RadioButton overwriteFileButton = (RadioButton) rootView.findViewById(R.id.overwriteFileRadioButton);
		
		fileOptionGroup.setOnCheckedChangeListener(
			new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the flag is stored here; shouldAppend combines it with the collect mode, so
				// it affects only the most recent mode.
				collectSettings.mostRecentAppendToFile = appendToFileButton.isChecked(); 
				updateCollectExplanation();
			}	             
		});
		
		if(collectSettings.mostRecentAppendToFile){
			appendToFileButton.setChecked(true);
		}
		else{
			overwriteFileButton.setChecked(true);
		}
		
		// For CR200 loggers both the time row and the mode choice are hidden, leaving record-count
		// entry as the only visible option.
		if(Station.getInstance().loggerProps.deviceType == DeviceSupport.DeviceType.CR200){
			// CR200 only supports records collection.
			final LinearLayout timeBackfillLayout = (LinearLayout) rootView.findViewById(R.id.timeBackfillLayout);
			timeBackfillLayout.setVisibility(View.GONE);
			
			mostRecentModeGroup.setVisibility(View.GONE);
			
			// The records radio button needs to have a title.
			final TextView recordsTextView = (TextView) rootView.findViewById(R.id.recordsTextView);
			recordsTextView.setVisibility(View.VISIBLE);

		}
	        
		// Sets the text even when none of the listeners fired during setup.
		updateCollectExplanation();
        
        return rootView;
    }
    
	@Override
    public void onResume()
    {
        super.onResume();
        // Rows are rebuilt on every resume, so view-file buttons reflect data files created while
        // away.
        loadTableViews();
    }
    
	private void loadTableViews(){
		TableLayout tablesTableLayout = (TableLayout) rootView.findViewById(R.id.tablesTableLayout);
 		
		// Clears rows from an earlier resume so tables are not listed twice.
		tablesTableLayout.removeAllViews();

		LoggerProps thisLoggerProps = Station.getInstance().loggerProps;
		
		ActionBar actionbar = getActivity().getActionBar();
		if(actionbar != null) actionbar.setTitle(thisLoggerProps.name);
		
		if(thisLoggerProps.tables.size() > 0){
	    	Iterator<TableProps> tablesIt = thisLoggerProps.tables.values().iterator();
	    	// Each row takes three consecutive ids (row, checkbox, button): first table 0,1,2,
	    	// second 3,4,5. The R.id lookups inside a row must happen before the child ids are
	    	// overwritten.
	    	int controlID = 0;
	    	while(tablesIt.hasNext()){
	    		TableProps thisTableProps = tablesIt.next();
	    		
				View tableLayout = inflater.inflate(R.layout.table_list_item, null, false);

				tableLayout.setId(controlID++);
				CheckBox tableCollectCheckBox = (CheckBox)tableLayout.findViewById(R.id.tableCollectCheckBox);
				tableCollectCheckBox.setId(controlID++);
				// Checked state is set before the listener is attached, so setting it does not
				// write back into the TableProps.
				tableCollectCheckBox.setChecked(thisTableProps.collect);
				tableCollectCheckBox.setText(thisTableProps.name);
				tableCollectCheckBox.setTag(thisTableProps);
				// The table comes from the tag, so each row's listener updates its own TableProps,
				// which isTableSelected and collectData later read.
				tableCollectCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((TableProps)buttonView.getTag()).collect = isChecked;							
					}
				});
				
				ImageView viewFileButton = (ImageView)tableLayout.findViewById(R.id.viewFileButton);
				viewFileButton .setId(controlID++);
				viewFileButton.setTag(thisTableProps);
				viewFileButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TableProps thisTableProps = (TableProps)v.getTag();
						
        				// From API R on, the file opens directly; below it READ_EXTERNAL_STORAGE
        				// is checked with request code 12.
        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        					viewFile(thisTableProps.name + ".dat");
    			      	} else {
        					// Older Android versions need the storage permission before continuing.
        					if(parentActivity.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 12)){
        						viewFile(thisTableProps.name + ".dat");
        					}        					
        					else{
        						//Otherwise, save the file until we get permission to read
        						fileNeedingPermission = thisTableProps.name + ".dat";
        					}
        				}						
					}
				});
				
				// We can only view the file if it already exists in the log file folder
				File externalFileFolder = FileHelper.getExternalFile(getContext(), "Data", thisLoggerProps.name);
				File dataFile = new File(externalFileFolder, thisTableProps.name + ".dat");
				
				// Existence is checked in the logger's Data folder, the same folder viewFile hands
				// to the viewer; INVISIBLE keeps the button's space in the row.
				if(dataFile.exists()){
					viewFileButton.setVisibility(View.VISIBLE);
				}
				else{
					viewFileButton.setVisibility(View.INVISIBLE);
				}
				
				tablesTableLayout.addView(tableLayout);
	    		
	    		// Separators go only between rows, none after the last.
	    		if(tablesIt.hasNext()){
	    			View separator = Utility.createSeparator(getActivity());
	    			tablesTableLayout.addView(separator);
	    		}
	    	}
		}
		else{
			// With no tables, a single message row with 5-pixel margins replaces the list.
			TextView tv = new TextView(getActivity());
			tv.setTextColor(Color.BLACK);
			tv.setText(R.string.no_tables);
			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
			layoutParams.width = TableLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = TableLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.topMargin = 5;
			layoutParams.bottomMargin = 5;
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			tv.setLayoutParams(layoutParams);
			tablesTableLayout.addView(tv);
		}		
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// Nothing extra is saved: settings live in preferences and table choices in the Station
    	// singleton.
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Text is the mode sentence, a space, then the append or overwrite sentence; e.g. most recent
     * by time with append off gives the recent-interval text plus " " plus the overwrite text.
     */
    private void updateCollectExplanation(){
    	StringBuilder explainString = new StringBuilder();
    	TextView collectExplainTextView = (TextView) rootView.findViewById(R.id.collectExplainTextView);

    	switch (collectSettings.collectMode){
    		case collect_all:
    			explainString.append(getString(R.string.collect_all_explain));
    			break;
    		case collect_new:
    			explainString.append(getString(R.string.collect_new_explain));
    			break;
    		case collect_most_recent:
    			if(collectSettings.mostRecentMode == CollectSettings.MostRecentMode.record_number){
        			explainString.append(getString(R.string.collect_recent_records_explain));
    			}
    			else{
    				explainString.append(getString(R.string.collect_recent_interval_explain));
    			}
    			break;
    	}
    	
		explainString.append(" ");

		if(collectSettings.shouldAppend()){
			explainString.append(getString(R.string.append));
		}
		else{
			explainString.append(getString(R.string.overwrite));
		}
		
		collectExplainTextView.setText(explainString.toString());
    }
    
    /**
     * Order matches the order labels are added to timeUnitsAdapter.
     */
    private enum TimeUnit {
    	Seconds,
    	Minutes,
    	Hours,
    	Days,
    	Weeks,
    }
    
	/**
	 * Returns the interval in nanoseconds: "2" with Hours gives 2 × 3,600,000,000,000 =
	 * 7,200,000,000,000. Empty or non-numeric text returns 0, and negatives give a negative value;
	 * collectData rejects both in time mode. The multiplication is unchecked: one week is
	 * 604,800,000,000,000 ns, so counts above about 15,250 weeks exceed Long.MAX_VALUE and wrap.
	 */
	private long getBackfillInterval() {
		EditText editTimeBackfill = (EditText) rootView.findViewById(R.id.editTimeBackfill);
		
		String backfillTimeString = editTimeBackfill.getText().toString();
		final long nanosecondsPerSecond = 1000000000l;
		final long nanosecondsPerMinute = nanosecondsPerSecond * 60;
		final long nanosecondsPerHour = nanosecondsPerMinute * 60;
		final long nanosecondsPerDay = nanosecondsPerHour * 24;
		final long nanosecondsPerWeek = nanosecondsPerDay * 7;
		
		long backfillInterval = 0;
		int backfillTime = 0;
		
		try{
			backfillTime = Integer.parseInt(backfillTimeString);
		}
		catch (Exception e){
			return 0;
		}
			
		backfillInterval = backfillTime;
		
		Spinner spinnerTimeBackFillUnits = (Spinner) rootView.findViewById(R.id.spinnerTimeBackfillUnits);
    	// The unit comes from the displayed label, not the spinner position.
    	TimeUnit selectedUnit = StringToTimeUnit(getActivity(), spinnerTimeBackFillUnits.getSelectedItem().toString());
    	
    	switch (selectedUnit){

    		case Minutes:
				backfillInterval *= nanosecondsPerMinute; 		
    			break;
    		case Seconds:
    			backfillInterval *= nanosecondsPerSecond;
    			break;
    		case Hours:
    			backfillInterval *= nanosecondsPerHour;
    			break;
    		case Days:
    			backfillInterval *= nanosecondsPerDay;
    			break;
    		case Weeks:
    			backfillInterval *= nanosecondsPerWeek;
    			break;
    		// Reached only by enum values outside the five handled above.
    		default:
				backfillInterval *= nanosecondsPerMinute;
				break;
    	}
		
		return backfillInterval;
	}

	/**
	 * Compares against the current localized labels; an unmatched label yields Hours.
	 */
	private TimeUnit StringToTimeUnit(Context context, String string) {
		if(string.equals(context.getString(R.string.seconds))){
			return TimeUnit.Seconds;
		}
		
		if(string.equals(context.getString(R.string.minutes))){
			return TimeUnit.Minutes;
		}
		
		if(string.equals(context.getString(R.string.hours))){
			return TimeUnit.Hours;
		}
		
		if(string.equals(context.getString(R.string.days))){
			return TimeUnit.Days;
		}
		
		if(string.equals(context.getString(R.string.weeks))){
			return TimeUnit.Weeks;
		}

		//Default
		return TimeUnit.Hours;
	}
	
	/**
	 * Created in onCreateView; the radio listeners mutate it, and collectData fills the numeric
	 * fields, saves it and passes it to CollectingActivity.
	 */
	private CollectSettings collectSettings;
	
	/**
	 * Passing the "" literal opens the name parked while permission was pending; the parked name
	 * is then cleared so it opens only once.
	 */
	protected void viewFile(String filename) {
		if (filename == "") {
			filename = fileNeedingPermission;
			fileNeedingPermission = "";
		}
		
		if(filename != ""){
			// The viewer gets the file name and the logger's Data folder path as separate extras.
			Intent viewFileIntent =  new Intent(getActivity(), FileViewerActivity.class);
	
			viewFileIntent.putExtra("filename", filename);
			LoggerProps thisLoggerProps = Station.getInstance().loggerProps;
			File externalFileFolder = FileHelper.getExternalFile(this.requireContext(), "Data", thisLoggerProps.name);
			viewFileIntent.putExtra("filepath", externalFileFolder.getAbsolutePath());
	
			startActivity(viewFileIntent);
		}
	}
	
	/**
	 * Name of the table file waiting for storage permission; "" means none is waiting.
	 */
	private String fileNeedingPermission = "";
	
	/**
	 * Rows are matched to tables by name; rows with no matching table are skipped. A timestamp
	 * that fails to parse is logged, and the row's other values stay applied.
	 */
	protected void loadTableDatabaseInfo() {
		LoggerProps thisLoggerProps = Station.getInstance().loggerProps;
		LoggerLinkDBHelper.DataTableCursor cursor = dbHelper.getDataTableCursor(db, thisLoggerProps);
		
		if (cursor.moveToFirst()) {
			do {
				TableProps tableProps = thisLoggerProps.tables.get(cursor.getName());
				
				if (tableProps != null) {
					tableProps.id = cursor.getTableID();
					tableProps.collect = cursor.getCollect();
					tableProps.lastRecordNumberCollected = cursor.getLastRecordNumber();
					try {
						tableProps.lastTimeStampCollected = cursor.getLastTimestampDate();
					}
					catch (ParseException e) {
						Station.getInstance().writeExceptionToLog(this, MessageFormat.format(getString(R.string.database_read_table_error), tableProps.name), e);
					}
				}
			} while (cursor.moveToNext());			
		}
		
		cursor.close();
	}
	
	/**
	 * Stops with a toast, before touching settings, when there are no tables, none is ticked, or
	 * files can't be written, checked in that order.
	 */
	public void collectData(){
		
		if(Station.getInstance().loggerProps.tables.size() == 0){
			Toast.makeText(getActivity(), getString(R.string.no_tables), Toast.LENGTH_SHORT).show();
			return;
		}
		else if(!isTableSelected()){
			Toast.makeText(getActivity(), getString(R.string.select_table_to_collect), Toast.LENGTH_SHORT).show();
			return;
		}
		else if(!FileHelper.canWriteFiles()){
			Toast.makeText(getActivity(), getString(R.string.unable_to_write_files), Toast.LENGTH_SHORT).show();
			return;
		}
		
		try{
			final EditText recordCountEdit = (EditText) rootView.findViewById(R.id.recordsCountEdit);
			final String recordCountString = recordCountEdit.getText().toString();
			// Non-numeric text becomes 0, rejected below only in the most recent record mode.
			collectSettings.numRecords = Integer.parseInt(recordCountString);
		}
		catch(Exception e){
			collectSettings.numRecords = 0;
		}
			
		collectSettings.backfillInterval = getBackfillInterval();
		
		// Only the most recent mode validates; the other modes proceed with whatever count and
		// interval were read.
		if(collectSettings.collectMode == CollectSettings.CollectMode.collect_most_recent){
			if(collectSettings.mostRecentMode == CollectSettings.MostRecentMode.record_number){
				if(collectSettings.numRecords < 1){
					Utility.showToast(getActivity(), getString(R.string.invalid_num_records));
					return;
				}
			}
			else{
				if(collectSettings.backfillInterval < 1){
					Utility.showToast(getActivity(), getString(R.string.invalid_time_interval));
					return;
				}
			}
		}
		
		// The time field is read again to store its count; text that isn't a number leaves the
		// previous mostRecentTime. The unit is stored as its displayed label, the form
		// onCreateView matches on restore.
		final EditText recordCountEdit = (EditText) rootView.findViewById(R.id.editTimeBackfill);
		final String mostRecentMinutesString = recordCountEdit.getText().toString();
		final Spinner spinnerTimeBackfillUnits = (Spinner) rootView.findViewById(R.id.spinnerTimeBackfillUnits);
		final String mostRecentUnitsString = spinnerTimeBackfillUnits.getSelectedItem().toString();
		
		try{
			collectSettings.mostRecentTime = Integer.parseInt(mostRecentMinutesString);
		}
		catch(NumberFormatException e){
			// Keep the previous time when the field isn't a valid number.
		}
		collectSettings.mostRecentTimeUnits = mostRecentUnitsString;
		
		// Saved before launching, so the next view creation restores these choices.
		collectSettings.save(getActivity());
		
		// Writes the collect flags set by the row checkboxes to the database before collection
		// starts.
		dbHelper.updateTables(db, Station.getInstance().loggerProps);
        
        // Start the collect activity. 
        Intent collectingActivity = new Intent(getActivity(), CollectingActivity.class);
        collectingActivity.putExtra("collectSettings", collectSettings);
        startActivityForResult(collectingActivity, COLLECTING);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
    	switch (requestCode)
    	{
    		case COLLECTING:
    			// Only a result code equal to COLLECTING reloads; any other result leaves tables
    			// and rows unchanged.
    			if (resultCode == COLLECTING)
    			{
    				//We may have some new info from the collection, so let's reload the database info again.
    				loadTableDatabaseInfo();
    				
					loadTableViews();
    			}
    			break;
    	}
    }
    
    private boolean isTableSelected(){
    	boolean tableSelected = false;
    	
    	Iterator<TableProps> tabesIt = Station.getInstance().loggerProps.tables.values().iterator();
    	
		// Stops at the first table with collect set.
		while(tabesIt.hasNext() && !tableSelected){
			TableProps props = tabesIt.next();
			if(props.collect){
				tableSelected = true;
			}
		}

		return tableSelected;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Group 0, order 0; shown in the action bar when there is room.
        menu.add(0, COLLECT, 0, R.string.collect).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case COLLECT:
    			// Below API R, WRITE_EXTERNAL_STORAGE is checked with request code 11; without it
    			// nothing is collected here, yet the item still counts as handled.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    				collectData();
    			}
    			else
    			{
    				// Older Android versions need the storage permission before continuing.
    				if(parentActivity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 11))
    				{
    					collectData();
    				}
    			}
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
