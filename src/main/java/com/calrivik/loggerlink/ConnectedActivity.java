/*
 * Base activity for screens that make sense only while Station is connected. It finishes at once
 * when there is no connection, marks Station active between onResume and onPause, and finishes
 * when an EventBus observerEvent with message ID 1 arrives.
 */
package com.calrivik.loggerlink;

import android.os.Bundle;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectedActivity extends LoggerLinkActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Station.getInstance().connectionState != Station.ConnectionState.connected)
			finish();
		else {
			Log.d("EventBus", "ConnectedActivity EventBus register");
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This check tests whether datalogger is null rather than the connection state that
		// onCreate tests.
		if (Station.getInstance().datalogger == null) {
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

	@Subscribe
	public void onEvent(observerEvent value) {
		Log.d("EventBus", "ConnectedActivity onEvent called");
		if (value.getMessageID() == 1)
			finish();
	}

}
