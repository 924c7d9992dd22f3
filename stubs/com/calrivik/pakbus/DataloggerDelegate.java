// Stand-in for the maker's PakBus library: told of what happens to a datalogger.
package com.calrivik.pakbus;

public interface DataloggerDelegate {
    void on_logger_table_defs_changed(Datalogger datalogger, int change_type);

    void on_table_defs_error(Datalogger datalogger);

    void on_security_error(Datalogger datalogger);

    void on_transaction_added(Datalogger datalogger);

    void on_transaction_removed(Datalogger datalogger);
}
