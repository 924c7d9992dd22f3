// Stand-in for the maker's PakBus library: what is known of a device model, and the descriptions of its
// settings, read from devconfiglib/en/v2/logger_settings.xml through a DevconfigUrlOpener.
package com.calrivik.pakbus;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DevconfigDeviceDesc {
    public static final String SETTINGS_URL = "file:/devconfiglib/en/v2/logger_settings.xml";
    private static final String[][] MODELS = {
            {"CR200", "7"}, {"CR1000X", "78"}, {"CR1000", "12"}, {"CR3000", "15"}, {"CR800", "18"}, {"CR850", "18"},
            {"NL200", "44"}, {"NL240", "51"}, {"NL241", "80"}, {"CR6", "55"}, {"CRVW", "64"}, {"CR300", "69"},
            {"CR310", "69"}, {"GRANITE9", "76"}, {"GRANITE 9", "76"}, {"GRANITE6", "92"}, {"GRANITE 6", "92"},
            {"GRANITE10", "94"}, {"GRANITE 10", "94"}, {"CR350", "96"}};

    public List<DevconfigSettingDesc> settings = new ArrayList<>();

    /** The devconfig device type of a model name, -1 when it is unknown. */
    public static int device_type_for_model(String model) {
        String upper = model == null ? "" : model.trim().toUpperCase();
        for (String[] entry : MODELS) {
            if (upper.equals(entry[0]) || upper.startsWith(entry[0] + ".") || upper.startsWith(entry[0] + "-")) {
                return Integer.parseInt(entry[1]);
            }
        }
        for (String[] entry : MODELS) {
            if (upper.startsWith(entry[0])) return Integer.parseInt(entry[1]);
        }
        return -1;
    }

    /** Reads the setting descriptions; throws when the file can't be had or read. */
    public DevconfigDeviceDesc(DevconfigUrlOpener opener) throws Exception {
        InputStream in = opener.open_input(new URL(SETTINGS_URL));
        if (in == null) throw new Exception("no device description");
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
        NodeList setting_nodes = doc.getElementsByTagName("setting");
        for (int i = 0; i < setting_nodes.getLength(); i++) {
            Element node = (Element) setting_nodes.item(i);
            DevconfigSettingDesc setting = new DevconfigSettingDesc();
            setting.identifier = Integer.parseInt(node.getAttribute("id"));
            setting.name = node.getAttribute("name");
            setting.disruptive = Boolean.parseBoolean(node.getAttribute("disruptive"));
            setting.read_only = Boolean.parseBoolean(node.getAttribute("read_only"));
            if (node.hasAttribute("repeat")) setting.repeat_count = Integer.parseInt(node.getAttribute("repeat"));
            NodeList comp_nodes = node.getElementsByTagName("component");
            for (int c = 0; c < comp_nodes.getLength(); c++) {
                Element comp = (Element) comp_nodes.item(c);
                DevconfigCompDescBase desc;
                short type = Short.parseShort(comp.getAttribute("type"));
                if (type == 13) {
                    DevconfigCompDescString text = new DevconfigCompDescString();
                    text.password = Boolean.parseBoolean(comp.getAttribute("password"));
                    desc = text;
                } else {
                    desc = new DevconfigCompDescBase();
                }
                desc.component_type = type;
                desc.name = comp.getAttribute("name");
                desc.format_prefix = comp.getAttribute("prefix");
                desc.format_postfix = comp.getAttribute("postfix");
                desc.default_value = comp.getAttribute("default");
                desc.description_is_file = comp.hasAttribute("help_file");
                desc.description = desc.description_is_file ? comp.getAttribute("help_file") : comp.getAttribute("help");
                setting.components.add(desc);
            }
            settings.add(setting);
        }
    }

    public DevconfigSettingDesc find(int identifier) {
        for (DevconfigSettingDesc setting : settings) {
            if (setting.identifier == identifier) return setting;
        }
        return null;
    }
}
