// Stand-in for the maker's PakBus library: reads the table definitions, in pieces that fit the packet size.
package com.calrivik.pakbus;

import java.io.IOException;

public class GetTableDefsTran extends TransactionBase {
    private final GetTableDefsClient client;
    private final Packet received = new Packet();

    public GetTableDefsTran(GetTableDefsClient client) {
        this.client = client;
    }

    @Override
    int request_type() {
        return Protocol.FILE_READ;
    }

    @Override
    void write_request(Packet body) {
        body.add_string(".TDF");
        body.add_uint4(received.get_storage_len());
        body.add_uint2(Math.max(datalogger.max_packet_size - 48, 32));
    }

    @Override
    void on_response(Packet body) throws IOException {
        if (body.read_uint1() != 0) {
            on_failure(Protocol.INVALID_RESPONSE);
            return;
        }
        long total = body.read_uint4();
        byte[] piece = body.read_block();
        received.add_bytes(piece, piece.length);
        if (piece.length > 0 && received.get_storage_len() < total) {
            ready_at = 0;
            return;
        }
        finish();
        Packet before = datalogger.get_raw_table_defs();
        datalogger.set_raw_table_defs(received.get_storage(), received.get_storage_len());
        boolean loaded = datalogger.get_raw_table_defs() != before;
        call(() -> client.on_complete(this, loaded ? 0 : code(GetProgStatsTran.CODES, Protocol.INVALID_RESPONSE)));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(GetProgStatsTran.CODES, reason)));
    }
}
