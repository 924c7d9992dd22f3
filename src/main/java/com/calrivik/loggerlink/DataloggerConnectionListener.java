/*
 * Callback pair reporting whether a datalogger connection succeeded or failed.
 */
package com.calrivik.loggerlink;

public interface DataloggerConnectionListener {
	void onConnectSuccess();
	void onConnectFailed(final String error);
}
