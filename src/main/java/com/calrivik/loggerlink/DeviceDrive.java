/*
 * Holds one storage drive's name, free space and file list, and keeps a running file count and
 * byte total as files are added. It passes between Android components as a Parcelable.
 * writeToParcel and the private constructor must handle the fields in the same order. The list is
 * written as a count followed by that many DriveFileInfo items.
 */
package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.pakbus.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceDrive implements Parcelable
{
	private String driveName;
	private int numFiles;
	private long bytesUsed;
	private long bytesFree;
	
	public List<DriveFileInfo> fileList = new ArrayList<DriveFileInfo>();

	/*
	 * Parcelling part
	 */
	@SuppressWarnings("deprecation")
	private DeviceDrive(Parcel in)
	{
		fileList.clear();
		driveName = in.readString();
		numFiles = in.readInt();
		bytesUsed = in.readLong();
		bytesFree = in.readLong();
		int size = in.readInt();
		for(int i = 0; i < size; ++i)
		{
			// Each item is rebuilt through DriveFileInfo's own Parcelable support, using its class
			// loader.
			DriveFileInfo item = in.readParcelable(DriveFileInfo.class.getClassLoader());
			fileList.add(item);
		}
	}
	
	// Put in the fields in the same order
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(driveName);
		dest.writeInt(numFiles);
		dest.writeLong(bytesUsed);
		dest.writeLong(bytesFree);
		int size = fileList.size();
		dest.writeInt(size);
		for(int i = 0; i < size; ++i)
			dest.writeParcelable(fileList.get(i), 0);
	}
	
	// This is a mandatory piece in the Parcelable interface
	public static final Parcelable.Creator<DeviceDrive> CREATOR = new Parcelable.Creator<DeviceDrive>()
	{
		public DeviceDrive createFromParcel(Parcel in)
		{
			return new DeviceDrive(in);
		}
		
		public DeviceDrive[] newArray(int size)
		{
			return new DeviceDrive[size];
		}
	};
	
	// Another mandatory piece in the Parcelable interface
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * A new drive starts with no files; bytesUsed grows only through addDriveFile, so getDriveSize
	 * is free space plus the sizes of the files added so far.
	 */
	public DeviceDrive(String name, long bytesFree)
	{
		driveName = name;
		numFiles = 0;
		this.bytesFree = bytesFree;
		bytesUsed = 0;
	}
	
	public void addFile(FileInfo fi)
	{
		// The drive name is passed to each wrapped file, so every entry records which drive it
		// came from.
		DriveFileInfo dfi = new DriveFileInfo(fi, driveName);
		addDriveFile(dfi);
	}
	
	public void addDriveFile(DriveFileInfo dfi)
	{
		fileList.add(dfi);
		numFiles++;
		bytesUsed += dfi.getSize();
	}
	
	/**
	 * Any index at or past the end returns null; a negative index throws.
	 */
	public DriveFileInfo getFileInfo(int index)
	{
		if(index < fileList.size())
			return fileList.get(index);
		
		return null;
	}
	
	public void clearFileList()
	{
		fileList.clear();
		numFiles = 0;
		bytesUsed = 0;
	}

	public String getName()
	{
		return driveName;
	}
	
	public int getNumFiles()
	{
		// The count comes from the list itself rather than from numFiles.
		return fileList.size();
	}
	
	public long getDriveSize()
	{
		return bytesFree + bytesUsed;
	}
	
	public long getBytesFree()
	{
		return bytesFree;
	}
}
