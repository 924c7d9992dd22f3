// Stand-in for the maker's PakBus library.
package com.calrivik.pakbus;

public interface PakbusNetworkBrowserClient {
    void on_device_detected(PakbusNetworkBrowser browser, short pakbus_address, short neighbour_address);

    void on_device_model(PakbusNetworkBrowser browser, short pakbus_address, String model);

    void on_device_station_name(PakbusNetworkBrowser browser, short pakbus_address, String station_name);

    void on_error(PakbusNetworkBrowser browser, String message);

    void on_device_security_required(PakbusNetworkBrowser browser, short pakbus_address);
}
