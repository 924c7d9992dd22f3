/*
 * Background service that polls a logger's Status table, and its DataTableInfo table when the
 * logger has one, and reports to a listener whether any error counters are set. onStartCommand
 * builds lists of display fields and error fields that depend on the device type and on which
 * columns the logger's table definitions contain. It then registers one DataUpdater per table with
 * the shared Station datalogger. Poll results come back through the DataUpdaterClient callbacks.
 * on_records sets two error flags from the latest record and passes their OR to the static
 * listener. on_poll_complete logs failures and asks for fresh table definitions when a poll
 * reports error code 10.
 */
package com.calrivik.loggerlink;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.calrivik.pakbus.ColumnDef;
import com.calrivik.pakbus.DataUpdater;
import com.calrivik.pakbus.DataUpdaterClient;
import com.calrivik.pakbus.Record;
import com.calrivik.pakbus.TableDef;
import com.calrivik.pakbus.ValueBase;

import java.util.ArrayList;
import java.util.List;

public class StatusService extends ConnectedService implements DataUpdaterClient {

    /**
     * Static, so it is shared by every instance; on_records reads it once into a local before the
     * null check.
     */
    public static StatusListenerInterface listener;
    /**
     * Status columns polled for display; the names are also matched against on_records values.
     */
    List<String> fields = new ArrayList<String>();
    /**
     * Status columns treated as error counters: a value above zero in any of them sets
     * statusErrorsReported.
     */
    List<String> errorFields = new ArrayList<String>();
    /**
     * Per-table skipped-record columns expanded to one name per array element. They are polled
     * from DataTableInfo when that table exists, otherwise from Status.
     */
    List<String> tableErrorFields = new ArrayList<String>();
    /**
     * statusErrorsReported is set from Status records. dtiErrorsReported is set from
     * skipped-record values, which come from either table. Each flag keeps its value until that
     * table's next record, so an alert from one table persists across updates of the other.
     */
    boolean statusErrorsReported;
    boolean dtiErrorsReported;
    /**
     * Set once a refresh of the table definitions has been requested. It keeps repeated
     * error-code-10 polls from requesting another refresh until some poll finishes with a
     * different code.
     */
    boolean updatingTableDefs = false;
    List<DataUpdater> updaters = new ArrayList<DataUpdater>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop polling once the service is gone
        for (DataUpdater updater : updaters) {
            try {
                updater.close();
            } catch (Exception e) {
                Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try
        {
            // A logger with a DataTableInfo table has its skipped-record counters polled from that
            // table instead of Status.
            boolean hasDTI = (Station.getInstance().datalogger.get_table("DataTableInfo") != null);

            DeviceSupport.DeviceType deviceType = Station.getInstance().loggerProps.deviceType;

            switch (deviceType)
            {
                case CR6:
                case CR1000:
                case CR1000X:
                case CR300:
                case CR3000:
                case CR800:
                case GRANITE9:
                case GRANITE6:
                case GRANITE10:
                    fields.add("ProgName");
                    fields.add("StartTime");
                    fields.add("RunSignature");
                    fields.add("ProgSignature");
                    fields.add("CompileResults");
                    fields.add("StationName");
                    fields.add("OSVersion");
                    fields.add("OSDate");
                    fields.add("OSSignature");
                    // isFieldDefined matches by substring, so any Status column whose name
                    // contains the text counts as defined.
                    if (isFieldDefined("PakBusAddress", true) == true)
                    {
                        fields.add("PakBusAddress");
                    }
                    if (isFieldDefined("Security", true) == true)
                    {
                        fields.add("Security");
                    }
                    if (isFieldDefined("PanelTemp", true) == true)
                    {
                        fields.add("PanelTemp");
                    }
                    fields.add("MemoryFree");
                    fields.add("MemorySize");
                    if (isFieldDefined("CPUDriveFree", true) == true)
                    {
                        fields.add("CPUDriveFree");
                    }
                    if (isFieldDefined("USRDriveFree", true) == true)
                    {
                        fields.add("USRDriveFree");
                    }
                    fields.add("SerialNumber");

                    errorFields.add("SkippedScan");

                    // The CR300 reports a different set of error fields.
                    if (Station.getInstance().loggerProps.deviceType != DeviceSupport.DeviceType.CR300)
                    {
                        errorFields.add("SkippedSystemScan");
                        errorFields.add("ErrorCalib");
                        errorFields.add("Low12VCount");
                        // This check sits inside the non-CR300 branch, so PowerSource is added
                        // only for the CR6.
                        if (deviceType == DeviceSupport.DeviceType.CR6)
                        {
                            fields.add("PowerSource");
                        }
                        if (isFieldDefined("Low5VCount", true) == true)
                        {
                            errorFields.add("Low5VCount");
                        }
                        if ( isFieldDefined("LithiumBattery", true) == true )
                        {
                            fields.add("LithiumBattery");
                        }
                    }
                    else
                    {
                        errorFields.add("SerialFlashErrors");
                        // On a CR300, LithiumBattery is an error field. on_records tests it by
                        // whether its text contains "OK", not by a count.
                        errorFields.add("LithiumBattery");
                    }
                    if (isFieldDefined("SkippedSlowScan", true) == true)
                    {
                        errorFields.add("SkippedSlowScan");
                    }
                    errorFields.add("VarOutOfBound");
                    errorFields.add("WatchdogErrors");
                    if (isFieldDefined("ProgErrors", true) == true )
                    {
                        errorFields.add("ProgErrors");
                    }
                    // Must run before the updaters are built below, since it fills
                    // tableErrorFields.
                    discoverTableErrorFields(hasDTI);
                    fields.add("Battery");
                    // CR800 and CR300 loggers poll no card fields.
                    if ((deviceType != DeviceSupport.DeviceType.CR800) && (deviceType != DeviceSupport.DeviceType.CR300))
                    {
                        fields.add("CardStatus");
                        if (isFieldDefined("CardBytesFree", true) == true)
                        {
                            fields.add("CardBytesFree");
                        }
                    }
                    break;

                case CRVW:
                    fields.add("ProgName");
                    fields.add("StartTime");
                    fields.add("RunSignature");
                    fields.add("ProgSignature");
                    fields.add("CompileResults");
                    fields.add("StationName");
                    fields.add("OSVersion");
                    fields.add("OSDate");
                    fields.add("OSSignature");
                    fields.add("PakBusAddress");
                    fields.add("SerialNumber");
                    errorFields.add("ProgErrors");
                    errorFields.add("SkippedScan");
                    errorFields.add("Low10_5V_Count");
                    errorFields.add("SerialFlashErrors");
                    errorFields.add("VarOutOfBound");
                    errorFields.add("WatchdogErrors");
                    fields.add("Battery");
                    break;

                case CR200:
                    fields.add("ProgName");
                    fields.add("OSVersion");
                    fields.add("OSDate");
                    fields.add("PakBusAddress");
                    errorFields.add("TrapCode");
                    errorFields.add("WatchDogCnt");
                    errorFields.add("SkipScan");
                    errorFields.add("VarOutOfBounds");
                    fields.add("BattVoltage");
                    fields.add("RFAddress");
                    fields.add("RFNetAddr");
                    fields.add("RFHopSeq");
                    fields.add("RfPwrMode");
                    fields.add("RfSignalLevel");
                    break;
            }

            // The Status updater always gets the display and error fields. It also gets the table
            // error fields only when DataTableInfo is absent, so those names are never requested
            // from both tables.
            DataUpdater settings_updater = new DataUpdater(this, "Status", 60000);
            for (int i = 0; i < fields.size(); i++)
            {
                settings_updater.add_column_name(fields.get(i));
            }
            for (int i = 0; i < errorFields.size(); i++)
            {
                settings_updater.add_column_name(errorFields.get(i));
            }
            if (hasDTI == false)
            {
                for (int i = 0; i < tableErrorFields.size(); i++)
                {
                    settings_updater.add_column_name(tableErrorFields.get(i));
                }
            }

            Station.getInstance().datalogger.add_transaction(settings_updater);
            // Kept so onDestroy can close every registered updater.
            updaters.add(settings_updater);

            if (hasDTI == true)
            {
                DataUpdater settings_updater_dti = new DataUpdater(this, "DataTableInfo", 60000);
                for (int i = 0; i < tableErrorFields.size(); i++) {
                    settings_updater_dti.add_column_name(tableErrorFields.get(i));
                }
                Station.getInstance().datalogger.add_transaction(settings_updater_dti);
                updaters.add(settings_updater_dti);
            }

        } catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
        }

        return Service.START_STICKY;
    }

