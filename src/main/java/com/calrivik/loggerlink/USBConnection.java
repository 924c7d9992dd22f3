/*
 * Process-wide holder of the USB link to the logger: the manager, device, interface, open
 * connection and serial port, plus the attached and connected flags. USBConnectActivity fills it
 * in through the setters. makeConnection opens the device and a CDC serial port over it, and
 * stopUsbConnection closes the port and clears everything.
 */
package com.calrivik.loggerlink;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.calrivik.usbserial.CDCSerialDevice;
import com.calrivik.usbserial.UsbSerialDevice;

public class USBConnection{
    private static USBConnection instance;
    public boolean isConnected=false;
    public boolean isAttached = false;
    public UsbDevice device=null;
    public UsbManager manager = null;
    public UsbSerialDevice serialPort = null;
    public UsbDeviceConnection usbDeviceConnection = null;
    public UsbInterface usbInterface=null;
    public String deviceName="";

    /**
     * The instance is created on the first call and then shared for the life of the process.
     */
    public static USBConnection getInstance(){
        if(instance == null) instance = new USBConnection();
        return instance;
    }

    public void setDevice(UsbDevice device){
        this.device=device;
        // Keeps deviceName in step with device; a null device gives an empty name.
        if(device==null) this.deviceName="";
        else this.deviceName=device.getDeviceName();
    }

    public void setManager(UsbManager manager){
        this.manager=manager;
    }
    public void attach(){ this.isAttached=true; }
    public void detach(){ this.isAttached=false; }
    public void setSerialPort(UsbSerialDevice serialPort){
        this.serialPort = serialPort;
    }
    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection){
        this.usbDeviceConnection = usbDeviceConnection;
    }

    /**
     * Needs manager and device to be set first. If openDevice returns null, the call ends with
     * isConnected unchanged and no serial port created.
     */
    public void makeConnection(){
        this.usbDeviceConnection = this.manager.openDevice(this.device);
        if(this.usbDeviceConnection==null){
            Log.i("USBConnection","Connection failed");
            return;
        }
        // Two outbound control requests precede creation of the serial port; they differ only in
        // value, 1 then 2, and carry no data.
        this.usbDeviceConnection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);
        this.usbDeviceConnection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);
        this.serialPort= new CDCSerialDevice(this.device,this.usbDeviceConnection);
        // isConnected becomes true only when the CDC port opens.
        if(this.serialPort!=null && this.serialPort.open()){
            this.isConnected=true;
            Log.i("USBConnection","Connection established");
        }else{
            Log.i("USBConnection","Connection failed");
        }
    }

    public void setUsbInterface(UsbInterface intf){
        this.usbInterface=intf;
    }
    public void stopUsbConnection(){
        try{
            if(this.serialPort!=null) {
                this.serialPort.close();
                Log.i("Closed Activity", "Serial port");
            }
        } finally {
            this.isConnected=false;
            this.setManager(null);
            this.setDevice(null);
            this.detach();
            this.setSerialPort(null);
            this.setUsbInterface(null);
            this.setUsbDeviceConnection(null);
            Log.i("Closed Activity", "Null values established");
        }

    }
}
