/*
 * Callback through which the status service hands each polled table update to its listener.
 */
package com.calrivik.loggerlink;

import com.calrivik.pakbus.DataUpdater;
import com.calrivik.pakbus.Record;

import java.util.List;

public interface StatusListenerInterface {
    void onStatusUpdated(DataUpdater update, List<Record> records, boolean hasAlerts);
}
