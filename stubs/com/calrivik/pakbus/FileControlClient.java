// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface FileControlClient {
    /** result 1: success; hold_off: seconds to wait before the logger is ready again. */
    void on_complete(FileControlTran tran, int result, int hold_off);
}
