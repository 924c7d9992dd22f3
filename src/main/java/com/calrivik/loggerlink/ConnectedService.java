/*
 * Keeps Station active for as long as this service exists. The service stops itself when an
 * observerEvent with message ID 1 arrives.
 */
package com.calrivik.loggerlink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectedService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Station.getInstance().setActive();
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Station.getInstance().setInactive();
		EventBus.getDefault().unregister(this);
	}
	
	@Subscribe
	public void onEvent(observerEvent value) {

		if (value.getMessageID() == 1)
			stopSelf();
	}
}
