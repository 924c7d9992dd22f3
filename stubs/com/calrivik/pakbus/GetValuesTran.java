// Stand-in for the maker's PakBus library: reads the current value of one field.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class GetValuesTran extends TransactionBase {
    private final GetValuesClient client;
    private final String table_name;
    private final List<String> field;

    public GetValuesTran(GetValuesClient client, String table_name, String column, short swath, byte data_type) {
        this.client = client;
        this.table_name = table_name;
        this.field = Collections.singletonList(column);
    }

    @Override
    int request_type() {
        return Protocol.COLLECT;
    }

    @Override
    void write_request(Packet body) {
        CollectRequest.write(body, datalogger.get_table(table_name), table_name, Protocol.MOST_RECENT, 1, -1,
                Math.max(datalogger.max_packet_size - 48, 32), field);
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        List<Record> records = result == CollectRequest.OK
                ? new CollectRequest().read_records(body, datalogger.get_table(table_name), field) : null;
        finish();
        if (records != null && !records.isEmpty()) {
            call(() -> client.on_complete(this, 1, records.get(records.size() - 1)));
        } else {
            call(() -> client.on_complete(this, result == CollectRequest.OK ? 0 : result, null));
        }
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(SetValuesTran.CODES, reason), null));
    }
}
