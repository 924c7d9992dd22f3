// Stand-in for the maker's PakBus library: sets the value of one field (an element name).
package com.calrivik.pakbus;

import java.io.IOException;

public class SetValuesTran extends TransactionBase {
    static final int[] CODES = {3, 4, 5, 6, 0, 8, 7, 12, 13};
    private final SetValuesClient client;
    private final String table_name;
    private final String column;
    private final Object value;

    public SetValuesTran(SetValuesClient client, String table_name, String column, float value) {
        this(client, table_name, column, (Object) (double) value);
    }

    public SetValuesTran(SetValuesClient client, String table_name, String column, int value) {
        this(client, table_name, column, (Object) (long) value);
    }

    public SetValuesTran(SetValuesClient client, String table_name, String column, boolean value) {
        this(client, table_name, column, (Object) value);
    }

    public SetValuesTran(SetValuesClient client, String table_name, String column, String value) {
        this(client, table_name, column, (Object) value);
    }

    private SetValuesTran(SetValuesClient client, String table_name, String column, Object value) {
        this.client = client;
        this.table_name = table_name;
        this.column = column;
        this.value = value;
    }

    @Override
    int request_type() {
        return Protocol.SET_VALUE;
    }

    @Override
    void write_request(Packet body) {
        body.add_string(table_name);
        body.add_string(column);
        write_value(body, value);
    }

    /** A value with its kind: 0 a whole number, 1 a real number, 2 text, 3 a boolean. */
    public static void write_value(Packet body, Object value) {
        if (value instanceof Long) {
            body.add_byte(0);
            body.add_int8((Long) value);
        } else if (value instanceof Double) {
            body.add_byte(1);
            body.add_double((Double) value);
        } else if (value instanceof Boolean) {
            body.add_byte(3);
            body.add_bool((Boolean) value);
        } else {
            body.add_byte(2);
            body.add_string(value.toString());
        }
    }

    public static Object read_value(Packet body) throws IOException {
        switch (body.read_uint1()) {
            case 0: return body.read_int8();
            case 1: return body.read_double();
            case 3: return body.read_bool();
            default: return body.read_string();
        }
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        finish();
        call(() -> client.on_complete(this, result));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(CODES, reason)));
    }
}
