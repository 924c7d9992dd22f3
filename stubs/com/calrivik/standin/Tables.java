// The stand-in datalogger's tables: Status and Public show the present state; Table1 keeps the records that
// the running program makes on an interval from the clock and the Public values, numbered from 1.
package com.calrivik.standin;

import com.calrivik.pakbus.ColumnDef;
import com.calrivik.pakbus.Packet;
import com.calrivik.pakbus.Protocol;
import com.calrivik.pakbus.TableDef;
import com.calrivik.pakbus.Utils;
import com.calrivik.pakbus.ValueBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Tables {
    static final int TABLE_SIZE = 1000;
    static final long MEMORY_SIZE = 4 * 1024 * 1024;

    private final StandInLogger logger;
    private final long interval;
    private final int skipped_scans;
    private final TableDef status = new TableDef("Status", 0, 1);
    private final TableDef pub = new TableDef("Public", 0, 1);
    private final TableDef data;
    private final Map<String, Object> public_values = new HashMap<>();
    private final List<Rec> records = new ArrayList<>();
    private long next_record_no = 1;
    private long next_time;
    private long live_record_no;

    private static final class Rec {
        final long no, time;
        final Map<String, Object> values;

        Rec(long no, long time, Map<String, Object> values) {
            this.no = no;
            this.time = time;
            this.values = values;
        }
    }

    Tables(StandInLogger logger, long interval, int skipped_scans, int gain_size) {
        this.logger = logger;
        this.interval = interval;
        this.skipped_scans = skipped_scans;
        data = new TableDef("Table1", interval, TABLE_SIZE);
        for (String name : new String[] {"OSVersion", "OSDate", "StationName", "ProgName", "CompileResults", "CardStatus"}) {
            status.columns.add(new ColumnDef(name, 11, "", "", true, 0));
        }
        for (String name : new String[] {"OSSignature", "RunSignature", "ProgSignature", "PakBusAddress", "Security"}) {
            status.columns.add(new ColumnDef(name, 2, "", "", true, 0));
        }
        status.columns.add(new ColumnDef("SerialNumber", 6, "", "", true, 0));
        status.columns.add(new ColumnDef("StartTime", 14, "", "", true, 0));
        status.columns.add(new ColumnDef("Battery", 9, "Volts", "", true, 0));
        status.columns.add(new ColumnDef("PanelTemp", 9, "degC", "", true, 0));
        status.columns.add(new ColumnDef("LithiumBattery", 9, "Volts", "", true, 0));
        for (String name : new String[] {"MemorySize", "MemoryFree", "CPUDriveFree", "USRDriveFree"}) {
            status.columns.add(new ColumnDef(name, 6, "bytes", "", true, 0));
        }
        for (String name : new String[] {"SkippedScan", "SkippedSystemScan", "ErrorCalib", "Low12VCount", "Low5VCount",
                "VarOutOfBound", "WatchdogErrors", "ProgErrors"}) {
            status.columns.add(new ColumnDef(name, 6, "", "", true, 0));
        }
        status.columns.add(new ColumnDef("SkippedRecord", 6, "", "", true, 1));

        pub.columns.add(new ColumnDef("Batt_Volt", 9, "Volts", "", true, 0));
        pub.columns.add(new ColumnDef("PTemp_C", 9, "degC", "", true, 0));
        pub.columns.add(new ColumnDef("Setpoint", 9, "degC", "", false, 0));
        pub.columns.add(new ColumnDef("Counter", 6, "", "", false, 0));
        pub.columns.add(new ColumnDef("Enabled", 10, "", "", false, 0));
        ColumnDef message = new ColumnDef("Message", 11, "", "", false, 0);
        message.string_size = 24;
        pub.columns.add(message);
        pub.columns.add(new ColumnDef("Gain", 9, "", "", false, gain_size));
        public_values.put("Setpoint", 25.0);
        public_values.put("Counter", 0L);
        public_values.put("Enabled", true);
        public_values.put("Message", "hello");
        for (int i = 1; i <= gain_size; i++) public_values.put("Gain(" + i + ")", 1.0);

        data.columns.add(new ColumnDef("Batt_Volt_Min", 9, "Volts", "Min", true, 0));
        data.columns.add(new ColumnDef("PTemp_C_Avg", 9, "degC", "Avg", true, 0));
        data.columns.add(new ColumnDef("Setpoint", 9, "degC", "Smp", true, 0));
        data.columns.add(new ColumnDef("Counter", 6, "", "Smp", true, 0));
        data.columns.add(new ColumnDef("Enabled", 10, "", "Smp", true, 0));
        ColumnDef data_message = new ColumnDef("Message", 11, "", "Smp", true, 0);
        data_message.string_size = 24;
        data.columns.add(data_message);
        next_time = (logger.now() / interval + 1) * interval;
    }

    List<TableDef> definitions() {
        for (TableDef table : Arrays.asList(status, pub, data)) table.program_signature = logger.program_signature;
        return Arrays.asList(status, pub, data);
    }

    private TableDef find(String name) {
        for (TableDef table : definitions()) {
            if (table.name.equalsIgnoreCase(name)) return table;
        }
        return null;
    }

    /**
     * Battery and panel temperature are sine curves of the clock time here, not measurements as on
     * a real datalogger.
     */
    static double battery(long time) {
        return 12.6 + 0.2 * Math.sin(2 * Math.PI * (time / StandInLogger.SEC) / 3600.0);
    }

    static double panel_temperature(long time) {
        return 21.0 + 3.0 * Math.sin(2 * Math.PI * (time / StandInLogger.SEC) / 86400.0);
    }

    /** Records made before the stand-in started, one an interval back from now. */
    void prefill(int count) {
        next_time -= count * interval;
        catch_up();
    }

    /** Makes the records that the running program owes up to now. */
    private void catch_up() {
        long now = logger.now();
        if (logger.run_state != 1) {
            next_time = Math.max(next_time, (now / interval + 1) * interval);
            return;
        }
        while (next_time <= now) {
            Map<String, Object> values = new HashMap<>();
            // Each minimum and average is one sample taken at the record's time, not a value
            // worked out over the interval as a real datalogger does.
            values.put("Batt_Volt_Min", battery(next_time));
            values.put("PTemp_C_Avg", panel_temperature(next_time));
            for (String name : new String[] {"Setpoint", "Counter", "Enabled", "Message"}) {
                values.put(name, public_values.get(name));
            }
            records.add(new Rec(next_record_no++, next_time, values));
            if (records.size() > TABLE_SIZE) records.remove(0);
            next_time += interval;
        }
    }

    /** Empties Table1; numbering starts again at 1. */
    void clear_data() {
        records.clear();
        next_record_no = 1;
    }

    private Map<String, Object> live_values(TableDef table) {
        long now = logger.now();
        if (table == pub) {
            Map<String, Object> values = new HashMap<>(public_values);
            values.put("Batt_Volt", battery(now));
            values.put("PTemp_C", panel_temperature(now));
            return values;
        }
        Map<String, Object> values = new HashMap<>();
        long used = 0;
        for (StandInLogger.StoredFile file : logger.files.values()) used += file.content.length;
        values.put("OSVersion", logger.os_version);
        // OSDate, CardStatus and LithiumBattery are fixed values, and the error counters below are
        // always zero, whereas a real datalogger reports its own.
        values.put("OSDate", "2026-01-01");
        values.put("StationName", logger.station_name);
        values.put("ProgName", logger.program_name);
        values.put("CompileResults", logger.compile_result);
        values.put("CardStatus", "No card");
        values.put("OSSignature", (long) Utils.calc_sig(logger.os_version.getBytes(StandardCharsets.US_ASCII), logger.os_version.length()));
        values.put("RunSignature", (long) logger.program_signature);
        values.put("ProgSignature", (long) logger.program_signature);
        values.put("PakBusAddress", (long) logger.address);
        values.put("Security", (long) logger.security_code);
        long serial;
        try {
            serial = Long.parseLong(logger.serial_no);
        } catch (NumberFormatException e) {
            serial = 0;
        }
        values.put("SerialNumber", serial);
        values.put("StartTime", logger.program_start);
        values.put("Battery", battery(now));
        values.put("PanelTemp", panel_temperature(now));
        values.put("LithiumBattery", 3.6);
        values.put("MemorySize", MEMORY_SIZE);
        // Free memory is only an estimate here: the memory size less the stored file bytes, less
        // 64 bytes for each record.
        values.put("MemoryFree", MEMORY_SIZE - used - records.size() * 64L);
        values.put("CPUDriveFree", StandInLogger.CPU_SIZE - logger.drive_used("CPU:"));
        values.put("USRDriveFree", StandInLogger.USR_SIZE - logger.drive_used("USR:"));
        values.put("SkippedScan", (long) skipped_scans);
        for (String name : new String[] {"SkippedSystemScan", "ErrorCalib", "Low12VCount", "Low5VCount", "VarOutOfBound",
                "WatchdogErrors", "ProgErrors", "SkippedRecord(1)"}) {
            values.put(name, 0L);
        }
        return values;
    }

    void collect(Packet body, Packet out) throws IOException {
        TableDef table = find(body.read_string());
        int signature = body.read_uint2();
        int mode = body.read_uint1();
        long param = body.read_int8();
        long end = body.read_int8();
        int max_bytes = body.read_uint2();
        List<String> fields = new ArrayList<>();
        for (int n = body.read_uint2(); n > 0; n--) fields.add(body.read_string());
        if (table == null) {
            out.add_byte(9);
            return;
        }
        if (signature != table.get_signature()) {
            out.add_byte(10);
            return;
        }
        List<Rec> chosen = new ArrayList<>();
        long newest;
        if (table == data) {
            catch_up();
            newest = records.isEmpty() ? 0 : records.get(records.size() - 1).no;
            long since = logger.now() - param;
            for (int i = 0; i < records.size(); i++) {
                Rec rec = records.get(i);
                boolean wanted = mode == Protocol.FROM_RECORD ? rec.no >= param
                        : mode == Protocol.MOST_RECENT ? i >= records.size() - param
                        : rec.time >= since;
                if (wanted && (end < 0 || rec.no <= end)) chosen.add(rec);
            }
        } else {
            newest = ++live_record_no;
            chosen.add(new Rec(newest, logger.now(), live_values(table)));
        }
        List<TableDef.Element> elements = table.elements(fields);
        Packet encoded = new Packet();
        int count = 0;
        for (Rec rec : chosen) {
            Packet one = new Packet();
            one.add_uint4(rec.no);
            one.add_int8(rec.time);
            for (TableDef.Element element : elements) {
                String name = element.column.format_name(element.index);
                new ValueBase(element.column, element.index, ValueBase.convert(element.column, rec.values.get(name))).write(one);
            }
            if (count > 0 && encoded.get_storage_len() + one.get_storage_len() > max_bytes) break;
            encoded.add_bytes(one.get_storage(), one.get_storage_len());
            count++;
        }
        out.add_byte(0);
        out.add_uint4(chosen.size());
        out.add_uint4(newest);
        out.add_uint2(count);
        out.add_bytes(encoded.get_storage(), encoded.get_storage_len());
    }

    /** Sets a Public value: 1 done, 8 not settable, 9 no such table. */
    int set_value(String table_name, String element_name, Object value) {
        TableDef table = find(table_name);
        if (table == null) return 9;
        ColumnDef column = table.find_column(element_name);
        if (table != pub || column == null || column.read_only) return 8;
        int index = TableDef.element_index(column, element_name);
        if (index < column.begin_index || index >= column.begin_index + column.values_count) return 8;
        Object converted = ValueBase.convert(column, value);
        if (converted instanceof String) {
            byte[] bytes = ((String) converted).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > column.string_size - 1) {
                converted = new String(bytes, 0, column.string_size - 1, StandardCharsets.UTF_8);
            }
        }
        public_values.put(column.format_name(index), converted);
        return 1;
    }
}
