/*
 * A process-wide singleton that caches the app's settings in public fields, read from the default
 * shared preferences. setContext must be called before the other methods, since each of them needs
 * the context to reach the store, and it also does the first load. If no address is stored when
 * settings load, a random one is generated and written back.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 *	This class allows easy access to the settings throughout the app
 */
public class ApplicationPrefs
{
	private static ApplicationPrefs instance = null;
	public static String LOGGING_ENABLED = "logging_enabled";
	public static String APPLICATION_PAKBUS_ADDRESS = "application_pakbus_address";
	public static String PREVENT_SLEEP = "prevent_sleep";
	public static String VERSION = "version";

	public boolean loggingEnabled;
	public short applicationPakBusAddress;
	public boolean preventSleep;

	private Context context = null;

	public static ApplicationPrefs getInstance()
	{
		// Created on first request; the same object is then shared by every caller.
		if(instance == null) instance = new ApplicationPrefs();
		return instance;
	}
	
	public void setContext(Context ctx){
		context = ctx;
		loadSettings();
	}
	
	/**
	 * 	load settings from android's preference manager.
	 */
	public void loadSettings()	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		String pakbusAddressPref = sharedPrefs.getString(APPLICATION_PAKBUS_ADDRESS, "");

		// The address is stored as a string, as the EditTextPreference writes it, and
		// Integer.valueOf throws if that string is not numeric.
		if(pakbusAddressPref.length() > 0)
			applicationPakBusAddress = Integer.valueOf(pakbusAddressPref).shortValue();
		else {
			//first time running this thing, set application pakbus address to a random value.
			applicationPakBusAddress = getDefaultAppPakBusAddress();
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(APPLICATION_PAKBUS_ADDRESS, String.valueOf(applicationPakBusAddress));
			// commit writes synchronously, so the generated address is stored before any later
			// read.
			editor.commit();
		}
		loggingEnabled = sharedPrefs.getBoolean(LOGGING_ENABLED, false);
		preventSleep = sharedPrefs.getBoolean(PREVENT_SLEEP, false);
	}
	
	/**
	 * 	clear settings from android preference manager.
	 */
	public void clearSettings(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
		
		// Removes every key but leaves the cached fields unchanged until loadSettings runs again.
		preferencesEditor.clear();
		preferencesEditor.commit();
	}

	/**
	 * 	Get a reasonable random range of the normal pakbus addresses.
	 */
	public short getDefaultAppPakBusAddress(){
		Random random = new Random();
		// nextFloat lies in [0,1), so the result rounds to a value from 4000 to 4085.
		return (short)(int)(Math.round(random.nextFloat() * 85.0 + 4000.0));
	}

	/**
	 * Updates the field and the stored value together so the two agree.
	 */
	public void setPreventSleep(boolean val) {
		preventSleep = val;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
		preferencesEditor.putBoolean(PREVENT_SLEEP, preventSleep);
		preferencesEditor.commit();
	}

}
