/*
 * Callbacks a collection run uses to report start, table progress, completion, errors and invalid
 * definitions.
 */
package com.calrivik.loggerlink;

public interface CollectListenerInterface {
	void CollectionStarted();
	void CollectTableUpdate(TableProps tableProps);
	void CollectTableComplete(TableProps tableProps);
	void CollectTableError(TableProps tableProps);
	void CollectionComplete(String result);
	void CollectTableDefsInvalid();
}
