/*
 * Lists, searches and manages files under the directory passed in the launching intent's "rootdir"
 * extra. onCreate either restores the listing from saved state or starts LoadFilesTask. That task
 * scans on a background thread, then refills fileList in onPostExecute. The adapter, title bar and
 * options menu are then refreshed from that shared list and from currentDir, searchFilter and
 * displayingSearchResults. A non-empty searchFilter turns the scan into a recursive walk below
 * currentDir. The options menu offers delete, rename, share and view depending on how many entries
 * are selected, and viewFile routes each file by extension to an in-app viewer or an external app.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineFileBrowserActivity extends ListActivity {

	/**
	 * Menu item ids counted up from Menu.FIRST; onPrepareOptionsMenu creates items with them and
	 * onOptionsItemSelected switches on them.
	 */
	private final static int SEARCH_MENUITEM = Menu.FIRST;
	private final static int REFRESH_MENUITEM = Menu.FIRST + 1;
	private final static int DELETE_MENUITEM = Menu.FIRST + 2;
	private final static int RENAME_MENUITEM = Menu.FIRST + 3;
	private final static int SHARE_MENUITEM = Menu.FIRST + 4;
	private final static int VIEW_FILE_MENUITEM = Menu.FIRST + 5;
	/**
	 * Result codes returned when the activity closes early. Starting at RESULT_FIRST_USER keeps
	 * them apart from RESULT_OK and RESULT_CANCELED.
	 */
	private final static int ROOT_NO_EXISTS = Activity.RESULT_FIRST_USER;
	private final static int NO_MEDIA_MOUNTED = Activity.RESULT_FIRST_USER + 1;

	/**
	 * Backing list handed to the adapter. It is cleared and refilled or edited in place rather
	 * than replaced, and setOrNotifyListAdapter then calls notifyDataSetChanged.
	 */
	ArrayList<OfflineFileInfo> fileList = new ArrayList<OfflineFileInfo>();
	/**
	 * Top of the browsable tree; onBackPressed leaves the activity once currentDir equals it.
	 */
	String rootDir;
	/**
	 * Directory being listed; LoadFilesTask reads it from its background thread.
	 */
	String currentDir;
	String CALRIVIK_DIR;
	/**
	 * Case-insensitive name substring; when empty, only the direct children of currentDir are
	 * listed.
	 */
	String searchFilter;
	/**
	 * True while search results are shown; it selects the title and makes Back clear the search
	 * first.
	 */
	boolean displayingSearchResults;

	/**
	 * Non-null only while the loading dialog is open; showWaitingDialog and closeWaitingDialog use
	 * null as the "not showing" marker.
	 */
	ProgressDialog waitingDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// updateTitleBar compares currentDir with this directory to choose between the generic
		// files title and the folder name.
		File campbell = FileHelper.getExternalFile(getApplicationContext(), null, null);
		CALRIVIK_DIR = campbell.getAbsolutePath();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.loggerlink_files));
		}

		setContentView(R.layout.offline_filebrowser_layout);

		try {
			// A missing extras bundle makes this throw into the catch below, and so does a missing
			// key once new File receives null. A root that does not exist sends ROOT_NO_EXISTS to
			// the caller.
			rootDir = getIntent().getExtras().getString("rootdir");

			File rootDirectory = new File(rootDir);
			if (!rootDirectory.exists()) {
				setResult(ROOT_NO_EXISTS);
				finish();
			}
			
		} catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this,
            		getString(R.string.code_error), e);
			finish();
		}

		// Defaults for a fresh start; overwritten below when saved state exists.
		currentDir = rootDir;
		searchFilter = "";
		displayingSearchResults = false;

		waitingDialog = null;

		// After a configuration change the listing is read back from the keys file_0 to
		// file_{numFiles-1} written by onSaveInstanceState; onResume still starts a rescan
		// afterwards.
		if (savedInstanceState != null) {
			currentDir = savedInstanceState.getString("currentDir");
			displayingSearchResults = savedInstanceState.getBoolean("displayingSearchResults");
			searchFilter = savedInstanceState.getString("searchFilter");

			int numFiles = savedInstanceState.getInt("numFiles");

			for (int i = 0; i < numFiles; i++) {
				fileList.add((OfflineFileInfo) savedInstanceState.getSerializable("file_" + i));
			}

			setOrNotifyListAdapter();
			updateTitleBar();
		} else {
			// Without mounted external storage nothing can be listed, so the caller gets
			// NO_MEDIA_MOUNTED.
			String extStorageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
				try {
					showFiles();
				} catch (Exception e) {
		            Station.getInstance().writeExceptionToLog(this,
		            		"Error showing files for: " + currentDir, e);
				}
			} else {
				setResult(NO_MEDIA_MOUNTED);
				finish();
			}
		}

		// The row's tag holds its OfflineFileInfo. navigateSubDir ignores plain files, so a tap
		// only opens directories.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				//get the file info from the view
				OfflineFileInfo fileInfo = (OfflineFileInfo) v.getTag();

				navigateSubDir(new File(fileInfo.getAbsolutePath()));
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each entry goes under its own key, file_0, file_1 and so on, with numFiles telling
		// onCreate how many to read; OfflineFileInfo is Serializable for this.
		outState.putString("currentDir", currentDir);
		outState.putString("searchFilter", searchFilter);
		outState.putBoolean("displayingSearchResults", displayingSearchResults);
		outState.putInt("numFiles", fileList.size());

		for (int i = 0; i < fileList.size(); i++) {
			outState.putSerializable("file_" + i, fileList.get(i));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including just after onCreate.
		showFiles(); //use the searchFilter if it is saved
	}

	//system call
	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Queries from the search UI opened by onSearchRequested arrive here; a non-empty query
		// makes LoadFilesTask search recursively below currentDir.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			displayingSearchResults = true;
			searchFilter = query;
			showFiles();
		}
	}

	/**
	 * The first call creates the adapter over fileList; later calls only report that the list
	 * changed.
	 */
	private void setOrNotifyListAdapter() {
		OfflineFileInfoAdapter la = (OfflineFileInfoAdapter) getListAdapter();
		if (la == null) {
			setListAdapter(new OfflineFileInfoAdapter(OfflineFileBrowserActivity.this, fileList));
		} else {
			la.notifyDataSetChanged();
		}
	}

	/**
	 * Starts an asynchronous rescan with a fresh task on each call, since an AsyncTask instance
	 * can be executed once.
	 */
	private void showFiles() {
		
		//The task that will load the files
		final LoadFilesTask task = new LoadFilesTask(this);
		task.execute(searchFilter);

		//use a handler to wait a little while before showing the waiting dialog
		Handler handler = new Handler();
		// After 200 ms the dialog opens only if no dialog is open and the scan has not finished,
		// so quick loads never show it. Otherwise closeWaitingDialog runs.
		handler.postDelayed(new Runnable() {
			public void run() {
				/*show the waiting dialog only if it isn't showing yet and
				the task is still loading - otherwise close it*/
				if (waitingDialog == null && task.getStatus() != AsyncTask.Status.FINISHED) {
					showWaitingDialog(getString(R.string.loading_msg));
				} else {
					closeWaitingDialog();
				}
			}
		}, 200);
	}

	private void deleteSelectedFiles() {
		
		int numFilesDeleted = 0;
		boolean allDeleted = true;

		// Walks backwards so removing entry i does not shift the indexes still to be visited.
		for (int i = fileList.size() - 1; i >= 0; i--) {

			if (fileList.get(i).getSelected()) {

				boolean deletedFile = deleteRecursive(new File(fileList.get(i).getAbsolutePath()));
				if (deletedFile) {
					numFilesDeleted++;
					fileList.remove(fileList.get(i));
				} else {
					allDeleted = false;
				}

			}
		}

		// Example: with 3 deleted and one failure, the message is "3", the plural items string and
		// the deleted string, then the deleting-error string, all joined by spaces.
		String msg = "";

		if (numFilesDeleted > 0) {
			msg += "" + numFilesDeleted + " " + getString((numFilesDeleted == 1) ? R.string.item : R.string.items)
					+ " " + getString(R.string.deleted);
		}

		if (!allDeleted) {
			msg += " " + getString(R.string.error_deleting_files);
		}

		Utility.showToast(this, msg);
		
		// fileList was already edited in place, so the view refreshes without a rescan.
		setOrNotifyListAdapter();
		updateTitleBar();
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. The result reports
	 * only whether dir itself was removed, which is false while any child remains.
	 */
	private boolean deleteRecursive(File dir) {

		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) for (File child : children) {
				deleteRecursive(child);
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Lets the menu offer Share for several entries only when none of the selected entries is a
	 * directory.
	 */
	private boolean isDirectorySelected() {
		for (OfflineFileInfo file: fileList) {
			if (file.isDirectory() && file.getSelected()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Prefills the current name, fully selected so typing replaces it. OK renames within the same
	 * parent and rescans, or shows an error toast when File.renameTo returns false.
	 */
	private void renameFile(File file) {
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    alert.setTitle(getString(R.string.rename));

	    // Set an EditText view to get user input 
	    final EditText input = new EditText(this);
	    input.setInputType(InputType.TYPE_CLASS_TEXT);

	    input.setText(file.getName());
	    input.selectAll();
	    
	    alert.setView(input);

	    OfflineFileBrowserActivity context = this;
	    
	    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {

	      String newName = input.getText().toString();

	      if (file.renameTo(new File(file.getParent() + File.separator + newName))) {
	    	  //reload the list to show the new name
	    	  showFiles();	    	  
	      } else {          
	    	  Utility.showToast(context, getString(R.string.error_renaming_file));
	      }
	      
	      dialog.dismiss();
	    }
	    });

	    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	        dialog.dismiss();
	      }
	    });

		AlertDialog dialog = alert.create();
		
		// Requests the soft keyboard once the dialog is on screen and the EditText is attached to
		// its window.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            InputMethodManager imm = (InputMethodManager) getSystemService(
	            		Context.INPUT_METHOD_SERVICE);
	            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	        }
	    });
		
	    dialog.show();
	}

	/**
	 * Does nothing when no entry is selected. setCancelable(false) means only Yes or No closes the
	 * dialog, and only Yes reaches deleteSelectedFiles.
	 */
	private void deleteFiles() {
		
		if (getNumSelectedFiles() > 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.confirm_delete_title));
			builder.setMessage(getString(R.string.confirm_delete_message));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					deleteSelectedFiles();
				}
			});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	/**
	 * Handler for a per-row button whose tag carries that row's OfflineFileInfo.
	 */
	public void viewFileHandler(View button) {

		//get the file info from the view
		OfflineFileInfo fileInfo = (OfflineFileInfo) button.getTag();
		viewFile(new File(fileInfo.getAbsolutePath()));
	}

	/**
	 * Dispatches by extension. dat opens FileViewerActivity, vw or bin opens VWFileViewerActivity,
	 * program files open ViewFileActivity and tdf opens the table definitions list. Anything else
	 * goes to an external ACTION_VIEW through the FileProvider.
	 */
	private void viewFile(File file) {

		Intent fileIntent = new Intent();
		fileIntent.setAction(android.content.Intent.ACTION_VIEW);
		MimeTypeMap mime = MimeTypeMap.getSingleton();

		String fileName = file.getName();
		// Text after the last dot, lower-cased. A name without a dot gives lastIndexOf -1, so the
		// whole name is used; for example "README" yields "readme".
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

		// figure out the "type" of file
		String type = mime.getMimeTypeFromExtension(ext);

        if (ext.equalsIgnoreCase("dat")) {
        	
			//use our own table viewer
			Intent intent = new Intent(this, FileViewerActivity.class);
			intent.putExtra("filename", file.getName());
			String filePath = file.getPath();
			// Viewers get the name and its parent path separately; for example /a/b/log.dat gives
			// filepath /a/b.
			intent.putExtra("filepath", filePath.substring(0, filePath.lastIndexOf(File.separator)));
			// Request code 1 lets onActivityResult rescan when the viewer returns RESULT_OK.
			startActivityForResult(intent, 1);

		} else if (ext.equalsIgnoreCase("vw") || ext.equalsIgnoreCase("bin")) {
			
			//use our own VW file viewer
			Intent viewVWIntent = new Intent(this, VWFileViewerActivity.class);
			viewVWIntent.putExtra("filename", file.getName());
			String filePath = file.getPath();
			viewVWIntent.putExtra("filepath", filePath.substring(0, filePath.lastIndexOf(File.separator)));
			startActivityForResult(viewVWIntent, 1);

		} else if (Utility.isProgramFile(file.getName())) {
			
			try {
				Intent viewFileIntent = new Intent(this, ViewFileActivity.class);
				viewFileIntent.putExtra("offlineMode", true);
				viewFileIntent.putExtra("filePath", file.getAbsolutePath());
				startActivity(viewFileIntent);
			} catch (Exception e) {
				Utility.showToast(this, MessageFormat.format(
						getString(R.string.error_opening_file), file.getName()));
			}
			
		} else if (ext.equalsIgnoreCase("tdf")) {

			//show the list of tables defs 
			showTableDefs(file);

		} else {

			// The external app receives a content URI with read permission granted instead of a
			// raw file path.
			Uri uri = FileProvider.getUriForFile(this, "com.calrivik.loggerlink.provider", file);
			fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				// If no app handles the MIME type, startActivity throws and the catch below takes
				// over.
				fileIntent.setDataAndType(uri, type);
				startActivity(fileIntent);
			} catch (Exception e) {
				
				//no application handles this type; fall back to text unless it is a jgz file
				if (!ext.equalsIgnoreCase("jgz")) {

					//try opening it as a text file
					try {
						// Retries as text/plain with the same URI and flags; jgz files skip this
						// retry and get no toast.
						fileIntent.setDataAndType(uri, "text/plain");
						startActivity(fileIntent);
					} catch (Exception e1) {
						Utility.showToast(this, getString(R.string.no_associated_application));
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int errorCode, Intent data) {
		
		// errorCode is the result code; only viewers started with request code 1 that return
		// RESULT_OK trigger a rescan.
		if (requestCode == 1) {
			if (errorCode == RESULT_OK) {
				showFiles();
			}
		}
	}

	/**
	 * The station name is the file name up to the first ".tdf", found case-insensitively; for
	 * example "Site.TDF" gives "Site".
	 */
	private void showTableDefs(File file) {

		//get the station name
		int extIndex = file.getName().toLowerCase().indexOf(".tdf");
		String stationName = file.getName().substring(0, extIndex);

		//show the list of tables for the specified def file
		Intent intent = new Intent(this, TableDefsListActivity.class);
		intent.putExtra("station", stationName);
		startActivity(intent);
	}

	private int getNumSelectedFiles() {

		int numSelected = 0;

		for (OfflineFileInfo file: fileList) {
			if (file.getSelected()) {
				numSelected++;
			}
		}

		return numSelected;
	}

	/**
	 * First selected entry in list order, or null when none is selected. The menu shows rename and
	 * view only when exactly one entry is selected.
	 */
	private File getSelectedFile() {

		for (OfflineFileInfo file: fileList) {
			if (file.getSelected()) {
				return new File(file.getAbsolutePath());
			}
		}

		return null;
	}

	private void shareSelectedFiles() {

		//get all of the selected files for sharing
		List<File> filesToAttach = new ArrayList<File>();

		for (OfflineFileInfo file: fileList) {
			if (file.getSelected()) {
				filesToAttach.add(new File(file.getAbsolutePath()));
			}
		}
		
		Utility.shareFiles(this, "", filesToAttach);
	}

	/**
	 * Entering a directory ends any search, so the new listing shows only its direct children;
	 * paths that are not existing directories are ignored.
	 */
	public void navigateSubDir(File dir) {
		
		//make sure the file/directory is valid
		if (dir.exists() && dir.isDirectory()) {
			currentDir = dir.getAbsolutePath();
			displayingSearchResults = false;
			searchFilter = "";
			showFiles();
		}
	}

	private void navigateUpDir() {
		// Reached from onBackPressed only after currentDir was found to differ from rootDir.
		currentDir = (new File(currentDir)).getParentFile().getAbsolutePath();
		showFiles();
	}

	/**
	 * Title precedence: search results first, then the generic files title at the external files
	 * directory, otherwise the current folder's name.
	 */
	private void updateTitleBar() {

		ActionBar actionBar = getActionBar();
		
		if (actionBar != null) {
			if (displayingSearchResults) {
				actionBar.setTitle(getString(R.string.search_results));
			} else {
				File campbellDirectory = new File(CALRIVIK_DIR);
				File currentDirectory = new File(currentDir);

				if (currentDirectory.equals(campbellDirectory)) {

					actionBar.setTitle(getString(R.string.loggerlink_files));
				} else {

					actionBar.setTitle(currentDirectory.getName());
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back unwinds in order: clear a search, leave the activity at the root, otherwise go up
		// one level.
		if (displayingSearchResults) {
			displayingSearchResults = false;
			searchFilter = "";
			showFiles();
		} else if ((new File(currentDir)).equals(new File(rootDir))) {
			super.onBackPressed();
		} else {
			//navigate up the directory
			navigateUpDir();
		}
	}

	/**
	 * Builds the listing off the UI thread and hands the sorted result to onPostExecute, which
	 * replaces fileList's contents.
	 */
	private class LoadFilesTask extends AsyncTask<String, Void, List<OfflineFileInfo>> {

		private Activity activity;

		public LoadFilesTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected List<OfflineFileInfo> doInBackground(String... params) {

			// Reads the outer currentDir field; the filter comes in as the argument passed to
			// execute.
			File currentDirectory = new File(currentDir);
			String searchFilter = params[0];

			List<OfflineFileInfo> fileList = new ArrayList<OfflineFileInfo>();

			boolean searchingEntireStorage = false;
			// A non-empty filter turns on recursion into subdirectories; otherwise only the direct
			// children of currentDir are examined.
			if (!searchFilter.isEmpty()) {
				searchingEntireStorage = true;
			}

			getFiles(fileList, currentDirectory, searchFilter, searchingEntireStorage);

			// Uses OfflineFileInfo.compareTo: directories first, then by upper-cased name.
			Collections.sort(fileList); //use the default sorting function

			return fileList;
		}

		private void getFiles(List<OfflineFileInfo> fileList, File parentDirectory, String searchFilter, boolean searchEntireStorage) {

			//parentDirectory could be a file as well
			if (parentDirectory.exists()) {
				File[] children = parentDirectory.listFiles();

				if (children != null) {
					for (File child: children) {

						// While searching, directories are descended into and never listed
						// themselves. Otherwise files and directories are both matched by name.
						if (searchEntireStorage && child.isDirectory()) {
							getFiles(fileList, child, searchFilter, searchEntireStorage);
						} else {

							//this code is reached when searching current directory and/or all sub-directories down

							//do a case-insensitive search
							if (child.getName().toLowerCase().contains(searchFilter.toLowerCase())) {
								// Direct children of currentDir show their plain name. Deeper
								// matches show their path relative to currentDir; for example,
								// /s/a/b.dat under /s displays as a/b.dat.
								if (currentDir.equals(parentDirectory.getAbsolutePath())) { //in the current dir
									fileList.add(new OfflineFileInfo(child.getAbsolutePath()));
								} else {
									//so we can show just the relative name of the child
									fileList.add(new OfflineFileInfo(
											child.getAbsolutePath(),
											child.getAbsolutePath().replace(currentDir + File.separator, "")));
								}
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(List<OfflineFileInfo> result) {

			// Runs on the UI thread, where fileList is refilled in place.
			fileList.clear();
			fileList.addAll(result);
			
			setOrNotifyListAdapter();
			updateTitleBar();
			closeWaitingDialog();

			// New entries start unselected, so the rebuilt menu drops the selection-dependent
			// items.
			invalidateOptionsMenu();
		}
	}

	/**
	 * An open dialog is reused by changing its message. The dialog is indeterminate and cannot be
	 * cancelled by the user.
	 */
	private void showWaitingDialog(String message) {

		if (waitingDialog == null) {
			waitingDialog = ProgressDialog.show(this, "", message, true, false, null);
		} else {
			waitingDialog.setMessage(message);
		}
	}

	private void closeWaitingDialog() {

		if (waitingDialog != null) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}
	
	@Override
	public void invalidateOptionsMenu() {
		// The framework method exists from API 11 (HONEYCOMB); on earlier versions the call does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and rebuilt on each prepare, so its items follow the current
		// selection.
		menu.clear();

		MenuItem item = menu.add(0, SEARCH_MENUITEM, 0, getString(R.string.search_hint));
		item.setIcon(R.drawable.ic_action_search_holo_dark);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, REFRESH_MENUITEM, 0, getString(R.string.refresh));
		item.setIcon(R.drawable.ic_action_refresh_holo_dark);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		int numSelectedFiles = getNumSelectedFiles();

		// One selection gets delete and rename, plus share and view when it is a file. Several get
		// delete with the count in its label, plus share when no directory is selected.
		if (numSelectedFiles != 0) {
			if (numSelectedFiles == 1) {
				item = menu.add(0, DELETE_MENUITEM, 0, R.string.delete); 
				item.setIcon(R.drawable.ic_menu_trash);
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

				item = menu.add(0, RENAME_MENUITEM, 0, R.string.rename);
				item.setIcon(R.drawable.ic_menu_edit);
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

				//get the file info of the selected file
				File selectedFile = getSelectedFile();
				if (!selectedFile.isDirectory()) {
					item = menu.add(0, SHARE_MENUITEM, 0, R.string.share); 
					item.setIcon(R.drawable.ic_menu_mail);
					item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
					
					item = menu.add(0, VIEW_FILE_MENUITEM, 0, R.string.view_file); 
					item.setIcon(R.drawable.ic_menu_view);
					item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}

			} else {
				item = menu.add(0, DELETE_MENUITEM, 0, String.format(
						getString(R.string.delete_num_items), numSelectedFiles)); 
				item.setIcon(R.drawable.ic_menu_trash);
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

				//show SHARE menu item only if all of selected files are files (not directories)
				if (!isDirectorySelected()) {
					item = menu.add(0, SHARE_MENUITEM, 0, R.string.share); 
					item.setIcon(R.drawable.ic_menu_mail);
					item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}

		super.onPrepareOptionsMenu(menu);

		return true;
	}

	// Called when the user selects an options menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items the superclass handles are left to it; otherwise the Up button and the ids added
		// in onPrepareOptionsMenu are handled here.
		if (!super.onOptionsItemSelected(item)) {

			switch (item.getItemId()) {
			
			case android.R.id.home:
				// Up behaves like Back: it clears a search or climbs one level before leaving the
				// activity.
				onBackPressed();
				return true;

			case SEARCH_MENUITEM:
				onSearchRequested();
				return true;
			case REFRESH_MENUITEM:
				showFiles();
				return true;
			case DELETE_MENUITEM:
				deleteFiles();
				return true;
			case RENAME_MENUITEM:
				File fileToRename = getSelectedFile();
				renameFile(fileToRename);
				return true;
			case SHARE_MENUITEM:
				shareSelectedFiles();
				return true;
			case VIEW_FILE_MENUITEM:
				File fileToView = getSelectedFile();
				viewFile(fileToView);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onDestroy() {
		
		// Calls Station.freeTableDefsInstance when the browser is destroyed.
		super.onDestroy();
		
		//free memory
		Station.freeTableDefsInstance();
	}
}
