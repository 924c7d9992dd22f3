/*
 * Holds one logger table's collection settings and progress counters. The class is Serializable,
 * but the parsed TableDef is transient, so it is not written out and comes back null after
 * deserialization.
 */
package com.calrivik.loggerlink;

import com.calrivik.pakbus.LoggerDate;
import com.calrivik.pakbus.TableDef;

import java.io.Serializable;

public class TableProps implements Serializable {
  
  private static final long serialVersionUID = 1L;
  public long id;
  public long loggerId;
  public String name;
  public boolean collect;
  public double collectPercentComplete;
  public transient TableDef tableDef;
  public LoggerDate lastTimeStampCollected;
  public long lastRecordNumberCollected;
  public long recordsCollected;
  public long recordsToCollect;
  public boolean skippedFirstRecord;
  public String lastCollectError;
  
  public TableProps() {
    this.lastTimeStampCollected = new LoggerDate();
  }
  
  public String toString() {
    return name;
  }
  
  /**
   * Resets the progress, the counts, the skipped flag and the error. Identity, the collect flag,
   * and the last collected timestamp and record number are left untouched.
   */
  public void clearAllDataCollectStats() {
    this.collectPercentComplete = 0.0;
    this.recordsCollected = 0;
    this.recordsToCollect = 0;
    this.skippedFirstRecord = false;
    this.lastCollectError = null;
  }
  
}
