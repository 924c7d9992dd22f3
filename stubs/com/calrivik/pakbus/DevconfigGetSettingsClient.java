// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface DevconfigGetSettingsClient {
    /** result 0: success, with the settings in tran.get_settings(). */
    void on_complete(DevconfigGetSettingsTran tran, int result);
}
