/*
 * Holds copies of PakBus records and exposes them as a table of strings to
 * RecordCollectionDelegate readers. The columns are the timestamp, the record number, then each
 * record value, which matches field_names once addFieldNames has added the two extra names in
 * front. An optional indexing listener is told the row count after each added record and when it
 * registers.
 */
package com.calrivik.loggerlink;

import android.content.Context;

import com.calrivik.pakbus.Record;
import com.calrivik.pakbus.ValueBase;

import java.util.LinkedList;
import java.util.List;

public class RecordCollection implements RecordCollectionDelegate{

    /**
     * Stores the result of Clone for each added record rather than the caller's object.
     */
    private List<Record> recordList = new LinkedList<>();
    private indexingListener fileIndexingListener=null;
    /**
     * Scratch list reused by get_record: each call clears and refills it, so a list returned
     * earlier changes on the next call.
     */
    private List<String>values=new LinkedList<>();
    public List<String> field_names = new LinkedList<>();


    /**
     * No listener is set yet, so building fires no events; listenToIndexingEvents reports the
     * count afterwards.
     */
    public RecordCollection(List<Record> recCollection){
        for (Record rec:recCollection){
            this.addRecord(rec);
        }
    }

    public void addFieldNames(List<String> names)
    {
        // The caller's list is kept and modified, not copied. Inserting each name at index 0 in
        // turn yields TimeStamp, RecordNo, then the given names.
        field_names=names;
        // Prepend the timestamp and record number columns
        field_names.add(0,"RecordNo");
        field_names.add(0,"TimeStamp");
    }
    public void addRecord(Record rec){
        Record ns=rec.Clone();
        recordList.add(ns);
        if (fileIndexingListener!=null)
            fileIndexingListener.onRecordsAdded(recordList.size());
    }

    public void generate_index(Context ctx){


    }

    @Override
    public long getRowCount() {
        return recordList.size();
    }

    @Override
    public int getFieldCount() {
        return  (field_names!=null)?field_names.size():0;
    }

    @Override
    public List<String> getFieldNames() {
        return field_names;
    }

    @Override
    public String get_element(int row, int column) {
        // Column 0 is the timestamp, column 1 the record number, and any column c from 2 reads
        // value c minus 2, so column 4 gives value 2. Rows past the end and missing values give an
        // empty string.
        if (row<recordList.size()){
            Record Rec=recordList.get(row);
            // the field names begin with the timestamp and record number columns
            if (column < 2)
                return column == 0 ? Rec.get_time_stamp().toString() : String.valueOf(Rec.get_record_no());
            ValueBase vba=Rec.get_value(column - 2);
            if (vba!=null)
                return vba.toString();
        }
        return "";
    }

    @Override
    public List<String> get_record(int row) {
        // Returns null for a row past the end or a null record.
        if (row<recordList.size()){
            values.clear();

            Record Rec=recordList.get(row);
            if (Rec!=null) {

                values.add(Rec.get_time_stamp().toString());
                values.add(String.valueOf(Rec.get_record_no()));
                for (int a = 0; a < Rec.get_values_count(); a++) {
                    ValueBase vba = Rec.get_value(a);
                    String thisval=vba.toString();
                    values.add(thisval);
                }
                return values;
            }
        }
        return null;
    }

    public void listenToIndexingEvents(indexingListener il){
        fileIndexingListener=il;
        // Reports the current count at once, so a listener that registers late catches up.
        il.onRecordsAdded(recordList.size());
    }
}
