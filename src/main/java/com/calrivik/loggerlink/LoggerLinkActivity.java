package com.calrivik.loggerlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base class of the app's screens: gives Station and ApplicationPrefs their context and
 * offers the Help menu item, which opens the help page set with setHelpFilename.
 */
public class LoggerLinkActivity extends Activity {

	final int HELP_MENU = 1001;
	protected String helpFilename = "index_android.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Station.getInstance().setContext(getApplicationContext());
		ApplicationPrefs.getInstance().setContext(getApplicationContext());
		super.onCreate(savedInstanceState);
	}

	public void setHelpFilename(String filename) {
		helpFilename = filename;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, HELP_MENU, Menu.NONE, R.string.help);
		menuItem.setIcon(R.drawable.ic_menu_help);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == HELP_MENU) {
			Intent i = new Intent(this, HelpActivity.class);
			i.putExtra("filename", helpFilename);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
