// Stand-in for a USB serial library: the bytes a serial port has received; reads don't wait.
package com.calrivik.usbserial;

import java.io.IOException;
import java.io.InputStream;

public class SerialInputStream extends InputStream {
    private final UsbSerialDevice port;

    public SerialInputStream(UsbSerialDevice port) {
        this.port = port;
    }

    @Override
    public int available() throws IOException {
        return port.available();
    }

    @Override
    public int read() throws IOException {
        return port.read();
    }
}
