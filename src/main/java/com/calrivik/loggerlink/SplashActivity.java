/*
 * Shows a splash screen, clears the app's external Temp folder, and after a 1.5 second delay opens
 * the logger list and finishes itself. delayStarted stops one instance from posting the delay
 * twice, and onDestroy cancels the pending launch.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import java.io.File;

public class SplashActivity extends Activity {
	private Handler delayHandler;
	private boolean delayStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		FileHelper.externalStorageDirectory(this.getApplicationContext(), true);
		
		//Clean up outdated temp files
		try{
			File tempDir = FileHelper.getExternalFile(this.getApplicationContext(), "Temp", null);
			File[] files = tempDir.listFiles();
			
			// If listFiles returns null, iterating it throws into the catch below, so startup
			// continues. Files are deleted before the folder because File.delete removes only an
			// empty directory.
			for(File tempFile : files)
			{
				tempFile.delete();
			}
			tempDir.delete();
		}
		catch(Exception e)
		{
			Log.e("LOGGERLINK", "Unable to delete the temporary files");
		}

		setContentView(R.layout.splash_screen);
		
		// a splash made again (rotated or restored) waits afresh: the one before it left with its delay
		final int DELAY = 1500; // in milliseconds
		startDelay(DELAY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping every pending callback means a splash destroyed before the delay ends never
		// launches the list.
		if (delayHandler != null)
			delayHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("delayStarted", delayStarted);
	}

	private void startDelay(int delay){
		if (!delayStarted){
			delayHandler = new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startListLoggerActivity();
				}
			}, delay);					
			
			delayStarted = true;
		}
	}
	
	private void startListLoggerActivity(){
		Intent i = new Intent(this, LoggerListActivity.class);
		// CLEAR_TOP removes any activities above an existing list instance in the task.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		SplashActivity.this.finish();
	}
}
