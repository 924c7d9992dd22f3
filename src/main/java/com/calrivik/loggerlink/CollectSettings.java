package com.calrivik.loggerlink;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class CollectSettings implements Serializable{
	public enum CollectMode{
		collect_all,
		collect_new,
		collect_most_recent,
	}
	
	public enum MostRecentMode{
		record_number,
		time,
	}
	
	public boolean shouldAppend(){
		if(collectMode == CollectMode.collect_new ||
            (collectMode == CollectMode.collect_most_recent && mostRecentAppendToFile)){
            return true;
        }
		return false;
	}
	
	public void save(Context context) {
		// We need to save a unique preference table for every station. To do this, we use
		// the station's unique id in the name of the shared preference.
		SharedPreferences sharedPreferences = context.getSharedPreferences("options_" + Station.getInstance().loggerProps.Id, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("collectMode", collectMode.ordinal());
		editor.putInt("mostRecentMode", mostRecentMode.ordinal());
		editor.putInt("numRecords", numRecords);
		editor.putInt("mostRecentTime", mostRecentTime);
		editor.putString("mostRecentTimeUnits", mostRecentTimeUnits);
		editor.putBoolean("mostRecentAppendToFile", mostRecentAppendToFile);
		
		editor.commit();
	}
	
	public void load(Context context) {
		// We need to load and save a unique preference table for every station. To do this, we use
		// the station's unique id in the name of the shared preference.
		SharedPreferences sharedPreferences = context.getSharedPreferences("options_" + Station.getInstance().loggerProps.Id, Context.MODE_PRIVATE);
		
		collectMode = CollectMode.values()[sharedPreferences.getInt("collectMode", CollectMode.collect_all.ordinal())];
		mostRecentMode = MostRecentMode.values()[sharedPreferences.getInt("mostRecentMode", MostRecentMode.record_number.ordinal())];
		numRecords = sharedPreferences.getInt("numRecords", 100);
		mostRecentTime = sharedPreferences.getInt("mostRecentTime", 1);
		mostRecentTimeUnits = sharedPreferences.getString("mostRecentTimeUnits", context.getString(R.string.hours));
		mostRecentAppendToFile = sharedPreferences.getBoolean("mostRecentAppendToFile", true);
	}
	
	public CollectMode collectMode = CollectMode.collect_all;
	public MostRecentMode mostRecentMode = MostRecentMode.record_number;
	public int numRecords = 0;
	public long backfillInterval = 0;
	public int mostRecentTime;
	public String mostRecentTimeUnits;
	public boolean mostRecentAppendToFile = true;
	
	private static final long serialVersionUID = 1L; 
}
