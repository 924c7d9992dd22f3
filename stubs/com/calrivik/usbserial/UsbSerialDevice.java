// Stand-in for a USB serial library (com.calrivik.usbserial), which no registry serves: a serial port on a
// USB device, read on a thread of its own into a buffer and written with bulk transfers.
package com.calrivik.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public abstract class UsbSerialDevice {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected UsbEndpoint in_endpoint;
    protected UsbEndpoint out_endpoint;
    private final byte[] received = new byte[8192];
    private int read_pos, write_pos;
    private volatile boolean open;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public abstract boolean open();

    /** Starts the thread that waits for incoming bytes, one request at a time. */
    protected void start_reading() {
        open = true;
        Thread reader = new Thread(() -> {
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, in_endpoint)) return;
            try {
                while (open) {
                    ByteBuffer buffer = ByteBuffer.allocate(1);
                    if (!request.queue(buffer, 1) || connection.requestWait() != request) break;
                    buffer.flip();
                    while (buffer.hasRemaining()) add(buffer.get());
                }
            } catch (RuntimeException e) {
                // the connection closed under the reader
            } finally {
                request.close();
            }
        }, "UsbSerialReader");
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized void add(byte b) {
        received[write_pos] = b;
        write_pos = (write_pos + 1) % received.length;
    }

    synchronized int available() {
        return (write_pos - read_pos + received.length) % received.length;
    }

    synchronized int read() {
        if (available() == 0) return -1;
        int b = received[read_pos] & 0xFF;
        read_pos = (read_pos + 1) % received.length;
        return b;
    }

    int write(byte[] data) {
        return connection.bulkTransfer(out_endpoint, data, data.length, 1000);
    }

    public void close() {
        open = false;
        connection.close();
    }
}
