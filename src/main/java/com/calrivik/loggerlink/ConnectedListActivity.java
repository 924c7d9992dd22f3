/*
 * A list-based version of the connected-screen base class. It finishes when Station is not
 * connected, keeps Station active while the activity is in the foreground, offers a help menu item
 * and closes on observerEvent message ID 1.
 */
package com.calrivik.loggerlink;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectedListActivity extends ListActivity {
	
	final int HELP_MENU = 1001;
	protected String helpFilename = "index_android.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Station.getInstance().writeToLog("ConnectedListActivity", "onCreate()", false);
		super.onCreate(savedInstanceState);
		
		if (Station.getInstance().connectionState != Station.ConnectionState.connected) {
			Station.getInstance().writeToLog("ConnectedListActivity", "datalogger == null, finish()", false);
			finish();
		}		
		else {
			EventBus.getDefault().register(this);
		}		
	}
	
	/**
	 * Registration happens only when onCreate found a connection, so the unregister call is
	 * guarded by isRegistered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Station.getInstance().connectionState != Station.ConnectionState.connected)	{
			Station.getInstance().writeToLog("ConnectedListActivity", "datalogger == null, finish()", false);
			finish();
		}
		else {
			Station.getInstance().setActive();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Station.getInstance().setInactive();	
	}
	
	/**
	 * Adds a help item that is never shown as an action and always stays in the overflow menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, HELP_MENU, 0, R.string.help);
		menuItem.setIcon(R.drawable.ic_menu_help);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		super.onCreateOptionsMenu(menu);
		return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return false;
		
		switch (item.getItemId()) {
			// Opens HelpActivity with helpFilename, which subclasses may replace.
			case HELP_MENU:
				Intent i = new Intent(this, HelpActivity.class);
				i.putExtra("filename", helpFilename);
				startActivity(i);
				return true;
			default:
				break;
		}
		
		return false;
	}	
	
	@Subscribe
	public void onEvent(observerEvent value) {
		if (value.getMessageID() == 1)
			finish();
	}
}
