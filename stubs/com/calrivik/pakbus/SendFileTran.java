// Stand-in for the maker's PakBus library: sends a file to the logger, in pieces that fit the packet size.
package com.calrivik.pakbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SendFileTran extends TransactionBase {
    static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 15, 16};
    private final SendFileClient client;
    private final String dest_name;
    private final byte[] content;
    private int sent;
    private int piece;

    public SendFileTran(SendFileClient client, InputStream source, String dest_name) throws IOException {
        this.client = client;
        this.dest_name = dest_name;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = source.read(buf)) > 0) bytes.write(buf, 0, n);
        } finally {
            source.close();
        }
        content = bytes.toByteArray();
    }

    @Override
    int request_type() {
        return Protocol.FILE_SEND;
    }

    @Override
    void write_request(Packet body) {
        piece = Math.min(content.length - sent, Math.max(datalogger.max_packet_size - 64 - dest_name.length(), 32));
        body.add_string(dest_name);
        body.add_uint4(sent);
        body.add_bool(sent + piece == content.length);
        body.add_block(content, sent, piece);
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        if (result != 0) {
            finish();
            call(() -> client.on_complete(this, result));
            return;
        }
        sent += piece;
        boolean[] go_on = {true};
        call(() -> go_on[0] = client.on_progress(this, content.length, sent));
        if (was_closed) return;
        if (!go_on[0] || sent >= content.length) {
            finish();
            call(() -> client.on_complete(this, go_on[0] ? 0 : 10));
        } else {
            ready_at = 0;
        }
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(CODES, reason)));
    }
}
