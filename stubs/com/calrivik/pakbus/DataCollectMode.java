// Stand-in for the maker's PakBus library: which records a DataCollectTran asks for.
package com.calrivik.pakbus;

public abstract class DataCollectMode {
    final int mode;
    final long param;

    DataCollectMode(int mode, long param) {
        this.mode = mode;
        this.param = param;
    }
}
