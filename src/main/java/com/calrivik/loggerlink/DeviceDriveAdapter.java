/*
 * Fills one list row per drive with its name, a file count, a usage bar and a "free of total"
 * line. A row is reused when the list passes in an old view. Each widget is updated only if the
 * layout contains it. Sizes use decimal units, so 1 GB here is 1,000,000,000 bytes.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class DeviceDriveAdapter extends ArrayAdapter<DeviceDrive>
{
    private final Activity myActivity;
    private final List<DeviceDrive> driveList;

    public DeviceDriveAdapter(Activity activity, List<DeviceDrive> drive_list)
    {
        super(activity, R.layout.device_layout, drive_list);
        myActivity = activity;
        driveList = drive_list;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
    	DeviceDrive drive = driveList.get(position);
    	View rowView;
        LayoutInflater inflater = myActivity.getLayoutInflater();
        
        // Reusing a recycled row avoids inflating a new layout for every scroll position.
        if (view != null)
        	rowView = view;
        else
        	rowView = inflater.inflate(R.layout.device_layout, null, true);
        
        TextView deviceName = (TextView) rowView.findViewById(R.id.tv_device_name);
        if(deviceName != null)
        	deviceName.setText(drive.getName());
        
        TextView driveFileCount = (TextView) rowView.findViewById(R.id.tv_num_files);
        if(driveFileCount != null)
        {
        	// Zero and any count above one both take the plural, for example "0 Files".
        	if(drive.getNumFiles() != 1)
        		driveFileCount.setText(drive.getNumFiles() + " Files");
        	else
        		driveFileCount.setText("1 File");
        }
        
        ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.pb_bytes_free);
        if(pb != null)
        {
        	double freeSize = drive.getBytesFree();
        	double driveSize = drive.getDriveSize();
        	
        	// The percentage used is 100 minus the free share, rounded: with 250 bytes free of
        	// 1000, the bar shows 100 - 25 = 75.
        	int percentageUsed = Math.round(100.0f - (float)(freeSize / driveSize) * 100.0f);
        	
        	// Fill in a bit of the progress bar if there are files but the usage rounds to 0%.
        	if((percentageUsed == 0) && (drive.getNumFiles() > 0))
        		pb.setProgress(1);
        	else
        		pb.setProgress(percentageUsed);
        }
        
        TextView freeSpaceText = (TextView) rowView.findViewById(R.id.tv_bytes_free);
        if(freeSpaceText != null)
        {
        	double driveSize = drive.getDriveSize();
        	double freeSize = drive.getBytesFree();
        	
        	// The "0.00" pattern always prints two decimals and at least one integer digit.
        	DecimalFormat df = new DecimalFormat("0.00");
        	
        	String driveSizeName, freeSizeName;
        	double driveSizeFormatted, freeSizeFormatted;
        	
        	// Each threshold is strictly greater-than. Exactly 1,000,000 bytes therefore falls
        	// through to KB and shows "1000.00 KB", while 1,500,000,000 shows "1.50 GB".
        	if(driveSize > 1000000000)
        	{
        		driveSizeFormatted = driveSize / 1000000000;
        		driveSizeName = " GB";
        	}
        	else if(driveSize > 1000000)
        	{
        		driveSizeFormatted = driveSize / 1000000;
        		driveSizeName = " MB";
        	}
        	else
        	{
        		driveSizeFormatted = driveSize / 1000;
        		driveSizeName = " KB";
        	}
        	
        	// Free space picks its unit on its own, so the two halves can differ, as in "500.00 MB
        	// free of 2.00 GB".
        	if(freeSize > 1000000000)
        	{
        		freeSizeFormatted = freeSize / 1000000000;
        		freeSizeName = " GB";
        	}
        	else if(freeSize > 1000000)
        	{
        		freeSizeFormatted = freeSize / 1000000;
        		freeSizeName = " MB";
        	}
        	else
        	{
        		freeSizeFormatted = freeSize / 1000;
        		freeSizeName = " KB";
        	}
       		
        	freeSpaceText.setText(df.format(freeSizeFormatted) + freeSizeName + " free of " + df.format(driveSizeFormatted) + driveSizeName);
        }
        
    	return rowView;
    }
}
