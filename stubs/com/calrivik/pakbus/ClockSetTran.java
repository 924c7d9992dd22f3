// Stand-in for the maker's PakBus library: reads the logger's clock, or moves it by an adjustment.
package com.calrivik.pakbus;

import java.io.IOException;

public class ClockSetTran extends TransactionBase {
    private static final int[] CODES = {3, 4, 5, 6, 0, 7, 8, 9, 10};
    private final ClockSetClient client;
    private final long adjustment;
    private LoggerDate logger_time;

    /** adjustment in nanoseconds; 0 only reads the clock. */
    public ClockSetTran(ClockSetClient client, long adjustment) {
        this.client = client;
        this.adjustment = adjustment;
    }

    public LoggerDate get_logger_time() {
        return logger_time;
    }

    @Override
    int request_type() {
        return Protocol.CLOCK;
    }

    @Override
    void write_request(Packet body) {
        body.add_int8(adjustment);
    }

    @Override
    void on_response(Packet body) throws IOException {
        logger_time = new LoggerDate(body.read_int8());
        finish();
        call(() -> client.on_complete(this, adjustment == 0 ? 1 : 2));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(CODES, reason)));
    }
}
