// Stand-in for the maker's PakBus library: a sink for the raw traffic of a Network and for comments.
package com.calrivik.pakbus;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LowLevelFile {
    protected OutputStream output;
    private final SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public LowLevelFile(OutputStream output) {
        this.output = output;
    }

    /** Writes the bytes sent (sending) or received, as hex. */
    public void on_io(boolean sending, byte[] data, int offset, int len) {
        StringBuilder line = new StringBuilder(stamp.format(new Date())).append(sending ? " T " : " R ");
        for (int i = offset; i < offset + len; i++) line.append(String.format("%02X ", data[i]));
        write_line(line.toString().trim());
    }

    public void on_comment(String comment) {
        write_line(stamp.format(new Date()) + " # " + comment);
    }

    private synchronized void write_line(String line) {
        try {
            output.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (IOException e) {
            // a log that can't be written doesn't stop the traffic
        }
    }

    public void close() throws IOException {
        if (output != System.out) output.close();
    }
}
