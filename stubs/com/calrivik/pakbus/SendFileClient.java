// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface SendFileClient {
    /** Bytes sent so far of total; return false to stop. */
    boolean on_progress(SendFileTran tran, int total, int sent);

    /** result 0: success, 10: stopped by the client. */
    void on_complete(SendFileTran tran, int result);
}
