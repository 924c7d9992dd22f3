// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface SetValuesClient {
    /** result 1: success, 8: not supported (unknown or read-only field), 9: invalid table name. */
    void on_complete(SetValuesTran tran, int result);
}
