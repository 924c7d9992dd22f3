// Stand-in for a USB serial library: a CDC ACM serial port. It takes the interface with a bulk endpoint in
// each direction, sets 115200 baud, 8N1, and raises DTR and RTS.
package com.calrivik.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int SET_LINE_CODING = 0x20, SET_CONTROL_LINE_STATE = 0x22, REQUEST_TYPE = 0x21;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean open() {
        if (device == null || connection == null) return false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null && connection.claimInterface(intf, true)) {
                in_endpoint = in;
                out_endpoint = out;
                byte[] line_coding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
                connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, i, line_coding, line_coding.length, 1000);
                connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, 3, i, null, 0, 1000);
                start_reading();
                return true;
            }
        }
        return false;
    }
}
