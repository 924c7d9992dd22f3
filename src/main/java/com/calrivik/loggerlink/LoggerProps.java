/*
 * Holds one datalogger's connection and PakBus settings as a Serializable object, so it can travel
 * in intent extras. propsToString writes a '*'-separated line that the String constructor reads
 * back, and propsToXML writes an escaped XML element. Neither text form carries Id, the dates,
 * tables, lastKnownProgram fields or reconnect, so a parsed object gets defaults for those. The
 * password is private behind accessors, and the getter turns null into an empty string.
 */
package com.calrivik.loggerlink;

import android.text.TextUtils;

import com.calrivik.pakbus.LoggerDate;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Serializable class containing the properties of a datalogger
 */
public class LoggerProps implements Serializable {

    //---------------------------------------------------------------------
    // Static members.
    //---------------------------------------------------------------------

    private static final long serialVersionUID = 1L;


    //---------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------

    public long    Id;
    /**
     * The connectType value for a TCP link; the default constructor starts with it and useTCP
     * compares against it.
     */
    private final byte                          TCP = 1;
    public String                               name;
    public DeviceSupport.DeviceType             deviceType;
    /**
     * 1 means TCP here; the overview screen also treats 0 as Bluetooth and any other value as
     * direct.
     */
    public byte                                 connectType;
    public LoggerDate                           creationDate;
    public LoggerDate                           lastConnectionDate;
    public String                               tcpAddress;
    public int                                  tcpPort;
    /**
     * Insertion-ordered map; clearAllDataCollectStats walks its values.
     */
    public LinkedHashMap<String, TableProps>    tables;
    public int                                  neighborAddress;
    public int                                  pakBusAddress;
    public int                                  pakBusSecurity;
    /**
     * Private, so reads go through get_pakBusTcpPassword, which never returns null.
     */
    private String                              pakBusTcpPassword;
    public String                               pakBusEncryptionKey;
    public String                               lastKnownProgramName;
    public int                                  lastKnownProgramSignature;
    public int                                  reconnect;
    public String                               blueToothName;
    public String                               blueToothAddress;
    public int                                  maxPacketSize;


    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    LoggerProps() {
        // Defaults: TCP on port 6785, PakBus addresses and security 0, empty strings and a packet
        // size of 998; creationDate comes from LoggerDate.system(), lastConnectionDate from the
        // no-argument LoggerDate.
        name = "";
        deviceType = DeviceSupport.DeviceType.CR1000;
        connectType = TCP;
        creationDate = LoggerDate.system();
        lastConnectionDate = new LoggerDate();
        tcpAddress = "";
        tcpPort = 6785;
        tables = new LinkedHashMap<>();
        neighborAddress = 0;
        pakBusAddress = 0;
        pakBusSecurity = 0;
        pakBusTcpPassword = "";
        pakBusEncryptionKey = "";
        lastKnownProgramName = "";
        lastKnownProgramSignature = 0;
        reconnect = 0;
        blueToothName = "";
        blueToothAddress = "";
        maxPacketSize = 998;
    }
    /**
     * Starts from the defaults via this() and then overwrites fields in propsToString order, so a
     * parse that fails partway still leaves a usable object.
     */
    LoggerProps(String propsToParse) {
        this();
        try {
            // The brackets make '*' a literal in the regex; split drops trailing empty strings, so
            // a line whose last fields are empty can run out of entries, and the catch below keeps
            // the defaults.
            String Fields[] = propsToParse.split("[*]");

            // An input of length 0 or 1 keeps every default.
            if( propsToParse.length() > 1 )
            {
                    name                = Fields[0];
                    deviceType          = DeviceSupport.deviceTypeFromStr(Fields[1]);
                    connectType         = Byte.valueOf(Fields[2]);
                int f = 3;
                // For "A*T*1*TCP*host*6785*..." f moves to 4 so "host" lands in tcpAddress;
                // propsToString never writes this name, so its own output keeps f at 3.
                if( Fields[f].equals("TCP") || Fields[f].equals("BLUETOOTH"))
                {
                    ++f;    // skip an optional connection type name
                }
                    tcpAddress          = Fields[f];     ++f;
                    // Non-numeric text throws NumberFormatException here; the catch keeps tcpPort
                    // and every later field at its default.
                    tcpPort             = Integer.valueOf(Fields[f]); ++f;
                    pakBusAddress       = Integer.valueOf(Fields[f]); ++f;
                    neighborAddress     = Integer.valueOf(Fields[f]); ++f;
                    pakBusSecurity      = Integer.valueOf(Fields[f]); ++f;
                    pakBusTcpPassword   = Fields[f]; ++f;
                    pakBusEncryptionKey = Fields[f]; ++f;
                    blueToothName       = Fields[f]; ++f;
                    blueToothAddress    = Fields[f]; ++f;
                    maxPacketSize       = Integer.valueOf(Fields[f]);

                    creationDate        = LoggerDate.system();
                    lastConnectionDate  = new LoggerDate();

                    tables = new LinkedHashMap<>();
            }
        } catch(Exception x) {
            //-- malformed input: keep whatever fields were parsed, the rest keep their defaults, and carry on
        }
    }

    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------
        public boolean useTCP() {
        // True only when connectType is 1.
        return connectType == TCP;
    }

