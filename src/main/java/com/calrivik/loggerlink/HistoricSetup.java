/*
 * Holds the graph settings for historic data: the time range to show, left and right axis limits,
 * legend visibility and one style record per plotted column. Series entries live in seriesMap,
 * keyed by column name in insertion order; addNewSeries gives each new column the first unused
 * colour and symbol pair, and setupGraph turns the map into traces on a graph view. The settings
 * persist in a private SharedPreferences file named from a caller-supplied id and the current
 * table, and loadSetup(context, id, table) sets currTable before saveSetup or removeSetup use it.
 * A single shared instance is available through getInstance, while copyFrom and the copy
 * constructor make independent copies.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class HistoricSetup implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum TimeUnit {
		Seconds,
		Minutes,
		Hours,
		Days,
		Weeks
	}
	
	/**
	 * Eight colours offered by the series colour spinners; seriesDefaults picks from them by
	 * index, so reordering them changes the default colour sequence.
	 */
	static public int graphColors[] = { Color.RED, Color.parseColor("#008000"), Color.BLUE, Color.CYAN,
            Color.MAGENTA, Color.parseColor("#ffa500"), Color.parseColor("#800080"), Color.parseColor("#8b4513") };
	
	// Color and point style cycle list: red, green, blue, cyan, magenta, brown, orange, purple
    static public int seriesDefaults[][] = { { graphColors[0], 0 }, { graphColors[1], 0 },
    									{ graphColors[2], 0 }, { graphColors[3], 0 },
    									{ graphColors[4], 0 }, { graphColors[7], 0 },
    									{ graphColors[5], 0 }, { graphColors[6], 0 },
    									{ graphColors[0], 1 }, { graphColors[1], 1 },
    									{ graphColors[2], 1 }, { graphColors[3], 1 },
    									{ graphColors[4], 1 }, { graphColors[7], 1 },
    									{ graphColors[5], 1 }, { graphColors[6], 1 },
    									{ graphColors[0], 7 }, { graphColors[1], 7 },
    									{ graphColors[2], 7 }, { graphColors[3], 7 },
    									{ graphColors[4], 7 }, { graphColors[7], 7 },
    									{ graphColors[5], 7 }, { graphColors[6], 7 },
    									{ graphColors[0], 4 }, { graphColors[1], 4 },
    									{ graphColors[2], 4 }, { graphColors[3], 4 },
    									{ graphColors[4], 4 }, { graphColors[7], 4 },
    									{ graphColors[5], 4 }, { graphColors[6], 4 } };
	
    /**
     * Style and source of one plotted column. As a non-static inner class, each instance holds its
     * enclosing HistoricSetup, so serializing a Series, as the series editor does through intent
     * extras, also writes that setup; HistoricSetup being Serializable is what lets this succeed.
     */
    public class Series implements Serializable
    {
    	private static final long serialVersionUID = 1L;
    	
    	/**
    	 * 0 for the left axis and 1 for the right, as in LEFT_AXIS and RIGHT_AXIS.
    	 */
    	int axis;
    	String title;
    	int lineWidth;
    	int lineColor;
    	int lineStyle;
    	int pointStyle;
    	int pointColor;
    	int pointSize;
    	String columnName;
       	byte dataType;
       	/**
       	 * Stays -1 unless set by addNewSeries or loaded; -1 is also the loadSetup default when the
       	 * key is missing.
       	 */
       	int valueOffset = -1;
       	String tableName;
       	
       	/**
       	 * Values match the entry order of the symbol spinner in the series editor, which stores
       	 * the spinner position directly as pointStyle.
       	 */
       	static public final int POINT_STYLE_RECTANGLE = 0;
       	static public final int POINT_STYLE_CIRCLE = 1;
       	static public final int POINT_STYLE_TRIANGLE = 2;
       	static public final int POINT_STYLE_DOWN_TRIANGLE = 3;
       	static public final int POINT_STYLE_CROSS = 4;
       	static public final int POINT_STYLE_DIAGONAL_CROSS = 5;
       	static public final int POINT_STYLE_STAR = 6;
       	static public final int POINT_STYLE_DIAMOND = 7;
       	static public final int POINT_STYLE_POINT = 8;
       	static public final int POINT_STYLE_NO_POINT = 9;
       	static public final int POINT_STYLE_LEFT_TRIANGLE = 10;
       	static public final int POINT_STYLE_RIGHT_TRIANGLE = 11;
       	
       	static public final int POINT_STYLE_COUNT = 12;
       	
       	static public final int LEFT_AXIS = 0;
    	static public final int RIGHT_AXIS = 1;
    	
    	/**
    	 * Values match the image order of the line style spinner in the series editor, which
    	 * stores the position as lineStyle.
    	 */
    	static public final int LINE_STYLE_SOLID = 0;
       	static public final int LINE_STYLE_DASH = 1;
       	static public final int LINE_STYLE_DOT = 2;
       	static public final int LINE_STYLE_DASH_DOT = 3;
       	static public final int LINE_STYLE_DASH_DOT_DOT = 4;
       	
       	public Series() {}
       	
       	/**
       	 * Field-by-field copy of ints, a byte and strings, so the copy shares no mutable state
       	 * with the original; the HistoricSetup that creates it becomes its enclosing instance.
       	 */
       	public Series(Series copy) {
       		tableName = copy.tableName;
       		columnName = copy.columnName;
           	dataType = copy.dataType;
           	valueOffset = copy.valueOffset;
       		axis = copy.axis;
       		title = copy.title;
           	lineWidth = copy.lineWidth;
           	lineColor = copy.lineColor;
           	lineStyle = copy.lineStyle;
           	pointStyle = copy.pointStyle;
           	pointColor = copy.pointColor;
           	pointSize = copy.pointSize;
       	}
    }
    
    public boolean showLegend = true;
    
    /**
     * Number of dataRangeUnits to show; getDataRangeMs and getDataRangeNSec convert the pair to a
     * time span.
     */
    public long dataRange = 1;
    public TimeUnit dataRangeUnits = TimeUnit.Hours;
    
    public boolean leftAxisAutoMinMax = true;
    public float leftAxisMin = 0;
    public float leftAxisMax = 100;
    
    public boolean rightAxisAutoMinMax = true;
    public float rightAxisMin = 0;
    public float rightAxisMax = 100;
    
    /**
     * Table whose settings are loaded; it is part of the preferences file name, so loadSetup must
     * set it before saving or removing.
     */
    public String currTable = "";
    
   	/**
   	 * Keyed by columnName; insertion order decides the trace order in setupGraph and the series_N
   	 * numbering in saveSetup.
   	 */
   	public LinkedHashMap<String, Series> seriesMap = new LinkedHashMap<String, Series>();
    
    static HistoricSetup instance;
    /**
     * Lazily creates one shared setup on the first call; later calls return the same object, so
     * changes made through it are seen by every caller.
     */
    static public HistoricSetup getInstance()
    {
    	if (instance == null) {
    		instance = new HistoricSetup();
    	}
    	return instance;
    }
    
    public void copyFrom(HistoricSetup toCopy)
    {
    	showLegend = toCopy.showLegend;
    	dataRange = toCopy.dataRange;
    	dataRangeUnits = toCopy.dataRangeUnits;
    	currTable = toCopy.currTable;
    	leftAxisAutoMinMax = toCopy.leftAxisAutoMinMax;
    	leftAxisMin = toCopy.leftAxisMin;
    	leftAxisMax = toCopy.leftAxisMax;
    	rightAxisAutoMinMax = toCopy.rightAxisAutoMinMax;
    	rightAxisMin = toCopy.rightAxisMin;
    	rightAxisMax = toCopy.rightAxisMax;
    	
    	// Each series is rebuilt with the copy constructor and re-keyed by its columnName, so the
    	// two setups share no Series objects and editing one leaves the other unchanged.
    	seriesMap.clear();
    	for (Series series : toCopy.seriesMap.values()) {
    		seriesMap.put(series.columnName, new Series(series));
    	}
    }
    
    /**
     * Leaves every field at its initializer value: legend on, a one-hour range, automatic axes
     * with 0 to 100 limits, an empty currTable and no series.
     */
    protected HistoricSetup()
    {
    }
    
    public HistoricSetup(HistoricSetup toCopy)
    {
    	copyFrom(toCopy);
    }
    
    /**
     * Returns the localized resource string for a unit; saveSetup stores this text, and
     * StringToTimeUnit maps it back by comparing against the same strings.
     */
    static public String timeUnitToString(Context context, TimeUnit timeUnit)
    {
    	String rv;
    	
    	switch (timeUnit) {
    		case Seconds:
    			rv = context.getString(R.string.seconds);
    			break;
    		case Minutes:
    			rv = context.getString(R.string.minutes);
    			break;
    		case Hours:
    			rv = context.getString(R.string.hours);
    			break;
    		case Days:
    			rv = context.getString(R.string.days);
    			break;
    		case Weeks:
    			rv = context.getString(R.string.weeks);
    			break;
    		default:
    			// No better guess.
    			rv = context.getString(R.string.hours);
    			break;
    	}
    	
    	return rv;
    }
    
    /**
     * Any text that matches none of the five strings, including the empty default loadSetup passes
     * when no unit is stored, gives Hours.
     */
    static public TimeUnit StringToTimeUnit(Context context, String timeUnit)
    {
    	TimeUnit rv;
    	
    	if (timeUnit.equals(context.getString(R.string.seconds))) {
    		rv = TimeUnit.Seconds;
    	} else if (timeUnit.equals(context.getString(R.string.minutes))) {
    		rv = TimeUnit.Minutes;
    	} else if (timeUnit.equals(context.getString(R.string.hours))) {
    		rv = TimeUnit.Hours;
    	} else if (timeUnit.equals(context.getString(R.string.days))) {
    		rv = TimeUnit.Days;
    	} else if (timeUnit.equals(context.getString(R.string.weeks))) {
    		rv = TimeUnit.Weeks;
    	} else {
    		// No better guess.
    		rv = TimeUnit.Hours;
    	}
    	
    	return rv;
    }
    
    /**
     * Adds a default-styled series for a column unless one with that column name already exists,
     * in which case nothing changes and the existing styles are kept.
     */
    public void addNewSeries(String tableName, String columnName, byte dataType, int valueOffset)
    {
    	// Don't overwrite existing series.
    	if (!seriesMap.containsKey(columnName)) {
    		Series series = new Series();
    		series.tableName = tableName;
    		series.columnName = columnName;
    		series.dataType = dataType;
    		series.valueOffset = valueOffset;
    		
    		series.title = columnName;
    		series.lineWidth = 1;
    		series.lineStyle = Series.LINE_STYLE_SOLID;
    		series.pointSize = 2;
    		
    		boolean found = true;
    		int i;
    		
    		// Pick the first color/point style combination not used by an existing series.
    		for (i = 0; i < HistoricSetup.seriesDefaults.length; ++i) {
    			found = false;
    			for (Series curr : seriesMap.values()) {
	    			if (curr.lineColor == seriesDefaults[i][0] && curr.pointStyle == seriesDefaults[i][1]) {
	    				found = true;
	    				break;
	    			}
    			}
    			if (!found) {
    				break;
    			}
    		}
    		
    		// found is still true only when all 32 pairs are in use; the series then falls back to
    		// the first pair, red with point style 0.
    		if (found) {
    			series.lineColor = seriesDefaults[0][0];
    			series.pointColor = seriesDefaults[0][0];
    			series.pointStyle = seriesDefaults[0][1];
    		} else {
    			series.lineColor = seriesDefaults[i][0];
    			series.pointColor = seriesDefaults[i][0];
    			series.pointStyle = seriesDefaults[i][1];
    		}
    		
    		seriesMap.put(columnName, series);
    	}
    }
    
    public void saveSetup(Context context, long id)
    {
    	// The file name joins the id and the current table: id 3 with currTable "Hourly" gives
    	// "options_3_Hourly".
    	saveSetup(context, context.getSharedPreferences("options_" + id + "_" + currTable, Context.MODE_PRIVATE));
    }

    protected void saveSetup(Context context, SharedPreferences prefs)
    {
		SharedPreferences.Editor editor = prefs.edit();
		
		int seriesCount = 0;
		
		// Clearing first removes keys left by an earlier, longer save: going from 5 series to 3
		// drops the series_3_ and series_4_ keys. SharedPreferences applies clear before the puts
		// of the same edit.
		editor.clear();

		editor.putInt("series_count", seriesMap.size());
    	for (Series series : seriesMap.values()) {
    		// Series are numbered 0 to count-1 in seriesMap order, the same numbering loadSetup
    		// reads back.
    		String seriesPrefix = "series_" + seriesCount + "_";
    		editor.putString(seriesPrefix + "tableName", series.tableName);
    		editor.putString(seriesPrefix + "columnName", series.columnName);
    		editor.putString(seriesPrefix + "title", series.title);
    		editor.putInt(seriesPrefix + "axis", series.axis);
    		editor.putInt(seriesPrefix + "lineWidth", series.lineWidth);
    		editor.putInt(seriesPrefix + "lineColor", series.lineColor);
    		editor.putInt(seriesPrefix + "lineStyle", series.lineStyle);
    		editor.putInt(seriesPrefix + "pointStyle", series.pointStyle);
    		editor.putInt(seriesPrefix + "pointColor", series.pointColor);
    		editor.putInt(seriesPrefix + "pointSize", series.pointSize);
    		editor.putInt(seriesPrefix + "dataType", series.dataType);
    		editor.putInt(seriesPrefix + "valueOffset", series.valueOffset);
    		++seriesCount;
    	}
    	
    	editor.putBoolean("showLegend", showLegend);
    	editor.putLong("dataRange", dataRange);
    	editor.putString("dataRangeUnits", timeUnitToString(context, dataRangeUnits));
    	editor.putBoolean("leftAxisAutoMinMax", leftAxisAutoMinMax);
    	editor.putFloat("leftAxisMin", leftAxisMin);
    	editor.putFloat("leftAxisMax", leftAxisMax);
    	editor.putBoolean("rightAxisAutoMinMax", rightAxisAutoMinMax);
    	editor.putFloat("rightAxisMin", rightAxisMin);
    	editor.putFloat("rightAxisMax", rightAxisMax);
    	
    	// commit writes synchronously before returning.
    	editor.commit();
    }
    
    public void loadSetup(Context context, long id, String currTable)
    {
    	// Set first because the file name here, and later saves and removals, use this field.
    	this.currTable = currTable;
    	
    	SharedPreferences prefs = context.getSharedPreferences("options_" + id + "_" + this.currTable, Context.MODE_PRIVATE);

    	Station.getInstance().datalogger.get_table(this.currTable);
    	loadSetup(context, prefs);
    }

    protected void loadSetup(Context context, SharedPreferences prefs)
    {
    	// A new map replaces the old one rather than clearing it, so Series objects already handed
    	// out are left as they were.
    	seriesMap = new LinkedHashMap<String, Series>();

    	int seriesCount = prefs.getInt("series_count", 0);
		for (int i = 0; i < seriesCount; ++i) {
    		String seriesPrefix = "series_" + i + "_";
    		
    		String columnName = prefs.getString(seriesPrefix + "columnName", "");
    		// A slot with no column name is skipped, so fewer series than series_count may load.
    		if (columnName.equals("")) {
    			continue;
    		}

    		Series series = new Series();
    		// Each missing key falls back to the default given here; a missing title falls back to
    		// the column name and a missing table name to currTable.
    		series.tableName = prefs.getString(seriesPrefix + "tableName", this.currTable);
    		series.columnName = columnName;
    		series.axis = prefs.getInt(seriesPrefix + "axis", Series.LEFT_AXIS);
    		series.title = prefs.getString(seriesPrefix + "title", series.columnName);
    		series.lineWidth = (int)prefs.getInt(seriesPrefix + "lineWidth", 1);
    		series.lineColor = (int)prefs.getInt(seriesPrefix + "lineColor", 0);
    		series.lineStyle = (int)prefs.getInt(seriesPrefix + "lineStyle", 1);
    		series.pointStyle = (int)prefs.getInt(seriesPrefix + "pointStyle", 1);
    		series.pointColor = (int)prefs.getInt(seriesPrefix + "pointColor", 0);
    		series.pointSize = (int)prefs.getInt(seriesPrefix + "pointSize", 1);
    		series.dataType = (byte)prefs.getInt(seriesPrefix + "dataType", 9);
    		series.valueOffset = prefs.getInt(seriesPrefix + "valueOffset", -1);
    		
    		
    		// When two slots share a column name, the later one replaces the earlier but keeps its
    		// position in the map.
    		seriesMap.put(series.columnName, series);
		}

    	showLegend = prefs.getBoolean("showLegend", true);
    	dataRange = prefs.getLong("dataRange", 1);
    	dataRangeUnits = StringToTimeUnit(context, prefs.getString("dataRangeUnits", ""));
    	
    	leftAxisAutoMinMax = prefs.getBoolean("leftAxisAutoMinMax", true); 
    	// getFloat throws ClassCastException when the key holds a value of another type; both
    	// limits then reset to 0 and 100.
    	try {
        	leftAxisMin = prefs.getFloat("leftAxisMin", 0);
        	leftAxisMax = prefs.getFloat("leftAxisMax", 100);
    	} catch (Exception e) {
    		leftAxisMin = 0;
    		leftAxisMax = 100;
    	}
    	
    	rightAxisAutoMinMax = prefs.getBoolean("rightAxisAutoMinMax", true);
    	try {
        	rightAxisMin = prefs.getFloat("rightAxisMin", 0);
        	rightAxisMax = prefs.getFloat("rightAxisMax", 100);
    	} catch (Exception e) {
    		rightAxisMin = 0;
    		rightAxisMax = 100;
    	}
    }
    
    public void removeSetup(Context context, long id)
    {
    	// Clears the file for this id and the current table, so currTable must already name the
    	// table whose settings should go.
    	SharedPreferences prefs = context.getSharedPreferences("options_" + id + "_" + this.currTable, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.clear();

		editor.commit();
    }
    
    /**
     * Puts one trace a series on a graph view, styled as the series says, with the axes and legend of
     * this setup; the traces are returned by column name.
     */
    public LinkedHashMap<String, CsiGraphSeries> setupGraph(CsiGraphView graphView)
    {
    	LinkedHashMap<String, CsiGraphSeries> traces = new LinkedHashMap<String, CsiGraphSeries>();
    	// Existing traces are removed first, so repeated calls do not stack traces. The returned
    	// map is keyed by column name in seriesMap order, letting callers find the trace for each
    	// column's data.
    	graphView.remove_all_traces();
    	for (Series series : seriesMap.values()) {
    		CsiGraphSeries trace = new CsiGraphSeries(series.title);
    		trace.axis = series.axis;
    		trace.set_line_width(series.lineWidth);
    		trace.set_line_style(series.lineStyle);
    		trace.set_line_colour(series.lineColor);
    		trace.set_point_style(series.pointStyle);
    		trace.point_size = series.pointSize;
    		trace.set_point_colour(series.pointColor);
    		graphView.add_trace(trace);
    		traces.put(series.columnName, trace);
    	}
    	graphView.show_legend = showLegend;
    	graphView.bottom_axis.time_domain = true;
    	// Manual limits are copied only when the matching auto flag is off; otherwise the axis
    	// keeps whatever limits it already had.
    	graphView.left_axis.auto_min = graphView.left_axis.auto_max = leftAxisAutoMinMax;
    	graphView.right_axis.auto_min = graphView.right_axis.auto_max = rightAxisAutoMinMax;
    	if (!leftAxisAutoMinMax) {
    		graphView.left_axis.min_value = leftAxisMin;
    		graphView.left_axis.max_value = leftAxisMax;
    	}
    	if (!rightAxisAutoMinMax) {
    		graphView.right_axis.min_value = rightAxisMin;
    		graphView.right_axis.max_value = rightAxisMax;
    	}
    	graphView.left_axis.bounds_have_changed = true;
    	graphView.right_axis.bounds_have_changed = true;
    	return traces;
    }

    /**
     * Converts dataRange in dataRangeUnits to milliseconds in long arithmetic, since dataRange is
     * long and the products are evaluated from the left: 2 Hours gives 2 * 60 * 60 * 1000 =
     * 7,200,000.
     */
    public long getDataRangeMs()
    {
    	long rv;
    	
    	switch (dataRangeUnits) {
    		case Seconds:
    			rv = dataRange * 1000;
    			break;
    		case Minutes:
    			rv = dataRange * 60 * 1000;
    			break;
    		case Hours:
    			rv = dataRange * 60 * 60 * 1000;
    			break;
    		case Days:
    			rv = dataRange * 24 * 60 * 60 * 1000;
    			break;
    		case Weeks:
    			rv = dataRange * 7 * 24 * 60 * 60 * 1000;
    			break;
    		default:
    			// No better way to decide.
    			rv = 60 * 1000;
    			break;
    	}
    	return rv;
    }

    /**
     * Same conversion in nanoseconds: 1 Weeks gives 7 * 24 * 60 * 60 * 10^9 = 604,800,000,000,000.
     * More than about 15,250 weeks exceeds Long.MAX_VALUE and wraps.
     */
    public long getDataRangeNSec()
    {
    	long rv;
    	
    	switch (dataRangeUnits) {
    		case Seconds:
    			rv = dataRange * 1000 * 1000 * 1000;
    			break;
    		case Minutes:
    			rv = dataRange * 60 * 1000 * 1000 * 1000;
    			break;
    		case Hours:
    			rv = dataRange * 60 * 60 * 1000 * 1000 * 1000;
    			break;
    		case Days:
    			rv = dataRange * 24 * 60 * 60 * 1000 * 1000 * 1000;
    			break;
    		case Weeks:
    			rv = dataRange * 7 * 24 * 60 * 60 * 1000 * 1000 * 1000;
    			break;
    		default:
    			// No better way to decide.
    			rv = 60 * 1000;
    			break;
    	}
    	return rv;
    }
}
