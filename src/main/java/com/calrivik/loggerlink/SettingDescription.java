/*
 * Holds the display fields copied from one component descriptor: name, type code, format prefix
 * and postfix, help text and default value. It is Parcelable so activities can pass it between
 * each other as settingDesc_N intent extras.
 */
package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.pakbus.DevconfigCompDescBase;

public class SettingDescription implements Parcelable{
	private String name;
	private short compType;
	private String formatPostfix;
	private String formatPrefix;
	private String helpInfo;
	private String defaultValue;
	
    public SettingDescription(DevconfigCompDescBase desc) 
    {
		name = desc.name;
		compType = desc.component_type;
		formatPostfix = desc.format_postfix;
		formatPrefix = desc.format_prefix;
		helpInfo = desc.description;
		defaultValue = desc.default_value;
	}
    
	public String getName() {
		return name;
	}
	
	public short getCompType() {
		return compType;
	}
	
	public String getHelpInfo() {
		return helpInfo;
	}

	public String getPostfix() {
		return formatPostfix;
	}

	public String getPrefix() {
		return formatPrefix;
	}
	
	public String getDefaultValue(){
		return defaultValue;
	}
	
	public void setDefaultValue(String value){
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
	 * the other would shift every value into the wrong field.
	 */
	private SettingDescription(Parcel source){
		name = source.readString();
		// The short type code is written as an int and narrowed back here.
		compType = (short)source.readInt();
		formatPostfix = source.readString();
		formatPrefix = source.readString();
		helpInfo = source.readString();
		defaultValue = source.readString();
	}

	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		 dest.writeString(name);
		 dest.writeInt(compType);
		 dest.writeString(formatPostfix);
		 dest.writeString(formatPrefix);
		 dest.writeString(helpInfo);
		 dest.writeString(defaultValue);
	}

	/**
	 * The framework uses this to rebuild an instance whenever getParcelable reads a settingDesc_N
	 * extra.
	 */
	public static final Creator<SettingDescription> CREATOR = new Creator<SettingDescription>() {
		
		@Override
		public SettingDescription[] newArray(int size) {
			return new SettingDescription[size];
		}

		@Override
		public SettingDescription createFromParcel(Parcel source) {
			return new SettingDescription(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
