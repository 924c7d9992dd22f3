/*
 * Holds one device setting as a name and a string value, plus a data type, read-only flag,
 * help-file name and edit type that are only stored and returned.
 */
package com.calrivik.loggerlink;

public class DeviceSetting {
	
	// Data Members
	private String name;
	private String value;
	private byte dataType;
	private boolean readOnly;
	private String helpFile;
	private int editType;
	
	// Constructor(s)
	public DeviceSetting(String name, String value) {
		// New settings start read-only, with data type 1, edit type 0 and an empty help-file name;
		// callers change these through the setters.
		this.name = name;
		this.value = value;
		dataType = 1;
		readOnly = true;
		helpFile = "";
		editType = 0;
	}
	
	//Methods to get/set the name
	public String GetName(){
		return name;
	}
	
	public void SetName(String input){
		name = input;
	}
	
	//Methods to get/set the value
	public String GetValue(){
		return value;
	}

	public void SetValue(String input){
		value = input;
	}
	
	public String GetHelpFile(){
		return helpFile;
	}
	
	public void SetHelpFile(String input){
		helpFile = input;
	}
	
	public byte GetDataType(){
		return dataType;
	}
	
	public void SetDataType(byte input){
		dataType = input;
	}
	
	public boolean GetReadOnly(){
		return readOnly;
	}
	
	public void SetReadOnly(boolean input){
		readOnly = input;
	}
	
	public int GetEditType(){
		return editType;
	}
	
	public void SetEditType(int editType){
		this.editType = editType;
	}
}
