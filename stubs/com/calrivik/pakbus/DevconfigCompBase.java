// Stand-in for the maker's PakBus library: the value of one component of a device setting.
package com.calrivik.pakbus;

public class DevconfigCompBase {
    public DevconfigCompDescBase desc;
    private String value;

    public DevconfigCompBase(DevconfigCompDescBase desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    public String get_name() {
        return desc.name;
    }

    public String get_value_str() {
        return value;
    }

    public void set_value_str(String value) {
        this.value = value;
    }

    public boolean get_value_bool() {
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /** The value; formatted, it carries the description's prefix and postfix. */
    public String output(boolean formatted) {
        return formatted ? desc.format_prefix + value + desc.format_postfix : value;
    }

    public boolean get_desc_text_is_file() {
        return desc.description_is_file;
    }
}
