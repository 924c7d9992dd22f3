// Stand-in for the maker's PakBus library: a millisecond stopwatch.
package com.calrivik.pakbus;

public class PakbusTimer {
    private long start = System.currentTimeMillis();

    public long elapsed() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
