// Stand-in for the maker's PakBus library: what all transactions share. A transaction sends one request
// at a time through its datalogger's Network and completes from the answers, inside Network.check_state().
package com.calrivik.pakbus;

import java.io.IOException;

public abstract class TransactionBase {
    protected Datalogger datalogger;
    boolean was_closed;
    /** When the transaction next wants to send, in System.currentTimeMillis() time. */
    long ready_at;

    /** Closes the transaction without calling its client. */
    public void close() throws Exception {
        was_closed = true;
        if (datalogger != null) datalogger.remove_transaction(this);
    }

    public boolean get_was_closed() {
        return was_closed;
    }

    /** Ends the transaction before its client hears of it. */
    protected void finish() {
        was_closed = true;
        datalogger.remove_transaction(this);
    }

    abstract int request_type();

    abstract void write_request(Packet body);

    abstract void on_response(Packet body) throws IOException;

    /** The request failed for a Protocol reason. */
    abstract void on_failure(int reason);

    /** The result code for a reason, from a table in the order of the Protocol reasons (PASSWORD as LINK_FAILED). */
    static int code(int[] table, int reason) {
        return table[reason == Protocol.PASSWORD ? Protocol.LINK_FAILED : reason];
    }

    /** Calls a client, which may throw: a failing client doesn't stop the network. */
    static void call(ClientCall call) {
        try {
            call.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    interface ClientCall {
        void run() throws Exception;
    }
}
