// Stand-in for the maker's PakBus library: reads the logger's identity and program state into the Datalogger.
package com.calrivik.pakbus;

import java.io.IOException;

public class GetProgStatsTran extends TransactionBase {
    static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 9, 10};
    private final GetProgStatsClient client;

    public GetProgStatsTran(GetProgStatsClient client) {
        this.client = client;
    }

    @Override
    int request_type() {
        return Protocol.PROG_STATS;
    }

    @Override
    void write_request(Packet body) {
    }

    @Override
    void on_response(Packet body) throws IOException {
        datalogger.model = body.read_string();
        datalogger.serial_no = body.read_string();
        datalogger.os_version = body.read_string();
        datalogger.station_name = body.read_string();
        datalogger.program_name = body.read_string();
        datalogger.program_signature = body.read_uint2();
        datalogger.compile_result = body.read_string();
        datalogger.compile_state = body.read_uint1();
        finish();
        call(() -> client.on_complete(this, 0));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(CODES, reason)));
    }
}
