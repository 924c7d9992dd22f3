// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface DevconfigSetSettingsClient {
    /** result 0: the device took the settings; 11: a value is not valid; 12: a setting is read-only. */
    void on_complete(DevconfigSetSettingsTran tran, int result);
}
