/*
 * Binds each DriveFileInfo to a file_layout row. The row shows the name without anything up to its
 * first colon on a checkbox, a run-state label, a reformatted date, a scaled size and any compile
 * result text from the Station's datalogger. Selection state lives in the DriveFileInfo objects.
 * Toggling the checkbox, or tapping the date or size text, writes to that state and then
 * invalidates the activity's options menu. Every bound checkbox is kept in checkBoxes so a date or
 * size tap can find the checkbox showing the same name and update it without its listener writing
 * back.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calrivik.pakbus.Datalogger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

// *****************************************************************
// This class maps values from a list collection to our list view
// *****************************************************************

public class FileInfoAdapter extends ArrayAdapter<DriveFileInfo> {

	private final Activity myActivity;
	private final List<DriveFileInfo> fileList;
    /**
     * Sentinel tag value: while a checkbox carries it, the checkbox's change listener returns
     * without touching the file list.
     */
    final int IGNORE_EVENT_TAG = 9999; // Meaningless value for setting tag to - no OnCheckListener associated with this tag

    /**
     * Holds each distinct checkbox view that getView has bound; a recycled checkbox is added once
     * but keeps getting new text and tags, so lookups by text see what it currently shows.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
 
	public FileInfoAdapter(Activity context, List<DriveFileInfo> files) {
		super(context, R.layout.file_layout, files);
		
		myActivity = context;
		fileList = files;
	}
	
	@Override
	  public View getView(int position, View view, ViewGroup parent) {

		Boolean selected = false;
		
       LayoutInflater inflater = myActivity.getLayoutInflater();
       
       DriveFileInfo file = fileList.get(position);

       // Stays null unless the file is marked run-now and the datalogger has compile text, and
       // null hides the compile results view at the end.
       String compileResult = null;
	  
	 	// Reuse views if not null
       if (view == null) 
    	   view = inflater.inflate(R.layout.file_layout, null, true);	
       
       if (file != null) {
    	   
    	   // Get file name w/o path
    	   String fileName = file.getName();
           // Example: "CPU:test.cr1" has a colon at index 3, so the row shows "test.cr1"; a name
           // with no colon is shown whole.
           int posOfColon = fileName.indexOf(":");
           
           String displayName = fileName;
           if (posOfColon > -1)
        	   displayName = fileName.substring(posOfColon+1);
    	   
   
           
 	       // Set the checkbox text and state to the file name and selection state
	      CheckBox cb_filename = (CheckBox) view.findViewById(R.id.cb_filename);
	      // The contains check keeps a recycled checkbox from being added again each time its row
	      // is rebound.
	      if (!checkBoxes.contains(cb_filename))
		      checkBoxes.add(cb_filename);
	      
	      cb_filename.setText(displayName);
	      // The tag holds this row's position and is read when an event fires, so a recycled
	      // checkbox always points at the row it is currently bound to.
	      cb_filename.setTag(position);
	      // Any listener from a previous binding is still attached here, but the tag already holds
	      // this position and the value is this row's own selection, so that listener writes back
	      // the same value.
	      cb_filename.setChecked(file.getSelected());
	      
	      cb_filename.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	      {
	    	  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	    	  {
	    		 // The date and size click handlers set this sentinel while they update the
	    		 // checkbox, so those programmatic changes end here.
	    		 int index = (Integer)buttonView.getTag();
	    		 
	    		 if (index == IGNORE_EVENT_TAG) // ignore these events, only interested in user events not programmatic
	    			 return;
	    		
	    		 DriveFileInfo curFile = fileList.get(index);
	    		 curFile.setSelected(isChecked);
	    		 
	    		 // Rebuilds the options menu so items that depend on the current selection are
	    		 // refreshed.
	    		 myActivity.invalidateOptionsMenu();
	    	  }
	      });
	      

	      // Also show if the file is a program
	      TextView tv_runoption = (TextView) view.findViewById(R.id.tv_runoption);
	      tv_runoption.setTag(position);
	      
	      String prg = "";
	      
	      if (file.getRunNow()) {
	    	  
			  Datalogger dl = Station.getInstance().datalogger;
			  if (dl != null) {
				  
				    // The compile result text is shown on this row with the file's full name
				    // (colon prefix included) cut out. Only the first match is removed: "CPU:a.cr1
				    // compiled OK" becomes " compiled OK".
				    compileResult = dl.get_compile_result();
				  
				    int pos = -1;
					if (compileResult != null) // null if this is the first time the details have been loaded
						pos = compileResult.indexOf(fileName, 0);
					
					if (pos >= 0)
						compileResult = compileResult.substring(0,pos) + compileResult.substring(pos+fileName.length());
			   }
				    
		      // A compile state of 3 selects the paused labels; with no datalogger the running
		      // labels are used.
		      boolean paused = dl != null && dl.get_compile_state() == 3;
				    
		      if (paused) {
		    	  
		    	  if (file.getRunOnPowerUp())
			    	prg = myActivity.getString(R.string.paused_runonstart);
			      else
			        prg = myActivity.getString(R.string.paused_runoption);
		      }
		      else
		      {
		    	  if (file.getRunOnPowerUp())
		    		 prg = myActivity.getString(R.string.run_always);
		    	  else
		    		 prg = myActivity.getString(R.string.running);
		      }
	      }
		  else {
		    	  if (file.getRunOnPowerUp())
			    	 prg = myActivity.getString(R.string.runs_on_powerup);
		    	  else
		    		 prg = "";
		  }
		  		      
	      // An empty label hides the run option view so the row takes no space for it.
	      if (prg == null || prg == "") {
	    	  tv_runoption.setVisibility(View.GONE);
	      }
	      else {
		      tv_runoption.setText(prg);
		      tv_runoption.setVisibility(View.VISIBLE);
	      }
              

	      
	      TextView tv_date = (TextView) view.findViewById(R.id.tv_filedate);
	      tv_date.setTag(position);
	      
	      
	      String date_value = file.getLastUpdateTime();
	      
		  try {
		    // Dates are expected as "yyyy-MM-dd HH:mm:ss" and are reshown in the device's short
		    // date and medium time format; text that does not parse is shown unchanged by the
		    // catch.
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

			Date timestamp = sdf.parse(date_value);
			
	        if ( tv_date != null)
	        	tv_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM).format(timestamp));
			 
		  } catch (ParseException e) {
				tv_date.setText(date_value);
		  }
	       
		  // Tapping the date toggles the file selection as well
		  tv_date.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View arg0) {
		            // change the checked state of the file but also need to do this
		            // for the associated checkbox
		            int index = (Integer) arg0.getTag();
		            
		            DriveFileInfo curFile = fileList.get(index);
		            // Flips the stored selection; the matching checkbox is then set to the new
		            // value.
		            curFile.setSelected(!curFile.getSelected());
		            
		            String filename = curFile.getName();
		            int pos = filename.indexOf(":");
		            
		            if (pos > -1)
		            	filename = filename.substring(pos+1);
		            
		            CheckBox checkbox = null;
		            Iterator<CheckBox> iter = checkBoxes.iterator();
		            
		            while (iter.hasNext()) {
		            	checkbox = iter.next();
		            	// Matches on the checkbox's current text against the display name, so
		            	// every bound checkbox showing that name is updated.
		            	if (String.valueOf(checkbox.getText()).equals(filename)) {
			                int checkboxIndex = (Integer) arg0.getTag();
		            		// The sentinel tag makes the checkbox listener return, so setChecked
		            		// does not flip the selection a second time; the tapped view's
		            		// position is then restored as the tag.
		            		checkbox.setTag(IGNORE_EVENT_TAG); // don't call the listener
		            		checkbox.setChecked(curFile.getSelected());		            		
		            		checkbox.setTag(checkboxIndex);
		            	}
		            }

		    		 myActivity.invalidateOptionsMenu();
				}
			  
			});	  
		  
	    	DecimalFormat df2 = new DecimalFormat("0.00");
	    	
	        TextView tv_filesize = (TextView) view.findViewById(R.id.tv_filesize);
	        tv_filesize.setTag(position);
	        
			// Same toggle as the date text, so tapping the size also selects or deselects the
			// file.
			tv_filesize.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View arg0) {
			            // change the checked state of the file but also need to do this
			            // for the associated checkbox
			            int index = (Integer) arg0.getTag();
			            
			            DriveFileInfo curFile = fileList.get(index);
			            curFile.setSelected(!curFile.getSelected());
			            
			            String filename = curFile.getName();
			            int pos = filename.indexOf(":");
			            
			            if (pos > -1)
			            	filename = filename.substring(pos+1);
			            
			            CheckBox checkbox = null;
			            Iterator<CheckBox> iter = checkBoxes.iterator();
			            
			            while (iter.hasNext()) {
			            	checkbox = iter.next();
			            	if (String.valueOf(checkbox.getText()).equals(filename)) {
			            		int checkboxIndex = (Integer) arg0.getTag();
			            		checkbox.setTag(IGNORE_EVENT_TAG); // don't call the listener
			            		checkbox.setChecked(curFile.getSelected());		            		
			            		checkbox.setTag(checkboxIndex);
			            	}
			            }

			    		 myActivity.invalidateOptionsMenu();
					}
				  
				});	  
			
			// Sizes scale by powers of 1000 with strict comparisons: 2,500,000 shows "2.50 MB",
			// while exactly 1000 stays "1000.00 bytes".
			float sz = (float)file.getSize();
			String units = " bytes";

			if (sz > 1000000000) { // gigabytes
				sz = sz / 1000000000;
				units = " GB";
			}
			else if (sz > 1000000) { // megabytes
				sz = sz / 1000000;
				units = " MB";
			} 
			else if (sz > 1000) {
				sz = sz / 1000;
				units = " KB";
			}
			
	        tv_filesize.setText(df2.format(sz)+units);
	        
	        TextView tv_compile_results = (TextView) view.findViewById(R.id.tv_compile_results);
	        
	        // The compile result is shown only when stripping left non-empty text; otherwise the
	        // view is hidden for this row.
	        if (compileResult != null && compileResult != "") {
	        	tv_compile_results.setText(compileResult);
	        	tv_compile_results.setVisibility(View.VISIBLE);
	        }
	        else {
	        	tv_compile_results.setVisibility(View.GONE);
	        }		

       }
	
      return view;
	}
}
