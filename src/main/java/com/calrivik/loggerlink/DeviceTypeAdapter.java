/*
 * Feeds a fixed array of device types into a list or spinner: each row is an inflated
 * logger_type_item layout whose label shows the type's text, with the type's drawable on its left,
 * both looked up through DeviceSupport. The drop-down row reuses the same view with extra padding,
 * and item ids are just positions.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class DeviceTypeAdapter extends BaseAdapter
{
	private final Context context;
	private final DeviceSupport.DeviceType[] deviceTypes;
	private LayoutInflater inflater;

	public DeviceTypeAdapter(Context context, DeviceSupport.DeviceType[] _deviceTypes)
	{
		this.context = context;
		this.inflater = LayoutInflater.from( context );

		deviceTypes = _deviceTypes;
	}

	public View getView( int i, View view, ViewGroup viewgroup )
	{
		if ( view == null )
		{
			// Inflated only when no recycled row is offered; a recycled row keeps its old text and
			// icon until the next lines overwrite them.
			view = this.inflater.inflate( R.layout.logger_type_item, viewgroup, false );
		}

		TextView t = (TextView) view.findViewById( R.id.label );
		t.setText( DeviceSupport.deviceTypeToStr( deviceTypes[i] ) );
		t.setCompoundDrawablesWithIntrinsicBounds( DeviceSupport.deviceTypeToDrawableID( deviceTypes[i] ), 0, 0, 0 );

		return view;
	}

	public View getDropDownView( int i, View view, ViewGroup viewgroup )
	{
		final View drop_down_view = getView( i, view, viewgroup );
		// Pixel padding of 10 at the sides and 14 above and below.
		drop_down_view.setPadding( 10, 14, 10, 14 );
		return drop_down_view;
	}

	public int getCount()
	{
		return deviceTypes.length;
	}

	public Object getItem( int i )
	{
		return deviceTypes[i];
	}

	public long getItemId( int i )
	{
		return (long) i;
	}
}
