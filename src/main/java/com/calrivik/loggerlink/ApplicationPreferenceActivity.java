/*
 * Settings screen that inflates the preference XML, fills its widgets from the ApplicationPrefs
 * singleton and checks new address entries before they are stored. The preference framework writes
 * accepted values to the default shared preferences. When the screen is destroyed, the singleton
 * reloads from there so the rest of the app sees the change. An options menu item opens the help
 * page named by helpFilename.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 *	This class will allow changing of the application preferences
 */
public class ApplicationPreferenceActivity extends PreferenceActivity {
	/**
	 * Menu item id for help, matched in onOptionsItemSelected.
	 */
	final int HELP_MENU = 1001;
	protected String helpFilename = "loggerlink_settings_android.html";

	public ApplicationPreferenceActivity() {
		super();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.application_settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		addPreferencesFromResource(R.layout.application_preferences);
		
		EditTextPreference pakbusAddressEditText = (EditTextPreference) findPreference(ApplicationPrefs.APPLICATION_PAKBUS_ADDRESS);
		// The text comes from the singleton's current address, which loadSettings fills with a
		// random default on first run.
		String pakbusAddressText = String.valueOf(ApplicationPrefs.getInstance().applicationPakBusAddress);
		pakbusAddressEditText.setText(pakbusAddressText);
		pakbusAddressEditText.setSummary(getPakbusAddressSummary(pakbusAddressText));
		// Brings up a numeric keyboard; isPakBusAddressOk still checks the range.
		pakbusAddressEditText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

		pakbusAddressEditText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false makes the framework discard the entry, leaving the stored value
				// and the summary unchanged.
				if(isPakBusAddressOk(newValue))	{
					preference.setSummary(getPakbusAddressSummary((String)newValue));
					return true;
				}
				else {
					return false;
				}
			}
		});

		CheckBoxPreference loggingEnabledCheckBox = (CheckBoxPreference) findPreference(ApplicationPrefs.LOGGING_ENABLED);
		loggingEnabledCheckBox.setChecked(ApplicationPrefs.getInstance().loggingEnabled);


		Preference version = (Preference) findPreference(ApplicationPrefs.VERSION);

		String versionName = "Unknown";
		// If the package lookup fails, the summary shows "Unknown".
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch(PackageManager.NameNotFoundException e) {

		}

		version.setSummary(versionName );
		
		CheckBoxPreference preventSleep = (CheckBoxPreference) findPreference(ApplicationPrefs.PREVENT_SLEEP);
		preventSleep.setChecked(ApplicationPrefs.getInstance().preventSleep);
	}

	protected CharSequence getPakbusAddressSummary(String addy) {
		return getString(R.string.global_address_summary) + ": " + addy;
	}

	protected boolean isPakBusAddressOk(Object newValue) {

		try {
			int val = Integer.parseInt((String) newValue);
			// Accepts 0 to 4094 inclusive; 4095 or -1 shows the range toast and is refused.
			if(val > 4094 || val < 0) {
				Toast.makeText(this, R.string.pakbus_address_range, Toast.LENGTH_LONG).show();
				return false;
			}
			else {
				return true;
			}
		}
		catch(Exception e) {
			Toast.makeText(this, R.string.pakbus_address_range, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reloads so the fields match what the preference framework saved while this screen was
		// open.
		ApplicationPrefs.getInstance().loadSettings();
	}

	public void setHelpFilename(String filename){
		helpFilename = filename;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, HELP_MENU, Menu.NONE, R.string.help);
		item.setIcon(R.drawable.ic_menu_help);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles stop here; otherwise help and the action bar's home button
		// are handled below.
		if(super.onOptionsItemSelected(item)){
			return false;
		}else{
			boolean handled = false;
			switch(item.getItemId()){
				case HELP_MENU:
					Intent intent = new Intent(this, HelpActivity.class);
					// The help page name is passed under the "filename" extra.
					intent.putExtra("filename", helpFilename);
					startActivity(intent);
					handled = true;
					break;
				case android.R.id.home:
					onBackPressed();
					handled = true;
					break;
			}
			return handled;
		}
	}
}
