// Stand-in for the maker's PakBus library: reads one comma-separated record at a time.
package com.calrivik.pakbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CsiCsvParser {
    public List<String> values = new ArrayList<>();

    /**
     * Reads one record into values. Line ends before the record are skipped; the record ends at the first
     * CR or LF outside quotes, which is consumed alone, so the stream is left just after it. It reads the
     * stream a byte at a time and never ahead.
     */
    public void read(InputStream in) throws IOException {
        values.clear();
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        boolean quoted = false;
        boolean started = false;
        int ch;
        while ((ch = in.read()) != -1) {
            if (!started) {
                if (ch == '\r' || ch == '\n') continue;
                started = true;
            }
            if (quoted) {
                if (ch == '"') quoted = false;
                else field.write(ch);
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                values.add(field.toString(StandardCharsets.UTF_8.name()));
                field.reset();
            } else if (ch == '\r' || ch == '\n') {
                break;
            } else {
                field.write(ch);
            }
        }
        if (started) values.add(field.toString(StandardCharsets.UTF_8.name()));
    }
}
