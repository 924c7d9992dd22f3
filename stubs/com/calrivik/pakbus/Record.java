// Stand-in for the maker's PakBus library: one record of a table.
package com.calrivik.pakbus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Record {
    private final TableDef table;
    private final long record_no;
    private final LoggerDate time_stamp;
    private final List<ValueBase> values;

    public Record(TableDef table, long record_no, LoggerDate time_stamp, List<ValueBase> values) {
        this.table = table;
        this.record_no = record_no;
        this.time_stamp = time_stamp;
        this.values = values;
    }

    public TableDef get_table_def() {
        return table;
    }

    public long get_record_no() {
        return record_no;
    }

    public LoggerDate get_time_stamp() {
        return time_stamp;
    }

    public int get_values_count() {
        return values.size();
    }

    /** The value at index, or null past the end. */
    public ValueBase get_value(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public List<ValueBase> get_values() {
        return values;
    }

    /** One TOA5 data line with its CRLF. */
    public byte[] format_toa5() throws IOException {
        StringBuilder line = new StringBuilder();
        line.append('"').append(time_stamp).append("\",").append(record_no);
        for (ValueBase value : values) line.append(',').append(value.format_toa5());
        return line.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    public Record Clone() {
        List<ValueBase> copy = new ArrayList<>();
        for (ValueBase value : values) copy.add(new ValueBase(value.get_column_def(), value.get_logical_index(), value.get_value()));
        return new Record(table, record_no, new LoggerDate(time_stamp.get_elapsed()), copy);
    }
}
