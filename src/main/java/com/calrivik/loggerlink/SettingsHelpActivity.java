/*
 * Shows help text for a setting in a WebView, titled with the setting name from the intent extras.
 * When the is-file extra is true, the help extra names a file in the bundled devconfiglib assets
 * and is loaded from there. Otherwise it is rendered directly as HTML. Any exception while loading
 * is logged.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

public class SettingsHelpActivity extends ConnectedActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.settings_help);

    	String desc = getIntent().getExtras().getString("help");
    	String setting = getIntent().getExtras().getString("setting");
    	boolean descIsFile = getIntent().getExtras().getBoolean("is-file");
    	
    	ActionBar actionBar = this.getActionBar();
    	if(actionBar != null){
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setTitle(setting);
    	}

    	WebView wv = (WebView) findViewById(R.id.wv_settings_help);

    	try {
    		if (descIsFile){
    			wv.loadUrl("file:///android_asset/devconfiglib/en/v2/" + desc);
    		} else {
    			wv.loadData(desc, "text/html", "utf-8");
    		}    		
		}
		catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
		}
    	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation is handled here only when the base class did not consume the item.
		boolean ret = super.onOptionsItemSelected(item);
		if(!ret){
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				break;
			}
		}
		return false;
	}
}
