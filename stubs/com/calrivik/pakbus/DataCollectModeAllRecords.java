// Stand-in for the maker's PakBus library: collects every record the logger holds.
package com.calrivik.pakbus;

public class DataCollectModeAllRecords extends DataCollectMode {
    public DataCollectModeAllRecords() {
        super(Protocol.FROM_RECORD, 0);
    }
}
