/*
 * Lists collected file names through FilesDownloadedListAdapter and opens a tapped file according
 * to its type. The names come from the "files" extra, or from saved state after recreation.
 * viewDownloadedFile resolves program files under /Programs and all others under /Data/<logger
 * name>. It then routes .dat files to FileViewerActivity, program files to ViewFileActivity in
 * offline mode, .tdf files to TableDefsListActivity and .vw or .bin files to VWFileViewerActivity.
 * Anything else goes to a system viewer, with a plain-text fallback.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class FilesDownloadedListActivity extends ListActivity {
	
	ArrayList<String> filesToGet;
	
    @Override
    public void onSaveInstanceState(Bundle outState)  {
       super.onSaveInstanceState(outState);
   
       // Saving the list lets onCreate rebuild the same list after the activity is recreated,
       // without relying on the intent.
       outState.putStringArrayList("files", filesToGet);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);
        
        if (actionBar != null) {
            actionBar.setTitle(R.string.files_collected);
        }
            
        // Saved state wins over the intent extras; the intent must carry a "files" list on first
        // creation.
        if (savedInstanceState != null) 
        	filesToGet = savedInstanceState.getStringArrayList("files");
         else
        	filesToGet = this.getIntent().getExtras().getStringArrayList("files");
                
        FilesDownloadedListAdapter fileInfoAdapter = new FilesDownloadedListAdapter (this, filesToGet);
        
        setListAdapter(fileInfoAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean itemSelected = false;
    	
    	itemSelected =  super.onOptionsItemSelected(item);
    	
    	if (!itemSelected) {
	    	switch (item.getItemId()){
	    	   case android.R.id.home:
	    	       onBackPressed();
	    	       return true;
	    	}
    	}    	

		return false;
		
    }
    
    /**
     * Expects arg0's tag to be an Integer position into filesToGet.
     */
    public void viewDownloadedFile(View arg0) {
    	
    	int pos = (Integer)arg0.getTag();
    	
    	String filename = filesToGet.get(pos);
    	
    	String file = "";
    	
    	if (Utility.isProgramFile(filename))
       	  file = "/Programs/" + filename;
        else
       	  file = "/Data/" + Station.getInstance().loggerProps.name + "/" + filename;
   
    	File f = FileHelper.getExternalFile(getApplicationContext(), file, null);

    	// Takes the text after the last dot and lowercases it: "/Data/site/Table1.DAT" gives
    	// "dat". A name with no dot yields the whole lowercased path.
    	String extention = file.substring(file.lastIndexOf(".")+1);
    	extention = extention.toLowerCase();
    	
    	// The .dat check runs before the program file check, so a .dat file always opens in the
    	// grid viewer.
    	if (extention.equals("dat")) {
			
    		Intent intent = new Intent(this, FileViewerActivity.class);
			
			intent.putExtra("filename", f.getName());
			String path = f.getPath();
			// Drops the file name from the path: "/x/Data/site/a.dat" becomes "/x/Data/site",
			// which the viewer joins back with the name.
			path = path.substring(0,path.lastIndexOf(File.separator));
			intent.putExtra("filepath", path);
			
			startActivity(intent);
		}
    	else {  // All other file types will fall through to here
    		
    	    if (Utility.isProgramFile(f.getName())) {

    	   		try {
    				Intent intent = new Intent(this, ViewFileActivity.class);
    				
    				intent.putExtra("offlineMode", true);
    				intent.putExtra("filePath", f.getAbsolutePath());
    				
    				startActivity(intent);
    			} catch (Exception e) {
    				
    				// Formats the file name into the error message when the program viewer cannot
    				// be started.
    				String message = MessageFormat.format(getString(R.string.error_opening_file),f.getName());
    				Utility.showToast(this, message);
    			}
   	    	}
    		else {
				if (extention.equals("tdf"))
				{
					// Table definition files open as a table list for the station whose name
					// precedes ".tdf".
					showTableDefs(f);
				}
				else
				{
					if (extention.equalsIgnoreCase("vw") || extention.equalsIgnoreCase("bin")) {
						Intent intent = new Intent(this, VWFileViewerActivity.class);
						intent.putExtra("filename", f.getName());
	
						String path = f.getPath();
						path = path.substring(0, path.lastIndexOf(File.separator));
						intent.putExtra("filepath", path);
						
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
	
						MimeTypeMap map = MimeTypeMap.getSingleton();
	
						// Returns null for an extension the MIME map does not know; the intent is
						// still attempted with that type.
						String mimeType = map.getMimeTypeFromExtension(extention);
	
						// Wraps the file in a content URI from the app's FileProvider authority.
						// The read grant flag lets the receiving app open it.
						Uri uri = FileProvider.getUriForFile(this, "com.calrivik.loggerlink.provider", f);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
						try {
							intent.setDataAndType(uri, mimeType);
	
							startActivity(intent);
						} catch (Exception e) // There is no Activity associated
												// with the passed file type
						{
							// If there is no activity associated with the file
							// type then try just opening it as a text file
							try {
								// Falls back to plain text when no app accepts the first type; if
								// that also fails, the user gets a toast.
								intent.setDataAndType(uri, "text/plain");
	
								startActivity(intent);
							}
							// If there is no application associated with any of
							// the above then tell the user
							catch (Exception e3) {
								Utility.showToast(this,getString(R.string.no_associated_application));
							}
						}
					}
				}		
   	    	} 
    	} 
    }
    
    private void showTableDefs(File file)
    {
    	// Finds ".tdf" case-insensitively and keeps the text before it: "Site1.TDF" passes "Site1"
    	// as the station extra.
    	int pos = file.getName().toLowerCase().indexOf(".tdf");
    	
    	String name = file.getName();
    	
    	name = file.getName().substring(0, pos);
    	
    	Intent intent = new Intent(this, TableDefsListActivity.class);
		
    	intent.putExtra("station", name);
		startActivity(intent);
    }
}