    /**
     * Reads the table definitions from DataTableInfo when it exists, otherwise from Status. Any
     * column whose name contains SkippedRecord, SkippedSlowScan or DataTableName is expanded into
     * one field name per element, using format_name with begin_index + j. For example, a column
     * with 3 values and begin_index 1 yields the names for indices 1, 2 and 3. If the table is
     * missing, nothing is added.
     */
    private void discoverTableErrorFields(boolean hasDTI)
    {
        TableDef table;
        String tableName = (hasDTI == true) ? "DataTableInfo" : "Status";

        table = Station.getInstance().datalogger.get_table(tableName);
        if (table != null) {
            for (int i = 0; i < table.columns.size(); i++) {
                ColumnDef column = table.columns.get(i);
                if (column.name.contains("SkippedRecord")) {
                    int vcount = column.get_values_count();
                    for (int j = 0; j < vcount; j++) {
                        String field_name = column.format_name(column.begin_index + j);
                        tableErrorFields.add(field_name);
                    }
                }
                else if (column.name.contains("SkippedSlowScan")) {
                    int vcount = column.get_values_count();
                    for (int j = 0; j < vcount; j++) {
                        String field_name = column.format_name(column.begin_index + j);
                        tableErrorFields.add(field_name);
                    }
                }
                else if (column.name.contains("DataTableName"))
                {
                    int vcount = column.get_values_count();
                    for (int j = 0; j < vcount; j++) {
                        String field_name = column.format_name(column.begin_index + j);
                        tableErrorFields.add(field_name);
                    }
                }
            }
        }
    }

