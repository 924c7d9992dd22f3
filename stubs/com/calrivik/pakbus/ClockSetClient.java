// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface ClockSetClient {
    /** result 1: the clock was read, 2: it was set; otherwise a failure. */
    void on_complete(ClockSetTran tran, int result) throws Exception;
}
