// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface FileListClient {
    /** result 0: success, with the drives in tran.get_drives(). */
    void on_complete(FileListTran tran, int result);
}
