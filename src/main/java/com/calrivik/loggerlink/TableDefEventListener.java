/*
 * Reports the outcome of fetching table definitions: success, or failure with an error resource
 * and text.
 */
package com.calrivik.loggerlink;

public interface TableDefEventListener {

  void onGetTableDefsSuccess();

  void onGetTableDefsFailed(int errorResId, String errorMsg);

}
