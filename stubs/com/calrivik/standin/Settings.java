// The stand-in datalogger's device settings: each has a name, the types of its components, its values,
// whether it is read-only, and whether changing it restarts the device (disruptive). The numbers are those of
// the app's devconfiglib/en/v2/logger_settings.xml.
package com.calrivik.standin;

import com.calrivik.pakbus.Packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Settings {
    private final StandInLogger logger;
    private final List<Setting> settings = new ArrayList<>();
    boolean restart_pending;

    private static final class Setting {
        final int id;
        final String name;
        final int[] types;
        final int repeat;
        final boolean read_only, disruptive;
        List<String> values;

        Setting(int id, String name, int[] types, int repeat, boolean read_only, boolean disruptive, String... values) {
            this.id = id;
            this.name = name;
            this.types = types;
            this.repeat = repeat;
            this.read_only = read_only;
            this.disruptive = disruptive;
            this.values = new ArrayList<>(Arrays.asList(values));
        }

        boolean valid(List<String> candidate) {
            if (candidate.size() % types.length != 0 || candidate.size() > types.length * repeat) return false;
            if (repeat == 1 && candidate.size() != types.length) return false;
            for (int i = 0; i < candidate.size(); i++) {
                String value = candidate.get(i);
                switch (types[i % types.length]) {
                    case 2:
                    case 3:
                        try {
                            long number = Long.parseLong(value.trim());
                            if (number < 0 || number > (types[i % types.length] == 2 ? 0xFFFF : 0xFFFFFFFFL)) return false;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                        break;
                    case 7:
                        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) return false;
                        break;
                    default:
                        if (value.length() > 64) return false;
                }
            }
            return true;
        }
    }

    Settings(StandInLogger logger) {
        this.logger = logger;
        settings.add(new Setting(1, "Station Name", new int[] {13}, 1, false, false, logger.station_name));
        settings.add(new Setting(2, "PakBus Address", new int[] {2}, 1, false, true, Integer.toString(logger.address)));
        settings.add(new Setting(3, "Security Code", new int[] {2}, 1, false, true, Integer.toString(logger.security_code)));
        settings.add(new Setting(4, "PakBus/TCP Password", new int[] {13}, 1, false, true, logger.password));
        settings.add(new Setting(5, "Max Packet Size", new int[] {2}, 1, false, true, "1000"));
        settings.add(new Setting(6, "Is Router", new int[] {7}, 1, false, true, "false"));
        settings.add(new Setting(7, "PakBus Neighbors", new int[] {2, 2}, 4, false, false, "1", "10"));
        settings.add(new Setting(8, "Serial Number", new int[] {3}, 1, true, false, logger.serial_no));
        settings.add(new Setting(9, "OS Version", new int[] {13}, 1, true, false, logger.os_version));
    }

    private Setting find(int id) {
        for (Setting setting : settings) {
            if (setting.id == id) return setting;
        }
        return null;
    }

    void get(Packet out) {
        find(1).values.set(0, logger.station_name);
        out.add_byte(0);
        out.add_uint2(settings.size());
        for (Setting setting : settings) {
            out.add_uint2(setting.id);
            out.add_bool(setting.read_only);
            out.add_uint2(setting.values.size());
            for (String value : setting.values) out.add_string(value);
        }
    }

    /** Applies settings: 0 done, 1 a value is not valid, 2 a setting is read-only or unknown. */
    void set(Packet body, Packet out) throws IOException {
        List<Setting> changed = new ArrayList<>();
        List<List<String>> values = new ArrayList<>();
        for (int n = body.read_uint2(); n > 0; n--) {
            Setting setting = find(body.read_uint2());
            List<String> candidate = new ArrayList<>();
            for (int v = body.read_uint2(); v > 0; v--) candidate.add(body.read_string());
            if (setting == null || setting.read_only) {
                out.add_byte(2);
                return;
            }
            if (!setting.valid(candidate)) {
                out.add_byte(1);
                return;
            }
            changed.add(setting);
            values.add(candidate);
        }
        for (int i = 0; i < changed.size(); i++) {
            Setting setting = changed.get(i);
            if (setting.disruptive && !setting.values.equals(values.get(i))) restart_pending = true;
            setting.values = values.get(i);
            String first = setting.values.get(0).trim();
            switch (setting.id) {
                case 1: logger.station_name = first; break;
                case 2: logger.address = Integer.parseInt(first); break;
                case 3: logger.security_code = Integer.parseInt(first); break;
                case 4: logger.password = first; break;
                default: break;
            }
        }
        out.add_byte(0);
    }
}