    public String propsToString() {
        // Writes fields in the order the String constructor reads them, without the optional
        // connection-type name; a '*' inside any text field would shift every later field when the
        // line is parsed back.
        return name + '*' +
                DeviceSupport.deviceTypeToStr(deviceType) + '*' +
                connectType + '*' +
                tcpAddress + '*' +
                Integer.toString(tcpPort) + '*' +
                Integer.toString(pakBusAddress) + '*' +
                Integer.toString(neighborAddress) + '*' +
                Integer.toString(pakBusSecurity) + '*' +
                pakBusTcpPassword + '*' +
                pakBusEncryptionKey + '*' +
                blueToothName + '*' +
                blueToothAddress + '*' +
                Integer.toString(maxPacketSize);
    }

    // XML form of the properties
    public String propsToXML() {
        // Text values go through TextUtils.htmlEncode so quotes, ampersands and angle brackets
        // cannot break an attribute; the numbers and the device type string are written as is, and
        // each line ends with CRLF.
        return "<logger name=\"" + TextUtils.htmlEncode(name) + "\">\r\n" +
                "  <deviceType value=\"" + DeviceSupport.deviceTypeToStr(deviceType) + "\"/>\r\n" +
                "  <connectType value=\"" + connectType + "\"/>\r\n" +
                "  <tcpAddress value=\"" + TextUtils.htmlEncode(tcpAddress) + "\"/>\r\n" +
                "  <tcpPort value=\"" + tcpPort + "\"/>\r\n" +
                "  <pakBusAddress value=\"" + pakBusAddress + "\"/>\r\n" +
                "  <neighborAddress value=\"" + neighborAddress + "\"/>\r\n" +
                "  <pakBusSecurity value=\"" + pakBusSecurity + "\"/>\r\n" +
                "  <pakBusTcpPassword value =\"" + TextUtils.htmlEncode(pakBusTcpPassword) + "\"/>\r\n" +
                "  <pakBusEncryptionKey value=\"" + TextUtils.htmlEncode(pakBusEncryptionKey) + "\"/>\r\n" +
                "  <blueToothName value=\"" + TextUtils.htmlEncode(blueToothName) + "\"/>\r\n" +
                "  <blueToothAddress value=\"" + TextUtils.htmlEncode(blueToothAddress) + "\"/>\r\n" +
                "  <maxPacketSize value=\"" + maxPacketSize + "\"/>\r\n" +
                "</logger>\r\n";
    }

    /**
     * Replaces a null password (the setter accepts null) with "" in place, so later reads see ""
     * too.
     */
    public String get_pakBusTcpPassword() {
        // never return null
        if (pakBusTcpPassword == null) pakBusTcpPassword = "";
        return pakBusTcpPassword;
    }

    public void set_pakBusTcpPassword(String value) {
        pakBusTcpPassword = value;
    }

    @Override
    public String toString() {
        // Returns only the name, so two loggers with the same name print the same.
        return name;
    }

    /**
     * Delegates to each table; with no tables it does nothing.
     */
    public void clearAllDataCollectStats(){
        for(TableProps table : tables.values()){
            table.clearAllDataCollectStats();
        }
    }

}
