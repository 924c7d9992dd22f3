/*
 * A fragment-based version of the connected-screen base class. It shows a help menu item, runs the
 * same connection checks in onCreate and onResume, and finishes on observerEvent message ID 1.
 * Subclasses can change helpFilename to open their own help page.
 */
package com.calrivik.loggerlink;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectedFragmentActivity extends FragmentActivity {
	
	final int HELP_MENU = 1001;
	/**
	 * Sent to HelpActivity under the "filename" extra when the help item is chosen.
	 */
	protected String helpFilename = "index_android.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Station.getInstance().writeToLog("ConnectedFragmentActivity", "onCreate()", false);
		super.onCreate(savedInstanceState);
		
		// The activity registers with EventBus only when it is connected. Otherwise it finishes
		// without subscribing.
		if (Station.getInstance().connectionState != Station.ConnectionState.connected) {
			Station.getInstance().writeToLog("ConnectedFragmentActivity", "datalogger == null, finish()", false);
			finish();
		}
		else {
			Log.d("EventBus", "ConnectedFragmentActivity EventBus register");
			EventBus.getDefault().register(this);
		}		
	}
	
	@Override
	protected void onDestroy() {
		Station.getInstance().writeToLog("ConnectedFragmentActivity", "onDestroy()", false);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Station.getInstance().writeToLog("ConnectedFragmentActivity", "onResume()", false);
		super.onResume();
		// The connection is checked again on resume, because it can drop while the activity is in
		// the background.
		if (Station.getInstance().connectionState != Station.ConnectionState.connected) {
			Station.getInstance().writeToLog("ConnectedFragmentActivity", "datalogger == null, finish()", false);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, HELP_MENU, 0, R.string.help);
		menuItem.setIcon(R.drawable.ic_menu_help);
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		
		super.onCreateOptionsMenu(menu);
		return true;
	} 
	
	/**
	 * The superclass gets the first chance to handle the item. If it does not, the help item opens
	 * HelpActivity, the home button acts as back, and any other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
			case HELP_MENU:
				Intent i = new Intent(this, HelpActivity.class);
				i.putExtra("filename", helpFilename);
				startActivity(i);
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				break;
		}
		
		return false;
	}	
	
	@Subscribe
	public void onEvent(observerEvent value) {
		Log.d("EventBus", "ConnectedFragmentActivity onEvent called");
		if (value.getMessageID() == 1)
			finish();
	}
}
