// Stand-in for the maker's PakBus library: a file on a logger drive, as the file list gives it.
package com.calrivik.pakbus;

import java.io.IOException;

public class FileInfo {
    private String name;
    private long size;
    private String last_update_time;
    private boolean read_only, running_now, run_on_power_up, paused;

    public FileInfo(String name, long size, String last_update_time, boolean read_only, boolean running_now,
                    boolean run_on_power_up, boolean paused) {
        this.name = name;
        this.size = size;
        this.last_update_time = last_update_time;
        this.read_only = read_only;
        this.running_now = running_now;
        this.run_on_power_up = run_on_power_up;
        this.paused = paused;
    }

    /** The name with its drive, such as CPU:Program.CR1X. */
    public String get_name() {
        return name;
    }

    public long get_size() {
        return size;
    }

    /** yyyy-MM-dd HH:mm:ss */
    public String get_last_update_time() {
        return last_update_time;
    }

    public boolean get_read_only() {
        return read_only;
    }

    public boolean get_running_now() {
        return running_now;
    }

    public boolean get_run_on_power_up() {
        return run_on_power_up;
    }

    public boolean get_paused() {
        return paused;
    }

    public void write(Packet out) {
        out.add_string(name);
        out.add_uint4(size);
        out.add_string(last_update_time);
        out.add_bool(read_only);
        out.add_bool(running_now);
        out.add_bool(run_on_power_up);
        out.add_bool(paused);
    }

    public static FileInfo read(Packet in) throws IOException {
        return new FileInfo(in.read_string(), in.read_uint4(), in.read_string(), in.read_bool(), in.read_bool(),
                in.read_bool(), in.read_bool());
    }
}
