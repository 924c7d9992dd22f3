// Stand-in for the maker's PakBus library: the COLLECT request and answer that the value and record
// transactions share.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class CollectRequest {
    static final int OK = 0;
    long total;
    long newest;

    static void write(Packet body, TableDef table, String table_name, int mode, long param, long end_record,
                      int max_bytes, List<String> fields) {
        body.add_string(table_name);
        body.add_uint2(table == null ? 0 : table.get_signature());
        body.add_byte(mode);
        body.add_int8(param);
        body.add_int8(end_record);
        body.add_uint2(max_bytes);
        body.add_uint2(fields.size());
        for (String field : fields) body.add_string(field);
    }

    /** Reads the records of an answer whose result was OK; the result is read first by the caller. */
    List<Record> read_records(Packet body, TableDef table, List<String> fields) throws IOException {
        if (table == null) throw new IOException("records of an unknown table");
        total = body.read_uint4();
        newest = body.read_uint4();
        int count = body.read_uint2();
        List<TableDef.Element> elements = table.elements(fields);
        List<Record> records = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            long record_no = body.read_uint4();
            LoggerDate stamp = new LoggerDate(body.read_int8());
            List<ValueBase> values = new ArrayList<>();
            for (TableDef.Element element : elements) values.add(ValueBase.read(body, element.column, element.index));
            records.add(new Record(table, record_no, stamp, values));
        }
        return records;
    }
}
