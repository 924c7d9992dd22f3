// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface GetTableDefsClient {
    /** result 0: success; the datalogger's delegates have heard of the new definitions first. */
    void on_complete(GetTableDefsTran tran, int result);
}
