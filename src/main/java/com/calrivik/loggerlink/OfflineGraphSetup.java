package com.calrivik.loggerlink;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The graph setup of a TOA5 data file: a HistoricSetup that also names the file, its table and
 * its fields, and is kept per table name.
 */
public class OfflineGraphSetup extends HistoricSetup
{
	private static final long serialVersionUID = 1L;

	public String fileName = "";
	public String filePath = "";
	public ArrayList<String> fieldNames = new ArrayList<String>();

	static OfflineGraphSetup offlineInstance;
	static public OfflineGraphSetup getInstance()
	{
		if (offlineInstance == null) {
			offlineInstance = new OfflineGraphSetup();
		}
		return offlineInstance;
	}

	protected OfflineGraphSetup()
	{
	}

	public OfflineGraphSetup(OfflineGraphSetup toCopy)
	{
		copyFrom(toCopy);
	}

	public void copyFrom(OfflineGraphSetup toCopy)
	{
		super.copyFrom(toCopy);
		fileName = toCopy.fileName;
		filePath = toCopy.filePath;
		fieldNames = new ArrayList<String>(toCopy.fieldNames);
	}

	/** Starts from the setup kept for the file's table, keeping only series of fields that the file has. */
	public void loadSetup(Context context, String fileName, String filePath, String tableName, List<String> fields)
	{
		this.fileName = fileName;
		this.filePath = filePath;
		this.currTable = tableName;
		fieldNames = new ArrayList<String>(fields);
		loadSetup(context, context.getSharedPreferences("offline_graph_" + tableName, Context.MODE_PRIVATE));
		seriesMap.keySet().retainAll(fieldNames);
		for (Series series : seriesMap.values())
			series.valueOffset = fieldNames.indexOf(series.columnName);
	}

	public void saveSetup(Context context)
	{
		saveSetup(context, context.getSharedPreferences("offline_graph_" + currTable, Context.MODE_PRIVATE));
	}
}
