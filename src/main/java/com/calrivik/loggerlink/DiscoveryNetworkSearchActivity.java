/*
 * Lets the user pick a network device found by a DiscoveryNetworkBrowser and returns it to the
 * caller as an activity result. Found devices go into a list shown by
 * DiscoveryNetworkDeviceAdapter and a map keyed by IP address that filters repeats. The list, the
 * device chosen for a PakBus search and the keep-searching flag are saved and restored with
 * instance state. Searching runs from onResume to onPause. Tapping a row returns that device,
 * while its search button opens PakBusSearchActivity, and a successful result there returns the
 * device together with the PakBus device.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoveryNetworkSearchActivity extends Activity implements DiscoveryNetworkBrowserClient
{
	/**
	 * Holds the same objects as the map's values; the list keeps display order and the adapter
	 * reads it directly.
	 */
	private ArrayList<DiscoveryNetworkDevice> discoveredDevices;
	private HashMap<String,DiscoveryNetworkDevice> discoveredDevicesMap;
	private DiscoveryNetworkBrowser networkBrowser;
	private DiscoveryNetworkDeviceAdapter adapter;
	private DiscoveryNetworkDevice currentNetworkDevice;
	/**
	 * False after a search error until the user chooses Try again, so onResume does not restart a
	 * failed search.
	 */
	private boolean keepSearching; 
	ActionBar actionBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		setContentView( R.layout.device_search );
		
		actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setTitle( R.string.network_search );
		}
		
		// Default result, so leaving by back or home reports cancellation.
		this.setResult( Activity.RESULT_CANCELED );
		
		networkBrowser = new DiscoveryNetworkBrowser( this );
		discoveredDevicesMap = new HashMap<String, DiscoveryNetworkDevice>();
		
		if (savedInstanceState != null)
		{
			DiscoveryNetworkDevice network_device;
			
			// Restored devices refill the map, so the new browser, whose own map starts empty,
			// cannot make them appear twice.
			discoveredDevices = (ArrayList<DiscoveryNetworkDevice>) savedInstanceState.getSerializable( "discoveredDevices" ); 
			
		    for ( Object obj_network_device : discoveredDevices )
			{
				network_device = (DiscoveryNetworkDevice) obj_network_device;
				discoveredDevicesMap.put( network_device.ip_address, network_device );
			}

		    if (savedInstanceState.containsKey( "currentNetworkDevice_ip_address" ))
			{
		    	// Looked up by the saved IP address, so it is the same object as the restored list
		    	// entry.
		    	currentNetworkDevice = discoveredDevicesMap.get( savedInstanceState.get( "currentNetworkDevice_ip_address" ) );
			}

			keepSearching = savedInstanceState.getBoolean( "keepSearching" );
		} 
		else
		{
			discoveredDevices = new ArrayList<DiscoveryNetworkDevice>();
			keepSearching = true;
		}

		// The adapter holds this list itself, so on_discovery_device adds to it and then calls
		// notifyDataSetChanged.
		adapter = new DiscoveryNetworkDeviceAdapter( this, discoveredDevices );

		// Add everything to the list view... 
		ListView lv1 = (ListView) findViewById( R.id.loggerListView );
		lv1.setAdapter( adapter );
		lv1.setTextFilterEnabled( true );
		lv1.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> a, View v, int i, long k )
			{
				deviceSelected( i );
			}
		} );
		
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		outState.putSerializable( "discoveredDevices", discoveredDevices );

		if (currentNetworkDevice != null)
		{
			outState.putSerializable( "currentNetworkDevice_ip_address", currentNetworkDevice.ip_address );
		}
		
		outState.putBoolean( "keepSearching", keepSearching );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		stopSearching();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (keepSearching) startSearching();
	}

	public void on_discovery_device(DiscoveryNetworkBrowser browser, DiscoveryNetworkDevice device)
	{
		// The browser filters repeats within its own map, but after a restore that map is empty,
		// so this check stops restored devices from appearing twice.
		if (!discoveredDevicesMap.containsKey(device.ip_address))
		{
			discoveredDevicesMap.put(device.ip_address, device);
			discoveredDevices.add(device);
			adapter.notifyDataSetChanged();
		}
	}

	protected void deviceSelected( int i )
	{
		DiscoveryNetworkDevice launch_network_device = discoveredDevices.get( i );
		Intent data = new Intent();
		data.putExtra( "DiscoveryNetworkDevice", launch_network_device );
		this.setResult( Activity.RESULT_OK, data );
		finish();
	}
	
	public void pakbusSearchClickHandler(View v)
	{
		// The tag set in the adapter's getView gives the row position.
		Integer pos = (Integer) v.getTag();
		currentNetworkDevice = discoveredDevices.get( pos );
		
		Intent i = new Intent(this, PakBusSearchActivity.class);
		try 
		{
			i.putExtra( "address", currentNetworkDevice.ip_address );

			DeviceSupport.DeviceType device_type = DeviceSupport.DevConfigTypeToDeviceType( currentNetworkDevice.device_type );
			
			// The reported PakBus TCP port wins. Otherwise a logger uses its devconfig port, and
			// any other type uses 6785. For example, a logger with devconfig port 1234 and no
			// PakBus port gets 1234.
			int port = currentNetworkDevice.has_pakbus_tcp_port ? 
						currentNetworkDevice.pakbus_tcp_port : 
						DeviceSupport.isLogger( device_type ) ? currentNetworkDevice.devconfig_tcp_port : 6785;
			
			i.putExtra( "port", port );
	    	// Request code 2 links the result back to onActivityResult.
	    	startActivityForResult(i, 2 );
		} 
		catch (Exception e) 
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// result of the PakBus search started in pakbusSearchClickHandler
		if (resultCode == RESULT_OK && requestCode == 2)
		{
			Intent intent = new Intent();
			// currentNetworkDevice was set before the launch and is kept in saved state, so it is
			// still known if this activity was recreated in the meantime.
			intent.putExtra("DiscoveryNetworkDevice", currentNetworkDevice);
			intent.putExtra("PakBusDevice", data.getSerializableExtra("PakBusDevice"));
			setResult( RESULT_OK, intent);
			finish();
		}
	}
	
	public void on_error(DiscoveryNetworkBrowser browser, String message)
	{
		// Clearing the flag first stops onResume from restarting the search while the dialog is
		// shown; only Try again sets it back, and Stop just closes the dialog.
		keepSearching = false;
		stopSearching();

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.search_error );
		builder.setMessage( R.string.communication_failure );
		builder.setPositiveButton( R.string.try_again, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				keepSearching = true;
				startSearching();
			}
		} );
		builder.setNegativeButton( R.string.stop, null );
		builder.show();
	}
	
	public void startSearching()
	{
		setProgressBarIndeterminateVisibility( true );
		// false keeps the browser's known devices, so they are not reported again after a pause.
		networkBrowser.start(false);	
	}
	
	public void stopSearching()
	{
		setProgressBarIndeterminateVisibility( false );
		networkBrowser.stop();	
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The superclass handles the item first; otherwise the home arrow acts like back, which
		// leaves with the current result.
		boolean b = super.onOptionsItemSelected( item );
		if (!b)
		{
			int id = item.getItemId();
			switch (id)
			{
				case android.R.id.home:
				{
					onBackPressed();
					return true;
				}
			}
		}
		return false;
	}
}
