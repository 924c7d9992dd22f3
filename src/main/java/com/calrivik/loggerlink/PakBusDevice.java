/*
 * Serializable record of one device found over PakBus: its PakBus and neighbour addresses, model,
 * name and whether a security code is required.
 */
package com.calrivik.loggerlink;

import com.calrivik.pakbus.DevconfigDeviceDesc;

import java.io.Serializable;

public class PakBusDevice implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private short pakbusAddress;
	private short neighborAddress;
	private String model = "";
	private int devconfigDeviceType;
	private DeviceSupport.DeviceType deviceType;
	private String name = null;
	private boolean securityRequired = false;
	
	void setPakbusAddress(short address)
	{
		pakbusAddress = address;
	}
	
	short getPakbusAddress()
	{
		return pakbusAddress;
	}
	
	void setNeighborAddress(short address)
	{
		neighborAddress = address;
	}
	
	short getNeighborAddress()
	{
		return neighborAddress;
	}
	
	public String getModel()
	{
		return model;
	}
	
	void setModel(String model)
	{
		this.model = model;
		// Both type fields are derived from the model here and have no setters, so they stay 0 and
		// null until setModel runs. The model maps to a devconfig type, which maps to the device
		// type.
		devconfigDeviceType = DevconfigDeviceDesc.device_type_for_model(model);
		deviceType = DeviceSupport.DevConfigTypeToDeviceType(devconfigDeviceType);
	}
	
	public int getDevconfigDevicetype()
	{
		return devconfigDeviceType;
	}
	
	public DeviceSupport.DeviceType getDeviceType()
	{
		return deviceType;
	}	
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public boolean getSecurityRequired()
	{
		return securityRequired;
	}
	
	public void setSecurityRequired(boolean required)
	{
		securityRequired = required;
	}
	
}
