// Stand-in for the maker's PakBus library: the description of a device setting.
package com.calrivik.pakbus;

import java.util.ArrayList;
import java.util.List;

public class DevconfigSettingDesc {
    public int identifier;
    public String name = "";
    public boolean disruptive;
    public boolean read_only;
    /** How many times the components may repeat, 1 for a plain setting. */
    public int repeat_count = 1;
    public List<DevconfigCompDescBase> components = new ArrayList<>();
}
