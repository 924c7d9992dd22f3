// Stand-in for the maker's PakBus library: collects the newest count records.
package com.calrivik.pakbus;

public class DataCollectModeMostRecent extends DataCollectMode {
    public DataCollectModeMostRecent(int count) {
        super(Protocol.MOST_RECENT, count);
    }
}
