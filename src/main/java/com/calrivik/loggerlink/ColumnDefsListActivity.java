/*
 * Lists the column definitions of one table in the station's table definitions. The station and
 * table names come from the intent on first creation and from saved state afterwards. Each column
 * is turned into a "name*type*units*process" string for ColumnDefAdapter.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.MenuItem;

import com.calrivik.pakbus.ColumnDef;
import com.calrivik.pakbus.TableDef;

import java.util.ArrayList;

public class ColumnDefsListActivity extends ListActivity
{
	Station station;
	ArrayList<String> columns;
	String stationName, tableName;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{   	
		super.onSaveInstanceState(outState);
		// Saves the two names so onCreate can rebuild the list without the intent.
		outState.putString("station", stationName);
		outState.putString("table", tableName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{   	
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null)
		{
			stationName = getIntent().getStringExtra("station"); // from item clicked in other list
			tableName = getIntent().getStringExtra("table"); // from item clicked in other list
		}
		else
		{
			stationName = savedInstanceState.getString("station");
			tableName = savedInstanceState.getString("table");
		}
		
		actionBar.setTitle(tableName);
		
		station = Station.getTableDefsInstance(stationName);
		columns = new ArrayList<String>();
		
		// Tables are numbered from 1 up to and including the count. Names match ignoring case, and
		// every matching table adds its columns.
		for (int i = 1; i <= station.datalogger.get_tables_count(); i++)
		{
			TableDef tableDef = station.datalogger.get_table(i);
			if (tableName.equalsIgnoreCase(tableDef.name))
			{
				for (int j=0; j < tableDef.columns.size(); j++)
				{
					ColumnDef column = tableDef.columns.get(j);
					// The data type byte is turned into a name, so a column with type 9 shows
					// "IEEE4" in its type field.
					String str = column.name + "*" + DataTypeToStr(column.data_type) + "*" + column.units + "*" + column.processing;
					columns.add(str);
				}
			}
		}

		setListAdapter(new ColumnDefAdapter(this, columns));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
		
		if (!super.onOptionsItemSelected(item))
		{
			switch (item.getItemId())
			{
			case android.R.id.home: 
				this.onBackPressed();
				retVal = true;
				break;
			default:
				retVal = false;
			}
		}
		
		return retVal;
	}


	/**
	 * Several codes share one name, e.g. 2 and 21 both give "UINT2". Codes 26, 29 and any code not
	 * listed give an empty string, which leaves the type field blank.
	 */
	private String DataTypeToStr(byte data_type)
	{
		switch (data_type)
		{
		case 1:
			return "UINT1";
		case 2:
		case 21:
			return "UINT2";
		case 3:
		case 22:
			return "UINT4";
		case 4:
			return "INT1";
		case 5:
		case 19:
			return "INT2";
		case 6:
		case 20:
			return "LONG";
		case 7:
			return "FP2";
		case 8:
			return "FP4";
		case 9:
		case 24:
			return "IEEE4";
		case 10:
		case 27:
		case 28:
			return "BOOL";
		case 11:
			return "ASCII";
		case 12:
			return "SEC";
		case 13:
			return "USEC";
		case 14:
		case 23:
			return "NSEC";
		case 17:
			return "BITFIELD";
		case 18:
		case 25:
			return "IEEE8";
		case 26:
		case 29:
		default:
			return "";
		}
	}
}
