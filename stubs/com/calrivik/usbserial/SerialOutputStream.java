// Stand-in for a USB serial library: writes to a serial port.
package com.calrivik.usbserial;

import java.io.IOException;
import java.io.OutputStream;

public class SerialOutputStream extends OutputStream {
    private final UsbSerialDevice port;

    public SerialOutputStream(UsbSerialDevice port) {
        this.port = port;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int len) throws IOException {
        byte[] piece = new byte[len];
        System.arraycopy(data, offset, piece, 0, len);
        if (port.write(piece) < 0) throw new IOException("USB write failed");
    }
}
