/*
 * Runs the data collection screen for the current station: it starts DataCollectService once, then
 * shows one progress row for each table flagged for collection. Rows are kept in tableViewsMap by
 * table name. The service reports through the static DataCollectService.collectListener, which is
 * set only between onResume and onPause, and each report redraws that table's row from its
 * TableProps. When table definitions are invalid, a dialog leads to Station.updateTableDefs, and
 * either result finishes the activity with TABLE_DEFS_UPDATED. Collection is stopped when the
 * activity is finishing or from the STOP menu item.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

public class CollectingActivity extends ConnectedActivity implements
		CollectListenerInterface, TableDefEventListener
{
	/**
	 * Result code set before finishing after a table definition update, whether it succeeded or
	 * failed.
	 */
	public final static int TABLE_DEFS_UPDATED = 1;
	
	private CollectSettings collectSettings;
	/**
	 * collectPercentComplete is scaled by this to get the bar value, e.g. 0.375 * 100 = 37.5,
	 * which rounds to 38.
	 */
	final int PROGRESS_MAX = 100;
	/**
	 * Only tables with collect set get an entry, so callbacks for other tables find null here and
	 * updateProgress ignores them. LinkedHashMap keeps the rows in the order they were added.
	 */
	LinkedHashMap<String, TableViews> tableViewsMap = new LinkedHashMap<String, TableViews>();

	/**
	 * Holds the widgets of one inflated table row so progress updates don't repeat findViewById.
	 */
	private class TableViews
	{
		View listItem;
		TextView textViewName;
		ProgressBar progressBar;
		TextView textViewProgress;
		ImageView viewButton;
		
		TableViews()
		{
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d("CollectingActivity", "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.collecting_data_title);
		}

		// Settings come from the launching intent; on recreation they are replaced below by the
		// copy saved in onSaveInstanceState.
		collectSettings = (CollectSettings) getIntent().getExtras().getSerializable("collectSettings"); 

		setContentView(R.layout.collecting);
		
		// Stats are cleared and the service started only on first creation, so recreating the
		// activity (e.g. rotation) leaves a running collection and its stats in place.
		if (savedInstanceState == null)
		{
			LoggerProps loggerProps = Station.getInstance().loggerProps;
			loggerProps.clearAllDataCollectStats();

			collectIntent = new Intent(getApplicationContext(), DataCollectService.class);
			collectIntent.putExtra("collectSettings", collectSettings);
			startService(collectIntent);
		}
		else
			collectSettings = (CollectSettings) savedInstanceState.getSerializable("collectSettings");
		
		// Rows are rebuilt on every creation, and updateProgress fills each one from the stats it
		// holds at that time.
		loadTableViews();
	} 
	
	@Override
	protected void onDestroy()
	{
		Log.d("CollectingActivity", "onDestroy()");
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("collectSettings", collectSettings);
	}
	
	private void loadTableViews() 
	{
		ViewGroup layout = (ViewGroup) findViewById(R.id.tablesViewGroup);
		// Both the layout and the map are cleared so a repeated call does not duplicate rows.
		layout.removeAllViews();
		tableViewsMap.clear();
		// Each row uses five ids (row, name, bar, text, button): the first row gets 0-4 and the
		// second 5-9. Because id is still 0 only before the first row, every row except the first
		// gets a separator.
		int id = 0;
		
		LayoutInflater inflater = getLayoutInflater();
		
		LoggerProps loggerProps = Station.getInstance().loggerProps;
		CsiFileIndex fileIndex = CsiFileIndex.getInstance();

		for (TableProps props : loggerProps.tables.values())
		{
			if (props.collect)
			{
				// add a separator...
				if (id != 0)
					layout.addView(Utility.createSeparator(this));
			
				TableViews tableViews = new TableViews();
				tableViews.listItem = inflater.inflate(R.layout.table_collecting_list_item, null, false);
				tableViews.listItem.setId(id++);
				tableViews.textViewName = (TextView) tableViews.listItem.findViewById(R.id.tableTextView);
				tableViews.textViewName.setId(id++);
				tableViews.textViewName.setText(props.name);
				tableViews.progressBar = (ProgressBar) tableViews.listItem.findViewById(R.id.tableCollectProgressBar);
				tableViews.progressBar.setId(id++);
				tableViews.progressBar.setMax(PROGRESS_MAX);
				tableViews.textViewProgress = (TextView) tableViews.listItem.findViewById(R.id.progressTextView);
				tableViews.textViewProgress.setId(id++);
				tableViews.viewButton = (ImageView) tableViews.listItem.findViewById(R.id.viewFileButton);
				tableViews.viewButton.setId(id++);
				tableViews.viewButton.setVisibility(View.GONE);
				// The tag carries the row's TableProps, so the click handler reads the table name
				// from the clicked view.
				tableViews.viewButton.setTag(props);
				tableViews.viewButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						TableProps props = (TableProps) view.getTag();
						viewFile(props.name + ".dat");
					}
				});

				updateProgress(props, tableViews);
				
				layout.addView(tableViews.listItem);
				tableViewsMap.put(props.name, tableViews);
				fileIndex.releaseIndex(props.name + ".dat");
			}
		}
	}

	protected void viewFile(String fileName)
	{
		// The directory is the external files root + "/Data/" + the logger name, the same path
		// dataFileExists checks, so the view button appears only when the viewer can find the
		// file.
		String fileDir = FileHelper.getExternalFile(this.getApplicationContext(), null, null).getAbsolutePath() + "/Data/" + Station.getInstance().loggerProps.name;
		
		Intent intent = new Intent(this, FileViewerActivity.class);
		
		intent.putExtra("filename", fileName);
		intent.putExtra("filepath", fileDir);
		startActivity(intent);
	}

	
	private boolean dataFileExists(String fileName)
	{
		String fileDir = FileHelper.getExternalFile(this.getApplicationContext(), null, null).getAbsolutePath() + "/Data/" + Station.getInstance().loggerProps.name;
		
		File file = new File(fileDir + "/" + fileName);
		return file.exists();
	}


	@Override
	public void onResume()
	{
		Log.d("CollectingActivity", "onResume()");
		
		super.onResume();
		// Callbacks are delivered only while resumed; anything that happened while paused is
		// picked up by updateDisplay below.
		DataCollectService.collectListener = this;
		// once collecting has been initiated, we don't need to be notified
		// it no longer needs to happen..
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The completion notification uses the string resource id as its notification id.
		nm.cancel(R.string.data_collection_complete);
		
		updateDisplay();
		Station.getInstance().listenToTableDefEvents(this);

		// Invalid definitions lead to the confirmation dialog and then to the update.
		if (Station.getInstance().tableDefState == Station.TableDefState.invalid)
			updateTableDefinitions();
	}

	@Override
	public void onPause()
	{
		Log.d("CollectingActivity", "onPause()");
		
		super.onPause();
		DataCollectService.collectListener = null;

		Station.getInstance().stopListeningToTableDefEvents(this);

		// finish() makes this true. Leaving the screen temporarily does not, so collection keeps
		// running in the service.
		if (isFinishing())
		{
			// we only want to stop collecting if we 
			// are actually finished - i.e. finish() has been called,
			// not if we are just leaving temporarily
			// (i.e. HOME button for example)
			stopCollectingData();
		}
	}
	
	protected void stopCollectingData()
	{
		// The flag is read before stopService so the aborted toast shows only if a collection was
		// running.
		boolean collectingInProgress = DataCollectService.collectingInProgress;
		
		stopService(new Intent(getApplicationContext(), DataCollectService.class));
		
		if (collectingInProgress)
			Toast.makeText(this, this.getString(R.string.data_collection_aborted), Toast.LENGTH_SHORT).show();
	}
	
	protected void updateTableDefinitions()
	{
		// show a dialog informing the user that the table defs montitor in the
		// datalogger needs to 
		// be reset, or the table defs waiting at the datalogger are not valid
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.table_defs_invalid);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				doUpdateTableDefinitions();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Shown in doUpdateTableDefinitions before updateTableDefs is called, then dismissed and
	 * cleared by onGetTableDefsSuccess or onGetTableDefsFailed.
	 */
	ProgressDialog updateTableDefsDialog;

	protected void doUpdateTableDefinitions() 
	{
		// The dialog is indeterminate and cancelable. Cancelling it asks Station to stop the
		// update.
		updateTableDefsDialog = ProgressDialog.show(this, "", getString(R.string.updating_table_defs), true, true, new DialogInterface.OnCancelListener()
		
		{
			public void onCancel(DialogInterface dialog)
			{
				stopUpdatingTableDefs();
			}
		});

		Station.getInstance().updateTableDefs();
	}
	
	protected void stopUpdatingTableDefs()
	{
		Station.getInstance().stopUpdatingTableDefs();
	}
	
	private void updateDisplay()
	{
		LoggerProps loggerProps = Station.getInstance().loggerProps;
		
		// Goes through every table, but only those with a row in tableViewsMap are redrawn.
		for (TableProps props : loggerProps.tables.values())
		{
			TableViews tableViews = tableViewsMap.get(props.name);
			if (tableViews != null)
				updateProgress(props, tableViews);
		}
	}

	/**
	 * An error message takes priority over counts. With records to collect, the text shows
	 * collected and total counts, and the view button appears only when they are equal and the
	 * data file exists. With none to collect and progress at 100% or more, the text says no
	 * records and the button appears if the file exists; this branch never hides it.
	 */
	private void updateProgress(TableProps props, TableViews tableViews)
	{
		if (tableViews != null)
		{
			// E.g. collectPercentComplete 0.25 gives setProgress(25) of 100.
			tableViews.progressBar.setProgress((int) Math.round(props.collectPercentComplete * PROGRESS_MAX));

			if (props.lastCollectError == null)
			{
				if (props.recordsToCollect > 0)
				{
					// The resource pattern is filled with collected and total counts, e.g. 250 and
					// 1000.
					tableViews.textViewProgress.setText(MessageFormat.format(getString(R.string.records_collected), props.recordsCollected, props.recordsToCollect));
					
					if (props.recordsCollected == props.recordsToCollect)
					{
						if (dataFileExists(props.name + ".dat"))
						{
							tableViews.viewButton.setVisibility(View.VISIBLE);
						}
						else
						{
							tableViews.viewButton.setVisibility(View.GONE);
						}
					}
					else 
					{
						tableViews.viewButton.setVisibility(View.GONE);
					}
				}
				else if (props.collectPercentComplete >= 1)
				{
					tableViews.textViewProgress.setText(R.string.no_records_collected);
					if (dataFileExists(props.name + ".dat"))
					{
						tableViews.viewButton.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				tableViews.textViewProgress.setText(props.lastCollectError);
			}
			
			// Forces the row to redraw after its children have changed.
			tableViews.listItem.invalidate();
		}
	}
	
	// 
	// CollectListenerInterface functions...
	//
	@Override
	public void CollectTableUpdate(TableProps table)
	{
		// Progress, completion and error callbacks all redraw the same way, because each state is
		// read from the TableProps.
		TableViews tableViews = tableViewsMap.get(table.name);
		updateProgress(table, tableViews);
	}
	
	@Override
	public void CollectTableComplete(TableProps table)
	{
		TableViews tableViews = tableViewsMap.get(table.name);
		updateProgress(table, tableViews);
	}

	@Override
	public void CollectTableError(TableProps table)
	{
		TableViews tableViews = tableViewsMap.get(table.name);
		updateProgress(table, tableViews);
	}

	@Override
	public void CollectTableDefsInvalid()
	{
		updateTableDefinitions();
	}
	
	/**
	 * Shows the service's message in a dialog that only its OK button closes, then redraws all
	 * rows. invalidateOptionsMenu makes onPrepareOptionsMenu run again, and it adds STOP only
	 * while collectingInProgress is set.
	 */
	@Override
	public void CollectionComplete(String message)
	{
		Log.d("CollectingActivity", "CollectionComplete()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message);
		builder.setIcon( android.R.drawable.ic_dialog_info);
		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		builder.show();
		
		updateDisplay();
		invalidateOptionsMenu();
	}
	
	public void CollectionStarted()
	{
		updateDisplay();
	}

	@Override
	public void onGetTableDefsSuccess() 
	{
		// Finishing here makes onPause run stopCollectingData, and the caller receives
		// TABLE_DEFS_UPDATED.
		updateTableDefsDialog.dismiss();
		updateTableDefsDialog = null;
		Toast.makeText(this, R.string.update_table_defs_complete, Toast.LENGTH_SHORT).show();
		setResult(TABLE_DEFS_UPDATED);
		finish();
	}

	@Override
	public void onGetTableDefsFailed( int error, String message) 
	{
		// A failure sets the same result code as success, with the message appended to the toast.
		updateTableDefsDialog.dismiss();
		updateTableDefsDialog = null;
		Toast.makeText(this, getString(R.string.update_table_defs_failed) + " " + message, Toast.LENGTH_SHORT).show();
		setResult(TABLE_DEFS_UPDATED);
		finish();
	}
	
	
	private Intent collectIntent;
	
	final int STOP = Menu.FIRST;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on each prepare, so STOP appears only while the service reports a
		// collection in progress.
		menu.clear();
		if (DataCollectService.collectingInProgress)
			menu.add(0, STOP, 0, R.string.stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Gives the base activity a chance to add its own items after STOP.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class handles items first; only items it doesn't handle reach this switch.
		if (!super.onOptionsItemSelected(item))
		{
			switch (item.getItemId())
			{
			case STOP:
				// Finishing also runs the isFinishing branch in onPause, which calls
				// stopCollectingData again.
				stopCollectingData();
				this.finish();
				return true;

			case android.R.id.home: 
				// The action bar home button behaves like the back button.
				this.onBackPressed();
				return true;
				
			default:
				return false;
			}
		}
		else
			return true;
	}
}
