// Stand-in for the maker's PakBus library: a device setting and the values of its components. A setting
// whose description repeats holds its components once for each repetition.
package com.calrivik.pakbus;

import java.util.ArrayList;
import java.util.List;

public class DevconfigSetting {
    public DevconfigSettingDesc desc;
    public List<DevconfigCompBase> components = new ArrayList<>();
    public boolean read_only;

    public DevconfigSetting(DevconfigSettingDesc desc) {
        this.desc = desc;
        this.read_only = desc.read_only;
    }

    public String get_name() {
        return desc.name;
    }

    public int get_repeat_count() {
        return desc.repeat_count;
    }

    /** Replaces the values, in the order of the components, repeating the descriptions. */
    public void set_values(List<String> values) {
        components.clear();
        for (int i = 0; i < values.size(); i++) {
            components.add(new DevconfigCompBase(desc.components.get(i % desc.components.size()), values.get(i)));
        }
    }

    public List<String> get_values() {
        List<String> values = new ArrayList<>();
        for (DevconfigCompBase component : components) values.add(component.get_value_str());
        return values;
    }

    /** All values; formatted, each with its prefix and postfix and the repetitions apart. */
    public String write_string(boolean formatted) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            if (i > 0 && i % desc.components.size() == 0) out.append(formatted ? " " : ";");
            else if (i > 0 && !formatted) out.append(',');
            out.append(components.get(i).output(formatted));
        }
        return out.toString();
    }
}
