/*
 * Read access to a table of string cells by row and column, plus the field names.
 */
package com.calrivik.loggerlink;

import java.util.List;

public interface RecordCollectionDelegate {

    long getRowCount();
    int getFieldCount();
    List<String>getFieldNames();
    String get_element(int row, int column);
    List<String> get_record(int row);
}
