// Stand-in for the maker's PakBus library: collects the records from a record number (that one included) to the newest.
package com.calrivik.pakbus;

public class DataCollectModeRecordNoToNewest extends DataCollectMode {
    public DataCollectModeRecordNoToNewest(long record_no) {
        super(Protocol.FROM_RECORD, record_no);
    }
}
