// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface GetValuesClient {
    /** result 1: success, with the values in rec; otherwise rec is null. */
    void on_complete(GetValuesTran tran, int result, Record rec);
}
