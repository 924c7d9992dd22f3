// Stand-in for the maker's PakBus library: a command on a logger file or on the program. Commands of the
// stand-in datalogger: 1 compile and run now and on power-up, 2 run on power-up only, 4 delete the file,
// 6 compile and run now only, 7 stop the program, 8 stop the program and delete its data, 11 and 12 as 1
// and 6 but deleting the data first.
package com.calrivik.pakbus;

import java.io.IOException;

public class FileControlTran extends TransactionBase {
    static final int[] CODES = {3, 4, 5, 6, 2, 9, 7, 12, 13};
    private final FileControlClient client;
    private final int command;
    private final String file_name;

    public FileControlTran(FileControlClient client, int command, String file_name) {
        this.client = client;
        this.command = command;
        this.file_name = file_name;
    }

    @Override
    int request_type() {
        return Protocol.FILE_CONTROL;
    }

    @Override
    void write_request(Packet body) {
        body.add_byte(command);
        body.add_string(file_name);
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        int hold_off = body.read_uint2();
        finish();
        call(() -> client.on_complete(this, result, hold_off));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(CODES, reason), 0));
    }
}
