// Stand-in for the maker's PakBus library: lists the logger's drives, their free space and their files.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileListTran extends TransactionBase {
    private final FileListClient client;
    private final List<Drive> drives = new ArrayList<>();

    public static class Drive {
        public String name;
        public long bytes_free;
        public List<FileInfo> files = new ArrayList<>();
    }

    public FileListTran(FileListClient client) {
        this.client = client;
    }

    public List<Drive> get_drives() {
        return drives;
    }

    @Override
    int request_type() {
        return Protocol.FILE_LIST;
    }

    @Override
    void write_request(Packet body) {
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        for (int d = body.read_uint2(); d > 0; d--) {
            Drive drive = new Drive();
            drive.name = body.read_string();
            drive.bytes_free = body.read_uint4();
            for (int f = body.read_uint2(); f > 0; f--) drive.files.add(FileInfo.read(body));
            drives.add(drive);
        }
        finish();
        call(() -> client.on_complete(this, result));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(GetProgStatsTran.CODES, reason)));
    }
}
