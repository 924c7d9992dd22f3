// Stand-in for the maker's PakBus library: polls the newest record of a table at an interval until closed.
// With no column names added it asks for every value of the table.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataUpdater extends TransactionBase {
    static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 12, 13};
    private final DataUpdaterClient client;
    private final String table_name;
    private final int interval_ms;
    private final List<String> columns = new ArrayList<>();

    public DataUpdater(DataUpdaterClient client, String table_name, int interval_ms) {
        this.client = client;
        this.table_name = table_name;
        this.interval_ms = interval_ms;
    }

    public void add_column_name(String element_name) {
        columns.add(element_name);
    }

    public String get_table_name() {
        return table_name;
    }

    @Override
    int request_type() {
        return Protocol.COLLECT;
    }

    @Override
    void write_request(Packet body) {
        call(() -> client.on_poll_start(this));
        CollectRequest.write(body, datalogger.get_table(table_name), table_name, Protocol.MOST_RECENT, 1, -1,
                Math.max(datalogger.max_packet_size - 48, 32), columns);
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        if (result == CollectRequest.OK) {
            List<Record> records = new CollectRequest().read_records(body, datalogger.get_table(table_name), columns);
            if (!records.isEmpty()) call(() -> client.on_records(this, records));
        }
        poll_done(result);
    }

    @Override
    void on_failure(int reason) {
        poll_done(code(CODES, reason));
    }

    private void poll_done(int result) {
        ready_at = System.currentTimeMillis() + interval_ms;
        call(() -> client.on_poll_complete(this, result));
    }
}
