/*
 * Receives a browser's reports on its handler's thread: each new device, and a failed search.
 */
package com.calrivik.loggerlink;

public interface DiscoveryNetworkBrowserClient
{
	public void on_discovery_device(DiscoveryNetworkBrowser browser, DiscoveryNetworkDevice device);
	public void on_error(DiscoveryNetworkBrowser browser, String message);
}
