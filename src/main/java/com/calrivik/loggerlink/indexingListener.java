package com.calrivik.loggerlink;

/**
 * Told how the indexing of a data file goes.
 */
public interface indexingListener {
	void onInitialRecordsIndexed();

	void onIndexingCompleted();

	void onRecordsAdded(int count);
}
