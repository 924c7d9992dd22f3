package com.calrivik.loggerlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import com.calrivik.pakbus.LoggerDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SQLite store of the dataloggers and, for each, its tables with their collect state.
 */
public class LoggerLinkDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "loggerlink.db";
	private static final int DATABASE_VERSION = 1;

	private static final String DATALOGGERS = "dataloggers";
	private static final String DATATABLES = "datatables";

	public LoggerLinkDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DATALOGGERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, deviceType TEXT, "
				+ "connectType INTEGER, tcpAddress TEXT, tcpPort INTEGER, pakBusAddress INTEGER, neighborAddress INTEGER, "
				+ "pakBusSecurity INTEGER, pakBusTcpPassword TEXT, pakBusEncryptionKey TEXT, blueToothName TEXT, "
				+ "blueToothAddress TEXT, maxPacketSize INTEGER, creationDate TEXT, lastConnectionDate TEXT, "
				+ "lastKnownProgramName TEXT, lastKnownProgramSignature INTEGER, reconnect INTEGER)");
		db.execSQL("CREATE TABLE " + DATATABLES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, loggerId INTEGER, name TEXT, "
				+ "collect INTEGER, lastRecordNumber INTEGER, lastTimestamp TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Time stamps are kept as text with the whole fraction of the second, so they compare equal when read back. */
	static String dateToText(LoggerDate date) {
		return date.format("%Y-%m-%d %H:%M:%S%x");
	}

	static LoggerDate textToDate(String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		int dot = text.indexOf('.');
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(format.parse(dot < 0 ? text : text.substring(0, dot)));
		long nanoseconds = 0;
		if (dot >= 0) {
			String digits = (text.substring(dot + 1) + "000000000").substring(0, 9);
			try {
				nanoseconds = Long.parseLong(digits);
			} catch (NumberFormatException e) {
				throw new ParseException(text, dot + 1);
			}
		}
		LoggerDate date = new LoggerDate();
		date.set_date(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		date.set_time(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), nanoseconds);
		return date;
	}

	private ContentValues loggerValues(LoggerProps props) {
		ContentValues values = new ContentValues();
		values.put("name", props.name);
		values.put("deviceType", DeviceSupport.deviceTypeToStr(props.deviceType));
		values.put("connectType", props.connectType);
		values.put("tcpAddress", props.tcpAddress);
		values.put("tcpPort", props.tcpPort);
		values.put("pakBusAddress", props.pakBusAddress);
		values.put("neighborAddress", props.neighborAddress);
		values.put("pakBusSecurity", props.pakBusSecurity);
		values.put("pakBusTcpPassword", props.get_pakBusTcpPassword());
		values.put("pakBusEncryptionKey", props.pakBusEncryptionKey);
		values.put("blueToothName", props.blueToothName);
		values.put("blueToothAddress", props.blueToothAddress);
		values.put("maxPacketSize", props.maxPacketSize);
		values.put("creationDate", dateToText(props.creationDate));
		values.put("lastConnectionDate", dateToText(props.lastConnectionDate));
		values.put("lastKnownProgramName", props.lastKnownProgramName);
		values.put("lastKnownProgramSignature", props.lastKnownProgramSignature);
		values.put("reconnect", props.reconnect);
		return values;
	}

	/** The dataloggers by name, the cursor on the first. */
	public DataloggerCursor getDataloggerCursor(SQLiteDatabase db) {
		DataloggerCursor cursor = (DataloggerCursor) db.rawQueryWithFactory(new DataloggerCursor.Factory(),
				"SELECT * FROM " + DATALOGGERS + " ORDER BY name COLLATE NOCASE", null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public void addDataloggerRecord(SQLiteDatabase db, LoggerProps props) {
		props.Id = db.insert(DATALOGGERS, null, loggerValues(props));
	}

	public void editDataloggerRecord(SQLiteDatabase db, LoggerProps props) {
		db.update(DATALOGGERS, loggerValues(props), "_id = ?", new String[] {Long.toString(props.Id)});
	}

	public void updateDataloggerRecord(LoggerProps props) {
		SQLiteDatabase db = getWritableDatabase();
		editDataloggerRecord(db, props);
		db.close();
	}

	/** Removes the datalogger and the collect state of its tables. */
	public void removeDataloggerRecords(SQLiteDatabase db, LoggerProps props) {
		String[] id = new String[] {Long.toString(props.Id)};
		db.delete(DATATABLES, "loggerId = ?", id);
		db.delete(DATALOGGERS, "_id = ?", id);
	}

	/** The id of the datalogger with a name given as an SQL literal (quotes doubled), or -1. */
	public int getIdForName(SQLiteDatabase db, String escapedName) {
		Cursor cursor = db.query(DATALOGGERS, new String[] {"_id"}, "name = ?",
				new String[] {escapedName.replace("''", "'")}, null, null, null);
		int id = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return id;
	}

	public DataTableCursor getDataTableCursor(SQLiteDatabase db, LoggerProps props) {
		return (DataTableCursor) db.rawQueryWithFactory(new DataTableCursor.Factory(),
				"SELECT * FROM " + DATATABLES + " WHERE loggerId = ?", new String[] {Long.toString(props.Id)}, null);
	}

	/** Adds the tables that have no row yet and stores which ones to collect. */
	public void updateTables(SQLiteDatabase db, LoggerProps props) {
		for (TableProps table : props.tables.values()) {
			ContentValues values = new ContentValues();
			values.put("collect", table.collect ? 1 : 0);
			if (table.id == 0) {
				values.put("loggerId", props.Id);
				values.put("name", table.name);
				values.put("lastRecordNumber", table.lastRecordNumberCollected);
				values.put("lastTimestamp", dateToText(table.lastTimeStampCollected));
				table.id = db.insert(DATATABLES, null, values);
			} else {
				db.update(DATATABLES, values, "_id = ?", new String[] {Long.toString(table.id)});
			}
		}
	}

	/** Stores the last record collected of a table, found by its logger and name. */
	public void updateDataTable_LastCollectStats(SQLiteDatabase db, LoggerProps props, TableProps table) {
		ContentValues values = new ContentValues();
		values.put("lastRecordNumber", table.lastRecordNumberCollected);
		values.put("lastTimestamp", dateToText(table.lastTimeStampCollected));
		db.update(DATATABLES, values, "loggerId = ? AND name = ?", new String[] {Long.toString(props.Id), table.name});
	}

	public static class DataloggerCursor extends SQLiteCursor {

		DataloggerCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				return new DataloggerCursor(driver, editTable, query);
			}
		}

		private String text(String column) {
			return getString(getColumnIndexOrThrow(column));
		}

		private int number(String column) {
			return getInt(getColumnIndexOrThrow(column));
		}

		/** Fills props from the current row. */
		public void setLoggerProperties(LoggerProps props) throws ParseException {
			props.Id = getLong(getColumnIndexOrThrow("_id"));
			props.name = text("name");
			props.deviceType = DeviceSupport.deviceTypeFromStr(text("deviceType"));
			props.connectType = (byte) number("connectType");
			props.tcpAddress = text("tcpAddress");
			props.tcpPort = number("tcpPort");
			props.pakBusAddress = number("pakBusAddress");
			props.neighborAddress = number("neighborAddress");
			props.pakBusSecurity = number("pakBusSecurity");
			props.set_pakBusTcpPassword(text("pakBusTcpPassword"));
			props.pakBusEncryptionKey = text("pakBusEncryptionKey");
			props.blueToothName = text("blueToothName");
			props.blueToothAddress = text("blueToothAddress");
			props.maxPacketSize = number("maxPacketSize");
			props.creationDate = textToDate(text("creationDate"));
			props.lastConnectionDate = textToDate(text("lastConnectionDate"));
			props.lastKnownProgramName = text("lastKnownProgramName");
			props.lastKnownProgramSignature = number("lastKnownProgramSignature");
			props.reconnect = number("reconnect");
			props.tables.clear();
		}
	}

	public static class DataTableCursor extends SQLiteCursor {

		DataTableCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				return new DataTableCursor(driver, editTable, query);
			}
		}

		public String getName() {
			return getString(getColumnIndexOrThrow("name"));
		}

		public long getTableID() {
			return getLong(getColumnIndexOrThrow("_id"));
		}

		public boolean getCollect() {
			return getInt(getColumnIndexOrThrow("collect")) != 0;
		}

		public long getLastRecordNumber() {
			return getLong(getColumnIndexOrThrow("lastRecordNumber"));
		}

		public LoggerDate getLastTimestampDate() throws ParseException {
			return textToDate(getString(getColumnIndexOrThrow("lastTimestamp")));
		}
	}
}
