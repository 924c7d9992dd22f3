/*
 * Drives a connection to a datalogger through the shared Station singleton and then hands off to
 * MainConnectedActivity. connectToDatalogger is re-entered several times: after the one-time
 * prevent-sleep question, after Bluetooth reports it is on, and after a security code is entered.
 * Each pass that gets past those checks shows a cancellable wait dialog, locks the screen
 * orientation and calls Station.connect. Station then calls back into onConnectSuccess or
 * onConnectFailed, and after that into the table-definition callbacks. loggerProps is the shared
 * state for all of these steps and survives activity recreation through the saved instance state.
 * The class also deletes and renames the files, preferences and database records of a logger.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;

/**
 * Implements the Station connection and table-definition listener interfaces and the security
 * dialog listener, so that all asynchronous results come back through the public callbacks at the
 * end of the class.
 */
public abstract class ConnectActivity extends LoggerLinkActivity implements DataloggerConnectionListener, TableDefEventListener, SecurityCodeDialog.SecurityDialogListener {

	/* 
	 * Base class for Activities that connect to a datalogger.  Handles common
	 * aspects of the connection process.
	 */ 
	
	protected final int LOGGER_NEW = 1;
	/**
	 * LOGGER_EDIT and LOGGER_CONNECTED are used as request codes in onActivityResult, and
	 * LOGGER_DELETE is compared with the result code returned for a LOGGER_EDIT request.
	 */
	protected final int LOGGER_EDIT = 2;
	protected final int LOGGER_DELETE = 3;
	protected final int LOGGER_OVERVIEW = 4;
	protected final int LOGGER_CONNECT = 5;
	protected final int LOGGER_CONNECTED = 6;
	protected final int MANAGE_FILES = 7;
	
	/**
	 * These are the values of loggerProps.connectType. BLUETOOTH is also passed as the request
	 * code when asking the system to enable Bluetooth.
	 */
	protected final byte BLUETOOTH = 0;
	protected final byte TCP = 1;
	protected final byte DIRECT = 2;
	
