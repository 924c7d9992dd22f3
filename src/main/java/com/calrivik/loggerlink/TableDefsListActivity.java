/*
 * Lists the table names from one station's table definitions and opens a column list for a chosen
 * table. The station name comes from the launching intent or from saved state. It selects the
 * Station instance whose datalogger supplies the tables, and cached definitions are loaded when
 * that datalogger holds none. Clicking a row's columns icon passes the station and table names on
 * to ColumnDefsListActivity.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

public class TableDefsListActivity extends ListActivity {

  String stationName;
  Station station;
  ArrayList<String> tables;
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Only the station name is saved; the table list is rebuilt from the Station when the activity
    // is recreated.
    savedInstanceState.putString("station", this.stationName);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (savedInstanceState == null) {
      this.stationName = getIntent().getStringExtra("station");
    } 
    else {
      this.stationName = savedInstanceState.getString("station");
    }
    
    // Set the ActionBar title and home button
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(stationName + ".tdf");
    }
    
    this.station = Station.getTableDefsInstance(stationName);

    this.tables = new ArrayList<String>();

    // A nonzero table count means the definitions are already in memory, so the cache is read only
    // when the count is zero.
    boolean loadSucceeded = (this.station.datalogger.get_tables_count() > 0);
    if (!loadSucceeded) {
      this.station.setContext(getApplicationContext());
      loadSucceeded = this.station.loadCachedTableDefs();
    }

    if (loadSucceeded) {
      for (int t = 1; t <= this.station.datalogger.get_tables_count(); t++) {
        // Tables are numbered from 1 and each name is inserted at index 0, so the list ends up
        // reversed: tables A, B, C read as C, B, A.
        this.tables.add(0, this.station.datalogger.get_table(t).name);
      }
    } 
    else {
      Utility.showToastLong(this, R.string.load_failed);
    }
    
    setListAdapter(new TableDefAdapter(this, tables));
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (!super.onOptionsItemSelected(item)) {
      switch (item.getItemId()) {
      case android.R.id.home:
        this.onBackPressed();
        return true;
  
      default:
        break;
      }
    }
    return false;
  }
  
  public void onViewColumnsClick(View view) {
    // The tag is the Integer position that TableDefAdapter set on the icon, so it indexes this
    // same tables list.
    int listPosition = (Integer) view.getTag();

    String table = this.tables.get(listPosition);
    
    Intent intent = new Intent(this, ColumnDefsListActivity.class);
    intent.putExtra("station", this.stationName);
    intent.putExtra("table", table);        
    startActivity(intent);
  }
  
}
