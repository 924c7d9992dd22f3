// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface GetProgStatsClient {
    /** result 0: success. */
    void on_complete(GetProgStatsTran tran, int result) throws Exception;
}