    /**
     * The wait dialog of the current attempt. It is null when no dialog is showing, because
     * closeDialog clears it after dismissing it.
     */
    AlertDialog waitDialog;
    LoggerProps loggerProps;
    /**
     * True while a Bluetooth enable request is outstanding. It stops the connect step until the
     * state receiver sees STATE_ON, and each call to connectToDatalogger clears it first.
     */
    boolean waitingForBluetooth = false;
    /**
     * Registered only on the Bluetooth-enable path and unregistered in disconnect.
     */
    private BroadcastReceiver receiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Restores the logger that was being worked on, so a recreated activity, for example after
		// a rotation, keeps its selection. A fresh LoggerProps is used only on the first creation.
		if (savedInstanceState != null)
		{
			loggerProps = (LoggerProps)savedInstanceState.getSerializable("loggerProps");
		}	
		else {
			loggerProps = new LoggerProps();
		}
	}
	
	protected void onSaveInstanceState(Bundle savedInstanceState)	    
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("loggerProps", loggerProps);
	}
	
	protected void onResume() {
		super.onResume();
		// Connection and table-definition events reach this activity only between onResume and
		// onPause.
		Station.getInstance().listenToConnectionEvents(this);
		Station.getInstance().listenToTableDefEvents(this);
	}
	
	protected void onPause() {
		super.onPause();
		Station.getInstance().stopListeningToConnectionEvents(this);
		Station.getInstance().stopListeningToTableDefEvents(this);
	}

	/**
	 * This method can run more than once for one user action. The prevent-sleep buttons, the
	 * Bluetooth receiver and onSecurityOkClick all call it again, and every call starts over from
	 * the first check.
	 */
	protected void connectToDatalogger()
    {
    	waitingForBluetooth = false;

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
   		// While the preference has never been stored, the method only asks the question and
   		// returns. The Yes and No handlers save the answer and call this method again.
   		if (!prefs.contains(ApplicationPrefs.PREVENT_SLEEP))
   		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);    	
		    builder.setTitle(R.string.prevent_sleep_question);
		    builder.setMessage(R.string.ask_prevent_sleep);

		    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
		    		setPreventSleepThenConnect(true);
		    	}
		    });

		    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
		    		setPreventSleepThenConnect(false);
		    	}
		    });

		    builder.show();
		    return;
   		}
    	
	    if (loggerProps.connectType == BLUETOOTH) {
	    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	    
	    	// When the adapter is off, the method asks the system to turn it on and listens for
	    	// state changes instead of connecting now.
	    	if (!bluetoothAdapter.isEnabled()) 
	    	{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, BLUETOOTH);
				
				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				
				receiver = new BroadcastReceiver()
		    	{
		    		@Override
		    		public void onReceive(Context context, Intent intent)
		    		{
		    			// Connect once the adapter reports that bluetooth is on.
		    			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
		    			{
		    				// ERROR is the default, so a broadcast that has no state extra never
		    				// counts as on.
		    				int extra = intent.getIntExtra(
		    						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		    				boolean isEnabled = extra == BluetoothAdapter.STATE_ON;
		    				// The flag ignores STATE_ON broadcasts that arrive when no enable
		    				// request is pending. The call that follows clears the flag before it
		    				// connects.
		    				if (isEnabled && waitingForBluetooth) {
		    					connectToDatalogger();
		    				}
		    			}
		    		}
		    	};
		    	
		    	registerReceiver(receiver, filter);
		    	
		    	waitingForBluetooth = true;
	    	}
	    }
	    
	    // The connect step runs only when the method is not waiting for Bluetooth. A TCP logger
	    // also needs checkConnectivity to pass; Bluetooth and direct loggers skip that check.
	    if (!waitingForBluetooth && (loggerProps.connectType != TCP || checkConnectivity())) {
		   	// Pins the screen to its current orientation for the length of the attempt. Cancelling
		   	// the dialog or calling closeDialog releases it.
		   	lockOrientation();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(getString(R.string.connecting));
			builder.setCancelable(true);
						
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.connecting_dialog_layout, null);				
			TextView tv = (TextView)layout.findViewById(R.id.tv_station_name);
			tv.setText(loggerProps.name);    	
	    	
	    	builder.setView(layout);
	    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelConnecting();
					unlockOrientation();
				}
			});
	    	
	    	waitDialog = builder.create();
	    	waitDialog.show();
	    	
	    	// Station needs the props before connect is called. The outcome arrives later through
	    	// onConnectSuccess or onConnectFailed.
	    	Station station = Station.getInstance();
	    	station.loggerProps = loggerProps;
	    	station.connect();
	    }
    }
	
	/**
	 * Returns false and shows a message when airplane mode is on. The setting is read from
	 * Settings.Global on API 17 and later, and from Settings.System on older versions.
	 */
	private boolean checkAirplaneMode() {					
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,0) != 0) {
				Utility.showMessage(this, getString(R.string.airplane_mode));
				return false;
			}
		}
		else {
			if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON,0) != 0) {
				Utility.showMessage(this, getString(R.string.airplane_mode));
				return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * An active mobile data connection counts only when airplane mode is off. A Wi-Fi setting that
	 * is switched on makes the result true either way. An exception during any of these lookups
	 * falls through to true.
	 */
	private boolean checkConnectivity() {	
        try {
	        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        Boolean connected = tm.getDataState() == TelephonyManager.DATA_CONNECTED;
	        
	        if (connected) {	        	
	        	connected = checkAirplaneMode();
	        }
	                    
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            	if (Settings.System.getInt(getContentResolver(), Settings.System.WIFI_ON,0) != 0) 
            		connected = true;
            } else {
            	if (Settings.System.getInt(getContentResolver(), Settings.Global.WIFI_ON,0) != 0) 
            		connected = true;
            }
      
            if (!connected) {
	        	String message = getString(R.string.data_off);
	        	Utility.showMessage(this, message);
	        	return false;
            }
        }
        catch (Exception e) { }
        
        return true;
	}
		
	protected void setPreventSleepThenConnect(boolean set) {		
		ApplicationPrefs.getInstance().setPreventSleep(set);
		connectToDatalogger();
	}
	
	protected void cancelConnecting()
	{
		Station station = Station.getInstance();
		station.disconnect();
	}	
	
	/**
	 * Turns the current configuration orientation and the display rotation into a fixed requested
	 * orientation. For example, landscape with ROTATION_270 is at least ROTATION_180, so it
	 * becomes reverse landscape. Portrait with ROTATION_90 becomes reverse portrait.
	 */
	private void lockOrientation() {
		Resources r = getResources();
		Configuration c = r.getConfiguration();
		int current = c.orientation;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();		

		int orientation = current;
		switch (current)
		{
		    case Configuration.ORIENTATION_LANDSCAPE:
		            if (rotation < Surface.ROTATION_180)
		            	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		            else
		            	orientation = 8; // reverse landscape
		        break;
		    case Configuration.ORIENTATION_PORTRAIT:
		    	if (rotation == Surface.ROTATION_90)
		    		orientation = 9; // reverse portrait
		    	else
		    		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		      	break;
		}
		
		setRequestedOrientation(orientation);
	}

	private void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Chooses the outcome by comparing the message text with the invalid_security string. On a
	 * match the security dialog opens, and its answer comes back through onSecurityOkClick or
	 * onSecurityCancelClick.
	 */
	protected void doConnectionFailed(String errorMessage)
	{
		closeDialog();
		
		if (errorMessage.equals(getString(R.string.invalid_security))) {
			SecurityCodeDialog dialog = new SecurityCodeDialog(this);
			dialog.show();
		}
		else {
			Utility.showCustomToast(this, getString(R.string.communication_failure), errorMessage);
		}
	}
	
	/**
	 * When no dialog is open, this method only releases the orientation lock.
	 */
	private void closeDialog()
	{
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		
		unlockOrientation();
	}

	/**
	 * The cached table definitions are reused only when both the program name and the program
	 * signature match the last known values and the cache loads. Otherwise a refresh is requested,
	 * and it finishes through onGetTableDefsSuccess or onGetTableDefsFailed.
	 */
	private void checkTableDefs()
	{
		String lastKnownProgramName = loggerProps.lastKnownProgramName;
		int lastKnownProgramSignature = loggerProps.lastKnownProgramSignature;
		
		if (lastKnownProgramName.equals(Station.getInstance().datalogger.get_program_name()) &&
			lastKnownProgramSignature == Station.getInstance().datalogger.get_program_signature()) {
			
			if (Station.getInstance().loadCachedTableDefs()) {
				moveToConnected();
				closeDialog();
				return;
			}
		}
		
		if (waitDialog != null)
			waitDialog.setMessage(getString(R.string.updating_table_defs));
        Station.getInstance().updateTableDefs();
	}
	
	/**
	 * Saves the record first and then opens the connected screen with LOGGER_CONNECTED. When that
	 * screen returns, onActivityResult disconnects.
	 */
	protected void moveToConnected() {
		updateDataloggerRecord();
		startActivityForResult(new Intent(this, MainConnectedActivity.class), LOGGER_CONNECTED);		 
	}
	
	protected void updateDataloggerRecord()
	{		
		LoggerLinkDBHelper helper = new LoggerLinkDBHelper(this);
		helper.updateDataloggerRecord(loggerProps);
	}
	
	/**
	 * Also removes the Bluetooth state receiver if one was registered, so a later STATE_ON
	 * broadcast cannot start a new connection.
	 */
	protected void disconnect()
	{
		Station station = Station.getInstance();
		station.disconnect();
		Toast.makeText(getApplicationContext(), getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
		
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result from the connected screen ends the session. A LOGGER_EDIT result removes the
		// logger only when the result code is LOGGER_DELETE.
		switch(requestCode) {
		case LOGGER_EDIT:
			if (resultCode == LOGGER_DELETE) {
				removeLogger();
			}
			break;
		case LOGGER_CONNECTED:
			disconnect();
			break;
		}
	}
	
    protected void askToRemoveLogger()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MessageFormat.format(getString(R.string.delete_confirm_title), loggerProps.name));
        builder.setMessage(MessageFormat.format(getString(R.string.delete_confirm_text), loggerProps.name));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	removeLogger();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
	}
	
	/**
	 * Removes everything kept for the logger named by loggerProps: its data directory, the
	 * shared-preference files whose names start with options_ followed by its Id, its .tdf file,
	 * its log file and its database records. A toast confirms the removal at the end.
	 */
	protected void removeLogger()
	{
		File dataDir = FileHelper.getExternalFile(getApplicationContext(), "Data", loggerProps.name);
		if (dataDir != null)
			FileHelper.deleteDirectory(dataDir);
		
		try {
			File sharedPrefsLocation = new File(getApplicationInfo().dataDir, "shared_prefs");
			final String objectIdString = "options_" + loggerProps.Id;
			FileFilter filter = new FileFilter(){
				public boolean accept(File pathname) { 
					return pathname.isFile() && pathname.getName().startsWith(objectIdString);
				}};
			
			// Any exception while listing or deleting the preference files is swallowed, so the
			// rest of the removal still runs.
			File[] files = sharedPrefsLocation.listFiles(filter);
			for (File file : files)		
				file.delete();
		}
		catch (Exception e) {
			
		}
		
		File tdfFile = FileHelper.getExternalFile(getApplicationContext(), "TableDefinitions", loggerProps.name + ".tdf");
		tdfFile.delete();
		
		File logFile = FileHelper.getExternalFile(getApplicationContext(), "Logs", loggerProps.name + ".log");
		if (logFile.exists())
			logFile.delete();
		
		LoggerLinkDBHelper helper = new LoggerLinkDBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.removeDataloggerRecords(db, loggerProps);
		db.close();
		
		Toast.makeText(getApplicationContext(), String.format(getString(R.string.datalogger_deleted), loggerProps.name), Toast.LENGTH_SHORT).show();		
	}
	
	protected void showEditLoggerActivity()
	{
		Intent editLoggerIntent = new Intent(this, LoggerSetupActivity.class);
		editLoggerIntent.putExtra("loggerProps", loggerProps);
		startActivityForResult(editLoggerIntent, LOGGER_EDIT);
	}	
	
	/**
	 * Updates the database record first. The files are renamed only when the name actually
	 * changed.
	 */
	protected void editLogger(LoggerLinkDBHelper helper, LoggerProps newLoggerProps, String oldName)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.editDataloggerRecord(db, newLoggerProps);
		db.close();
		
		if (!oldName.equals(newLoggerProps.name))
			dataloggerRenamed(oldName, newLoggerProps.name);
	}		
	
	/**
	 * Moves the data directory, the .tdf file and the log file from the old name to the new one.
	 * These are the same three locations that removeLogger deletes.
	 */
	protected void dataloggerRenamed(String oldName, String newName)
	{
		File oldDataDirectory = FileHelper.getExternalFile(getApplicationContext(), 
				"Data", oldName);		
		File newDataDirectory = FileHelper.getExternalFile(getApplicationContext(), 
				"Data", newName);
		oldDataDirectory.renameTo(newDataDirectory);			
			
		File oldTdfFile = FileHelper.getExternalFile(getApplicationContext(), 
				"TableDefinitions", oldName + ".tdf");		
		File newTdfFile = FileHelper.getExternalFile(getApplicationContext(), 
				"TableDefinitions", newName + ".tdf");
		oldTdfFile.renameTo(newTdfFile);
		
		File oldLogFile = FileHelper.getExternalFile(getApplicationContext(), 
				"Logs", oldName + ".log");		
		File newLogFile = FileHelper.getExternalFile(getApplicationContext(), 
				"Logs", newName + ".log");
		oldLogFile.renameTo(newLogFile);
	}
	
	/**
	 * Starts the table-definition check and then sets the packet limit. Loggers other than
	 * Bluetooth get 998, and Bluetooth loggers use the maxPacketSize stored in their props.
	 */
	public void onConnectSuccess() {
		checkTableDefs();
		
		if (loggerProps.connectType != BLUETOOTH) {
			Station.getInstance().datalogger.set_max_packet_size(998);
		} else {
			Station.getInstance().datalogger.set_max_packet_size(loggerProps.maxPacketSize);
		}
	}

	public void onConnectFailed(final String errorMessage) {			
		doConnectionFailed(errorMessage);
	}
	
	public void onGetTableDefsSuccess() {
		moveToConnected();
		closeDialog();	
	}
	
	public void onGetTableDefsFailed(int error, final String errorMessage) {
		doConnectionFailed(errorMessage);
		closeDialog();
	}
	
	public void onSecurityOkClick() {
		connectToDatalogger();
	}
	
	public void onSecurityCancelClick() {
		disconnect();
	}
}
