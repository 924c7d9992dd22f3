/*
 * Fills each list row by splitting a column string at its first three '*' characters into name,
 * type, units and processing, and shows them in four text views.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows column definitions given as "name*type*units*process" strings
 */
public class ColumnDefAdapter extends ArrayAdapter<String>
{
	private final Activity myActivity;
	private final List<String> columnList;

	public ColumnDefAdapter(Activity myActivity, List<String> columnList) 
	{
		super(myActivity, R.layout.column_definitions, columnList); 
		this.myActivity = myActivity;
		this.columnList = columnList;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = myActivity.getLayoutInflater();

		if (view == null) 
			view = inflater.inflate(R.layout.column_definitions, null, true);

		try
		{
			String str = columnList.get(position);

			// E.g. "Temp*IEEE4*degC*Avg" gives name "Temp", type "IEEE4", units "degC" and process
			// "Avg".
			int n = str.indexOf("*");
			String name = str.substring(0, n);

			str = str.substring(n + 1, str.length());
			n = str.indexOf("*");
			String type = str.substring(0, n);

			str = str.substring(n + 1, str.length());
			// With fewer than three '*', indexOf returns -1 and substring throws, and the catch
			// below returns the row without setting the remaining fields.
			n = str.indexOf("*");
			String units = str.substring(0, n);

			str = str.substring(n + 1, str.length());
			// Everything after the third '*' is the processing text, including any further '*'.
			String process = str;

			TextView tv = ((TextView) view.findViewById(R.id.tv_column_name));
			tv.setText(name);

			tv = ((TextView) view.findViewById(R.id.tv_column_type));
			tv.setText(type);

			tv = ((TextView) view.findViewById(R.id.tv_column_units));
			tv.setText(units);

			tv = ((TextView) view.findViewById(R.id.tv_column_process));
			tv.setText(process);
		} catch (Exception e)
		{
		}

		return view;
	}
}
