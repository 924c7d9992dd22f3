/*
 * Shows discovered devices as list rows, reading straight from the list it was given, so the owner
 * must call notifyDataSetChanged after changing that list. Each row shows the type text with an
 * icon above it, the IP address, the OS version, the station name when one was reported, and a
 * PakBus search button tagged with the row position.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DiscoveryNetworkDeviceAdapter extends BaseAdapter
{
	private final Context context;
	private final ArrayList<DiscoveryNetworkDevice> devices;
	private LayoutInflater inflater;

	public DiscoveryNetworkDeviceAdapter(Context context, ArrayList<DiscoveryNetworkDevice> _devices)
	{
		this.context = context;
		devices = _devices;
		inflater = LayoutInflater.from( context );
	}

	@Override
	public View getView( int i, View view, ViewGroup viewgroup )
	{
		if ( view == null )
		{
			view = this.inflater.inflate( R.layout.discovered_device, viewgroup, false );
		}
		
		DiscoveryNetworkDevice device = devices.get( i );
		DeviceSupport.DeviceType device_type = DeviceSupport.DevConfigTypeToDeviceType( device.device_type );

		TextView textViewType = (TextView) view.findViewById( R.id.textViewType );
		textViewType.setText( DeviceSupport.deviceTypeToStr( device_type ) );

		int id = DeviceSupport.deviceTypeToDrawableID( device_type );
		// A positive id is a built-in drawable. Otherwise the icon is decoded from an asset image
		// named for the type, and if that file can't be opened the help icon is shown.
		if (id > 0)
			textViewType.setCompoundDrawablesWithIntrinsicBounds( 0, id, 0, 0 );
		else
		{
			// no built-in drawable, so load the image from the assets
		    InputStream ims;
			try 
			{
				ims = context.getAssets().open( DeviceSupport.deviceTypeToimageFileName(device_type) );
				BitmapDrawable b = new BitmapDrawable( context.getResources(), ims );
				ims.close();
				textViewType.setCompoundDrawablesWithIntrinsicBounds( null, b, null, null );
			}
			catch ( IOException e )
			{
				textViewType.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.ic_menu_help, 0, 0 );
			}
		}
		
		TextView textViewTitle = (TextView) view.findViewById( R.id.textViewTitle );
		textViewTitle.setText( device.ip_address );
		textViewTitle.setVisibility( View.VISIBLE );

		TextView textViewAlt1 = (TextView) view.findViewById( R.id.textViewAlt1 );
		// String.valueOf turns a missing os_version into the text "null" instead of throwing.
		textViewAlt1.setText( String.valueOf(device.os_version) );
		textViewAlt1.setVisibility( View.VISIBLE );

		TextView textViewAlt2 = (TextView) view.findViewById( R.id.textViewAlt2 );
		if (device.has_station_name)
		{
			textViewAlt2.setText( device.station_name );
			textViewAlt2.setVisibility( View.VISIBLE );
		}
		else
		{
			// GONE collapses the row; the branch is needed because a recycled row may still show a
			// previous device's station name.
			textViewAlt2.setVisibility( View.GONE );
		}

		ImageView imageViewSearch = (ImageView) view.findViewById( R.id.searchPakBus );
		// The position tag is how pakbusSearchClickHandler finds which row's button was pressed.
		imageViewSearch.setTag( Integer.valueOf( i ) );
		imageViewSearch.setVisibility( View.VISIBLE );
		
		return view;
	}

	public int getCount()
	{
		return devices.size();
	}

	public Object getItem( int i )
	{
		return devices.get( i );
	}

	public long getItemId( int i )
	{
		return (long) i;
	}
}
