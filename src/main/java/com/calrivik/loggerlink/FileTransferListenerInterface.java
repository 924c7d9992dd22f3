/*
 * Callbacks for transfer and action completion, program stopping, received data fragments and
 * progress updates.
 */
package com.calrivik.loggerlink;

public interface FileTransferListenerInterface {
	
	void FileTransferComplete(String action, boolean success);
	
	void OnActionComplete(String action, int fileCount);
	
	void StoppingProgram();
	
	void onNewFragment(byte [] data);
	
	void UpdateProgress (int total, int count, String message);
	
}