    /**
     * Returns true if any column of the chosen table has a name containing fieldName. It returns
     * false when the table is not defined. With isStatus true, the Status table is searched;
     * otherwise DataTableInfo is searched.
     */
    private boolean isFieldDefined(String fieldName, boolean isStatus)
    {
        TableDef table;
        boolean isDefined = false;
        String tableName = (isStatus == true) ? "Status" : "DataTableInfo";

        table = Station.getInstance().datalogger.get_table(tableName);
        if (table != null) {
            for (int i = 0; i < table.columns.size(); i++) {
                ColumnDef column = table.columns.get(i);

                if (column.name.contains(fieldName))
                {
                    isDefined = true;
                    break;
                }
            }
        }

        return isDefined;
    }



    @Override
    public void on_poll_start(DataUpdater updater) {
        Log.d("STATUSSERVICE", "On Poll Start");
    }

    /**
     * Code 0 clears the refresh guard. Code 10 requests a table-definition update only if none is
     * already pending. Every other code also clears the guard, then logs a message built from a
     * string resource. Codes 7 and 8 log an empty message, and unlisted codes log the
     * unknown-error text.
     */
    @Override
    public void on_poll_complete(DataUpdater updater, int error_code) {
        if (error_code == 0) {
            updatingTableDefs = false;
        } else if (error_code == 10) {
            // Table definitions are out of date
            if (!updatingTableDefs) {
                Log.d("STATUSSERVICE", getString(R.string.updating_table_defs));
                Station.getInstance().updateTableDefs();
                updatingTableDefs = true;
            }
        } else {

            String error_message;
            updatingTableDefs = false;

            switch (error_code) {
                case 1:
                    error_message = getString(R.string.connection_failed);
                    break;
                case 2:
                    error_message = getString(R.string.port_failed);
                    break;
                case 3:
                    error_message = getString(R.string.comm_timeout);
                    break;
                case 4:
                    error_message = getString(R.string.unroutable);
                    break;
                case 5:
                    error_message = getString(R.string.invalid_response);
                    break;
                case 6:
                    error_message = getString(R.string.unsupported_transaction);
                    break;
                case 7:
                case 8:
                    error_message = "";
                    break;
                case 9:
                    error_message = getString(R.string.invalid_table_name);
                    break;
                case 12:
                    error_message = getString(R.string.encryption_required);
                    break;
                case 13:
                    error_message = getString(R.string.invalid_encryption_key);
                    break;
                default:
                    error_message = getString(R.string.unknown_error);
            }
            Log.d("STATUSSERVICE", updater.get_table_name() + ": " + getString(R.string.status_fail) + " " + error_message);
        }
    }

    @Override
    public void on_records(DataUpdater updater, List<Record> records) {

        int size = records.size();
        Record record = records.get(size - 1);

        if (updater.get_table_name().equalsIgnoreCase("Status"))
        {
            statusErrorsReported = false;
            // When DataTableInfo exists, the DTI flag is left as set by that table's last record,
            // because this Status record carries no skipped-record values.
            if (Station.getInstance().datalogger.get_table("DataTableInfo") == null)
                dtiErrorsReported = false; // without DataTableInfo the skipped records come with the status
            for (ValueBase value : record.get_values())
            {
                if (Station.getInstance().loggerProps.deviceType == DeviceSupport.DeviceType.CR300 && value.get_name().equalsIgnoreCase("LithiumBattery"))
                {
                    String batteryLevel = value.toString();
                    if (batteryLevel.contains("OK") == false)
                    {
                        statusErrorsReported = true;
                    }
                }
                else
                {
                    if (errorFields.contains(value.get_name()) == true )
                    {
                        // to_int above zero counts as an error, so 0 or any negative count does
                        // not.
                        if (value.to_int() > 0)
                        {
                            statusErrorsReported = true;
                        }
                    }
                    else if ((value.get_name().contains("SkippedRecord") == true) || (value.get_name().contains("SkippedSlowScan") == true))
                    {
                        if (value.to_int() > 0)
                        {
                            dtiErrorsReported = true;
                        }
                    }
                }

            }

        }
        else if (updater.get_table_name().equalsIgnoreCase("DataTableInfo"))
        {
            // A DataTableInfo record resets and recomputes only the DTI flag; the Status flag is
            // left as it was.
            dtiErrorsReported = false;

            for (ValueBase value : record.get_values())
            {
                if ((value.get_name().contains("SkippedRecord") == true) || (value.get_name().contains("SkippedSlowScan") == true))
                {
                    if (value.to_int() > 0)
                    {
                        dtiErrorsReported = true;
                    }
                }
            }
        }

        StatusListenerInterface statusListener = listener;
        if (null != statusListener) {
            // hasAlerts is true if either table's most recent record reported an error.
            statusListener.onStatusUpdated(updater, records, (statusErrorsReported||dtiErrorsReported));
        }
    }
}
