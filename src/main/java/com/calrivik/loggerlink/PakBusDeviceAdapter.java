/*
 * Supplies one list row per PakBusDevice, showing its device type with an icon, its PakBus address
 * and an optional second line. It keeps the caller's list rather than a copy. Count, items and ids
 * all index straight into that list, with the position used as the id.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

public class PakBusDeviceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Resources res;
	
	// The items to display in Listview
	private final Context context;
	private final ArrayList<PakBusDevice> devices;


	public PakBusDeviceAdapter(Context context, ArrayList<PakBusDevice> devices) {
		this.context = context;
		this.devices = devices;
		inflater = LayoutInflater.from(context);
		res = this.context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given, so every field below is set on each call to clear
		// values left by another device.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.discovered_device, parent, false);
		}
		
		PakBusDevice device = devices.get(position);
		TextView tv = (TextView)convertView.findViewById(R.id.textViewType);
        tv.setText(DeviceSupport.deviceTypeToStr(device.getDeviceType()));
        int iconResID = DeviceSupport.deviceTypeToDrawableID(device.getDeviceType());
        // A positive id means a bundled drawable; otherwise the type's image is loaded from the
        // app's assets, and a failed load falls back to the help icon.
        if (iconResID > 0)
        {
        	tv.setCompoundDrawablesWithIntrinsicBounds(0, iconResID, 0, 0);
        }
        else
        {
			InputStream ims;
			try 
			{
				ims = context.getAssets().open(DeviceSupport.deviceTypeToimageFileName(device.getDeviceType()));
				Drawable d = new BitmapDrawable(context.getResources(), ims);
				ims.close();
				tv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			}
			catch(IOException ex) 
			{
				tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_help, 0, 0);
			}
        }
		
        tv = (TextView)convertView.findViewById(R.id.textViewTitle);
        tv.setText(MessageFormat.format(res.getString(R.string.pakbus_address), device.getPakbusAddress()));
         
        tv = (TextView)convertView.findViewById(R.id.textViewAlt1);
        // Security takes precedence over the name: the line is red for security, black for a name,
        // and hidden when neither applies.
        if (device.getSecurityRequired())
        {
        	tv.setText(context.getString(R.string.security_code_required));
        	tv.setTextColor(context.getResources().getColor(R.color.red));
        	tv.setVisibility(View.VISIBLE);
        }
        else if( device.getName() != null && !device.getName().equals("") )
        {
	        tv.setText(String.valueOf(device.getName()));
	        tv.setTextColor(context.getResources().getColor(R.color.black));
	        tv.setVisibility(View.VISIBLE);
        }
        else
        {
        	tv.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
}
