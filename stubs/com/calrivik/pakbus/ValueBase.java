// Stand-in for the maker's PakBus library: one value of a record, an element of a column.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.Locale;

public class ValueBase {
    private final ColumnDef column;
    private final int index;
    private Object value;

    public ValueBase(ColumnDef column, int index, Object value) {
        this.column = column;
        this.index = index;
        this.value = value;
    }

    public ColumnDef get_column_def() {
        return column;
    }

    public int get_logical_index() {
        return index;
    }

    public String format_name() {
        return column.format_name(index);
    }

    public String get_name() {
        return column.name;
    }

    public String get_units() {
        return column.units == null ? "" : column.units;
    }

    public byte get_data_type() {
        return column.data_type;
    }

    public Object get_value() {
        return value;
    }

    /** The value in the default format: booleans as -1 (true) and 0. */
    public String format(Locale locale) {
        return format(locale, -1);
    }

    /** precision is the number of decimals for floating point values, -1 or less for as many as needed. */
    public String format(Locale locale, int precision) {
        switch (ColumnDef.value_class(column.data_type)) {
            case ColumnDef.CLASS_BOOL: return ((Boolean) value) ? "-1" : "0";
            case ColumnDef.CLASS_FLOAT:
                return Utils.csi_float_to_string((Double) value, precision < 0 ? -1 : precision, false, false, locale);
            case ColumnDef.CLASS_STRING: return (String) value;
            case ColumnDef.CLASS_TIME: return new LoggerDate((Long) value).toString();
            default: return Long.toString((Long) value);
        }
    }

    public double to_double() {
        switch (ColumnDef.value_class(column.data_type)) {
            case ColumnDef.CLASS_BOOL: return ((Boolean) value) ? -1 : 0;
            case ColumnDef.CLASS_FLOAT: return (Double) value;
            case ColumnDef.CLASS_STRING: return Utils.csi_string_to_float((String) value);
            default: return (Long) value;
        }
    }

    public float to_float() {
        return (float) to_double();
    }

    public int to_int() {
        return (int) to_double();
    }

    @Override
    public String toString() {
        return format(Locale.US);
    }

    /** The value as it is written into a TOA5 line. */
    String format_toa5() {
        if (ColumnDef.value_class(column.data_type) == ColumnDef.CLASS_STRING
                || ColumnDef.value_class(column.data_type) == ColumnDef.CLASS_TIME) {
            return "\"" + format(Locale.US).replace("\"", "'") + "\"";
        }
        return format(Locale.US);
    }

    public void write(Packet out) {
        switch (ColumnDef.value_class(column.data_type)) {
            case ColumnDef.CLASS_BOOL: out.add_bool((Boolean) value); break;
            case ColumnDef.CLASS_FLOAT: out.add_double((Double) value); break;
            case ColumnDef.CLASS_STRING: out.add_string((String) value); break;
            default: out.add_int8((Long) value); break;
        }
    }

    public static ValueBase read(Packet in, ColumnDef column, int index) throws IOException {
        Object value;
        switch (ColumnDef.value_class(column.data_type)) {
            case ColumnDef.CLASS_BOOL: value = in.read_bool(); break;
            case ColumnDef.CLASS_FLOAT: value = in.read_double(); break;
            case ColumnDef.CLASS_STRING: value = in.read_string(); break;
            default: value = in.read_int8(); break;
        }
        return new ValueBase(column, index, value);
    }

    /** Converts a number, a boolean or a string to the value that this column holds. */
    public static Object convert(ColumnDef column, Object value) {
        switch (ColumnDef.value_class(column.data_type)) {
            case ColumnDef.CLASS_BOOL:
                if (value instanceof Boolean) return value;
                return value instanceof Number ? ((Number) value).doubleValue() != 0 : Boolean.parseBoolean(value.toString());
            case ColumnDef.CLASS_FLOAT:
                return value instanceof Number ? ((Number) value).doubleValue() : (double) Utils.csi_string_to_float(value.toString());
            case ColumnDef.CLASS_STRING:
                return value.toString();
            default:
                if (value instanceof Boolean) return ((Boolean) value) ? -1L : 0L;
                return value instanceof Number ? ((Number) value).longValue() : (long) (double) Utils.csi_string_to_float(value.toString());
        }
    }
}
