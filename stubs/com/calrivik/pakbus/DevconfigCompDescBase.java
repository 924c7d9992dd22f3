// Stand-in for the maker's PakBus library: the description of one component of a device setting.
// Component types of the stand-in: 2 and 3 unsigned whole numbers, 7 a boolean, 13 text.
package com.calrivik.pakbus;

public class DevconfigCompDescBase {
    public short component_type;
    public String name = "";
    /** The help text, or, when description_is_file, a help file below devconfiglib/en/v2/. */
    public String description = "";
    public boolean description_is_file;
    public String format_prefix = "";
    public String format_postfix = "";
    public String default_value = "";

    /** Whether text is a value of this component. */
    public boolean is_valid(String text) {
        switch (component_type) {
            case 2:
            case 3:
                try {
                    long value = Long.parseLong(text.trim());
                    return value >= 0 && value <= (component_type == 2 ? 0xFFFFL : 0xFFFFFFFFL);
                } catch (NumberFormatException e) {
                    return false;
                }
            case 7:
                return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
            default:
                return true;
        }
    }
}
