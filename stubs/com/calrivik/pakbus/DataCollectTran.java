// Stand-in for the maker's PakBus library: collects the records of a table, in pieces that fit the packet
// size, up to the newest record there was when it started.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DataCollectTran extends TransactionBase {
    static final int STOPPED = 8;
    private final String table_name;
    private final DataCollectClient client;
    private final DataCollectMode mode;
    private boolean started;
    private long next_record;
    private long end_record = -1;
    private long records_to_collect;
    private long collected;

    public DataCollectTran(String table_name, DataCollectClient client, DataCollectMode mode) {
        this.table_name = table_name;
        this.client = client;
        this.mode = mode;
    }

    public String get_table_name() {
        return table_name;
    }

    public long get_records_to_collect() {
        return records_to_collect;
    }

    /** How much of the collection is done, from 0 to 1. */
    public double get_percent_complete() {
        return records_to_collect == 0 ? 1.0 : Math.min(1.0, (double) collected / records_to_collect);
    }

    @Override
    int request_type() {
        return Protocol.COLLECT;
    }

    @Override
    void write_request(Packet body) {
        int wire_mode = started ? Protocol.FROM_RECORD : mode.mode;
        long param = started ? next_record : mode.param;
        CollectRequest.write(body, datalogger.get_table(table_name), table_name, wire_mode, param, end_record,
                Math.max(datalogger.max_packet_size - 48, 32), Collections.emptyList());
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        if (result != CollectRequest.OK) {
            finish();
            call(() -> client.on_complete(this, result));
            return;
        }
        CollectRequest answer = new CollectRequest();
        List<Record> records = answer.read_records(body, datalogger.get_table(table_name), Collections.emptyList());
        if (!started) {
            started = true;
            end_record = answer.newest;
            records_to_collect = answer.total;
        }
        collected += records.size();
        boolean more = !records.isEmpty() && records.get(records.size() - 1).get_record_no() < end_record;
        if (!records.isEmpty()) {
            next_record = records.get(records.size() - 1).get_record_no() + 1;
            boolean[] go_on = {false};
            call(() -> go_on[0] = client.on_records(this, records));
            if (was_closed) return;
            if (!go_on[0]) {
                finish();
                call(() -> client.on_complete(this, STOPPED));
                return;
            }
        }
        if (more) {
            ready_at = 0;
        } else {
            finish();
            call(() -> client.on_complete(this, 0));
        }
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(DataUpdater.CODES, reason)));
    }
}
