// Stand-in for the maker's PakBus library: collects the records of the last interval, in nanoseconds.
package com.calrivik.pakbus;

public class DataCollectModeBackfill extends DataCollectMode {
    public DataCollectModeBackfill(long interval) {
        super(Protocol.BACKFILL, interval);
    }
}
