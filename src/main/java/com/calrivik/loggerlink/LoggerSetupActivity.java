/*
 * Edits the settings of one data logger: the LoggerProps to edit comes from the launching intent
 * or from saved state, is shown in the form, and on Save the validated form is copied back into
 * that same object, which is returned as the activity result. The chosen connection type (TCP,
 * Bluetooth or direct) is held only by which of the three connection buttons is disabled:
 * enableForm sets it, and screenToDatalogger and pakbusSearchClickHandler read it back. For
 * Bluetooth, permissions are requested first, the shared receiver watches the adapter being
 * switched on, and discoverDevices fills a pick list from bonded devices and discovery broadcasts.
 * The network and PakBus search activities return devices through onActivityResult, which copies
 * their values into the form. The caller gets RESULT_CANCELED by default, RESULT_OK after a
 * successful save, or LOGGER_DELETE after a confirmed delete.
 */
package com.calrivik.loggerlink;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoggerSetupActivity extends LoggerLinkActivity
{
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult. PAKBUS_SEARCH is
	 * also used as the request code in checkConnectPermission and checkScanPermission, and
	 * onRequestPermissionsResult has no branch for it.
	 */
	public static final int NETWORK_SEARCH = 1;
	public static final int PAKBUS_SEARCH = 2;
	/**
	 * Used as a result code rather than a request code: closeActivity passes it to setResult, so
	 * the caller sees a third outcome beside RESULT_OK and RESULT_CANCELED.
	 */
	private static final int LOGGER_DELETE = 3;
	/**
	 * Item ids for the Save and Cancel menu entries added in onCreateOptionsMenu.
	 */
	public static final int CANCEL_MENUITEM = 4;
	public static final int SAVE_MENUITEM = 5;
	/**
	 * Request code used with hasPermission for location; its answer is recorded in
	 * grantedPermissions or deniedPermissions.
	 */
	private  final int LOCATION_PERMISSION = 6;
	public static final int PERMISSION_ALL = 7;
	public static final int REQUEST_ENABLE_BT = 8;

	/**
	 * Connection type codes. screenToDatalogger writes them into loggerProps.connectType and
	 * dataloggerToScreen compares against them, so changing a value changes how an incoming
	 * LoggerProps is shown.
	 */
	private final byte TCP = 1;
	private final byte BLUETOOTH = 0;
	private final byte DIRECT = 2;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private PendingIntent mPermissionIntent;

	/**
	 * The logger being edited. It is set in onCreate, overwritten field by field by
	 * screenToDatalogger, and returned by closeActivity. An empty name hides the Delete button.
	 */
	LoggerProps loggerProps;

	/**
	 * Backing list for blueAdapter and the pick dialog. discoverDevices recreates it on each call,
	 * deviceDiscovered appends to it, and the dialog click indexes it by row position.
	 */
	ArrayList<BluetoothDevice> blueDevices;
	ArrayAdapter<BluetoothDevice> blueAdapter;

	/**
	 * True once the receiver has been registered. enableForm(TCP) and onDestroy check it so that
	 * unregisterReceiver is only called after a registration.
	 */
	boolean registedReceiver = false;
	/**
	 * Set by askToEnableBluetooth. The receiver acts on ACTION_STATE_CHANGED only while this is
	 * true, and clears it on STATE_ON or STATE_OFF.
	 */
	boolean enablingBlueTooth = false;

	/**
	 * The device pick dialog from discoverDevices. The receiver dismisses it when discovery
	 * finishes with no devices.
	 */
	AlertDialog blueDevicesDialog;

	/**
	 * Filled only from the answer to a LOCATION_PERMISSION request.
	 */
	List<String> grantedPermissions = new ArrayList<>();
	List<String> deniedPermissions = new ArrayList<>();

	/**
	 * Checked by hasPermissions and requested together by obtainPermissions before any Bluetooth
	 * work. Below Android 12 onCreate overwrites the first two entries with BLUETOOTH and
	 * BLUETOOTH_ADMIN, because BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31.
	 */
	String[] PERMISSIONS = {
		Manifest.permission.BLUETOOTH_CONNECT,
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * With saved state, loggerProps and the raw text of each field come from the bundle keys
	 * written by onSaveInstanceState, so the two key lists must match. Without saved state, the
	 * intent extra "loggerProps" is read and must not be null, because its name is dereferenced
	 * just below. dataloggerToScreen runs at the end and sets these same controls again from
	 * loggerProps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHelpFilename("logger_setup_android.html");
		setContentView(R.layout.logger_setup);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.logger_setup);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState!=null){


			loggerProps = (LoggerProps)savedInstanceState.getSerializable("loggerProps");
			((EditText)findViewById(R.id.EditTextTCPAddress)).setText(savedInstanceState.getString("address"));
			((EditText)findViewById(R.id.EditTextTCPPort)).setText(savedInstanceState.getString("port"));
			((EditText)findViewById(R.id.EditTextName)).setText(savedInstanceState.getString("name"));
			((EditText)findViewById(R.id.editTextPacketSize)).setText(savedInstanceState.getString("packet"));
			((EditText)findViewById(R.id.EditTextPakBusAddress)).setText(savedInstanceState.getString("pakbus"));
			((EditText)findViewById(R.id.EditTextPakBusNeighbor)).setText(savedInstanceState.getString("neighbor"));
			((EditText)findViewById(R.id.EditTextPakBusSecurity)).setText(savedInstanceState.getString("security"));
			((EditText)findViewById(R.id.EditTextPakBusTcpPassword)).setText(savedInstanceState.getString("password"));
			((EditText)findViewById(R.id.EditTextPakBusEncryptionKey)).setText(savedInstanceState.getString("key"));

		} else
			loggerProps = (LoggerProps)getIntent().getSerializableExtra("loggerProps");

		// A non-empty name gets a Delete button that first asks for confirmation in
		// askToRemoveLogger.
		Button buttonDelete = (Button)findViewById(R.id.ButtonDelete);
		if (loggerProps.name.equals(""))
			buttonDelete.setVisibility(View.GONE);
		else
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					askToRemoveLogger();
				}
			});

		// The array is replaced in place, so hasPermissions and obtainPermissions later see the
		// legacy permission set on older platforms.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			PERMISSIONS[0] = Manifest.permission.BLUETOOTH;
			PERMISSIONS[1] = Manifest.permission.BLUETOOTH_ADMIN;
			PERMISSIONS[2] = Manifest.permission.ACCESS_COARSE_LOCATION;
		}

		// The adapter is built over DeviceSupport.SupportedLoggers, so spinner position n
		// corresponds to SupportedLoggers[n]. setVisibleDeviceType depends on this, and
		// screenToDatalogger casts the selected item to DeviceType.
		Spinner deviceTypeSpinner = (Spinner) findViewById(R.id.spinnerLoggerType);
		deviceTypeSpinner.setAdapter(new DeviceTypeAdapter(this, DeviceSupport.SupportedLoggers));
		deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected row's label text is mapped back to a DeviceType. If the view or its
				// label is null, the security controls are left as they are.
				if (view != null) {
					TextView deviceLabel = (TextView) view.findViewById(R.id.label);
					if (deviceLabel != null) {
						DeviceSupport.DeviceType device = DeviceSupport.deviceTypeFromStr((String) deviceLabel.getText());

						//For the CR200, disable the PakBus security controls, and grey out their labels.
						boolean bEnable = device != DeviceSupport.DeviceType.CR200;
						((EditText) findViewById(R.id.EditTextPakBusSecurity)).setEnabled(bEnable);
						((EditText) findViewById(R.id.EditTextPakBusEncryptionKey)).setEnabled(bEnable);
						TextView textviewPakBusSecurity = (TextView) findViewById(R.id.textViewPakBusSecurity);
						TextView textviewPakBusEncryptionKey = (TextView) findViewById(R.id.textViewPakBusEncryptionKey);

						// The label colours follow the enabled state of the fields, so a CR200
						// shows both PakBus security labels greyed out.
						if (bEnable) {
							textviewPakBusSecurity.setTextColor(Color.BLACK);
							textviewPakBusEncryptionKey.setTextColor(Color.BLACK);
						} else {
							textviewPakBusSecurity.setTextColor(Color.GRAY);
							textviewPakBusEncryptionKey.setTextColor(Color.GRAY);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// keep the soft keyboard hidden when the activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// changes single quote ' to two single quotes '' for SQL query looks
		EditText editTextLoggerName = (EditText) findViewById(R.id.EditTextName);
		// Doubles every single quote, so a name of Bob's becomes Bob''s. At this point the field
		// holds the restored or initial layout text, because dataloggerToScreen has not run yet.
		String loggerName = editTextLoggerName.getText().toString();

		if (loggerName.contains("'"))
			loggerName = loggerName.replaceAll("'", "''");
		editTextLoggerName.setText(loggerName);

		// Above ICE_CREAM_SANDWICH the three connection buttons are wired up. Below it, only the
		// direct button stays visible and screenToDatalogger always stores TCP.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// check what type of control the user can use to connect to the logger
			Button btnTCP = (Button)findViewById(R.id.btn_tcp);
			btnTCP.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					enableForm(TCP);
				}
			});

			Button btnBlue = (Button)findViewById(R.id.btn_blue);
			btnBlue.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// If any entry in PERMISSIONS is missing, all of them are requested at once,
					// and onRequestPermissionsResult continues with onBluetoothClick only when
					// every one of them is granted.
					if (!hasPermissions(PERMISSIONS)) obtainPermissions();
					else onBluetoothClick();
				}
			});

			Button btnDirect= (Button)findViewById(R.id.btn_test);
			btnDirect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					enableForm(DIRECT);
				}
			});
			// Shows TCP as the initial form; dataloggerToScreen then switches to the stored
			// connection type.
			enableForm(TCP);
		}
		else
			hideBlueToothControls();

		// default result.  Over ride when Save has been clicked
		setResult(RESULT_CANCELED);

		// get the data from datalogger and show it on the screen
		dataloggerToScreen();
	}

	/**
	 * Switches the form to Bluetooth, which asks to turn the adapter on if it is off. It then
	 * returns early, because the receiver starts discovery on STATE_ON. With the adapter already
	 * on, discovery starts only when no device address is shown yet and location is granted. This
	 * assumes a Bluetooth adapter exists, since getDefaultAdapter returns null otherwise.
	 */
	private void onBluetoothClick() {
		enableForm(BLUETOOTH);
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
		TextView tvBlueAddress = (TextView) findViewById(R.id.tv_bluetooth_address);
		if (tvBlueAddress.getText().equals("") && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, LOCATION_PERMISSION))
			discoverDevices();
	}

	/**
	 * Returns true only if every listed permission is granted, stopping at the first one that is
	 * not. A null or empty argument returns true.
	 */
	public boolean hasPermissions(String... permissions) {
		if (permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	private void obtainPermissions(){
		// The call returns at once; the user's answer arrives later in onRequestPermissionsResult
		// under PERMISSION_ALL.
		ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
	}

	/**
	 * For PERMISSION_ALL, each of the five known Bluetooth or location names counts toward granted
	 * only if it was granted. A denied one shows a toast and is not counted, and an unknown name
	 * is skipped without counting. An empty grantResults, as on a cancelled request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_ALL: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					// Example on Android 12: three permissions are requested and BLUETOOTH_SCAN is
					// denied, so granted ends at 2, which is not 3, and onBluetoothClick is not
					// called.
					int granted = 0;
					for (int i = 0; i < permissions.length; i++) {
						if (permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT)) {
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								Toast.makeText(this, "Unable to obtain BLUETOOTH_CONNECT permission.", Toast.LENGTH_LONG).show();
								continue;
							}
							else Log.e("msg", "BLUETOOTH_CONNECT granted");
						}
						else if (permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)) {
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								Toast.makeText(this, "Unable to obtain BLUETOOTH_SCAN permission.", Toast.LENGTH_LONG).show();
								continue;
							}
							else Log.e("msg", "BLUETOOTH_SCAN granted");
						}
						else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
							if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
								Toast.makeText(this, "Unable to obtain ACCESS_COARSE_LOCATION permission.", Toast.LENGTH_LONG).show();
								continue;
							}
							else Log.e("msg", "ACCESS_COARSE_LOCATION granted");
						}
						else if (permissions[i].equals(Manifest.permission.BLUETOOTH)) {
							if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
								Toast.makeText(this, "Unable to obtain BLUETOOTH permission.", Toast.LENGTH_LONG).show();
								continue;
							}
							else Log.e("msg", "BLUETOOTH granted");
						}
						else if (permissions[i].equals(Manifest.permission.BLUETOOTH_ADMIN)) {
							if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
								Toast.makeText(this, "Unable to obtain BLUETOOTH_ADMIN permission.", Toast.LENGTH_LONG).show();
								continue;
							}
							else Log.e("msg", "BLUETOOTH_ADMIN granted");
						}
						else continue;
						granted++;
					}
					if(granted == permissions.length) onBluetoothClick();
				}
				return;
			}
			// Only the first result is examined, and the outcome is only recorded; discovery is
			// not started from here. Request codes other than these two fall out of the switch
			// with no action.
			case LOCATION_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					grantedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					Log.d("discoverDevices", "LOCATION_PERMISSION Granted");
				} else {
					Log.d("discoverDevices", "LOCATION_PERMISSION NOT Granted");
					deniedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				}
			}
		}
	}

	/**
	 * The key names must match the ones read in onCreate; values are saved as raw field text,
	 * without the clamping or validation that Save applies.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("loggerProps",loggerProps);
		outState.putString("address", ((EditText)findViewById(R.id.EditTextTCPAddress)).getText().toString());
		outState.putString("port", ((EditText)findViewById(R.id.EditTextTCPPort)).getText().toString());
		outState.putString("name", ((EditText)findViewById(R.id.EditTextName)).getText().toString());
		outState.putString("packet", ((EditText)findViewById(R.id.editTextPacketSize)).getText().toString());
		outState.putString("pakbus", ((EditText)findViewById(R.id.EditTextPakBusAddress)).getText().toString());
		outState.putString("neighbor", ((EditText)findViewById(R.id.EditTextPakBusNeighbor)).getText().toString());
		outState.putString("security", ((EditText)findViewById(R.id.EditTextPakBusSecurity)).getText().toString());
		outState.putString("password", ((EditText)findViewById(R.id.EditTextPakBusTcpPassword)).getText().toString());
		outState.putString("key", ((EditText)findViewById(R.id.EditTextPakBusEncryptionKey)).getText().toString());
	}
	
	/**
	 * Shows exactly one of the three groups and sets the heading. The packet size controls are
	 * shown only for Bluetooth, and the TCP password row only for TCP. The button for the chosen
	 * type is disabled and the others are enabled; that state is the only record of the choice. An
	 * unknown code such as 5 matches no branch and leaves all three buttons enabled, which
	 * screenToDatalogger then reads as DIRECT.
	 */
	private void enableForm(byte connectType)
	{
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			TableLayout tl_tcp = (TableLayout)findViewById(R.id.tl_tcp_settings);
			TableLayout tl_bluetooth = (TableLayout)findViewById(R.id.tl_bluetooth_settings);
			TableLayout tl_direct = (TableLayout)findViewById(R.id.tl_direct_settings);
			TextView tv_connection = (TextView)findViewById(R.id.tv_connection);
			View tcpPasswordSeparator = findViewById(R.id.tcp_password_separator);
			TableRow tableRowTcpPassword = (TableRow) findViewById(R.id.tr_tcp_password);
			Button btnTCP_ = (Button)findViewById(R.id.btn_tcp);
			Button btnBlue = (Button)findViewById(R.id.btn_blue);
			Button btnDirect = (Button)findViewById(R.id.btn_test);

			if (connectType == TCP) 
			{
				// show the TCP group
				tl_tcp.setVisibility(View.VISIBLE);
				tcpPasswordSeparator.setVisibility(View.VISIBLE);
				tableRowTcpPassword.setVisibility(View.VISIBLE);
				tv_connection.setText(R.string.tcp_settings);
				
				// hide the bluetooth and direct connection groups
				tl_bluetooth.setVisibility(View.GONE);
				showPacketControls(View.GONE);
				tl_direct.setVisibility(View.GONE);

				// Leaving Bluetooth stops the receiver, so discovery and state broadcasts no
				// longer update this screen.
				if(registedReceiver){
					unregisterReceiver(receiver);
					registedReceiver = false;
				}
			} 
			else if (connectType ==  BLUETOOTH) 
			{
				// show bluetooth group
				// hide TCP and direct connection groups
				tl_tcp.setVisibility(View.GONE);
				tcpPasswordSeparator.setVisibility(View.GONE);
				tableRowTcpPassword.setVisibility(View.GONE);
				tv_connection.setText(R.string.bluetooth_settings);
				tl_bluetooth.setVisibility(View.VISIBLE);
				showPacketControls(View.VISIBLE);
				tl_direct.setVisibility(View.GONE);

				// Entering Bluetooth with the adapter off starts the enable flow; discovery then
				// follows from the receiver.
				if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) askToEnableBluetooth();
			}
			else if (connectType == DIRECT)
			{
				// show direct connection group
				// hide TCP and bluetooth connection groups
				tl_tcp.setVisibility(View.GONE);
				tcpPasswordSeparator.setVisibility(View.GONE);
				tableRowTcpPassword.setVisibility(View.GONE);
				tl_bluetooth.setVisibility(View.GONE);
				showPacketControls(View.GONE);
				tv_connection.setText(R.string.direct_settings);
				tl_direct.setVisibility(View.VISIBLE);
			}
			

			// enable / disable the buttons based on connectType
			btnTCP_.setEnabled(connectType != TCP);
			btnBlue.setEnabled(connectType != BLUETOOTH);
			btnDirect.setEnabled(connectType != DIRECT);
		}
		else
			hideBlueToothControls();
	}

	/**
	 * Toggles the separator, row, label and field together. Making them visible attaches a focus
	 * listener that clamps the value when the field loses focus; each call replaces the previous
	 * listener instead of adding another.
	 */
	private void showPacketControls(int nVisibleState)
	{
		findViewById(R.id.separatorPacketSize).setVisibility(nVisibleState);
		((TableRow)findViewById(R.id.tableRowPacketSize)).setVisibility(nVisibleState);

		((TextView)findViewById(R.id.textViewPacketSize)).setVisibility(nVisibleState);

		final EditText editTextPacketSize = ((EditText)findViewById(R.id.editTextPacketSize));
		editTextPacketSize.setVisibility(nVisibleState);
		if (nVisibleState == View.VISIBLE)
		{
			editTextPacketSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
					{
						final EditText editTextPacketSize = ((EditText)findViewById(R.id.editTextPacketSize));
						try
						{
							int value = Integer.parseInt(editTextPacketSize.getText().toString());
							// Clamps to 128..998 when focus leaves the field: 1500 becomes 998, 64
							// becomes 128, and empty or non-numeric text becomes 998.
							// screenToDatalogger applies the same rule on Save.
							if (value > 998)
								editTextPacketSize.setText("998");
							else if (value < 128)
								editTextPacketSize.setText("128");
						}
						catch (NumberFormatException e)
						{
							editTextPacketSize.setText("998");
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true when BLUETOOTH_CONNECT is granted. On Android 12 and later a denied permission
	 * is requested, and the value returned is a check made right after the request, before the
	 * user has answered.
	 */
	private boolean checkConnectPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.BLUETOOTH_CONNECT},
						PAKBUS_SEARCH);
				return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_DENIED;
			}
			return true; // before Android 12 no connect permission is needed
		}
		return true;
	}

	/**
	 * Returns true when BLUETOOTH_SCAN is granted. On Android 12 and later a denied permission is
	 * requested and checked again at once; below Android 12 a denied result returns false.
	 */
	private boolean checkScanPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.BLUETOOTH_SCAN},
						PAKBUS_SEARCH);
				return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED;
			}
			return false;
		}
		return true;
	}

	/**
	 * Stops early if the connect permission is not granted. Otherwise it registers the receiver
	 * for adapter state changes before asking the system to turn Bluetooth on, so the switch to
	 * STATE_ON is caught. On M and later the system request is skipped if the adapter is already
	 * on. onActivityResult has no case for REQUEST_ENABLE_BT, so the outcome is seen only through
	 * the state broadcast.
	 */
	private void askToEnableBluetooth(){
		if(!checkConnectPermission()) return;
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
		registedReceiver = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if(!bluetoothAdapter.isEnabled()){
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		} else {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		// The flag is set before control returns to the main thread, so it is already true when
		// the state broadcast is delivered there.
		enablingBlueTooth = true;
		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
	}

	/**
	 * One receiver handles adapter state changes, found devices, the end of discovery and UUID
	 * results. askToEnableBluetooth and discoverDevices each register it with their own filter.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null) {
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// STATE_ON starts discovery if no device address is shown yet and location is
					// granted. STATE_ON and STATE_OFF both end the enable flow; intermediate
					// states such as turning on leave the flag set.
					if(enablingBlueTooth) {
						Log.d("discoverDevices", "Bluetooth enabled");
						int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
						switch (state) {
							case BluetoothAdapter.STATE_ON:
								TextView tvBlueAddress = (TextView) findViewById(R.id.tv_bluetooth_address);
								if (tvBlueAddress.getText().equals("") && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, LOCATION_PERMISSION))
									discoverDevices();
								enablingBlueTooth = false;
								break;
							case BluetoothAdapter.STATE_OFF:
								enablingBlueTooth = false;
								break;
						}
					}
				} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
					// Each found device goes through deviceDiscovered, which skips devices already
					// in the list.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					deviceDiscovered(device);
				} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					// If discovery finishes with an empty list, the dialog is closed and a toast
					// is shown; a non-empty list keeps the dialog open for a choice.
					if(blueDevices.size() == 0) {
						blueDevicesDialog.dismiss();
						Utility.showToast(getApplicationContext(), "Unable to discover any compatible bluetooth devices.");
					}
				} else if (action.equals(BluetoothDevice.ACTION_UUID)) {
					// Answers the fetchUuidsWithSdp call made when a device is picked in the
					// dialog. Nothing is done for a device that is already bonded.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					boolean deviceFound = false;
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if(pairedDevices != null && pairedDevices.size() > 0) {
						for(BluetoothDevice pairedDevice : pairedDevices) {
							if (device.getAddress().equals(pairedDevice.getAddress())) {
								deviceFound = true;
								break;
							}
						}
					}
					if(!deviceFound){
						Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
						BluetoothSocket btSocket = null;
						// For an unbonded device, an RFCOMM socket is opened to the first reported
						// service UUID; connect() blocks until it connects or fails. A failure is
						// only logged, and a connected socket is closed again at once.
						if ((uuidExtra != null) && (device != null)) {
							try {
								btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuidExtra[0].toString()));
								btSocket.connect();
							} catch (IOException e) {
								Log.e("ERROR", "Bluetooth ERROR: " + e.toString());
							}
						}
						if(btSocket != null && btSocket.isConnected()) {
							try {
								btSocket.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Hides the TCP and Bluetooth buttons and the Bluetooth group, leaving only the direct button
	 * visible.
	 */
	private void hideBlueToothControls(){
		Button btnTCP = (Button)findViewById(R.id.btn_tcp);
		btnTCP.setVisibility(View.GONE);

		Button btnBlue = (Button)findViewById(R.id.btn_blue);
		btnBlue.setVisibility(View.GONE);

		TableLayout tl_bluetooth = (TableLayout)findViewById(R.id.tl_bluetooth_settings);
		tl_bluetooth.setVisibility(View.GONE);
	}

	/**
	 * Starts discovery if location is granted; otherwise it only requests the permission, and the
	 * user must click again after granting.
	 */
	public void blueToothClickHandler(View v)
	{
		if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, LOCATION_PERMISSION)) discoverDevices();
	}

	/**
	 * Copies the device name held by the USBConnection singleton into the direct connection name
	 * field.
	 */
	public void directClickHandler(View v)
	{
		EditText directName = (EditText)findViewById(R.id.edit_direct_name);
		directName.setText(USBConnection.getInstance().deviceName);
	}

	/**
	 * Returns true if p is granted. Otherwise it requests p, which appears twice in the array,
	 * under request code c and returns false at once; the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	public boolean hasPermission(String p, int c) {
		if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					this,
					new String[]{p, p},
					c);
			return false;
		}
		return true;
	}

	/**
	 * Each call starts a new list and adapter, so earlier results are dropped. The dialog is shown
	 * before the receiver is registered and discovery starts, so found devices appear in the open
	 * list. Picking a row stops discovery, requests the device's UUIDs (which leads to an
	 * ACTION_UUID broadcast), and writes its name and address into the Bluetooth fields that Save
	 * and PakBus search read.
	 */
	public void discoverDevices(){
		blueDevices = new ArrayList<>();
		blueAdapter = new BlueDevicesListAdapter(this, blueDevices);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_blue_device));
		builder.setSingleChoiceItems(blueAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				// which is the row position, and it matches the index in blueDevices because the
				// adapter is built over that list.
				BluetoothDevice device = blueDevices.get(which);
				device.fetchUuidsWithSdp();
				TextView tvBlueName = (TextView) findViewById(R.id.tv_bluetooth_name);
				tvBlueName.setText(device.getName());
				TextView tvBlueAddress = (TextView) findViewById(R.id.tv_bluetooth_address);
				tvBlueAddress.setText(device.getAddress());
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				dialog.dismiss();
			}
		});
		blueDevicesDialog = builder.show();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_UUID);
		registerReceiver(receiver, filter);
		registedReceiver = true;

		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		// The outer loop repeats the full pass once per bonded device, and deviceDiscovered
		// ignores repeats. With 3 bonded devices that makes 9 calls but only 3 entries.
		for(int i = 0; i < pairedDevices.size(); i++) {
			for (BluetoothDevice device : pairedDevices) {
				deviceDiscovered(device);
			}
		}
		// Discovery runs asynchronously; each device it finds arrives as ACTION_FOUND, and the end
		// arrives as ACTION_DISCOVERY_FINISHED.
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
		Log.d("discoverDevices", "startDiscovery()");
	}

	/**
	 * contains relies on BluetoothDevice equality, which compares hardware addresses, so a bonded
	 * device also found by discovery is listed once. notifyDataSetChanged refreshes the open
	 * dialog.
	 */
	public void deviceDiscovered(BluetoothDevice device){
		if(!blueDevices.contains(device)) {
			blueDevices.add(device);
			blueAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Save and Cancel are always shown as action items with their text; returning true makes the
	 * menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, SAVE_MENUITEM, Menu.NONE, R.string.save).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, CANCEL_MENUITEM, Menu.NONE, R.string.cancel).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * The base class handles the item first; these ids are checked only when it returns false.
	 * Save closes only when screenToDatalogger succeeds, and a failure keeps the activity open
	 * after its message has been shown. Home acts like Back, which leaves the RESULT_CANCELED set
	 * in onCreate.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (!super.onOptionsItemSelected(item))
		{
			switch(item.getItemId())
			{
				case CANCEL_MENUITEM:
					closeActivity(RESULT_CANCELED);
					return true;
				case SAVE_MENUITEM:
					if (screenToDatalogger())
						closeActivity(RESULT_OK);
					return true;
				case android.R.id.home:
					onBackPressed();
					return true;
			}
		}
 		return false;
	}

	/*
	 * Get what's in the datalogger object and put it on the screen
	 */
	private void dataloggerToScreen()
	{
		// useTCP decides whether the TCP fields are filled. The Bluetooth branch also fills the
		// TCP fields, because PakBus search reads the port even for Bluetooth. Zero values reach
		// the setVisible helpers, which show an empty field so the layout hint appears.
		if (loggerProps.useTCP())
		{
			setVisibleIPAddress(loggerProps.tcpAddress);
			setVisibleIPPort(loggerProps.tcpPort);
		}
		else if (loggerProps.connectType == BLUETOOTH)
		{
			TextView tvBlueName = (TextView) findViewById(R.id.tv_bluetooth_name);
			tvBlueName.setText(loggerProps.blueToothName);
			TextView tvBlueAddress = (TextView) findViewById(R.id.tv_bluetooth_address);
			tvBlueAddress.setText(loggerProps.blueToothAddress);
			setVisibleIPAddress(loggerProps.tcpAddress);
			setVisibleIPPort(loggerProps.tcpPort);
		}
		enableForm(loggerProps.connectType);

		setVisibleDeviceType(loggerProps.deviceType);
		setVisibleDataloggerName(loggerProps.name);
		((EditText)findViewById(R.id.editTextPacketSize)).setText(Integer.toString(loggerProps.maxPacketSize));
		setVisiblePakBusAddress(loggerProps.pakBusAddress);
		setVisiblePakBusNeighbor(loggerProps.neighborAddress);
		setVisiblePakBusSecurity(loggerProps.pakBusSecurity);
		((EditText)findViewById(R.id.EditTextPakBusTcpPassword)).setText(loggerProps.get_pakBusTcpPassword());
		((EditText)findViewById(R.id.EditTextPakBusEncryptionKey)).setText(loggerProps.pakBusEncryptionKey);
	}

	/*
	 * Create a datalogger object from screen controls
	 */
	private boolean screenToDatalogger()
	{
		// Reads into a local LoggerProps that shadows the field, so any validation exception
		// leaves this.loggerProps untouched. The values are copied over only after every read has
		// succeeded.
		LoggerProps loggerProps = new LoggerProps();
		try
		{
			// the disabled button marks the selected connection type
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Button btnTCP = (Button)findViewById(R.id.btn_tcp);
				Button btnBlue = (Button)findViewById(R.id.btn_blue);
				// Reads back the choice made in enableForm: a disabled TCP button means TCP, a
				// disabled Bluetooth button means Bluetooth, and otherwise DIRECT.
				if(!btnTCP.isEnabled()) loggerProps.connectType = TCP;
				else if (!btnBlue.isEnabled()) loggerProps.connectType = BLUETOOTH;
				else loggerProps.connectType = DIRECT;
			}
			else loggerProps.connectType = TCP;
			// Fields for connection types that were not chosen keep the new object's default
			// values, and the copy below writes them over the old values as well.
			if (loggerProps.useTCP())
			{
				loggerProps.tcpAddress = getVisibleIpAddress();
				loggerProps.tcpPort = getVisibleIpPort();
			}
			else if (loggerProps.connectType == BLUETOOTH)
			{
				loggerProps.blueToothName = getBluetoothName();
				loggerProps.blueToothAddress = getBluetoothAddress();
			}

			Spinner selectLoggerSpinner = (Spinner) findViewById(R.id.spinnerLoggerType);
			loggerProps.deviceType = (DeviceSupport.DeviceType) selectLoggerSpinner.getSelectedItem();

			// These getters throw with a localized message for an out-of-range value or a name
			// already used by another logger; the first failure ends the read.
			loggerProps.name = getVisibleDataloggerName();
			loggerProps.pakBusAddress = getVisiblePakBusAddress();
			loggerProps.neighborAddress = getVisibleNeighborAddress();
			loggerProps.pakBusSecurity = getVisiblePakbusSecurity();
			loggerProps.set_pakBusTcpPassword(((EditText)findViewById(R.id.EditTextPakBusTcpPassword)).getText().toString());
			loggerProps.pakBusEncryptionKey = ((EditText)findViewById(R.id.EditTextPakBusEncryptionKey)).getText().toString();

			final EditText editTextPacketSize = ((EditText)findViewById(R.id.editTextPacketSize));
			try
			{
				// Example: 1000 is stored as 998, 100 as 128, and an empty or non-numeric field as
				// 998.
				loggerProps.maxPacketSize = Integer.parseInt(editTextPacketSize.getText().toString());
				if (loggerProps.maxPacketSize > 998)
				{
					loggerProps.maxPacketSize = 998;
				}
				else if (loggerProps.maxPacketSize < 128)
				{
					loggerProps.maxPacketSize = 128;
				}
			}
			catch (NumberFormatException e)
			{
				loggerProps.maxPacketSize = 998;
			}

		}
		catch(Exception e)
		{
			Utility.showMessage(this, e.getMessage());
			return false;
		}
		
		// Copied field by field into the existing object; Id is not copied, so the edited logger
		// keeps its identity for the caller.
		this.loggerProps.connectType = loggerProps.connectType;
		this.loggerProps.tcpAddress = loggerProps.tcpAddress;
		this.loggerProps.tcpPort = loggerProps.tcpPort;
		this.loggerProps.deviceType = loggerProps.deviceType;
		this.loggerProps.name = loggerProps.name;
		this.loggerProps.maxPacketSize = loggerProps.maxPacketSize;
		this.loggerProps.pakBusAddress = loggerProps.pakBusAddress;
		this.loggerProps.neighborAddress = loggerProps.neighborAddress;
		this.loggerProps.pakBusSecurity = loggerProps.pakBusSecurity;
		this.loggerProps.set_pakBusTcpPassword(loggerProps.get_pakBusTcpPassword());
		this.loggerProps.pakBusEncryptionKey = loggerProps.pakBusEncryptionKey;
		this.loggerProps.blueToothName = loggerProps.blueToothName;
		this.loggerProps.blueToothAddress = loggerProps.blueToothAddress;
		this.loggerProps.maxPacketSize = loggerProps.maxPacketSize;

		return true;
	}

	private void setVisibleIPAddress(String ipAddress)
	{
		EditText editTextTCPAddress = (EditText)findViewById(R.id.EditTextTCPAddress);
		editTextTCPAddress.setText(ipAddress);
	}

	/**
	 * A port of 0 or less leaves the field empty so the hint shows; getVisibleIpPort then falls
	 * back to that hint. The PakBus address, neighbor and security setters below follow the same
	 * rule.
	 */
	private void setVisibleIPPort(int ipPort)
	{
		EditText editTextTCPPort = (EditText)findViewById(R.id.EditTextTCPPort);
		if (ipPort > 0)
			editTextTCPPort.setText(String.valueOf(ipPort));
		else
			editTextTCPPort.setText("");
	}

	private void setVisibleDataloggerName(String dataloggerName)
	{
		EditText editTextDataloggerName = (EditText)findViewById(R.id.EditTextName);
		editTextDataloggerName.setText(dataloggerName);
	}

	private void setVisiblePakBusAddress(int pakBusAddress)
	{
		EditText editTextPakBusAddress = (EditText)findViewById(R.id.EditTextPakBusAddress);
		if (pakBusAddress > 0)
			editTextPakBusAddress.setText(String.valueOf(pakBusAddress));
		else
			editTextPakBusAddress.setText("");
	}

	private void setVisiblePakBusNeighbor(int neighborAddress)
	{
		EditText editTextPakBusNeighbor = (EditText)findViewById(R.id.EditTextPakBusNeighbor);
		if (neighborAddress > 0)
			editTextPakBusNeighbor.setText(String.valueOf(neighborAddress));
		else
			editTextPakBusNeighbor.setText("");
	}

	private void setVisiblePakBusSecurity(int pakbusSecurity)
	{
		EditText editTextPakBusSecurity = (EditText)findViewById(R.id.EditTextPakBusSecurity);
		if (pakbusSecurity > 0)
			editTextPakBusSecurity.setText(String.valueOf(pakbusSecurity));
		else
			editTextPakBusSecurity.setText("");
	}

	/**
	 * Selects the spinner row whose SupportedLoggers entry is the same constant. A type that is
	 * not in the array leaves the current selection unchanged.
	 */
	private void setVisibleDeviceType(DeviceSupport.DeviceType deviceType)
	{
		Spinner spinnerLoggerType = (Spinner) findViewById(R.id.spinnerLoggerType);
		for(int n=0;n < DeviceSupport.SupportedLoggers.length; n++)
		{
			if (DeviceSupport.SupportedLoggers[n] == deviceType)
			{
				spinnerLoggerType.setSelection(n);
				break;
			}
		}
	}

	/**
	 * The Bluetooth name and address are read as shown, with no validation, so an empty address
	 * can be saved.
	 */
	private String getBluetoothName()
	{
		TextView tvBlueName = (TextView) findViewById(R.id.tv_bluetooth_name);
		return tvBlueName.getText().toString();
	}

	private String getBluetoothAddress()
	{
		TextView tvBlueAddress = (TextView) findViewById(R.id.tv_bluetooth_address);
		return tvBlueAddress.getText().toString();
	}

	private String getVisibleIpAddress() throws Exception 
	{
		EditText editTextTCPAddress = (EditText)findViewById(R.id.EditTextTCPAddress);
		String ipAddress = editTextTCPAddress.getText().toString();
		if (ipAddress.equals(""))
			throw new Exception(getString(R.string.tcp_address_empty));
		else if (ipAddress.equals("0.0.0.0"))
			throw new Exception(MessageFormat.format(getString(R.string.tcp_address_invalid), ipAddress));
		return ipAddress;
	}

	/**
	 * An empty field uses the hint text. Any failure, whether non-numeric text, a missing hint or
	 * a value above 65535, is reported as the same port range message. Example: 70000 is rejected,
	 * while 0 is accepted.
	 */
	private int getVisibleIpPort() throws Exception 
	{
		int tcpPort=0;
		try
		{
			EditText editTextTCPPort = (EditText)findViewById(R.id.EditTextTCPPort);
			String tempPort = editTextTCPPort.getText().toString();
			if (tempPort.equals("")) // user didn't populate this field; use "hint" from layout as default value
				tempPort = editTextTCPPort.getHint().toString();
			tcpPort = Integer.parseInt(tempPort);
			if (tcpPort > 65535 || tcpPort < 0)
				throw new Exception(getString(R.string.tcp_port_range));
		}
		catch(Exception e)
		{
			throw new Exception(getString(R.string.tcp_port_range));
		}
		return tcpPort;
	}

	/**
	 * Returns the text of the direct connection name field as it is.
	 */
	private String getVisibleDeviceName()
	{
		EditText editTextDeviceName = (EditText)findViewById(R.id.edit_direct_name);
		return editTextDeviceName.getText().toString();
	}

	/**
	 * An empty field falls back to the hint text. Quotes are doubled only for the database lookup,
	 * so Bob's is looked up as Bob''s but returned as Bob's. A lookup id of 0 or more that differs
	 * from the edited logger's Id counts as a duplicate; a negative id means not found.
	 */
	private String getVisibleDataloggerName() throws Exception {
		EditText editTextDataloggerName = (EditText)findViewById(R.id.EditTextName);
		String name = editTextDataloggerName.getText().toString();
		if(name.equals("")) name = editTextDataloggerName.getHint().toString();

		String escapedName = name;

		if (escapedName.contains("'"))
			escapedName = name.replaceAll("'", "''");

		// could the user enter a value like a name with double single quote ?? is that possible ??
		if (escapedName.contains("''"))
		{

		}
		// check if name is not used already
		LoggerLinkDBHelper dbHelper = new LoggerLinkDBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int loggerIdLookup = dbHelper.getIdForName(db, escapedName);
		db.close();
		if (loggerIdLookup >= 0 && loggerIdLookup != loggerProps.Id)
			throw new Exception(MessageFormat.format(getString(R.string.datalogger_name_already_used), name));
		
		return name;
	}
	
	/**
	 * Accepts 1..4094, using the hint when the field is empty; 0, 4095 or non-numeric text all
	 * raise the address range message.
	 */
	private int getVisiblePakBusAddress() throws Exception
	{
		int pakBusAddress;
		try
		{
			EditText editTextPakBusAddress = (EditText)findViewById(R.id.EditTextPakBusAddress);
			String tempValue = editTextPakBusAddress.getText().toString();
			if (tempValue.equals("")) // user didn't populate this field; use "hint" from layout as default value
				tempValue = editTextPakBusAddress.getHint().toString();
			pakBusAddress = Integer.parseInt(tempValue);
			if (pakBusAddress > 4094 || pakBusAddress < 1)
				throw new Exception(getString(R.string.pakbus_address_range));
		}
		catch(Exception e)
		{
			throw new Exception(getString(R.string.pakbus_address_range));
		}
		return pakBusAddress;
	}

	/**
	 * Accepts 0..4094, so 0 is allowed here, unlike the PakBus address. fillFromPakBusDevice
	 * writes 0 when the neighbor is the device itself.
	 */
	private int getVisibleNeighborAddress() throws Exception
	{
		int pakBusNeighbor;
		try
		{
			EditText editTextPakBusNeighbor = (EditText)findViewById(R.id.EditTextPakBusNeighbor);
			String tempValue = editTextPakBusNeighbor.getText().toString();
			if (tempValue.equals("")) // user didn't populate this field; use "hint" from layout as default value
				tempValue = editTextPakBusNeighbor.getHint().toString();
			pakBusNeighbor = Integer.parseInt(tempValue);
			if (pakBusNeighbor > 4094 || pakBusNeighbor < 0)
				throw new Exception(getString(R.string.neighbor_address_range));
		}
		catch(Exception e)
		{
			throw new Exception(getString(R.string.neighbor_address_range));
		}
		return pakBusNeighbor;
	}

	/**
	 * An empty field uses the hint. Text that cannot be parsed does not raise an error: it returns
	 * 0x7fffffff, which setVisiblePakBusSecurity would later show as 2147483647.
	 */
	private int getVisiblePakbusSecurity() throws Exception
	{
		EditText editTextPakBusSecurity = (EditText)findViewById(R.id.EditTextPakBusSecurity);
		String tempValue = editTextPakBusSecurity.getText().toString();
		if (tempValue.equals("")) // user didn't populate this field; use "hint" from layout as default value
			tempValue = editTextPakBusSecurity.getHint().toString();
		int result = 0x7fffffff;
		try
		{
			result = Integer.parseInt(tempValue);
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * The parameter is the result code. The current loggerProps is attached for every outcome,
	 * including cancel and delete, so the caller can tell which logger was meant.
	 */
	private void closeActivity(int requestOk)
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra("loggerProps", loggerProps);
		setResult(requestOk, resultIntent);
		finish();
	}
	
	/**
	 * The chosen device returns through onActivityResult under NETWORK_SEARCH.
	 */
	@SuppressWarnings("deprecation")
	public void networkSearchClickHandler(View v)
	{
		Intent intent;
		intent = new Intent(this, DiscoveryNetworkSearchActivity.class);
		startActivityForResult(intent, NETWORK_SEARCH);
	}

	/**
	 * The connection type is taken from the disabled button, as in screenToDatalogger. With
	 * Bluetooth chosen and the adapter off, only the enable flow starts and the click must be
	 * repeated afterwards.
	 */
	@SuppressWarnings("deprecation")
	public void pakbusSearchClickHandler(View v)
	{
		Intent intent;
		// the disabled button marks the selected connection type
		if (!findViewById(R.id.btn_blue).isEnabled())
		{
			if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
			{
				askToEnableBluetooth();
				return;
			}
			try{
				TextView tvBlueAddress = (TextView)findViewById(R.id.tv_bluetooth_address);
				// getRemoteDevice throws IllegalArgumentException for an invalid address, such as
				// an empty field before any device has been picked; that case is caught and
				// nothing happens.
				BluetoothDevice blueDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tvBlueAddress.getText().toString());
				if(blueDevice != null){
					intent = new Intent(this, PakBusSearchActivity.class);
					try{
						intent.putExtra("blueDevice", blueDevice);
						intent.putExtra("port", getVisibleIpPort());
						startActivityForResult(intent, PAKBUS_SEARCH);
					}
					catch(Exception e)
					{
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

			} catch(IllegalArgumentException e){
			}
		}
		else if (!findViewById(R.id.btn_tcp).isEnabled())
		{
			intent = new Intent(this, PakBusSearchActivity.class);
			try
			{
				// The address and port are validated first, and a validation message appears as a
				// toast instead of starting the search.
				intent.putExtra("address", getVisibleIpAddress());
				intent.putExtra("port", getVisibleIpPort());
				startActivityForResult(intent, PAKBUS_SEARCH);
			}
			catch(Exception e)
			{
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else // DIRECT
		{
			Toast.makeText(this, "How this is supposed to work via direct connection is not yet defined.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only RESULT_OK is handled, and data is then assumed to be non-null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case NETWORK_SEARCH:
					// get selected device from intent
					DiscoveryNetworkDevice discNetworkDevice = (DiscoveryNetworkDevice)data.getSerializableExtra("DiscoveryNetworkDevice");
					fillFromNetworkDevice(discNetworkDevice);
					// a PakBus device may also be returned
					PakBusDevice pakBusDevice = (PakBusDevice)data.getSerializableExtra("PakBusDevice");
					if (pakBusDevice != null)
						fillFromPakBusDevice(pakBusDevice);
					break;
				case PAKBUS_SEARCH:
					// get selected device from intent
					PakBusDevice foundPakbusDevice = (PakBusDevice) data.getSerializableExtra("PakBusDevice");
					fillFromPakBusDevice(foundPakbusDevice);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Port choice: the reported PakBus TCP port if the device has one; otherwise the DevConfig
	 * port for a logger type; otherwise 6785. The name and PakBus address are written only when
	 * reported, and other fields are kept.
	 */
	private void fillFromNetworkDevice(DiscoveryNetworkDevice device) 
	{
		setVisibleIPAddress(device.ip_address);
		DeviceSupport.DeviceType deviceType = DeviceSupport.DevConfigTypeToDeviceType(device.device_type);
		setVisibleDeviceType(deviceType);
		if (device.has_pakbus_tcp_port)
			setVisibleIPPort(device.pakbus_tcp_port);
		else if (DeviceSupport.isLogger(deviceType))
			setVisibleIPPort(device.devconfig_tcp_port);
		else // for peripheral devices this is the default IP port
			setVisibleIPPort(6785);
		if (device.has_station_name)
			setVisibleDataloggerName(device.station_name);
		if (device.has_pakbus_address)
			setVisiblePakBusAddress(device.pakbus_address);
	}

	/**
	 * A neighbor equal to the device's own address is shown as blank through 0. For example,
	 * address 5 with neighbor 5 shows blank, and address 5 with neighbor 1 shows 1.
	 */
	private void fillFromPakBusDevice(PakBusDevice pakBusDevice)
	{
		setVisiblePakBusAddress(pakBusDevice.getPakbusAddress());
		if (pakBusDevice.getPakbusAddress() == pakBusDevice.getNeighborAddress())
		{
			setVisiblePakBusNeighbor(0);
		}
		else
		{
			setVisiblePakBusNeighbor(pakBusDevice.getNeighborAddress());
		}
		setVisibleDeviceType(pakBusDevice.getDeviceType());
		EditText editTextDataloggerName = (EditText)findViewById(R.id.EditTextName);
		String name = editTextDataloggerName.getText().toString();
		// The name is replaced only if the field is empty or equals the hint text, compared
		// without case, and only if the device reports a non-empty name, so a name the user typed
		// is kept.
		if ((name.equals("")
			|| name.equalsIgnoreCase(getString(R.string.datalogger_name_hint)))
			&& (pakBusDevice.getName() != null && !pakBusDevice.getName().equals("")))
		{
			setVisibleDataloggerName(pakBusDevice.getName());
		}
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it. Yes closes the activity with the
	 * LOGGER_DELETE code; No only closes the dialog.
	 */
	private void askToRemoveLogger()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MessageFormat.format(getString(R.string.delete_confirm_title), loggerProps.name));
		builder.setMessage(MessageFormat.format(getString(R.string.delete_confirm_text), loggerProps.name));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				closeActivity(LOGGER_DELETE);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Unregisters the receiver if it was registered, then stops any discovery still running, but
	 * only when the scan permission check passes.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(registedReceiver){
			unregisterReceiver(receiver);
			registedReceiver = false;
		}
		if(checkScanPermission()) {
			if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering())
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
	}
}
