/*
 * Callback through which file actions report their error text and action code.
 */
package com.calrivik.loggerlink;

public interface FileActionListenerInterface {
    public void OnActionComplete(String error, int action);
}
