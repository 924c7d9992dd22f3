// Stand-in for the maker's PakBus library: a datalogger on a Network, its transactions, and what the
// transactions learnt of it (program, identity, table definitions).
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Datalogger {
    final short address;
    final short neighbour;
    int security_code;
    int max_packet_size = 998;
    Aes128Cipher cipher;
    Network network;
    final List<TransactionBase> transactions = new ArrayList<>();
    private final List<DataloggerDelegate> delegates = new ArrayList<>();

    String program_name = "";
    int program_signature;
    String compile_result;
    int compile_state;
    String model = "";
    String serial_no = "";
    String os_version = "";
    String station_name = "";
    private final List<TableDef> tables = new ArrayList<>();
    private Packet raw_table_defs;

    public Datalogger(short pakbus_address, short neighbour_address) {
        address = pakbus_address;
        neighbour = neighbour_address;
    }

    public void add_delegate(DataloggerDelegate delegate) {
        delegates.add(delegate);
    }

    List<DataloggerDelegate> delegates() {
        return delegates;
    }

    public void set_security_code(int code) {
        security_code = code & 0xFFFF;
    }

    public void set_max_packet_size(int size) {
        max_packet_size = size;
    }

    public void set_cipher(Aes128Cipher cipher) {
        this.cipher = cipher;
    }

    public void start_manage_comms() {
    }

    public void add_transaction(TransactionBase tran) throws Exception {
        if (network == null) throw new IllegalStateException("the datalogger is on no network");
        tran.datalogger = this;
        tran.was_closed = false;
        transactions.add(tran);
        network.transaction_count_changed(1);
        for (DataloggerDelegate delegate : new ArrayList<>(delegates)) delegate.on_transaction_added(this);
    }

    void remove_transaction(TransactionBase tran) {
        if (transactions.remove(tran)) {
            if (network != null) network.transaction_count_changed(-1);
            for (DataloggerDelegate delegate : new ArrayList<>(delegates)) delegate.on_transaction_removed(this);
        }
    }

    /** Drops every transaction without calling their clients. */
    public void remove_all_transactions() {
        for (TransactionBase tran : new ArrayList<>(transactions)) {
            tran.was_closed = true;
            remove_transaction(tran);
        }
    }

    public String get_program_name() {
        return program_name;
    }

    public int get_program_signature() {
        return program_signature;
    }

    public String get_compile_result() {
        return compile_result;
    }

    /** The program's run state: 1 running, 2 compile error, 3 paused, 0 none. */
    public int get_compile_state() {
        return compile_state;
    }

    public String get_model() {
        return model;
    }

    public String get_serial_no() {
        return serial_no;
    }

    public String get_os_version() {
        return os_version;
    }

    public String get_station_name() {
        return station_name;
    }

    public int get_tables_count() {
        return tables.size();
    }

    /** The table at a position that starts at 1. */
    public TableDef get_table(int index) {
        return index >= 1 && index <= tables.size() ? tables.get(index - 1) : null;
    }

    public TableDef get_table(String name) {
        for (TableDef table : tables) {
            if (table.name.equalsIgnoreCase(name)) return table;
        }
        return null;
    }

    public Packet get_raw_table_defs() {
        return raw_table_defs;
    }

    /**
     * Loads table definitions in the form that get_raw_table_defs gives, with the program that they belong to,
     * and tells the delegates.
     */
    public void set_raw_table_defs(byte[] data, int len) {
        Packet raw = new Packet(data, len);
        List<TableDef> loaded = new ArrayList<>();
        String program;
        int signature;
        try {
            Packet in = new Packet(data, len);
            if (in.read_uint1() != 1) throw new IOException("unknown table definitions version");
            program = in.read_string();
            signature = in.read_uint2();
            int count = in.read_uint2();
            for (int i = 0; i < count; i++) {
                TableDef table = TableDef.read(in);
                table.owner = this;
                loaded.add(table);
            }
        } catch (IOException e) {
            for (DataloggerDelegate delegate : new ArrayList<>(delegates)) delegate.on_table_defs_error(this);
            return;
        }
        tables.clear();
        tables.addAll(loaded);
        raw_table_defs = raw;
        program_name = program;
        program_signature = signature;
        for (DataloggerDelegate delegate : new ArrayList<>(delegates)) delegate.on_logger_table_defs_changed(this, 0);
    }

    /** Writes the table definitions of a program in the form that set_raw_table_defs reads. */
    public static Packet write_table_defs(String program_name, int program_signature, List<TableDef> tables) {
        Packet out = new Packet();
        out.add_byte(1);
        out.add_string(program_name);
        out.add_uint2(program_signature);
        out.add_uint2(tables.size());
        for (TableDef table : tables) table.write(out);
        return out;
    }
}
