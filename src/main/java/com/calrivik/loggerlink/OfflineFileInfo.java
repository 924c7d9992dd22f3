/*
 * Snapshots one file or directory when constructed: absolute path, bare name, display name,
 * directory flag, total size, file count and modification time. A selection flag is the only field
 * changed after construction. For a directory, the size and file count come from walking its whole
 * subtree, once for each. Instances are Serializable so the browser can store them in its saved
 * state, and compareTo orders directories before files, then by upper-cased name.
 */
package com.calrivik.loggerlink;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OfflineFileInfo implements Serializable, Comparable<OfflineFileInfo> {

	private static final long serialVersionUID = 1L;
	
	private String absolutePath;
	private String name; //ex) CR1000.CSI.Program.CR2
	private String nameToDisplay; //ex) ./Simulator/CR1000.CSI.Program.CR2
	private boolean isDirectory;
	private long size;
	/**
	 * Count of regular files anywhere below a directory; 0 for a plain file.
	 */
	private long numFiles;
	private boolean selected;
	private Date lastModified;
	/**
	 * Pattern for getLastModified: month, day, two-digit year and a 12-hour time with an AM/PM
	 * marker.
	 */
	public static final String DATE_FORMAT = "M/dd/yy hh:mm:ss a";
	
	public OfflineFileInfo(String absolutePath) {
		File file = new File(absolutePath);
		this.absolutePath = file.getAbsolutePath();
		this.name = file.getName(); //without absolute or relative path
		this.nameToDisplay = this.name;
		this.isDirectory = file.isDirectory();
		// File.lastModified returns 0 for a missing file, which becomes the epoch.
		this.lastModified = new Date(file.lastModified());
		
		if (file.isDirectory()) {
			this.size = dirSize(file);
		} else {
			this.size = file.length();
		}
		
		//get the number of files for this directory, 0 for a file
		this.numFiles = file.isDirectory() ? dirNumFiles(file) : 0;
		
		this.selected = false;
	}
	

	/**
	 * Keeps every scanned value and replaces only the display name, for example with a path
	 * relative to the listing directory.
	 */
	public OfflineFileInfo(String absolutePath, String nameToDisplay) {
		this(absolutePath);
		this.nameToDisplay = nameToDisplay;
	}
	
	public String getAbsolutePath() {
		return absolutePath;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNameToDisplay() {
		return nameToDisplay;
	}
	
	public long getSize() {
		return size;
	}
	
	public boolean getSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public long getNumFiles() {
		return numFiles;
	}
	
	public String getLastModified() {
		// Formats using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(lastModified);
	}
	
	private long dirSize(File dir) {
		long result = 0;
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			// Adds up the file lengths in the whole subtree; a directory contributes only its
			// contents, not an entry size of its own.
			for (int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if (fileList[i].isDirectory()) {
					result += dirSize(fileList[i]);
				} else {
					result += fileList[i].length();

				}
			}
			return result;
		}
		return result;
	}
	
	private long dirNumFiles(File dir) {
		long result = 0;
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if (fileList[i].isDirectory()) {
					result += dirNumFiles(fileList[i]);
				} else {
					result += 1;
				}
			}
			return result;
		}
		return result;
	}

	@Override
	public int compareTo(OfflineFileInfo another) {
		// Example: folders "b" and "A" sort as A then b, because names are compared upper-cased,
		// and any folder comes before any file.
		if (isDirectory && another.isDirectory()) {
			return name.toUpperCase().compareTo(another.getName().toUpperCase());
		} else if (isDirectory && !another.isDirectory()) {
			//directories before files
			return -1;
		} else if (!isDirectory && another.isDirectory()) {
			//directories before files
			return 1;
		} else {
			return name.toUpperCase().compareTo(another.getName().toUpperCase());
		}
	}
}
