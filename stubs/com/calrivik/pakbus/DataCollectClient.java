// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

import java.util.List;

public interface DataCollectClient {
    /** Records in ascending order; return false to stop the collection. */
    boolean on_records(DataCollectTran tran, List<Record> records);

    /** result 0: success, 9: invalid table name, 10: the table definitions are out of date, 8: stopped by the client. */
    void on_complete(DataCollectTran tran, int result);
}
