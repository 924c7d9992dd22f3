/*
 * Wraps one device configuration setting and, optionally, one of its components, and exposes them
 * to the settings screens as a name, type code, display value, help text and flags. When no
 * component is given, the setting's first component is used if it has one. Otherwise the methods
 * fall back to the setting itself or its descriptor. getDataValue formats the value according to
 * the component's type code and the setting's repeat count. The modified flag is only stored here
 * and starts false.
 */
package com.calrivik.loggerlink;

import com.calrivik.pakbus.DevconfigCompBase;
import com.calrivik.pakbus.DevconfigCompDescBase;
import com.calrivik.pakbus.DevconfigSetting;

public class SettingValue
{
	private DevconfigSetting setting;
	private DevconfigCompBase component;
    private boolean modified;
	
    
    // M: Getters and Setters
    public boolean getModified()
	{
		return modified;
	}
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

    public SettingValue(DevconfigSetting setting, DevconfigCompBase comp)
	{
		this.setting = setting;
		// Defaults to the first component when there is one; with no components the field stays
		// null.
		if(comp == null && setting.components.size() > 0)
			this.component = this.setting.components.get(0);
		else
			this.component = comp;
		this.modified = false;
	}

    /**
     * Returns the type code of the component, else of the first component descriptor, else -1 when
     * the setting describes no components.
     */
    public short getDataType()
	{
		short compType;

		if(component != null)
			compType = component.desc.component_type;
		else if(setting.desc.components.size() > 0)
			compType = setting.desc.components.get(0).component_type;
		else
			compType = -1;
		
		return compType;
	}
    
    public String getDataValue()
    {
    	String value = "";

    	try{
	    	if(component != null)
	    		switch (component.desc.component_type)
	    		{
	    			case 1:
	    			case 2:
	    			case 3:
	    			case 4:
	    			case 5:
	    			case 6:
	    			case 8:
	    			case 9:
	    				{
	    					// A setting with a repeat count of 1 shows the component's own value.
	    					// Otherwise the whole setting is written out.
	    					if(setting.get_repeat_count() == 1)
	    						value = component.get_value_str();
	    					else
	    						value = setting.write_string(true);
	    				}	    				
	    				break;
	    			case 7:
	    			case 15:
	    				{
	    					value =  (component.get_value_bool()) ? "true" : "false";
		    			}
	    				break;
	    			case 10:
	    			case 11:
	    			case 12:
	    			case 14:
	    			case 17:
	    			case 18:
	    				value = component.output(true);
	    				break;
	    			case 16:
	    			case 19:
	    				if(setting.get_repeat_count() == 1)
    						value = component.get_value_str();
    					else{	    		
	    				value = "";
	    				// Joins the output of every component with newlines and adds none after
	    				// the last, so three components give "a\nb\nc".
	    				for (int z=0;z<setting.components.size();z++){
	    					value = value + setting.components.get(z).output(true);
	    					if(z<setting.components.size()-1)
	    						value = value + "\n";
	    				}
    					}
	    				break;
	    			case 13:
	    				if(setting.get_repeat_count() == 1)
    						value = component.get_value_str();
    					else{	
    						value = setting.write_string(true);
    					}
	    				break;
	    		}
	    	else	    	
	    		value = setting.write_string(true);
    	}
    	catch(Exception e)
    	{
    		// Any failure while formatting is logged and shown as an empty string instead of being
    		// thrown.
    		Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
    		return "";
    	}
		return value;
    }

	public String getName(){
		if (component != null){
			// A repeated setting always shows the setting's own name, even when a component is
			// selected.
			if(setting.get_repeat_count() == 1)
				return component.get_name();
		}
		return setting.get_name();
	}

	/**
	 * Returns false when there is no component or when reading the value throws.
	 */
	public boolean getBoolValue() {
		if(component != null)
			try 
			{
				return component.get_value_bool();
				
			} 
			catch (Exception e) 
			{
				return false;
			}
		else
			return false;
	}

	public String getHelpDesciption() {
    	if(component != null)
    		return component.desc.description;
    	else if(setting.desc.components.size() > 0)
    		return setting.desc.components.get(0).description;
    	else
    		return "";
	}

	/**
	 * When the field is null, falls back to the setting's current first component, which may have
	 * been added after construction.
	 */
	public DevconfigCompBase getComponent() {
		if(component != null)
			return component;
		if(setting.components.size() > 0)
			return setting.components.get(0);
		return null;
	}

	/**
	 * This also changes the setting: null clears all its components, and anything else is
	 * appended, so repeated calls add several components.
	 */
	public void setComponent(DevconfigCompBase component) {
		this.component = component;
		if(component == null)
			this.setting.components.clear();
		else
			this.setting.components.add(component);
	}

	public boolean getReadOnly() 
	{
		return setting.read_only;
	}

	public DevconfigSetting getSetting() {
		return setting;
	}
	
	public boolean isDisruptive(){
		return setting.desc.disruptive;
	}

	/**
	 * Get a setting component descriptor by index.
	 */
	public DevconfigCompDescBase getDescription(int index) 
	{
		return this.setting.desc.components.get(index);
	}
	
	public int getRepeatCount()
	{
		return this.setting.get_repeat_count();
	}

	public int getNumDescriptions() {
		return setting.desc.components.size();
	}

	public boolean get_description_is_file(){
		if(component != null)
			return component.get_desc_text_is_file();
			
		// Without a component this reads the first descriptor, so the setting must describe at
		// least one.
		return getDescription(0).description_is_file;
	}
}
