// Stand-in for the maker's PakBus library: one column of a table definition, a scalar or a
// one-dimensional array whose elements are numbered from begin_index.
package com.calrivik.pakbus;

import java.io.IOException;

public class ColumnDef {
    public static final int CLASS_INT = 0, CLASS_FLOAT = 1, CLASS_STRING = 2, CLASS_BOOL = 3, CLASS_TIME = 4;

    public String name;
    public byte data_type;
    public String units = "";
    public String processing = "";
    public boolean read_only;
    public int begin_index = 1;
    public boolean is_array;
    public int values_count = 1;
    public int string_size = 0;

    public ColumnDef() {
    }

    public ColumnDef(String name, int data_type, String units, String processing, boolean read_only, int array_size) {
        this.name = name;
        this.data_type = (byte) data_type;
        this.units = units;
        this.processing = processing;
        this.read_only = read_only;
        this.is_array = array_size > 0;
        this.values_count = Math.max(array_size, 1);
        this.string_size = data_type == 11 ? 64 : 0;
    }

    public int get_logical_index() {
        return begin_index;
    }

    public int get_values_count() {
        return values_count;
    }

    /** The name of the element with the given logical index: the column name, with a subscript for arrays. */
    public String format_name(int logical_index) {
        return is_array ? name + "(" + logical_index + ")" : name;
    }

    /** The size of a value in bytes; for strings, the declared size that includes the terminating NUL. */
    public int get_values_size() {
        switch (value_class(data_type)) {
            case CLASS_STRING: return string_size;
            case CLASS_BOOL: return 1;
            case CLASS_FLOAT: return data_type == 18 || data_type == 25 ? 8 : 4;
            case CLASS_TIME: return 8;
            default: return 4;
        }
    }

    public static int value_class(byte data_type) {
        switch (data_type) {
            case 10: case 27: case 28: return CLASS_BOOL;
            case 7: case 8: case 9: case 18: case 24: case 25: return CLASS_FLOAT;
            case 11: return CLASS_STRING;
            case 12: case 13: case 14: case 23: return CLASS_TIME;
            default: return CLASS_INT;
        }
    }

    public void write(Packet out) {
        out.add_string(name);
        out.add_byte(data_type);
        out.add_string(units);
        out.add_string(processing);
        out.add_bool(read_only);
        out.add_bool(is_array);
        out.add_uint4(begin_index);
        out.add_uint4(values_count);
        out.add_uint4(string_size);
    }

    public static ColumnDef read(Packet in) throws IOException {
        ColumnDef col = new ColumnDef();
        col.name = in.read_string();
        col.data_type = in.read_byte();
        col.units = in.read_string();
        col.processing = in.read_string();
        col.read_only = in.read_bool();
        col.is_array = in.read_bool();
        col.begin_index = in.read_int4();
        col.values_count = in.read_int4();
        col.string_size = in.read_int4();
        return col;
    }
}
