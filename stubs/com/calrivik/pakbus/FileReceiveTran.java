// Stand-in for the maker's PakBus library: reads a file from the logger, in pieces that fit the packet size.
package com.calrivik.pakbus;

import java.io.IOException;

public class FileReceiveTran extends TransactionBase {
    private final FileReceiveClient client;
    private final String file_name;
    private long received;
    private long size;

    public FileReceiveTran(FileReceiveClient client, String file_name) {
        this.client = client;
        this.file_name = file_name;
    }

    public String get_file_name() {
        return file_name;
    }

    /** The size of the file, once the first piece has come. */
    public long get_file_size() {
        return size;
    }

    public long get_bytes_received() {
        return received;
    }

    @Override
    int request_type() {
        return Protocol.FILE_READ;
    }

    @Override
    void write_request(Packet body) {
        body.add_string(file_name);
        body.add_uint4(received);
        body.add_uint2(Math.max(datalogger.max_packet_size - 48, 32));
    }

    @Override
    void on_response(Packet body) throws IOException {
        if (body.read_uint1() != 0) {
            finish();
            call(() -> client.on_complete(this, 8));
            return;
        }
        size = body.read_uint4();
        byte[] piece = body.read_block();
        received += piece.length;
        boolean[] go_on = {true};
        if (piece.length > 0) call(() -> go_on[0] = client.on_fragment(this, piece));
        if (was_closed) return;
        if (go_on[0] && piece.length > 0 && received < size) {
            ready_at = 0;
            return;
        }
        finish();
        call(() -> client.on_complete(this, go_on[0] ? 0 : 10));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(GetProgStatsTran.CODES, reason)));
    }
}
