/*
 * Shows the header details of a TOA5 data file. It takes a file path from the launching intent or
 * from saved state, reads the file's header with TOA5FileReader, fills the station, model, serial,
 * OS, program and table text views, and builds one inflated row per field. If the file is missing
 * or files can't be read, it finishes at once with result code 1 and shows nothing.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class DataFileInfoActivity extends LoggerLinkActivity {

	/**
	 * Result code returned when the file can't be opened; the normal path sets RESULT_CANCELED
	 * instead.
	 */
	private static final int OPEN_FILE_ERROR = 1;

	String filePath=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// A restarted activity takes the path saved in onSaveInstanceState rather than the one in
		// the intent.
		if (savedInstanceState == null) {
			filePath = getIntent().getStringExtra("filePath");
		} else {
			filePath = savedInstanceState.getString("filePath");
		}

		// check to see if we can read files, and that the file exists
		File file = new File(filePath);
		if (!file.exists() || !FileHelper.canReadFiles()) {
			setResult(OPEN_FILE_ERROR);
			finish();
			return;
		}
		
		setContentView(R.layout.data_file_info_layout);
		// set the title of the layout
		file = new File(filePath);
		actionBar.setTitle(file.getName());
		TOA5FileReader reader = new TOA5FileReader(file.getParent(), file.getName());
		
		String s = reader.station_name;
		// An empty header value leaves the layout's default text in place.
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewStationName)).setText(s);
		}
		s = reader.model_name;
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewModel)).setText(s);
		}
		s = reader.serial_no;
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewSerialNumber)).setText(s);
		}
		s = reader.os_version;
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewOSVersion)).setText(s);
		}
		s = reader.dld_name;
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewProgramName)).setText(s);
		}
		s = reader.dld_sig;
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewProgramSig)).setText(s);
		}
		s = reader.table_name;
		if (s.length() > 0) {
			((TextView)findViewById(R.id.textViewTableName)).setText(s);
		}
		
		// add the new rows
		LayoutInflater inflater = getLayoutInflater();
		View newRow;
		LinearLayout fieldsLayout = ((LinearLayout)findViewById(R.id.fieldsLayout));
		fieldsLayout.removeAllViews();
		// Field names, units and processes are read at the same index i, so the three lists are
		// used in parallel, each with getFieldCount() entries.
		for (int i=0; i < reader.getFieldCount(); i++) {
			newRow = inflater.inflate(R.layout.field_info, null, false);
			((TextView)newRow.findViewById(R.id.tv_column_name)).setText(reader.field_names.get(i));
			((TextView)newRow.findViewById(R.id.tv_column_units)).setText(reader.field_units.get(i));
			((TextView)newRow.findViewById(R.id.tv_column_process)).setText(reader.field_processes.get(i));
			fieldsLayout.addView(newRow);
			
			// add a divider view, except after the last row
			if (i < reader.getFieldCount() - 1) {
		        // Dividers go only between rows: with 3 fields they follow rows 0 and 1, giving
		        // row, divider, row, divider, row.
		        View dividerView = new View(this);
		        TableRow.LayoutParams dvlp = new TableRow.LayoutParams();
		        dvlp.height = 1;
		        dvlp.leftMargin = 1;
		        dvlp.rightMargin = 1;
		        dividerView.setBackgroundColor(Color.parseColor("#FF070707"));
		        dividerView.setLayoutParams(dvlp);	        
		        fieldsLayout.addView(dividerView);
			}
		}

		// Leaving normally returns RESULT_CANCELED, distinct from the OPEN_FILE_ERROR code of 1.
		setResult(RESULT_CANCELED);
	}


	// save the file path so we can try again after the activity has been restarted
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation acts like Back, and only when the base class leaves the item unhandled.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			}
		}
		return false;
	}

}
