/*
 * Short-lived activity that gets USB permission for the first attached device and hands that
 * device to the shared USBConnection singleton to open a serial link. onCreate stores the
 * UsbManager in the singleton, registers a receiver for the permission result and for device
 * detach, then calls getDevice. If permission is already held or is then granted,
 * permissionGranted fills in the singleton, opens the connection and finishes. A refusal or a
 * detach unregisters the receiver and finishes. The fields here mirror the singleton's and are
 * cleared together on detach.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.calrivik.usbserial.UsbSerialDevice;

import java.util.HashMap;
import java.util.Iterator;

public class USBConnectActivity extends Activity {
    public UsbDevice device = null;
    public UsbManager manager = null;
    public UsbDeviceConnection usbDeviceConnection = null;
    public UsbSerialDevice serialPort = null;
    public UsbInterface usbInterface;
    public String deviceID="";
    public boolean usbConnected=false;
    private BroadcastReceiver usbReceiver;
    /**
     * Custom broadcast action used by both the permission PendingIntent and the receiver filter;
     * the two must match for the result to arrive.
     */
    private final String ACTION_USB_PERMISSION="com.android.example.USB_PERMISSION";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    manager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
    USBConnection.getInstance().setManager(manager);
    usbReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            // On detach the port is closed, the state of both this activity and the singleton is
            // cleared, and then the activity ends.
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                stopUsbConnection();
                if (usbReceiver != null) {
                    unregisterReceiver(usbReceiver);
                }
                Log.i("Detached","Usb detached");
                finish();
            }
            if(ACTION_USB_PERMISSION.equals(action)){
                // The grant flag defaults to false, so a result without the extra counts as a
                // refusal.
                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                    permissionGranted();
                }else{
                    unregisterReceiver(usbReceiver);
                    finish();
                }
            }

        };
    };

    IntentFilter filter =new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    // The receiver is registered before getDevice runs, because getDevice may request permission
    // and its answer arrives as this broadcast.
    registerReceiver(usbReceiver,filter);
    getDevice();

    }

    private void getDevice(){
        // Only the first device in the map's iteration order is considered. With no device
        // attached, nothing happens and the activity stays open.
        HashMap<String,UsbDevice> devicelist=manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator=devicelist.values().iterator();
        if(deviceIterator.hasNext()){
            device=deviceIterator.next();
            if(!manager.hasPermission(device)){
                // From Android 12 (S) on, a PendingIntent must declare its mutability; it is
                // mutable here so the system can add the permission extras. Older versions use 0.
                int flag=PendingIntent.FLAG_MUTABLE;
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
                    flag=0;
                }
                PendingIntent mPermissionIntent=PendingIntent
                        .getBroadcast(this,0,new Intent(ACTION_USB_PERMISSION),flag);

                manager.requestPermission(device,mPermissionIntent);
            }
            else{
                permissionGranted();
            }
        }
    }
    /**
     * Looks for the first interface that has both a bulk IN and a bulk OUT endpoint, starting at
     * index 2 when the device has more than two interfaces. On a match it requests permission,
     * records the device and interface here and in USBConnection, and marks both as attached.
     */
    private void findDevice(PendingIntent pendingIntent){
        UsbManager manager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        Iterator<UsbDevice> devicesIterator = devices.values().iterator();
        if (devicesIterator.hasNext()) {
            UsbDevice device = devicesIterator.next();
            int interfaceCount = 0;
            boolean isAdded = false;
            // Example: a device with 4 interfaces is scanned from index 2, skipping 0 and 1; one
            // with 2 interfaces is scanned from 0.
            if (device.getInterfaceCount() > 2)
                interfaceCount = 2;

            while (interfaceCount < device.getInterfaceCount() && isAdded == false) {

                UsbInterface intf = device.getInterface(interfaceCount);
                UsbEndpoint ep_in = null;
                UsbEndpoint ep_out = null;
                // Interfaces with fewer than two endpoints are skipped. When several bulk
                // endpoints share a direction, the last one found wins.
                if (intf.getEndpointCount() >= 2) {
                    for (int count = 0; count < intf.getEndpointCount(); count++) {
                        UsbEndpoint usbEndpoint = intf.getEndpoint(count);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                ep_out = usbEndpoint;
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                ep_in = usbEndpoint;
                            }
                        }
                    }
                }
                if (ep_out != null && ep_in != null) {

                    this.device = device;
                    manager.requestPermission(this.device, pendingIntent);
                    isAdded = true;
                    this.usbConnected = true;
                    this.usbInterface = intf;
                    USBConnection.getInstance().setDevice(this.device);
                    USBConnection.getInstance().setUsbInterface(this.usbInterface);
                    USBConnection.getInstance().attach();
                    Log.i("Connected", "USB successfully connected"
                    );
                    break;

                }

                interfaceCount++;
            }


        }
    }
    //method to stop usb connection and reset all values to their default state
    private void stopUsbConnection(){
        // The finally block clears every field even if closing the port throws, so this activity
        // and the singleton stay in step.
        try{
            if(USBConnection.getInstance().serialPort!=null) {
                USBConnection.getInstance().serialPort.close();
                Log.i("Closed Activity", "Serial port");
            }
        } finally {
            this.manager = null;
            USBConnection.getInstance().setManager(this.manager);
            this.device = null;
            USBConnection.getInstance().setDevice(this.device);
            this.usbConnected = false;
            USBConnection.getInstance().detach();
            this.deviceID = "";
            this.serialPort = null;
            USBConnection.getInstance().setSerialPort(this.serialPort);
            this.usbInterface = null;
            USBConnection.getInstance().setUsbInterface(this.usbInterface);
            this.usbDeviceConnection = null;
            USBConnection.getInstance().setUsbDeviceConnection(this.usbDeviceConnection);
            Log.i("Closed Activity", "Null values established");
        }

    }
    /**
     * Publishes the device and manager to USBConnection, marks it attached and opens the link,
     * then unregisters the receiver and closes the activity. Whether makeConnection succeeds is
     * not reported back here.
     */
    private void permissionGranted(){
        Log.i("USBConnectActivity","USB Permission Granted");

        USBConnection.getInstance().setDevice(this.device);
	    USBConnection.getInstance().setManager(this.manager);
	    USBConnection.getInstance().attach();
	    USBConnection.getInstance().makeConnection();

	    if (usbReceiver != null) {
              unregisterReceiver(usbReceiver);
          }
	      finish();
    }
    

}
