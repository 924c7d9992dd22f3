// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

import java.util.List;

public interface DataUpdaterClient {
    void on_poll_start(DataUpdater updater);

    /** result 0: success, 10: the table definitions are out of date. */
    void on_poll_complete(DataUpdater updater, int result) throws Exception;

    /** The records of a poll, newest last; never empty. */
    void on_records(DataUpdater updater, List<Record> records);
}
