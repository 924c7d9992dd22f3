// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface FileReceiveClient {
    /** The next piece of the file; return false to stop. */
    boolean on_fragment(FileReceiveTran tran, byte[] data);

    /** result 0: success, 8: no such file, 10: stopped by the client. */
    void on_complete(FileReceiveTran tran, int result);
}
