/*
 * Lets the user find a PakBus device over TCP or Bluetooth and returns the chosen one to the
 * calling activity. startSearching passes the connection details from the launching intent to a
 * background task, which opens the socket and builds a PakbusNetworkBrowser. When the task
 * finishes on the UI thread, the browser and socket move into the activity's fields. The browser's
 * callbacks post messages to DevicesHandler, whose target methods update allDevices and
 * displayedDevices on the UI thread. Lifecycle methods start, pause and tear down the search, and
 * keepSearching decides whether onStart begins a new one.
 */
package com.calrivik.loggerlink;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrivik.pakbus.PakbusNetworkBrowser;
import com.calrivik.pakbus.PakbusNetworkBrowserClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PakBusSearchActivity extends Activity implements PakbusNetworkBrowserClient 
{
	/**
	 * Message codes: each on_* callback sends one of these in Message.what, and DevicesHandler
	 * dispatches on it.
	 */
	private final int DEVICE_DETECTED       = 1;
	private final int MODEL_DETECTED        = 2;
	private final int NAME_DETECTED         = 3;
	private final int SECURITY_REQUIRED     = 4;
	private final int PAKBUS_NETWORK_BROWSER_ERROR = 5;
	
	/**
	 * True between onResume and onPause; onPostExecute starts the browser only when this is set,
	 * and otherwise onResume starts it later.
	 */
	private boolean resumed = false;
	/**
	 * Connection owned by the activity; after a successful task at most one of socket and
	 * blueSocket is non-null, and stopSearching closes and clears both.
	 */
	public Socket socket = null;
	public BluetoothSocket blueSocket = null;
	public PakbusNetworkBrowser networkBrowser = null;
    public PakBusDeviceAdapter adapter;
	/**
	 * Every device reported, keyed by PakBus address widened to int; displayedDevices holds only
	 * those whose type is in DeviceSupport.SupportedLoggersSet, and it is the list given to the
	 * adapter.
	 */
	public HashMap<Integer, PakBusDevice> allDevices;
	public ArrayList<PakBusDevice> displayedDevices;
	/**
	 * Whether onStart should begin a search; doSearchError clears it, and it is kept across
	 * recreation.
	 */
	private boolean keepSearching;
	CreatePakbusNetworkBrowserTask task;
	Handler devicesHandler = null;
    ActionBar actionBar = null;

	@SuppressLint("HandlerLeak")
	public class DevicesHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEVICE_DETECTED: addDevice((short)msg.arg1, (short)msg.arg2); break;
			case MODEL_DETECTED:  setDeviceModel((short)msg.arg1, (String) msg.obj); break;
			case NAME_DETECTED:   setDeviceName((short)msg.arg1, (String) msg.obj); break;
			case SECURITY_REQUIRED: setSecurityRequired((short)msg.arg1); break;
			case PAKBUS_NETWORK_BROWSER_ERROR: doSearchError((String)msg.obj); break;
			}
		}
	}
	
