/*
 * Binds a list of table names to rows of the table_name layout. Each row's columns icon is tagged
 * with its list position so a click handler can look the name back up in the same list.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TableDefAdapter extends ArrayAdapter<String> {
  
  private final Activity myActivity;
  private final List<String> tableList;

  public TableDefAdapter(Activity myActivity, List<String> tables) {
    super(myActivity, R.layout.table_name, tables);
    this.myActivity = myActivity;
    this.tableList = tables;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    LayoutInflater inflater = this.myActivity.getLayoutInflater();
    if (view == null) {
      // A row is inflated only when no recycled view is passed in; a reused row keeps its old text
      // until the try block below overwrites it.
      view = inflater.inflate(R.layout.table_name, null, true);
    }

    try {
      // Fill in the table name and tag the columns button with the row position
      ((TextView) view.findViewById(R.id.tv_table_name)).setText(tableList.get(position));
      ((ImageView) view.findViewById(R.id.iv_show_columns)).setTag(position);
    }
    catch (Exception e) {
    }
    return view;
  }
}
