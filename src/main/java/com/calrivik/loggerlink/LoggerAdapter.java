package com.calrivik.loggerlink;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;

/**
 * The rows of the datalogger list: the type's icon, the name, how the logger is reached, and the
 * overview button (tagged with the row's position).
 */
public class LoggerAdapter extends CursorAdapter {

	public LoggerAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.logger_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LoggerProps props = new LoggerProps();
		try {
			((LoggerLinkDBHelper.DataloggerCursor) cursor).setLoggerProperties(props);
		}
		catch (ParseException e) {
			Station.getInstance().writeExceptionToLog(this, R.string.error_setting_datalogger_cursor_properties, e);
		}

		TextView name = (TextView) view.findViewById(R.id.tv_logger_name);
		name.setText(props.name);
		name.setCompoundDrawablesWithIntrinsicBounds(DeviceSupport.deviceTypeToDrawableID(props.deviceType), 0, 0, 0);

		String link;
		if (props.connectType == Station.TCP)
			link = props.tcpAddress + ":" + props.tcpPort;
		else if (props.connectType == Station.BLUETOOTH)
			link = props.blueToothName;
		else
			link = context.getString(R.string.direct_settings);
		((TextView) view.findViewById(R.id.tv_logger_link)).setText(link);

		((ImageView) view.findViewById(R.id.iv_overview)).setTag(cursor.getPosition());
	}
}