//**********************************************************************************************
// ==== onCreate ====
//
//**********************************************************************************************
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Default result, so leaving by Back or Up reports no selection; only deviceSelected
        // changes it.
        setResult(Activity.RESULT_CANCELED);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.device_search);

        // Set up the window layout
        
        actionBar = getActionBar();
        if (actionBar != null) 
        {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setTitle(R.string.pakbus_search);
        }

		devicesHandler = new DevicesHandler();

        // After recreation the visible list is rebuilt from the saved map, keeping only supported
        // types; its order follows HashMap iteration, not detection order.
        if (savedInstanceState != null)
        {
            allDevices = (HashMap<Integer, PakBusDevice>) savedInstanceState.getSerializable("allDevices");
            displayedDevices = new ArrayList<PakBusDevice>();
            for (PakBusDevice dev : allDevices.values())
            {
            	if (DeviceSupport.SupportedLoggersSet.contains(dev.getDeviceType()))
            		displayedDevices.add(dev);
            }
            keepSearching = savedInstanceState.getBoolean("keepSearching");
        }
        else
        {
		    allDevices = new HashMap<Integer, PakBusDevice>();
		    displayedDevices = new ArrayList<PakBusDevice>();
            keepSearching = true;
        }

        adapter = new PakBusDeviceAdapter(this, displayedDevices);

        ListView listView = (ListView)findViewById(R.id.loggerListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(
        	new AdapterView.OnItemClickListener() 
	        {
	            public void onItemClick(AdapterView<?> av, View v, int position, long id)
	            {
	            	deviceSelected(position);
	            }
	        }
       	);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	outState.putSerializable("allDevices", allDevices);
    	outState.putSerializable("keepSearching", keepSearching);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Skipped after a search error that the user chose not to retry.
    	if (keepSearching)
    		startSearching();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes the browser and socket whenever the activity leaves the screen; onStart
        // reconnects if keepSearching is still set.
        stopSearching();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	resumed = false;
        // A pending connection task is cancelled, so its onCancelled closes any socket it opened
        // instead of handing it over.
        if (task != null)
            task.cancel(true);
        // Stop the network browser
        if (networkBrowser != null) 
            networkBrowser.stop();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Restarts a browser that onPause stopped; it is null before the task finishes and after
        // stopSearching.
        if (networkBrowser != null) 
            networkBrowser.start();
        resumed = true;
    }
    
    /**
     * position indexes displayedDevices; the device goes back to the caller in the result intent
     * under PakBusDevice.
     */
    protected void deviceSelected(int position)
    {
		PakBusDevice pbd = displayedDevices.get(position);
		Intent intent = new Intent();
		intent.putExtra("PakBusDevice", pbd);
		setResult(Activity.RESULT_OK, intent);
		finish();
    }

    
	//===============================================================================================
	// == network browser ===

	public void addDevice(short pakbusAddress, short neighborAddress) 
	{ 
		PakBusDevice pbd;
		
		// Widening to int gives an Integer key equal to the stored ones, so lookups match.
		int iaddr = pakbusAddress;
		pbd = allDevices.get(iaddr);
		// A repeated report for a known address is ignored, so the first neighbour address stays.
		// A new device is not shown until setDeviceModel finds its type supported.
		if (pbd == null) 
		{
			pbd = new PakBusDevice();
			pbd.setPakbusAddress(pakbusAddress);
			pbd.setNeighborAddress(neighborAddress);
			allDevices.put(iaddr, pbd);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Unknown addresses are ignored. After the model is stored, getDeviceType decides visibility:
	 * a supported device is added to displayedDevices, and the contains check stops duplicates
	 * when a model is reported twice.
	 */
	public void setDeviceModel(short pakbusAddress, String deviceModel) 
	{
		PakBusDevice pbd;
		
		int iaddr = pakbusAddress;
		pbd = allDevices.get(iaddr);
		if (pbd != null)
		{
			pbd.setModel(deviceModel);
			if (DeviceSupport.SupportedLoggersSet.contains(pbd.getDeviceType()))
			{
				if (!displayedDevices.contains(pbd))
				{
					displayedDevices.add(pbd);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public void setDeviceName(short pakbusAddress, String deviceName) 
	{
		PakBusDevice pbd;
		
		int iaddr = pakbusAddress;
		pbd = allDevices.get(iaddr);
		if (pbd != null) 
		{
			pbd.setName(deviceName);
			// Only supported devices are visible, so only they need a redraw.
			if (DeviceSupport.SupportedLoggersSet.contains(pbd.getDeviceType()))
				adapter.notifyDataSetChanged();
		}
	}
	
	public void setSecurityRequired(short pakbusAddress) 
	{
		PakBusDevice pbd;
		
		int iaddr = pakbusAddress;
		pbd = allDevices.get(iaddr);
		if (pbd != null) 
		{
			pbd.setSecurityRequired(true);
			if (DeviceSupport.SupportedLoggersSet.contains(pbd.getDeviceType()))
				adapter.notifyDataSetChanged();
		}
	}

	public void doSearchError(String msg)   
	{
		// Clearing the flag first stops onStart from reconnecting while the dialog is up; Try
		// again sets it back and starts a new search.
		keepSearching = false;
		stopSearching();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.search_error);
        builder.setMessage(R.string.communication_failure);
		builder.setCancelable(false);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				keepSearching = true;
				startSearching();
			}
		});
		// Stop leaves keepSearching false, so this activity does not search again on its own.
		builder.setNegativeButton(R.string.stop, null);
  
        builder.show();
	}
	
	private void stopSearching()
	{
		setProgressBarIndeterminateVisibility(false);

		if (networkBrowser != null)
		{
			networkBrowser.stop();
			networkBrowser = null;
		}
			
		if (socket != null)
		{
			try {
				if (!socket.isClosed())
					socket.close();
			} catch (IOException e) {
				Station.getInstance().writeExceptionToLog(this, R.string.error_closing_socket, e);
			}
			finally
			{
				// Cleared in finally, so a failed close still leaves the field empty for the next
				// search.
				socket = null;
			}
		}
		if (blueSocket != null)
		{
			try {
				if (blueSocket.isConnected())
					blueSocket.close();
			} catch (IOException e) {
				Station.getInstance().writeExceptionToLog(this, R.string.error_closing_socket, e);
			}
			finally
			{
				blueSocket = null;
			}
		}	
	}
	
	// Start the search on the network
	
	protected void startSearching() 
	{
		setProgressBarIndeterminateVisibility(true);

		// Start browsing the PakBus network to get the PakBus devices
		task = new CreatePakbusNetworkBrowserTask();
		// Connection details come from the launching intent: a blueDevice extra selects Bluetooth,
		// and otherwise address and port are used for TCP, with the port defaulting to 6789.
		SearchAddress searchAddress = new SearchAddress();
		searchAddress.blueDevice = (BluetoothDevice) this.getIntent().getParcelableExtra("blueDevice");
		searchAddress.address = this.getIntent().getStringExtra("address");
		searchAddress.port    = this.getIntent().getIntExtra("port", 6789);
		// Each call creates a new task and replaces the task field.
		task.execute(searchAddress);
	}
	
	// Create the network browser in a separate thread
	// to avoid blocking the main UI thread.
	private class CreatePakbusNetworkBrowserTask extends AsyncTask<SearchAddress, Void, String> 
	{
		/**
		 * Held in the task until onPostExecute hands them to the activity, so a cancelled task can
		 * close them itself.
		 */
		BluetoothSocket blueSocket;
		Socket socket;
		PakbusNetworkBrowser  browser;

		@Override
		protected String doInBackground(SearchAddress ... searchAddresses)
		{
			BluetoothDevice blueDevice;
			ParcelUuid[] uuids;
			
			if (searchAddresses[0].blueDevice == null)
			{
			    try 
			    {
			        socket = new Socket(searchAddresses[0].address, searchAddresses[0].port);
			        // A Socket built with a host and port is already connected or has thrown, so
			        // failures normally arrive in the catch.
			        if (!socket.isConnected())
			            return MessageFormat.format(getString(R.string.ip_connection_failed), searchAddresses[0].address, searchAddresses[0].port);
			        InputStream inputStream = socket.getInputStream();
			        OutputStream outputStream = socket.getOutputStream();
			        this.browser = new PakbusNetworkBrowser(PakBusSearchActivity.this, inputStream, outputStream, ApplicationPrefs.getInstance().applicationPakBusAddress);
			        return "tcp";
			    } 
			    catch (Exception e1) 
			    {
		            return getString(R.string.communication_failure);
			    }
			}
			else
			{
				blueDevice = searchAddresses[0].blueDevice;
				if (blueDevice != null)
				{
					uuids = blueDevice.getUuids();
					// With no cached service UUIDs, a fresh SDP query is requested and this
					// attempt fails; Try again may then find them.
					if (uuids == null)
					{
						blueDevice.fetchUuidsWithSdp();
					    return getString(R.string.communication_failure);
					}
			    	try
			    	{
			    		// The first advertised service UUID is used for the RFCOMM connection.
			    		blueSocket = blueDevice.createRfcommSocketToServiceRecord(uuids[0].getUuid());
			    		if (!connectToBlueSocket()) 
					    	return getString(R.string.communication_failure);
			    		InputStream inputStream = blueSocket.getInputStream();
			    		OutputStream outputStream = blueSocket.getOutputStream();
				        this.browser = new PakbusNetworkBrowser(PakBusSearchActivity.this, inputStream, outputStream, ApplicationPrefs.getInstance().applicationPakBusAddress);
				        Log.d("Bluetooth",  "Connected to the bluetooth socket");
					} 
			    	catch (IOException e) 
			    	{
					    return getString(R.string.communication_failure);
					}
				}
				return "blue";
			}
		}
	    
	    /**
	     * Connect errors are only logged; the result comes from isConnected afterwards, so a
	     * failed connect yields false.
	     */
	    private boolean connectToBlueSocket()
	    {
			if (!blueSocket.isConnected())
			{
				try { blueSocket.connect(); }
				catch (IOException e) { Log.e("ERROR", "Bluetooth ERROR: " + e.toString()); }
			}
			return blueSocket.isConnected();
	    }
	    
		// a task cancelled when the screen paused closes what it opened
		@Override
		protected void onCancelled(String type)
		{
			try {
				if (socket != null) socket.close();
				if (blueSocket != null) blueSocket.close();
			} catch (IOException e) {
				Station.getInstance().writeExceptionToLog(PakBusSearchActivity.this, R.string.error_closing_socket, e);
			}
		}

		@Override
		protected void onPostExecute(String type) 
		{
			// type is never null, because every path in doInBackground returns a string.
			if (type.equals("tcp"))
			{
			    networkBrowser = this.browser;
			    // The right-hand socket is the task's field; the activity takes ownership of it,
			    // so stopSearching will close it.
			    PakBusSearchActivity.this.socket = socket;
			    PakBusSearchActivity.this.blueSocket = null;
			    if (resumed)
				    this.browser.start();
			}
			else if (type.equals("blue"))
			{
			    networkBrowser = this.browser;
			    PakBusSearchActivity.this.socket = null;
			    PakBusSearchActivity.this.blueSocket = this.blueSocket;
			    if (resumed)
				    this.browser.start();
			}
			else
			{
		    	// Any other value is an error text from doInBackground.
		    	doSearchError(type);
			}
		}

	}
	
	/**
	 * Intent extras for one connection attempt; a non-null blueDevice selects Bluetooth.
	 */
	private class SearchAddress
	{
		BluetoothDevice blueDevice;
		String address;
		int port;
	}

	//===============================================================================================
	// == PakBusNetworkBrowserClient implementation ===

	@Override
	public void on_device_detected(PakbusNetworkBrowser browser, short pakbusAddress, short neighborAddress) 
	{
		// Each callback only posts a message; the device lists are changed only on the UI thread,
		// through DevicesHandler.
		Message message = new Message();
		message.what = DEVICE_DETECTED;
		message.arg1 = (int)pakbusAddress;
		message.arg2 = (int)neighborAddress;
		devicesHandler.sendMessage(message);
	}

	@Override
	public void on_device_model(PakbusNetworkBrowser browser, short pakbusAddress, String deviceModel) 
	{
		Message message = new Message();
		message.what = MODEL_DETECTED;
		message.arg1 = (int)pakbusAddress;
		message.obj = deviceModel;
		devicesHandler.sendMessage(message);
	}

	@Override
	public void on_device_station_name(PakbusNetworkBrowser browser, short pakbusAddress, String deviceName) 
	{
		Message message = new Message();
		message.what = NAME_DETECTED;
		message.arg1 = (int)pakbusAddress;
		message.obj = deviceName;
		devicesHandler.sendMessage(message);
	}

	@Override
	public void  on_error(PakbusNetworkBrowser browser, String error) 
	{
		Message message = new Message();
		message.what = PAKBUS_NETWORK_BROWSER_ERROR;
		message.obj = error;
		devicesHandler.sendMessage(message);
	}

	@Override
	public void on_device_security_required(PakbusNetworkBrowser browser, short pakbusAddress) 
	{
		Message message = new Message();
		message.what = SECURITY_REQUIRED;
		message.arg1 = (int)pakbusAddress;
		devicesHandler.sendMessage(message);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if (super.onOptionsItemSelected(item))
        	return false;

        switch (item.getItemId()) 
        {
        // Up goes through onBackPressed, which leaves the RESULT_CANCELED result.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return false;
    }

}
