/*
 * Fills list rows with each Bluetooth device's name and address, reusing a recycled row view when
 * the list supplies one.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BlueDevicesListAdapter extends ArrayAdapter<BluetoothDevice> {

	private final Activity myActivity;
	/**
	 * This is the same list handed to ArrayAdapter, so changes made through the adapter show up in
	 * getView.
	 */
	private final List<BluetoothDevice> deviceList;

	public BlueDevicesListAdapter(Activity myActivity, List<BluetoothDevice> deviceList) {
		super(myActivity, R.layout.bluetooth_device, deviceList);
		this.myActivity = myActivity;
		this.deviceList = deviceList;
	}

	@Override 
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater layoutInflater = myActivity.getLayoutInflater();
		View rowView = view;

		// Inflated without a parent; when the root is null, LayoutInflater ignores the true attach
		// flag.
		if (rowView == null)
			rowView = layoutInflater.inflate(R.layout.bluetooth_device, null, true);

		BluetoothDevice device = deviceList.get(position);

		TextView nameText = (TextView) rowView.findViewById(R.id.tv_blue_name);
		nameText.setText(device.getName());

		TextView addressText = (TextView) rowView.findViewById(R.id.tv_blue_address);
		addressText.setText(device.getAddress());

		return rowView;
	}
}
