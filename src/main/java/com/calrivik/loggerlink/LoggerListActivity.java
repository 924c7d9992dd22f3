/*
 * Shows the saved dataloggers from the SQLite database in a list, or a bundled getting-started web
 * page when the list is empty, and routes list taps, context-menu picks and options-menu picks to
 * connect, overview, edit, remove, settings and file screens. Each per-logger action first copies
 * the chosen cursor row into the inherited loggerProps field, which the later calls then read, so
 * that copy must come first. Child screens report back through onActivityResult, which writes
 * changes to the database and swaps a freshly queried cursor into the adapter. The network can be
 * backed up to an XML file and restored from that file, from an older ampersand-separated text
 * file, or from a document the user picks. A restore that finds a recognised backup first deletes
 * every current logger along with its preference, table-definition and log files.
 */
package com.calrivik.loggerlink;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * loggerProps, the LOGGER_NEW, LOGGER_EDIT, LOGGER_OVERVIEW and LOGGER_CONNECTED request codes,
 * and the connect, edit and remove helpers used below all come from the ConnectActivity superclass
 * chain.
 */
public class LoggerListActivity extends ConnectActivity {

   /**
    * Backs the list; every refresh hands it a new cursor through changeCursor instead of building
    * a new adapter.
    */
   LoggerAdapter loggersAdapter;
   WebView webView;
   ListView lv;
   private LoggerLinkDBHelper dbHelper;
   /**
    * The same ids serve both menus with different meanings: in the context menu BACKUP_NETWORK
    * opens the overview, but in the options menu it backs up. onContextItemSelected and
    * onOptionsItemSelected each interpret them on their own.
    */
   private final int ADD_LOGGER_MENUITEM = Menu.FIRST;
   private final int APPLICATION_PREFERENCES_MENUITEM = Menu.FIRST + 1;
   private final int MANAGE_FILES_MENUITEM = Menu.FIRST + 2;
   private final int BACKUP_NETWORK = Menu.FIRST + 3;
   private final int RESTORE_NETWORK = Menu.FIRST + 4;
   private final int OFFLINE_FILES = Menu.FIRST + 5;
   private final int BROWSE_RESTORE_NETWORK = Menu.FIRST + 6;
   /**
    * Request code for the system document picker opened by startBrowseActivity; onActivityResult
    * restores from the URI it returns.
    */
   private static final int READ_REQUEST_CODE = 101;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.logger_list);
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.setTitle(getString(R.string.app_name));
      }
      dbHelper = new LoggerLinkDBHelper(this);
      LoggerLinkDBHelper.DataloggerCursor loggerCursor = null;
      // The database handle is closed as soon as the cursor is obtained, and the cursor is then
      // given to the adapter; the same open, query, close order is used throughout. If opening or
      // querying throws, the exception is swallowed and the adapter receives a null cursor.
      try {
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         loggerCursor = dbHelper.getDataloggerCursor(db);
         db.close();
      }
      catch (Exception e) {
      }

      loggersAdapter = new LoggerAdapter(this, loggerCursor, false);
      lv = (ListView) findViewById(R.id.loggerListView);
      lv.setAdapter(loggersAdapter);
      lv.setTextFilterEnabled(true);

      // Register the ListView  for Context menu
      registerForContextMenu(lv);
      // A tap copies the tapped row into loggerProps and then connects. A row that fails to parse
      // is logged with the connection-failed message instead.
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int pos,
                  long id) {
              // When clicked, connect to the selected datalogger
              LoggerLinkDBHelper.DataloggerCursor loggerCursor = (LoggerLinkDBHelper.DataloggerCursor)parent.getItemAtPosition(pos);
              try {
                loggerCursor.setLoggerProperties(loggerProps);
                connectToDatalogger();
              }
              catch (ParseException pe) { 
                 Station station = Station.getInstance();
                 station.writeExceptionToLog(this, R.string.connection_failed, pe);               
              }
          }
      });

      // Makes sure the LoggerLink directory used by backupNetwork, backupFileExists and
      // restoreNetwork exists; mkdir creates only the last path level, and any exception is
      // ignored.
      File destinationFile = FileHelper.getExternalFile(this.getApplicationContext(), "LoggerLink", "");
      if (!destinationFile.exists()) {
        try {
          destinationFile.mkdir();
        }
        catch (Exception e) {
        }
      }

      // webView must be assigned before checkShowGettingStarted runs, because that method toggles
      // it against the list.
      webView = (WebView)findViewById(R.id.webview);
      checkShowGettingStarted();
   }

   /**
    * Reconnects the logger at list position pos. Unlike a plain tap, it first saves the row
    * through updateDataloggerRecord, which clears the reconnect flag and refreshes the list, and
    * only then connects.
    */
   public void reconnectToDatalogger(int pos) {
       LoggerLinkDBHelper.DataloggerCursor loggerCursor = (LoggerLinkDBHelper.DataloggerCursor)loggersAdapter.getItem(pos);
       try {
          loggerCursor.setLoggerProperties(loggerProps);
          updateDataloggerRecord();
          connectToDatalogger();
       }
       catch (ParseException pe) { 
          Station station = Station.getInstance();
          station.writeExceptionToLog(this, R.string.connection_failed, pe);               
       }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // pause the web view timers
      webView.pauseTimers();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // re-enable the web timers
      webView.resumeTimers();
   }

   @Override
   public void onBackPressed() {
      // Back first walks the help page's own navigation history; the activity closes only when
      // there is none left.
      if (webView.canGoBack()) {
          webView.goBack();
      } 
      else {
          finish();
          // Let the system handle the back button
          super.onBackPressed();
      }
   }

    private void checkShowGettingStarted() {
       // set the view
       if (loggersAdapter.getCount() > 0) {
          webView.setVisibility(View.GONE);
          lv.setVisibility(View.VISIBLE);
       }
       else {
          lv.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
          // A page the user already navigated to is therefore kept when the list becomes empty
          // again.
          if (webView.getUrl() == null) {
              // Only load the getting started page if nothing is loaded yet.
              webView.loadUrl("file:///android_asset/help_page/getting_started_android.html");
          }
       }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast is valid because the menu is registered on the ListView; its position picks the
        // adapter row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LoggerLinkDBHelper.DataloggerCursor loggerCursor = (LoggerLinkDBHelper.DataloggerCursor)loggersAdapter.getItem(info.position);
        boolean gotError = false;

        try {
            loggerCursor.setLoggerProperties(loggerProps);
        }
        catch (ParseException pe) {  
            gotError = true;
            Station station = Station.getInstance();
            station.writeExceptionToLog(this, getString(R.string.error_setting_datalogger_cursor_properties), pe);
        }

        // If the row can't be parsed, no header and no items are added.
        if (!gotError) {
           menu.setHeaderTitle(loggerProps.name);
           // Labels differ from the constant names: BACKUP_NETWORK is overview,
           // APPLICATION_PREFERENCES_MENUITEM is edit, MANAGE_FILES_MENUITEM is delete and
           // RESTORE_NETWORK is connect.
           menu.add(Menu.NONE, (int) BACKUP_NETWORK, Menu.NONE, R.string.overview);
           menu.add(Menu.NONE, (int) APPLICATION_PREFERENCES_MENUITEM, Menu.NONE, R.string.edit);
           menu.add(Menu.NONE, (int) MANAGE_FILES_MENUITEM, Menu.NONE, R.string.delete);
           menu.add(Menu.NONE, (int) RESTORE_NETWORK, Menu.NONE, R.string.connect);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Each branch relies on onCreateContextMenu having already loaded the selected row into
        // loggerProps. Returns true even for an id it doesn't match.
        if (item.getItemId() == BACKUP_NETWORK) {
            showLoggerOverview();
        }
        else if (item.getItemId() == APPLICATION_PREFERENCES_MENUITEM) {
            showEditLoggerActivity();
        }
        else if (item.getItemId() == MANAGE_FILES_MENUITEM) {
            askToRemoveLogger();
        }
        else if (item.getItemId() == RESTORE_NETWORK) {
            connectToDatalogger();
        }
        return true;
    }

    @Override
    protected void removeLogger() {
       // Once the superclass has removed the logger, the cursor is re-queried and the list-or-help
       // choice is made again, since this may have removed the last row.
       super.removeLogger();
       refreshLoggers();
       checkShowGettingStarted();
    }

    @Override
    protected void updateDataloggerRecord() {
        // Saves loggerProps with reconnect set to 0, then swaps a freshly queried cursor into the
        // adapter so the list shows the change.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        loggerProps.reconnect = 0;
        dbHelper.editDataloggerRecord(db, loggerProps);
        LoggerLinkDBHelper.DataloggerCursor loggerCursor = dbHelper.getDataloggerCursor(db);
        db.close();
        loggersAdapter.changeCursor(loggerCursor);
    }

    public void overviewClickHandler(View view) {
       // The row position is read from the clicked view's tag, so that view must carry its
       // position as an Integer. The adapter's cursor is then moved there directly.
       Integer pos = (Integer)view.getTag();
       LoggerLinkDBHelper.DataloggerCursor loggerCursor = (LoggerLinkDBHelper.DataloggerCursor)loggersAdapter.getCursor();
       loggerCursor.moveToPosition(pos);
       boolean gotError = false;

       try {
          loggerCursor.setLoggerProperties(loggerProps);
       }
       catch (ParseException pe) {  
          gotError = true;
          Station station = Station.getInstance();
          station.writeExceptionToLog(this, getString(R.string.error_setting_datalogger_cursor_properties), pe);
       }
       if (!gotError) showLoggerOverview();
    }

    private void showLoggerOverview() {
        // loggerProps travels as a serializable extra, so callers must fill it first. The result
        // comes back under LOGGER_OVERVIEW, where the list is refreshed.
        Intent intent = new Intent(this, LoggerOverviewActivity.class);
        intent.putExtra("loggerProps", loggerProps);
        startActivityForResult(intent, LOGGER_OVERVIEW);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it is shown because the backup item depends on the list
        // having rows; clearing it first keeps items from piling up. After that, the menu is
        // handed to the superclass's onCreateOptionsMenu.
        menu.clear();
        MenuItem menuItem = menu.add(Menu.NONE, (int) ADD_LOGGER_MENUITEM, Menu.NONE, R.string.add_datalogger);
        menuItem.setIcon(R.drawable.ic_action_add_holo_dark);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem = menu.add(Menu.NONE, (int) MANAGE_FILES_MENUITEM, Menu.NONE, R.string.manage_files);
        menuItem.setIcon(R.drawable.ic_folder_open);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem = menu.add(Menu.NONE, (int) APPLICATION_PREFERENCES_MENUITEM, Menu.NONE, getString(R.string.app_name) + " " + getString(R.string.settings));
        menuItem.setIcon(R.drawable.ic_menu_wrench);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        // Backup is offered only when at least one logger is listed; restore is always offered.
        if (lv.getCount() > 0)
        {
            menu.add(Menu.NONE, (int) BACKUP_NETWORK, Menu.NONE, getString(R.string.backup_network)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        menu.add(Menu.NONE, (int) RESTORE_NETWORK, Menu.NONE, getString(R.string.restore_network)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item. Only items it doesn't consume reach
        // the switch, and ids the switch doesn't match return false.
        if (!super.onOptionsItemSelected(item)) {
           switch (item.getItemId()) {
               case (int) ADD_LOGGER_MENUITEM:
                  createNewLogger();
                  return true;
               case (int) APPLICATION_PREFERENCES_MENUITEM:
                  showApplicationSettings();
                  return true;
               case (int) MANAGE_FILES_MENUITEM:
                  // On API 30 and later the file browser opens at once. Earlier versions need
                  // WRITE_EXTERNAL_STORAGE; when it is missing, hasPermission requests it with
                  // code 6, and onRequestPermissionsResult opens the browser after a grant.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                      // Android 11 or later: no storage permission request.
                      manageFiles();
                  }
                  else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6)) {
                      manageFiles();
                  }
                  return true;
               case (int) BACKUP_NETWORK:
                   // Same pattern as manage files, with request code 4 resumed in
                   // onRequestPermissionsResult.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                       // Android 11 or later: no storage permission request.
                      backupNetwork();
                   }
                   else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
                      backupNetwork();
                   }
                   return true;
               case (int) RESTORE_NETWORK:
                   // With a default backup present, a dialog offers the default file or browsing.
                   // With no backup and an empty list, the picker opens directly. Otherwise
                   // browseForBackup warns that the current network will be replaced before it
                   // opens the picker.
                   if (backupFileExists()) {
                       ShowRestoreDialog();
                   }
                   else if (lv.getCount() == 0) {
                      startBrowseActivity();
                   }
                   else {
                      browseForBackup();
                   }
                  return true;
           }
        }
        return false;
    }

    public boolean hasPermission(String permission, int requestCode) {
        // Returns true only when the permission is already granted. Otherwise it starts the
        // asynchronous request and returns false, so the caller does nothing now and
        // onRequestPermissionsResult resumes the action keyed by requestCode.
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission, permission }, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result is checked, so a denial or an empty result array does nothing.
        // Codes 6, 5 and 4 resume manage files, restore and backup.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case (6):
                    manageFiles();
                    break;
                // Code 5 comes from doRestore's READ_EXTERNAL_STORAGE request and repeats its
                // restore, refresh and view-update sequence.
                case (5):
                    restoreNetwork();
                    refreshLoggers();
                    checkShowGettingStarted();
                    break;
                case (4):
                    backupNetwork();
                    break;
            }
        }
    }

    private void createNewLogger() {
        // Replaces the shared loggerProps with a fresh LoggerProps for the setup screen; the
        // filled-in object comes back in the LOGGER_NEW result.
        Intent intent = new Intent(this, LoggerSetupActivity.class);
        loggerProps = new LoggerProps();
        intent.putExtra("loggerProps", loggerProps);
        startActivityForResult(intent, LOGGER_NEW);
    }

    private void showApplicationSettings() {
        Intent intent = new Intent(this, ApplicationPreferenceActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Uri uri;
        switch(requestCode) {
           case LOGGER_NEW:
              if (resultCode == RESULT_OK) {
                 // loggerProps is replaced by the object returned from setup, inserted as a new
                 // row, and the list is re-queried so the new logger appears.
                 loggerProps = (LoggerProps)data.getSerializableExtra("loggerProps");
                 // create datalogger record in sqlite
                 SQLiteDatabase db = dbHelper.getWritableDatabase();
                 dbHelper.addDataloggerRecord(db, loggerProps);
                 // show the new data
                 LoggerLinkDBHelper.DataloggerCursor loggerCursor = dbHelper.getDataloggerCursor(db);
                 db.close();
                 loggersAdapter.changeCursor(loggerCursor);
                 checkShowGettingStarted();
                 String msgText = String.format(getString(R.string.datalogger_added), loggerProps.name);
                 Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT).show();
              }
              break;
           case LOGGER_EDIT:
              if (resultCode == RESULT_OK) {
                 // The previous name is captured before loggerProps is replaced, so editLogger
                 // receives both the old name and the edited properties.
                 String oldName = loggerProps.name;
                 loggerProps = (LoggerProps)data.getSerializableExtra("loggerProps");
                 editLogger(dbHelper, loggerProps, oldName);
                 refreshLoggers();
              }
              else if (resultCode == 1) {
                 // Delete it!
                 removeLogger();
              }
              break;
           // The overview screen may have changed or removed the logger, so both the cursor and
           // the list-or-help choice are refreshed; LOGGER_CONNECTED only re-queries.
           case LOGGER_OVERVIEW:
              refreshLoggers();
              checkShowGettingStarted();
              break;
           case LOGGER_CONNECTED:
              refreshLoggers();
              break;
           case READ_REQUEST_CODE:
              if (resultCode == RESULT_OK) {
                 // uri stays null when the picker returned no data; restoreFromUri catches
                 // whatever its stream opening then throws and shows a failure toast.
                 uri = null;
                 if (data != null) {
                     uri = data.getData();
                 }
                  restoreFromUri(uri);
                  refreshLoggers();
                  checkShowGettingStarted();
              }
              break;
        }
    }

    private void refreshLoggers() {
       // Re-queries all loggers into the adapter but doesn't switch between list and help page;
       // callers follow it with checkShowGettingStarted when the row count may have changed.
       SQLiteDatabase db = dbHelper.getReadableDatabase();
       LoggerLinkDBHelper.DataloggerCursor loggerCursor = dbHelper.getDataloggerCursor(db);
       db.close();
       loggersAdapter.changeCursor(loggerCursor);
    }

    public void manageFiles() {
        File directory = null;

        // Roots the in-app file browser at the external directory FileHelper gives for null folder
        // and name, creating the whole directory tree first if it is missing.
        directory = FileHelper.getExternalFile(this.getApplicationContext(), null, null);
        if (!directory.exists()) {
           directory.mkdirs();
        }
        Intent intent = new Intent(this, OfflineFileBrowserActivity.class);
        intent.putExtra("rootdir", directory.toString());
        // start the file browser
        startActivity(intent);
    }

    private void backupNetwork() {
       try {
          SQLiteDatabase db = dbHelper.getReadableDatabase();
          LoggerLinkDBHelper.DataloggerCursor dbCursor = dbHelper.getDataloggerCursor(db);
          db.close();
          FileHelper theFileHelper = new FileHelper();
          // Writes the XML declaration, a network element holding one propsToXML block per logger,
          // and the closing tag to LoggerLink/loggerLinkBackup.xml. Any exception, including a row
          // that fails to parse, ends the backup with the failure toast.
          File destinationFile = FileHelper.getExternalFile(getApplicationContext(), "LoggerLink", "");
          File fileToWrite = new File(destinationFile, "loggerLinkBackup.xml");
          theFileHelper.openFileToWrite(getApplicationContext(), destinationFile, fileToWrite, false);

          theFileHelper.writeToFile("<?xml version=\"1.0\"?>\r\n");
          // This second line must be exactly <network>: fileIsBackup recognises the XML format by
          // it, after readLine has stripped the trailing CR LF.
          theFileHelper.writeToFile("<network>\r\n");
          LoggerProps theLogger = new LoggerProps();
          String xmlRecord = "";

          // The loop starts without moving the cursor, so it relies on getDataloggerCursor
          // returning a cursor already on its first row. A single LoggerProps is overwritten for
          // each row.
          while (!dbCursor.isAfterLast()) {
             dbCursor.setLoggerProperties(theLogger);
             xmlRecord = theLogger.propsToXML();
             theFileHelper.writeToFile(xmlRecord);
             dbCursor.moveToNext();
          }
          theFileHelper.writeToFile("</network>");
          theFileHelper.closeFile();
          Utility.showToast(this, getString(R.string.backup_ok));
       }
       catch (Exception e) {
          Utility.showToast(this, getString(R.string.backup_failed));
       }
    }

    /**
     * Order matters: the click handler below maps index 0 to the default-file restore and index 1
     * to browsing.
     */
    final CharSequence[] items = new CharSequence[] {"Restore from default backup file", "Browse for backup file" };  
    public void ShowRestoreDialog() {
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_restore).setItems(items, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) { 
                switch (which) {
                    case 0:
                        checkForBackupThenRestore();
                        break;
                    case 1:
                        // Browse to the location of the backup file and import that
                        browseForBackup();
                        break;
                }
            }
        });
        builder.show();
    }

    private void browseForBackup() {
        // When loggers exist, the dialog warns that they will be deleted and suggests a backup
        // first. Yes backs up and then opens the picker, No opens the picker directly, and the
        // dialog can't be dismissed without choosing. With an empty list the picker opens at once.
        if (lv.getCount() > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getString(R.string.restore_network));
            alertDialogBuilder.setMessage(getString(R.string.delete_network_warning) + "  " + getString(R.string.backup_before_restore));
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The current network is written to the default backup file before the user
                    // picks the file to restore from.
                    backupNetwork();
                    startBrowseActivity();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    startBrowseActivity();
                    return;
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        else 
        {
            startBrowseActivity();
        }
    }

    private void startBrowseActivity() {
       // Opens the system document picker for any MIME type, limited to documents that can be
       // opened as a stream; the chosen URI comes back under READ_REQUEST_CODE.
       Intent callOpenFileBrowserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
       callOpenFileBrowserIntent.addCategory(Intent.CATEGORY_OPENABLE);
       callOpenFileBrowserIntent.setType("*/*");
       startActivityForResult(callOpenFileBrowserIntent, READ_REQUEST_CODE);
   }
      
    // 0 means the file is not a backup or is not readable
    // 1 means the file is a v1 backup and can be opened as text
    // 2 means the file is a v2 backup and must be opened as xml
   private int fileIsBackup(Uri uri) {
       // The first line is split on '*'. More than one piece means v1; for example, "a*b" gives
       // two pieces. Otherwise the second line must equal <network> exactly, as backupNetwork
       // writes it. For an empty or one-line file, readLine returns null, the resulting exception
       // is caught, and 0 is returned.
       int result = 0;
       try {
           ContentResolver cr = getContentResolver();
           // The content is opened here and again by the caller, so the URI must be readable more
           // than once.
           InputStream is = cr.openInputStream(uri);
           BufferedReader reader = new BufferedReader(new InputStreamReader(is));
           Log.i("", "open text file - content\n");
           String mLine = reader.readLine();
           String [] substrings = mLine.split("\\*");
           if (substrings.length > 1) {
               result = 1;
           }
           else {
               mLine = reader.readLine();
               if (mLine.contentEquals("<network>")) result = 2;
           }
           reader.close();
           is.close();
       } catch (Exception e) {
           e.printStackTrace();
       }
       return result;
   }

   /**
    * This method is called when restoring from a user-specified backup URI
    */
    private void restoreFromUri(Uri uri) {
       try {
          String network="";
          LoggerLinkDBHelper.DataloggerCursor dbCursor = null;

          ContentResolver cr = getContentResolver();
          // This stream is used only by the XML case; the v1 case opens its own stream, and
          // fileIsBackup read through a separate one, so this stream is still at its start.
          InputStream is = cr.openInputStream(uri);
          BufferedReader reader = new BufferedReader(new InputStreamReader(is));
          Log.i("", "open backup file - content\n");
          switch (fileIsBackup(uri)) {
              case 1:
                  deleteNetwork();  // Delete everything currently in the loggerlink database before restoring
                  InputStream v1Stream = cr.openInputStream(uri);
                  BufferedReader v1Reader = new BufferedReader(new InputStreamReader(v1Stream));
                  String mLine = v1Reader.readLine();
                  while (mLine != null) {
                      // Lines are joined with no separator and records are split only on '&'. For
                      // example, "A*1&B*2" gives the records "A*1" and "B*2", and a trailing '&'
                      // adds no empty record because String.split drops trailing empty strings.
                      network += mLine;
                      mLine = v1Reader.readLine();
                  }

                  String[] substrings = network.split("[&]");
                  for (String substring : substrings) {
                     // Each record replaces loggerProps and is inserted at once. The cursor is
                     // re-queried after every insert, and only the last one is handed to the
                     // adapter.
                     loggerProps = new LoggerProps(substring);
                     SQLiteDatabase db = dbHelper.getWritableDatabase();
                     dbHelper.addDataloggerRecord(db, loggerProps);
                     dbCursor = dbHelper.getDataloggerCursor(db);
                     db.close();
                  }
                  if (dbCursor != null) loggersAdapter.changeCursor(dbCursor);
                  break;
                  
              case 2:
                  deleteNetwork();  // Delete everything currently in the loggerlink database before restoring
                  XmlPullParserFactory xmlFactoryObj = XmlPullParserFactory.newInstance();
                  XmlPullParser myparser = xmlFactoryObj.newPullParser();
                  myparser.setInput(is, null);

                  int event = myparser.getEventType();
                  // A logger's name is taken when its logger element starts. Each setting is
                  // applied when its own element ends, from its value attribute, and the completed
                  // LoggerProps is inserted when the logger element ends.
                  while (event != XmlPullParser.END_DOCUMENT) {
                      // getName is read for every event but used only in the tag cases.
                      String name = myparser.getName();
                      switch (event) {
                      case XmlPullParser.START_TAG:
                          if (name.equals("logger")) {
                              loggerProps = new LoggerProps();
                              loggerProps.name = myparser.getAttributeValue(null, "name");
                          }
                          break;
                      case XmlPullParser.END_TAG:
                          // Element names with no case here, such as network, are passed over
                          // without effect.
                          switch(name) {
                              case("deviceType"):
                                  loggerProps.deviceType = DeviceSupport.deviceTypeFromStr(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("connectType"):
                                  // Byte.valueOf accepts only -128 to 127. A value it can't parse
                                  // throws NumberFormatException, which ends the restore at this
                                  // point, after the old network has been deleted and earlier
                                  // loggers re-inserted.
                                  loggerProps.connectType = Byte.valueOf(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("tcpAddress"):
                                  loggerProps.tcpAddress = myparser.getAttributeValue(null, "value");
                                  break;
                              case("tcpPort"):
                                  loggerProps.tcpPort = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("pakBusAddress"):
                                  loggerProps.pakBusAddress = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("neighborAddress"):
                                  loggerProps.neighborAddress = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("pakBusSecurity"):
                                  loggerProps.pakBusSecurity = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("pakBusTcpPassword"):
                                  loggerProps.set_pakBusTcpPassword(myparser.getAttributeValue(null, "value"));
                                  break;
                              case("pakBusEncryptionKey"):
                                  loggerProps.pakBusEncryptionKey = myparser.getAttributeValue(null, "value");
                                  break;
                              case("blueToothName"):
                                  loggerProps.blueToothName = myparser.getAttributeValue(null, "value");
                                  break;
                              case("blueToothAddress"):
                                  loggerProps.blueToothAddress = myparser.getAttributeValue(null, "value");
                                  break;
                              case("maxPacketSize"):
                                  loggerProps.maxPacketSize = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                                  break;
                              // The end of a logger element commits it. The cursor is re-queried
                              // after each insert, so the last query includes every restored row.
                              case("logger"):
                                   // write logger props to database
                                   SQLiteDatabase db = dbHelper.getWritableDatabase();
                                   dbHelper.addDataloggerRecord(db, loggerProps);
                                   dbCursor = dbHelper.getDataloggerCursor(db);
                                   db.close();
                                   break;
                          }
                          break;
                      }
                      event = myparser.next();
                  }                  

                  if (dbCursor != null) loggersAdapter.changeCursor(dbCursor);
                  break;
                  
              // In this branch nothing has been deleted, so the current network is left as it was.
              default:
                  //alert to tell them it isn't a backup file
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                  alertDialogBuilder.setTitle(getString(R.string.restore_network));
                  alertDialogBuilder.setMessage(getString(R.string.invalid_backup_file));
                  alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                  alertDialogBuilder.setCancelable(false);
                  alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                         return;
                      }
                  });
                  AlertDialog alertDialog = alertDialogBuilder.create();
                  alertDialog.show();                      
          }
          reader.close();
          is.close();
       } catch (Exception e) {
           // Any failure, such as a malformed number or bad XML, shows a long toast with the
           // exception message; rows inserted before the failure remain in the database.
           e.printStackTrace();
           Utility.showToastLong(this, "Failed to restore the network. " + e.getMessage());
       }
   }

    private boolean backupFileExists() {
        // True when either the XML backup or the older loggerLink.bkp exists in the LoggerLink
        // directory.
        File destinationFile = FileHelper.getExternalFile(this.getApplicationContext(), "LoggerLink", "");
        File fileToWrite = new File(destinationFile, "loggerLinkBackup.xml");
        File oldfileToWrite = new File(destinationFile, "loggerLink.bkp");
        return (fileToWrite.exists() || oldfileToWrite.exists());
    }

   private void checkForBackupThenRestore() {
      // The existence check runs again because this method is reached from the restore dialog,
      // after the check in onOptionsItemSelected.
      File destinationFile = FileHelper.getExternalFile(this.getApplicationContext(), "LoggerLink", "");
      File fileToWrite = new File(destinationFile, "loggerLinkBackup.xml");
      File oldfileToWrite = new File(destinationFile, "loggerLink.bkp");

      if (!fileToWrite.exists() && !oldfileToWrite.exists()) {
              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

              alertDialogBuilder.setTitle(getString(R.string.restore_network));
              alertDialogBuilder.setMessage(getString(R.string.backup_file_not_found));
              alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
              alertDialogBuilder.setCancelable(false);
              alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     return;
                  }
              });
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();
          }
      else {
          askToRestoreNetwork();
      }
   }

   private void askToRestoreNetwork() {
      // The deletion warning is shown only when loggers exist. Yes restores, No cancels, and with
      // an empty list the restore starts at once.
      if (lv.getCount() > 0) {
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

         alertDialogBuilder.setTitle(getString(R.string.delete_network));
         alertDialogBuilder.setMessage(getString(R.string.delete_network_warning));
         alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
         alertDialogBuilder.setCancelable(false);
         alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               doRestore();
            }
         });
         alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
               return;
            }
         });

         // create an alert dialog
         AlertDialog alertDialog = alertDialogBuilder.create();
         alertDialog.show();
      }
      else {
         doRestore();
      }
   }

   private void doRestore() {
       // legacy_app is true only on API 29 and later when the app runs with legacy external
       // storage, and false below API 29. On API 30 and later without legacy storage, the restore
       // runs straight away. Otherwise READ_EXTERNAL_STORAGE is needed; if it has to be requested,
       // code 5 resumes the restore.
       Boolean legacy_app = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.isExternalStorageLegacy() : false;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && legacy_app == false) {
           // Android 11 or later without legacy storage: no storage permission request.
           restoreNetwork();
           refreshLoggers();
           checkShowGettingStarted();
       }
       else if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 5)) {
           restoreNetwork();
           refreshLoggers();
           checkShowGettingStarted();
       }
   }

   /**
    * This method is called when restoring from the default backup file in the LoggerLink directory
    */
   private void restoreNetwork() {
      try {
         // parse loggerLinkBackup.xml.
         String network="";
         LoggerLinkDBHelper.DataloggerCursor dbCursor = null;
         File destinationFile = FileHelper.getExternalFile(getApplicationContext(), "LoggerLink", "");
         // loggerLinkBackup.xml is preferred, and loggerLink.bkp is read as v1 text only when the
         // XML file is absent. If neither exists, nothing is deleted or restored.
         File fileToRead = new File(destinationFile, "loggerLinkBackup.xml");

         if (fileToRead.exists()) {
            deleteNetwork();  // Delete everything currently in the loggerlink database before restoring
            XmlPullParserFactory xmlFactoryObj = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObj.newPullParser();
            myparser.setInput(new FileInputStream(fileToRead), null);

            int event = myparser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myparser.getName();
                switch (event) {
                case XmlPullParser.START_TAG:
                    if (name.equals("logger")) {
                        loggerProps = new LoggerProps();
                        loggerProps.name = myparser.getAttributeValue(null, "name");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    switch(name) {
                        case("deviceType"):
                            loggerProps.deviceType = DeviceSupport.deviceTypeFromStr(myparser.getAttributeValue(null, "value"));
                            break;
                        case("connectType"):
                            loggerProps.connectType = Byte.valueOf(myparser.getAttributeValue(null, "value"));
                            break;
                        case("tcpAddress"):
                            loggerProps.tcpAddress = myparser.getAttributeValue(null, "value");
                            break;
                        case("tcpPort"):
                            loggerProps.tcpPort = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                            break;
                        case("pakBusAddress"):
                            loggerProps.pakBusAddress = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                            break;
                        case("neighborAddress"):
                            loggerProps.neighborAddress = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                            break;
                        case("pakBusSecurity"):
                            loggerProps.pakBusSecurity = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                            break;
                        case("pakBusTcpPassword"):
                            loggerProps.set_pakBusTcpPassword(myparser.getAttributeValue(null, "value"));
                            break;
                        case("pakBusEncryptionKey"):
                            loggerProps.pakBusEncryptionKey = myparser.getAttributeValue(null, "value");
                            break;
                        case("blueToothName"):
                            loggerProps.blueToothName = myparser.getAttributeValue(null, "value");
                            break;
                        case("blueToothAddress"):
                            loggerProps.blueToothAddress = myparser.getAttributeValue(null, "value");
                            break;
                        case("maxPacketSize"):
                            loggerProps.maxPacketSize = Integer.valueOf(myparser.getAttributeValue(null, "value"));
                            break;
                        case("logger"):
                             // write logger props to database
                             SQLiteDatabase db = dbHelper.getWritableDatabase();
                             dbHelper.addDataloggerRecord(db, loggerProps);
                             dbCursor = dbHelper.getDataloggerCursor(db);
                             db.close();
                             break;
                    }
                    break;
                }
                event = myparser.next();
            }                  

            // adapter only gets a new cursor if at least one logger element was committed.
            if (dbCursor != null) loggersAdapter.changeCursor(dbCursor);
         }
         else {
            File oldFileToRead = new File(destinationFile, "loggerLink.bkp");
            if (oldFileToRead.exists()) {
                deleteNetwork();  // Delete everything currently in the loggerlink database before restoring
                FileInputStream inputStream = new FileInputStream(oldFileToRead);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String mLine = reader.readLine();
                while (mLine != null) {
                    network += mLine;
                    mLine = reader.readLine();
                }

                // Same v1 parsing as restoreFromUri: lines joined with no separator, then split
                // into records on '&'.
                String[] substrings = network.split("[&]");
                for (String substring : substrings) {
                   loggerProps = new LoggerProps(substring);
                   SQLiteDatabase db = dbHelper.getWritableDatabase();
                   dbHelper.addDataloggerRecord(db, loggerProps);
                   dbCursor = dbHelper.getDataloggerCursor(db);
                   db.close();
                }
                if (dbCursor != null) loggersAdapter.changeCursor(dbCursor);
            }
         }
      }
      catch(Exception e)
      {
         Utility.showToastLong(this, "Failed to restore the network. " + e.getMessage());
      }
      // Runs whether or not the restore succeeded, so the help page appears if everything was
      // deleted and nothing was restored.
      checkShowGettingStarted();
   }

   private boolean deleteNetwork() {
      try {
         // Removes the loggers one row at a time through removeLogger(LoggerProps), so each
         // logger's files are deleted along with its records. An exception stops the loop
         // silently, leaving the remaining rows, and true is returned in every case.
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         LoggerLinkDBHelper.DataloggerCursor dbCursor = dbHelper.getDataloggerCursor(db);
         db.close();
         LoggerProps logger = new LoggerProps();
         while (!dbCursor.isAfterLast()) {
            dbCursor.setLoggerProperties(logger);
            removeLogger(logger);
            dbCursor.moveToNext();
         }
      }
      catch (Exception e) {
         
      }
      return true;
   }


   private void removeLogger(LoggerProps logger) {
      try {
         // Delete the logger's prefs files
         final long id = logger.Id;
         // Deletes, in order, the shared-preference files named for the logger's Id, its .tdf file
         // under TableDefinitions, its .log file under Logs, and then its database records.
         // Failures in the preference step are ignored; exceptions from later steps reach the
         // caller.
         File sharedPrefsDirectory = new File(getApplicationInfo().dataDir, "shared_prefs");
         File[] files = sharedPrefsDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
               // For Id 7 this accepts regular files whose names begin with options_7.
               return pathname.isFile() && pathname.getName().startsWith("options_" + id);
            }
         });
         // listFiles returns null when shared_prefs is missing or unreadable; the loop's exception
         // then lands in the catch below, and the logger is still deleted.
         for (File f : files) {
            f.delete();
         }
      }
      catch (Exception fe) {
         // If the preferences couldn't be deleted, still delete the logger.
      }

      // Delete the tdf file
      File tdfFile = FileHelper.getExternalFile(this.getApplicationContext(), "TableDefinitions", logger.name + ".tdf");
      tdfFile.delete();

      // Delete the log file
      File logFile = FileHelper.getExternalFile(this.getApplicationContext(), "Logs", logger.name + ".log");
      if (logFile.exists()) logFile.delete();

      // Delete from dataloggers table.
      LoggerLinkDBHelper lldb = new LoggerLinkDBHelper(this);
      SQLiteDatabase db = lldb.getWritableDatabase();
      lldb.removeDataloggerRecords(db, logger);
      db.close();                     
   }

   private void browseToRestoreNetwork() {
   }

}
