package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.pakbus.FileInfo;

/**
 * Class for holding information about a file on a device drive.
 */
public class DriveFileInfo implements Parcelable
{
	private String name;
	private String lastUpdateTime;
	private boolean selected;
	private boolean runOptions[] = new boolean[4];
	private long size;
	private String driveName;

	//Creator
	public static final Parcelable.Creator<DriveFileInfo> CREATOR = new Parcelable.Creator<DriveFileInfo>() 
	{
		public DriveFileInfo createFromParcel(Parcel in) 
		{
		    return new DriveFileInfo(in);
		}
		public DriveFileInfo[] newArray(int size) 
		{
		    return new DriveFileInfo[size];
		}
	};
		
	//For parcel
	private DriveFileInfo(Parcel in) {
		name = in.readString();
		lastUpdateTime = in.readString();
		size = in.readLong();
		driveName = in.readString();
		in.readBooleanArray(runOptions);
	}
	
	/**
	 * Constructor
	 *
	 * @param fileInfo the file information, may be null
	 * @param drive the name of the drive the file is on
	 */
	public DriveFileInfo(FileInfo fileInfo, String drive)
	{
		driveName = drive;
		
		selected = false;
		if (fileInfo != null)
		{
			lastUpdateTime = fileInfo.get_last_update_time();
			name = fileInfo.get_name();
			runOptions[0] = fileInfo.get_paused();
			runOptions[1] = fileInfo.get_read_only();
			runOptions[2] = fileInfo.get_run_on_power_up();
			runOptions[3] = fileInfo.get_running_now();
			size = fileInfo.get_size();
		}
	}
	
	/**
	 * Get the name of this file
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this file
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the time of the last update
	 *
	 * @return the time
	 */
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * Set the time of the last update
	 *
	 * @param lastUpdateTime the lastUpdateTime to set
	 */
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	/**
	 * Get whether the file is selected or not
	 *
	 * @return the selected
	 */
	public boolean getSelected() {
		return selected;
	}
	
	/**
	 * Set the selected
	 *
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Get whether this file is paused or not
	 *
	 * @return paused true if yes, false if no
	 */
	public boolean getPaused() {
		return runOptions[0];
	}
	
	/**
	 * Set whether this file is paused
	 *
	 * @param paused true if yes, false if no
	 */
	public void setPaused(boolean paused) {
		this.runOptions[0] = paused;
	}

	/**
	 * Get whether this file is read only or not
	 *
	 * @return readOnly true if yes, false if no
	 */
	public boolean getReadOnly() {
		return runOptions[1];
	}
	
	/**
	 * Set whether this file is read only
	 *
	 * @param readOnly true if yes, false if no
	 */
	public void setReadOnly(boolean readOnly) {
		this.runOptions[1] = readOnly;
	}
	
	/**
	 * Get whether this file is a run on power up file
	 *
	 * @return runOnPowerUp true if yes, false if no
	 */
	public boolean getRunOnPowerUp() {
		return runOptions[2];
	}
	
	/**
	 * Set whether this file is a run on power up file
	 *
	 * @param runOnPowerUp true if yes, false if no
	 */
	public void setRunOnPowerUp(boolean runOnPowerUp) {
		this.runOptions[2] = runOnPowerUp;
	}
	
	/**
	 * Get whether this file is a run now file
	 *
	 * @return runNow true if yes, false if no
	 */
	public boolean getRunNow() {
		return runOptions[3];
	}
	
	/**
	 * Set whether this file is a run now file
	 *
	 * @param runNow true if yes, false if no
	 */
	public void setRunNow(boolean runNow) {
		this.runOptions[3] = runNow;
	}

	/**
	 * Get the size
	 *
	 * @return size
	 */
	public long getSize() {
		return size;
	}
	
	/**
	 * Set the size
	 *
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Get the name of the drive the file is on
	 *
	 * @return driveName
	 */
	public String getDriveName() {
		return driveName;
	}
	
	/**
	 * Set the name of the drive the file is on
	 *
	 * @param driveName the drive name to set
	 */
	public void setDriveName(String driveName) {
		this.driveName = driveName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(lastUpdateTime);
		out.writeLong(size);
		out.writeString(driveName);
		out.writeBooleanArray(runOptions);
	}


}
