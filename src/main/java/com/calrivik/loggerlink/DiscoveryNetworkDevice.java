/*
 * Parses a devconfig reply into public fields. A fixed header of version, device type, major and
 * minor version and devconfig TCP port comes first, then a run of optional tagged fields, each
 * with a has_ flag set when present. Serializable so the search activity can save its list in
 * instance state and pass a device in an Intent.
 */
package com.calrivik.loggerlink;

import com.calrivik.pakbus.Packet;

import java.io.Serializable;

public class DiscoveryNetworkDevice implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte major_version;
	public byte minor_version;
	public int devconfig_tcp_port;
	public int device_type;

	public boolean has_mac_address;
	public String mac_address;
	
	public boolean has_station_name;
	public String station_name;
	
	public boolean has_serial_no;
	public String serial_no;
	
	public boolean has_os_version;
	public String os_version;
	
	public boolean has_supports_encryption;
	public boolean supports_encryption;
	
	public boolean has_pakbus_address;
	public int pakbus_address;
	
	public boolean has_pakbus_tcp_port;
	public int pakbus_tcp_port;
	
	public String ip_address;
	
	public DiscoveryNetworkDevice(Packet packet, String _ip_address) throws Exception
	{
		short version = packet.read_byte(); 
		// The browser catches this and skips the reply.
		if (version != 1) throw new Exception( "Invalid version number" );

		device_type = packet.read_uint2();
		major_version =  packet.read_byte();
		minor_version =  packet.read_byte();
		devconfig_tcp_port = packet.read_uint2();
		ip_address = _ip_address;
		
		// Each optional field starts with a one-byte code and a one-byte length; the loop ends
		// when fewer than two bytes remain.
		while (packet.whats_left() >= 2)
		{
			short field_code = packet.read_uint1();
			short field_length = packet.read_uint1();
			
			switch (field_code)
			{
				case 0x01:
				{
					has_mac_address = true;
					mac_address = packet.read_string();
				}
				break;
			
				case 0x02:
				{
					has_station_name = true;
					station_name = packet.read_string();
				}
				break;
			
				case 0x03:
				{
					has_serial_no = true;
					serial_no = packet.read_string();
				}
				break;
			
				case 0x04:
				{
					has_os_version = true;
					os_version = packet.read_string();
				}
				break;
			
				case 0x05:
				{
					has_supports_encryption = true;
					supports_encryption = packet.read_bool();
				}
				break;
			
				case 0x06:
				{
					has_pakbus_address = true;
					pakbus_address = packet.read_uint2();
				}
				break;
			
				case 0x07:
				{
					has_pakbus_tcp_port = true;
					pakbus_tcp_port = packet.read_uint2();
				}
				break;
			
				default:
				{
					// Unknown codes are skipped by their length byte, so later fields are still
					// read; known codes are read by their type and ignore the length byte.
					packet.move_past( field_length );
				}
				break;
			}
		}
	}
}
