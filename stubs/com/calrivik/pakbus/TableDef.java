// Stand-in for the maker's PakBus library: the definition of one table of a datalogger.
package com.calrivik.pakbus;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TableDef {
    public String name;
    /** The interval between records in nanoseconds, 0 for tables written on demand. */
    public long interval;
    public int table_size;
    public int program_signature;
    public List<ColumnDef> columns = new ArrayList<>();
    /** The datalogger the definition came from; it names the station, model and program in TOA5 headers. */
    public Datalogger owner;

    public TableDef() {
    }

    public TableDef(String name, long interval, int table_size) {
        this.name = name;
        this.interval = interval;
        this.table_size = table_size;
    }

    /** The column of a name, which may carry an array subscript, or null. */
    public ColumnDef find_column(String element_name) {
        String column = element_name;
        int paren = column.indexOf('(');
        if (paren > 0) column = column.substring(0, paren);
        for (ColumnDef col : columns) {
            if (col.name.equalsIgnoreCase(column)) return col;
        }
        return null;
    }

    /** The logical index of an element name: its subscript, or the first index when there is none. */
    public static int element_index(ColumnDef column, String element_name) {
        int paren = element_name.indexOf('(');
        if (paren < 0) return column.begin_index;
        try {
            return Integer.parseInt(element_name.substring(paren + 1, element_name.indexOf(')', paren)).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** One value of a record: a column and the logical index of one of its elements. */
    public static final class Element {
        public final ColumnDef column;
        public final int index;

        Element(ColumnDef column, int index) {
            this.column = column;
            this.index = index;
        }
    }

    /**
     * The elements that a list of names selects, in that order: a name with a subscript is one element,
     * a column name all its elements; no names at all select every element of the table.
     */
    public List<Element> elements(List<String> names) {
        List<Element> elements = new ArrayList<>();
        if (names.isEmpty()) {
            for (ColumnDef col : columns) {
                for (int i = 0; i < col.values_count; i++) elements.add(new Element(col, col.begin_index + i));
            }
            return elements;
        }
        for (String element_name : names) {
            ColumnDef col = find_column(element_name);
            if (col == null) continue;
            if (col.is_array && element_name.indexOf('(') < 0) {
                for (int i = 0; i < col.values_count; i++) elements.add(new Element(col, col.begin_index + i));
            } else {
                int index = element_index(col, element_name);
                if (index >= col.begin_index && index < col.begin_index + col.values_count) {
                    elements.add(new Element(col, index));
                }
            }
        }
        return elements;
    }

    /** A signature of the definition, which changes with the table's layout or the program that made it. */
    public int get_signature() {
        Packet packet = new Packet();
        write(packet);
        return Utils.calc_sig(packet.get_storage(), packet.get_storage_len());
    }

    public void write(Packet out) {
        out.add_string(name);
        out.add_int8(interval);
        out.add_uint4(table_size);
        out.add_uint2(program_signature);
        out.add_uint2(columns.size());
        for (ColumnDef col : columns) col.write(out);
    }

    public static TableDef read(Packet in) throws IOException {
        TableDef table = new TableDef();
        table.name = in.read_string();
        table.interval = in.read_int8();
        table.table_size = in.read_int4();
        table.program_signature = in.read_uint2();
        int count = in.read_uint2();
        for (int i = 0; i < count; i++) table.columns.add(ColumnDef.read(in));
        return table;
    }

    private List<String> header_line(int which) {
        List<String> line = new ArrayList<>();
        line.add(which == 0 ? "TIMESTAMP" : which == 1 ? "TS" : "");
        line.add(which == 0 ? "RECORD" : which == 1 ? "RN" : "");
        for (ColumnDef col : columns) {
            for (int i = 0; i < col.values_count; i++) {
                line.add(which == 0 ? col.format_name(col.begin_index + i) : which == 1 ? col.units : col.processing);
            }
        }
        return line;
    }

    private static String quoted(List<String> fields) {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            if (line.length() > 0) line.append(',');
            line.append('"').append(field == null ? "" : field).append('"');
        }
        return line.append("\r\n").toString();
    }

    /** The four header lines of a TOA5 file of this table. */
    public String format_toa5_header(String station_name) {
        List<String> first = new ArrayList<>();
        first.add("TOA5");
        first.add(station_name);
        first.add(owner == null ? "" : owner.get_model());
        first.add(owner == null ? "" : owner.get_serial_no());
        first.add(owner == null ? "" : owner.get_os_version());
        first.add(owner == null ? "" : owner.get_program_name());
        first.add(Integer.toString(owner == null ? program_signature : owner.get_program_signature()));
        first.add(name);
        return quoted(first) + quoted(header_line(0)) + quoted(header_line(1)) + quoted(header_line(2));
    }

    /**
     * Whether the file at path is a TOA5 file of this table, from the same model, logger and program, with the
     * same fields, so that records can be appended to it.
     */
    public boolean can_append_toa5(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            CsiCsvParser file = new CsiCsvParser();
            file.read(in);
            if (file.values.size() < 8 || !file.values.get(0).equals("TOA5")) return false;
            CsiCsvParser expected = new CsiCsvParser();
            java.io.InputStream header = new java.io.ByteArrayInputStream(
                    format_toa5_header(file.values.get(1)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            for (int line = 0; line < 4; line++) {
                if (line > 0) file.read(in);
                expected.read(header);
                if (!file.values.equals(expected.values)) return false;
            }
            return true;
        }
    }
}
