/*
 * Shows one data file full screen in a CsiGridView. The file is named by the "filename" and
 * "filepath" intent extras, and the grid is added to the spreadsheet layout. Screen size sets rows
 * per page; this is pushed into the grid on creation, on configuration change and on window focus
 * change. The options menu gives info, graph, graph setup and share. It adds Save for files whose
 * path contains "Temp" and Delete for all others. Save moves the file into the station's Data
 * folder after confirming any overwrite; Delete removes it and finishes with RESULT_OK.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FileViewerActivity extends LoggerLinkActivity {

	public static final int OFFLINE_GRAPH_SETUP = 1;
	
	protected ProgressDialog indexingDialog;
	
	private String file_name;
	private String file_path;
	private OfflineGraphActivity graphView;
	private VerticalSeekBar verticalSeekBar = null;
	
	/**
	 * Pixel height per grid row, used to derive rows per page: a 1920-pixel-high screen gives
	 * 1920/24 = 80 rows.
	 */
	private int ROW_HEIGHT = 24;
	private int NUM_ROWS = 0;
	private int rowsPerPage = 0;
	private int scrollMargin = 0;
	
	private boolean tempFile = false;

	CsiGridView gridView;

	/**
	 * Menu item ids, shared by onCreateOptionsMenu when adding items and onOptionsItemSelected
	 * when dispatching them.
	 */
	final int GRAPH = 1;
	final int SHARE = 2;
	final int DELETE = 3;
	final int SAVE = 4;
	final int INFO = 5;
	final int GRAPH_SETUP = 6;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
              
        ActionBar actionBar = getActionBar();
        
        // on newer devices this allows the user to return to the files downloaded list
        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);

        // Remove notifications bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The grid is built in code and added to the layout's linearLayout only after
        // setContentView, because findViewById needs the inflated layout.
        gridView = new CsiGridView(this);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); 
      
        setContentView(R.layout.spreadsheet);
        
        // The grid is given the layout's seek bar so it can drive vertical scrolling itself.
        gridView.verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        
        LinearLayout prevView = (LinearLayout)findViewById(R.id.linearLayout);
        prevView.addView(gridView);

      // Dimensions are pushed into the grid before openFile, so it knows the rows per page when
      // the file loads.
      setGridViewDimensions();

        indexingDialog = null;
        
        Intent intent = getIntent();
        
        file_name = intent.getStringExtra("filename");
        file_path = intent.getStringExtra("filepath");
       
        // When files cannot be read, nothing is opened and no alert is shown, leaving an empty
        // grid.
        if (FileHelper.canReadFiles()) {
           
           // A file the grid cannot open gives a non-cancelable alert whose only button finishes
           // the activity.
           if (!gridView.openFile(file_name, file_path)) {
		    	  
    		  AlertDialog alert = new AlertDialog.Builder(this).create();
    		  
    		  alert.setTitle(getString(R.string.view_file));
    		  alert.setMessage(getString(R.string.file_not_supported));
    		  alert.setCancelable(false);
    		  alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		
    			   public void onClick(DialogInterface dialog, int which) {
    			      finish();
    			   }
    			});
    		  alert.show();
    	  }   	
		}
       
        if (actionBar != null)
            actionBar.setTitle(file_name);
        
        // Chooses Save or Delete in the options menu: a path containing "Temp" gets Save, any
        // other path gets Delete.
        tempFile = file_path.contains("Temp");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// The base class handles its own items first; the local ids are checked only when it
    	// declines.
    	if (!super.onOptionsItemSelected(item)){
    	      switch (item.getItemId()) {
    	    	case android.R.id.home:
    	    	     onBackPressed();
    	    	     return true;   	   
    	  		case GRAPH: {
        			showGraph(false);
        			return true;
        		}
    	  		case GRAPH_SETUP: {
        			showGraph(true);
        			return true;
        		}
        		case SHARE: {
        			shareFile();
        			return true;
        		}
        		case SAVE: {
        			ConfirmSave();
        			return true;
        		}
        		case INFO : {
        			showInfo();
        			return true;
        		}
        		case DELETE : {
        		 	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	    	
        	    	alert.setTitle(getString(R.string.confirm_delete_title));
        	    	alert.setMessage(getString(R.string.confirm_delete_file));
        	    	alert.setIcon(android.R.drawable.ic_dialog_alert);
        	    	alert.setCancelable(false);
        	    	
        	    	alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        				
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					
        					// Runs only after the user confirms; No just cancels the dialog.
        					delete_file();
        				}
        			});
        	    	
        	    	alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        			
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        				   dialog.cancel();			
        				}
        			});
        	    	
        	    	alert.show();
        	    	
        	    	return true;	
        		}
    	  	}
    	}
 	
	return false;
    }
    
    private void delete_file() {
    	
    	File dir = new File (file_path);
    	File file = new File (dir, file_name);
    	
    	file.delete();
    	
    	// RESULT_OK tells a caller that started this activity for a result that the file was
    	// removed.
    	setResult(RESULT_OK);
    	
    	finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
  	   MenuItem mitem = menu.add(0,INFO,0, "INFO");
  	   mitem.setIcon(R.drawable.ic_action_info_holo_dark);
  	   mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  	  	   
  	   mitem = menu.add(0,GRAPH, 0,  this.getString(R.string.graph));
  	   mitem.setIcon(R.drawable.ic_tab_historic_selected);
  	   mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
  	  	  	   
  	   mitem = menu.add(0,SHARE, 0, R.string.share);
  	   mitem.setIcon(R.drawable.ic_action_share);
  	   mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
  	   
  	   // Temporary files can be saved to permanent storage; saved files can be deleted instead.
  	   if (tempFile) {
  	       mitem = menu.add(0,SAVE, 0, R.string.save);
  	   	   mitem.setIcon(R.drawable.ic_action_save_holo_dark);
  	   	   mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  	   }
  	   else {
  	       mitem = menu.add(0,DELETE, 0, "Delete File");  	   
  	   	   mitem.setIcon(R.drawable.ic_menu_trash);
  	   	   mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  	   }
  	   
  	   mitem = menu.add(0, GRAPH_SETUP, 0, "Graph Setup");
  	   mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

  	   // The base class menu items are added after this activity's own items.
  	   super.onCreateOptionsMenu(menu);
       return true;
    }
    
    private void setGridViewDimensions() {
        
        Display display = this.getWindowManager().getDefaultDisplay();
        
        Point size = new Point();
        
        int screenHeight = 0;
        int screenWidth = 0;
        
        // Display.getSize is used from Honeycomb MR2 on; older versions read width and height
        // directly. Both branches derive rowsPerPage the same way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    	   display.getSize(size);
    	   screenHeight = size.y;
    	   screenWidth = size.x;
    	   rowsPerPage = screenHeight/ROW_HEIGHT;
       }
       else{
    	   screenHeight = display.getHeight(); 
    	   screenWidth = display.getWidth();
    	   rowsPerPage = screenHeight/ROW_HEIGHT;    
       }
        
        gridView.rowsPerPage = rowsPerPage;
        gridView.screenHeight = screenHeight;
        gridView.screenWidth = screenWidth;
        gridView.parentWidth = screenWidth;
        
        ActionBar actionBar = getActionBar();
        
        // With no action bar the grid keeps its previous actionBarHeight value.
        if (actionBar != null)
            gridView.actionBarHeight = actionBar.getHeight();
        
	    // Lets the grid recompute its layout from the sizes just assigned.
	    gridView.orientationChanged();
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	
    	super.onConfigurationChanged(config);
    	setGridViewDimensions();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	
    	super.onWindowFocusChanged(hasFocus);
    	// Also reruns on focus change, so the grid gets sizes and action bar height once the
    	// window is actually shown.
    	setGridViewDimensions();
    }
    
    public void showInfo () {
    	Intent intent = new Intent(this, DataFileInfoActivity.class);
    	
    	// The info screen receives a single joined path, while the graph screen receives the name,
    	// the folder and the joined path separately.
    	intent.putExtra("filePath", this.file_path + File.separator + this.file_name);
    	
    	startActivity(intent);
    }
    
    public void showGraph (boolean forceSetup) {
    	Intent intent = new Intent(this, OfflineGraphActivity.class);
    	
    	intent.putExtra("filename", this.file_name);
    	intent.putExtra("filepath", this.file_path);
    	File file = new File(this.file_path, this.file_name);
    	intent.putExtra("combinedpathname",file.getPath());
    	intent.putExtra("forceSetup", forceSetup);    	

    	startActivity(intent);
    }
    
    public void shareFile () {

       ArrayList<File> files = new ArrayList<File>();

       File obj = new File(file_path,file_name);

       files.add(obj);

       String message = "";

       Utility.shareFiles(this, message, files);
 	}
    
    private  void ConfirmSave() {
	  File rootDir = FileHelper.getExternalFile(getApplicationContext(), "Data", Station.getInstance().loggerProps.name +"/" + file_name);
	  if (rootDir.exists()) {		
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(true);
			alert.setTitle((CharSequence)getString(R.string.confirm_action));
			alert.setMessage((CharSequence)getString(R.string.confirm_overwrite_single));
			alert.setInverseBackgroundForced(true);
						
			AlertDialog _alert = alert.create();
			
			// Yes dismisses and saves over the existing file; No only dismisses.
			_alert.setButton((CharSequence)getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					SaveFile();
				}
			});
			
			_alert.setButton2((CharSequence)getString(R.string.no), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
				
			_alert.show();
			
	    }
		else {
			SaveFile();
		}

	}
    
    private void SaveFile ()  {
    	
    	try {
    		
    	   // Moves the temporary file: it is copied into the station's Data folder in 1024-byte
    	   // chunks, then the source is deleted. Any exception ends with the failure toast.
    	   File current_file = new File (file_path + "/" + file_name);
    	   
    	   if (current_file.exists()) {    	  
	    	  
	    	    // New file storage
	    	    File newDir = FileHelper.getExternalFile(getApplicationContext(), "Data", Station.getInstance().loggerProps.name );
	    	  
	    	    // Creates the station folder on the first save for this logger.
	    	    if (!newDir.exists()) {
	      		   newDir.mkdirs();
	            }
	    	   
	    	    File newFile = new File(newDir,file_name);
	    	    
	    	    // the user confirmed overwriting a file that exists
	    	    BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(newFile));
	    	    byte[] buffer = new byte[1024];
	    	    
	    	    InputStream fStream = new FileInputStream(current_file);
	    	    
	    	    int size = 0;
	    	    
	    	    // read returns -1 at end of stream, which ends the loop.
	    	    while ((size = fStream.read(buffer, 0, buffer.length)) > 0) {
	    	    	
	    	    	buf.write(buffer, 0, size);
	    	    }

	    	    fStream.close();
	    	    
	    	    buf.flush();
	    	    buf.close();
	    	    
	    	    // Deleting the source only after flush and close means a failed copy leaves the
	    	    // original in place.
	    	    current_file.delete();
	    	    
	    	    Utility.showToastShort(this, getString(R.string.file_saved));
    	   }
    	   else {
    		   
    		   Utility.showToastLong(this, getString(R.string.no_file));
    	   }
    	}
    	catch (Exception e) {
    		
    		Utility.showToastLong(this, getString(R.string.file_save_failed));
    	}
    }

}
