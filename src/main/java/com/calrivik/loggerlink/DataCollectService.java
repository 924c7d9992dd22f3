package com.calrivik.loggerlink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calrivik.pakbus.DataCollectClient;
import com.calrivik.pakbus.DataCollectMode;
import com.calrivik.pakbus.DataCollectModeAllRecords;
import com.calrivik.pakbus.DataCollectModeBackfill;
import com.calrivik.pakbus.DataCollectModeMostRecent;
import com.calrivik.pakbus.DataCollectModeRecordNoToNewest;
import com.calrivik.pakbus.DataCollectTran;
import com.calrivik.pakbus.LoggerDate;
import com.calrivik.pakbus.Record;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DataCollectService extends ConnectedService implements DataCollectClient {

	public static CollectListenerInterface collectListener = null;
	public static boolean collectingInProgress = false;

	private SQLiteDatabase db;
	private LoggerLinkDBHelper dbHelper;
	private CollectSettings collectSettings;
	private LoggerProps loggerProps;
	private DataCollectMode currentCollectMode;
	private String currentTableName;
	private FileHelper fileHelper;
	private NotificationManager notificationManager;
	private Notification serviceNotification;
	private boolean collecting;
	private ArrayList<DataCollectTran> transactions;

	public static final int COLLECTING_ID = R.string.collecting_data; // Unique Identification Number for the original Notification
	public static final int COLLECTION_COMPLETE_ID = R.string.data_collection_complete; // Unique Identification Number for the Collection Complete Notification
	public static final int COLLECT_ERROR_ID = R.string.error_collecting_table; // Unique Identification Number for the error collecting table Notification
	public static final int TABLE_DEFS_INVALID_ID = R.string.table_defs_invalid; // Unique Identification Number for the table defs invalid Notification

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		transactions = new ArrayList<DataCollectTran>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("DataCollectService", "onStartCommand(startId=" + startId + " intent=" + intent + ")");

		// Display a notification about us starting. We put an icon in the status bar.
		serviceNotification = buildNotification(getText(R.string.collecting_data), Notification.FLAG_NO_CLEAR, false);
		startForeground(COLLECTING_ID, serviceNotification);

		// get a writable database because we will be updating data table collect stats
		dbHelper = new LoggerLinkDBHelper(this);
		db = dbHelper.getWritableDatabase();
		if (intent == null) { // restarted by the system without the collect settings
			stopSelf();
			return START_NOT_STICKY;
		}

		collectSettings = (CollectSettings)intent.getSerializableExtra("collectSettings");
		startCollection();

		// We want this service to continue running until it is explicitly stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("DataCollectService", "onDestroy()");

		super.onDestroy();

		// close database
		dbHelper.close();
		db.close();

		if (collecting) {
			stopCollection(false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("DataCollectService", "onBind()");
		return null;
	}

	/**
	 * Build the notification to show the user
	 *
	 * @param contentText The notification message to show the user.
	 * @param flags Notification.FLAG_AUTO_CANCEL for a one time event, Notification.FLAG_NO_CLEAR for an ongoing one.
	 * @param showTime Whether or not to show the current time on the notification.
	 */
	private Notification buildNotification(CharSequence contentText, int flags, boolean showTime) {
		Notification notification;
		long when = 0;

		// when(timestamp) used only by non-ongoing, non-error messages.
		if (showTime) {
			when = System.currentTimeMillis();
		}

		Intent intent = new Intent(getApplicationContext(), CollectingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent;
		final int mutabilityFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
		contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, mutabilityFlag);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notification = new Notification.Builder(this.getApplicationContext())
				.setContentTitle(getText(R.string.app_name))
				.setContentText(contentText)
				.setWhen(when)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_stat_loggerlink)
				.setAutoCancel(flags == Notification.FLAG_AUTO_CANCEL)
				.setOngoing(flags == Notification.FLAG_NO_CLEAR)
				.build();
		} else {
			final String CHANNEL_ID = "com.calrivik.loggerlink";
			NotificationChannel channel = new NotificationChannel (CHANNEL_ID, "LoggerLink Collect Service", NotificationManager.IMPORTANCE_LOW);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

			notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setOngoing(true)
				.setContentTitle("LoggerLink")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setContentText(contentText)
				.setWhen(when)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_stat_loggerlink)
				.setAutoCancel(flags == Notification.FLAG_AUTO_CANCEL)
				.setOngoing(flags == Notification.FLAG_NO_CLEAR)
				.build();
		}

		return notification;
	}

	/**
	 * Start collecting data
	 */
	private void startCollection() {
		Log.d("DataCollectService", "startCollection()");
		collecting = true;  // set this first because if nothing to collect, collect will be terminated from collectNext
		collectingInProgress = true;

		loggerProps = Station.getInstance().loggerProps;
		currentTableName = null;
		if (collectListener != null) {
			collectListener.CollectionStarted();
		}

		if (!collectNext()) {
			stopCollection(true);
		}
	}

	/**
	 * Collect the next table in the list of tables to collect.
	 *
	 * @return true if there was table to collect
	 */
	private boolean collectNext() {
		TableProps tableProps;
		DataCollectMode dcm;
		Iterator<TableProps> iterator = loggerProps.tables.values().iterator();

		// find the current table in the table List
		if (currentTableName != null) {
			while (iterator.hasNext()) {
				tableProps = iterator.next();
				if (tableProps.name.equals(currentTableName)) {
					break;
				}
			}
		}

		// go to next table
		while (iterator.hasNext()) {
			tableProps = iterator.next();
			if (tableProps.collect) {
				if (collectSettings.collectMode == CollectSettings.CollectMode.collect_all) {
					dcm = new DataCollectModeAllRecords();
				} else if (collectSettings.collectMode == CollectSettings.CollectMode.collect_new) {
					dcm = new DataCollectModeRecordNoToNewest(tableProps.lastRecordNumberCollected);
				} else if (collectSettings.mostRecentMode == CollectSettings.MostRecentMode.record_number) {
					dcm = new DataCollectModeMostRecent(collectSettings.numRecords);
				} else {
					dcm = new DataCollectModeBackfill(collectSettings.backfillInterval);
				}
				if (collectTable(tableProps, dcm)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * on_records - called for each group of records collected from the logger
	 */
	@Override
	public boolean on_records(DataCollectTran tran, List<Record> records) {
		TableProps tableProps = loggerProps.tables.get(tran.get_table_name());
		String errorMessage;
		Record record;
		boolean noError = true;
		LoggerDate lastTimeStamp = null;
		long lastRecordNo = -1;
		boolean skipFirstRecord = false;

		if (collecting && records.size() > 0 && tableProps != null) {
			// open the text file for the table if we haven't already
			if (fileHelper == null) {
				record = records.get(0);
				// Do we discard the first record?
				// If we asked for record number N and the first record is N, that implies both that N
				// exists in the logger, and it was previously stored in the file.
				// But is _different_ data stored in the logger from the data previously collected?
				// Check the first timestamp in the response; if it's from the past, it's OLD.
				if ((currentCollectMode instanceof DataCollectModeRecordNoToNewest) && (record.get_record_no() == tableProps.lastRecordNumberCollected)) {
					// The oldest record returned equals the largest record in the file. Discard the duplicate record.
					if (!record.get_time_stamp().equals(tableProps.lastTimeStampCollected)) {
						// Data are not the same!
						// Request all records; then we will have the complete set.
						Log.d("DataCollectService", "expected timestamp != actual timestamp, collecting all");
						collectTable(tableProps, new DataCollectModeAllRecords());
						return false;
					}
					skipFirstRecord = true;
				}
				fileHelper = new FileHelper();
				try {
					boolean writeHeaderToFile = true;
					// get the data subdirectory for this logger
					File extDir = FileHelper.getExternalFile(getApplicationContext(), "Data", loggerProps.name);
					File file = new File(extDir, tableProps.name + ".dat");

					// can only append if the file is appendable
					if (collectSettings.shouldAppend() && file.exists()
						&& !(currentCollectMode instanceof DataCollectModeAllRecords)) {
						if (record.get_table_def().can_append_toa5(file.getAbsolutePath())) {
							writeHeaderToFile = false;
						} else {
							// archive the old file and create a new one
							fileHelper.archiveFile(extDir, tableProps.name, ".dat");
						}
					}
					fileHelper.openFileToWrite(getApplicationContext(), extDir, file, !writeHeaderToFile);
					Log.d("DataCollectService", "opened file: " + fileHelper.getFileName());
					if (writeHeaderToFile) {
						fileHelper.writeToFile(record.get_table_def().format_toa5_header(loggerProps.name));
					}
				} catch (Exception e) {
					fileHelper = null;
					errorMessage = getString(R.string.error_writing_file) + "\n" + e.getMessage();
					notificationManager.notify(COLLECT_ERROR_ID, buildNotification(errorMessage, Notification.FLAG_AUTO_CANCEL, true));
					Station.getInstance().writeExceptionToLog(this, R.string.error_writing_file, e);
					return false;
				}
			}

			try {
				ListIterator<Record> recordsIterator = records.listIterator();
				if (skipFirstRecord && recordsIterator.hasNext() ) {
					recordsIterator.next();
				}
				while (recordsIterator.hasNext()) {
					record = recordsIterator.next();
					byte[] buffer = record.format_toa5();
					fileHelper.writeToFile(buffer, buffer.length);
					lastRecordNo = record.get_record_no();
					lastTimeStamp = record.get_time_stamp();
				}
			} catch (IOException e) {
				noError = false;
				errorMessage = getString(R.string.error_writing_file) + "\n" + e.getMessage();
				notificationManager.notify(COLLECT_ERROR_ID, buildNotification(errorMessage, Notification.FLAG_AUTO_CANCEL, true));
				Station.getInstance().writeExceptionToLog(this, R.string.error_writing_file, e);
			};

			// save last record number to DB- Do not save if we did not write data to the file
			if (lastRecordNo > -1) {
				try {
					// don't save until we have flushed the last record to the file
					fileHelper.flush();
	
					// save last record number and timestamp
					tableProps.lastRecordNumberCollected = lastRecordNo;
					tableProps.lastTimeStampCollected = lastTimeStamp;
					dbHelper.updateDataTable_LastCollectStats(db, loggerProps, tableProps);
				} catch (IOException e) {
					noError = false;
					errorMessage = getString(R.string.error_writing_file) + "\n" + e.getMessage();
					notificationManager.notify(COLLECT_ERROR_ID, buildNotification(errorMessage, Notification.FLAG_AUTO_CANCEL, true));
					Station.getInstance().writeExceptionToLog(this, R.string.error_writing_file, e);
				}
			}

			tableProps.recordsCollected += records.size();
			if (skipFirstRecord) {
				tableProps.recordsCollected--;
			}
			tableProps.recordsToCollect = tran.get_records_to_collect();
			if (tableProps.skippedFirstRecord) {
				tableProps.recordsToCollect--;
			}
			tableProps.recordsToCollect = Math.max(tableProps.recordsToCollect, tableProps.recordsCollected);
			tableProps.collectPercentComplete = tran.get_percent_complete();
			if (collectListener != null) {
				collectListener.CollectTableUpdate(tableProps);
			}

			return noError;
		}

		return false;
	}

	/**
	 * collectTable - Start collecting the given table
	 *
	 * @param tableProps - the table to collect
	 * @param currentCollectMode - the collect mode to use
	 *
	 * @return true if success
	 */
	private boolean collectTable(TableProps tableProps, DataCollectMode currentCollectMode) {
		Log.d("DataCollectService", "collectTable(" + tableProps.name + ")");

		tableProps.clearAllDataCollectStats();
		currentTableName = tableProps.name;
		this.currentCollectMode = currentCollectMode;
		DataCollectTran tran = new DataCollectTran(tableProps.name, this, currentCollectMode);
		try {
			Station.getInstance().datalogger.add_transaction(tran);
			transactions.add(tran);
		} catch (Exception e) {
			try {
				tran.close();
			} catch (Exception e2) { }
			tableProps.lastCollectError = e.getMessage();
			doCollectTableError(tableProps);
			return false;
		}

		return true;
	}

	/**
	 * DataCollectClient on_complete - called at the completion of a collection transaction
	 */
	@Override
	public void on_complete(DataCollectTran tran, int result) {
		Log.d("DataCollectService", "on_complete(" + tran.get_table_name() + ", " + result + ")");

		// remove completed transaction from collection
		transactions.remove(tran);
		String errorMessage = null;
		TableProps tableProps = loggerProps.tables.get(tran.get_table_name());
		if (tableProps != null) {
			// get an error message if there was a file error
			try {
				if (fileHelper != null) {
					Log.d("DataCollectService", "closing file: " + fileHelper.getFileName());
					fileHelper.closeFile();
					fileHelper = null;
				}
			}
			catch (IOException e) {
				errorMessage = MessageFormat.format(getString(R.string.error_closing_file), fileHelper.getFileName()) + "\n" + e.getMessage();
			}

			// Get an error message if there was a datalogger error
			if (errorMessage == null) {
				switch (result) {
				case 0: // success
					tableProps.collectPercentComplete = 100.0d;
					tableProps.recordsToCollect = tableProps.recordsCollected;
					if (collectListener != null) {
						collectListener.CollectTableComplete(tableProps);
					}

					break;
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
					errorMessage = getString(R.string.invalid_security);
					break;
				case -1:
					errorMessage = getString(R.string.unknown_error);
					break;
				case 9:
					errorMessage = getString(R.string.invalid_table_name);
					break;
				case 10: // table definitions invalid
					collectingInProgress = false;
					if (collectListener != null) {
						collectListener.CollectTableDefsInvalid();
					} else {
						notificationManager.notify(TABLE_DEFS_INVALID_ID, buildNotification(getString(R.string.table_defs_invalid), Notification.FLAG_AUTO_CANCEL, true));
					}
					stopCollection(true);
					return;

				case 12:
					errorMessage = getString(R.string.encryption_required);
					break;
				case 13:
					errorMessage = getString(R.string.invalid_encryption_key);
					break;
				}
			}
		} else {
			errorMessage = MessageFormat.format(getString(R.string.internal_table_not_found), tran.get_table_name());
		}

		// show an error if we have one
		tableProps.lastCollectError = errorMessage;
		if (errorMessage != null) {
			doCollectTableError(tableProps);
		}

		// If there are no more transactions, get the next table to collect
		if (transactions.size() == 0 && !collectNext()) {
			collectingInProgress = false;

			// show collection complete notification
			String envelopeText;
			if (getErrorOccurred()) {
				envelopeText = getString(R.string.data_collection_complete_some_errors);
			}
			else {
				envelopeText = getString(R.string.data_collection_complete);
			}

			if (collectListener != null) {
				collectListener.CollectionComplete(envelopeText);
			} else {
				notificationManager.notify(COLLECTION_COMPLETE_ID, buildNotification(envelopeText, Notification.FLAG_AUTO_CANCEL, true));
			}

			stopCollection(true);
		}
	}

	private void doCollectTableError(TableProps tableProps) {

		String errorMessage = MessageFormat.format(getString(R.string.error_collecting_table), tableProps.name) + "\n" + tableProps.lastCollectError;
		Station.getInstance().writeToLog(this, errorMessage, true);


		if (collectListener != null) {
			collectListener.CollectTableError(tableProps);
		} else {
			notificationManager.notify(COLLECT_ERROR_ID,
				buildNotification(errorMessage, Notification.FLAG_AUTO_CANCEL, true));
		}
	}

	private boolean getErrorOccurred() {
		boolean errorOccured = false;
		for (TableProps tableProps : loggerProps.tables.values()) {
			if (tableProps.lastCollectError != null) {
				errorOccured = true;
				break;
			}
		}
		return errorOccured;
	}

	private void stopCollection(boolean stopSelfWhenDone) {
		Log.d("DataCollectService", "stopCollection()");
		collecting = false;
		collectingInProgress = false;

		// close database
		dbHelper.close();
		db.close();

		// close transactions and file if there are any
		for (DataCollectTran tran: transactions) {
			try {
				tran.close();
			} catch (Exception e) {
				Station.getInstance().writeExceptionToLog(this, MessageFormat.format(getString(R.string.failed_to_close_datacollectran), tran.get_table_name()),e);			}
		}
		transactions.clear();
		transactions = null;
		try {
			if (fileHelper != null) {
				fileHelper.closeFile();
				fileHelper = null;
			}
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, MessageFormat.format(getString(R.string.error_closing_file), fileHelper.getFileName()),e);
		}

		// Stop the background service which may be notified in the status bar
		Log.d("DataCollectService", "StopForeground()");
		stopForeground(true);
		if (stopSelfWhenDone) {
			stopSelf();
		}
	}
}
