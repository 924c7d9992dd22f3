/*
 * Shows one datalogger's stored settings read-only and lets the user connect, edit, delete or
 * browse its files. onCreate takes the LoggerProps from the launching intent on first creation,
 * inflates the layout and calls dataloggerToScreen. That method picks one of three settings panels
 * by connectType and hides optional PakBus rows whose values are zero or empty. The connect button
 * and menu items hand off to connectToDatalogger, showEditLoggerActivity, askToRemoveLogger and
 * manageFiles. Results from the edit screen come back through onActivityResult, which either saves
 * and redraws or removes the logger and closes.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;

public class LoggerOverviewActivity extends ConnectActivity {

    /**
     * Built once in onCreate with this activity as context, and used only when an edited
     * LoggerProps is saved in onActivityResult.
     */
    private LoggerLinkDBHelper dbHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();  // add the 'up' icon
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        //
        // retrieve the LoggerProps we are working with from the launching intent
        //
        if (null == savedInstanceState ) {
            // Reached only on first creation; after a recreation the intent is not read again, so
            // loggerProps keeps whatever it already holds, and dataloggerToScreen below needs it
            // to be non-null.
            Intent intent = getIntent();
            loggerProps = (LoggerProps)intent.getSerializableExtra("loggerProps");
        }

        // Must come before every findViewById call in this class, or those lookups return null.
        setContentView(R.layout.logger_overview);

        dbHelper = new LoggerLinkDBHelper(this);

        // The button does the same as the LOGGER_CONNECT menu case.
        Button buttonConnect = findViewById(R.id.buttonConnect);
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                connectToDatalogger();
            }
        });

        dataloggerToScreen();

        // Nothing in this class sets any other result, so the caller gets RESULT_CANCELED from
        // this code.
        setResult( RESULT_CANCELED );
    }

    /**
     * Copies loggerProps into the layout. It runs from onCreate and again after an edit, so each
     * panel and row is set explicitly to VISIBLE or GONE rather than left at its layout default.
     */
    private void dataloggerToScreen() {

        ActionBar actionBar = getActionBar();
        if (actionBar != null) { actionBar.setTitle(loggerProps.name); }

        // connectType 1 shows the TCP panel, 0 the Bluetooth panel, and any other value, for
        // example 2, the direct panel with the logger name as its ID; the Bluetooth branch also
        // fills the hidden TCP address and port views.
        if(loggerProps.connectType == 1) {          // TCP
            ((TableLayout) findViewById(R.id.tl_tcp_settings)).setVisibility(View.VISIBLE);
            ((TableLayout) findViewById(R.id.tl_blue_settings)).setVisibility(View.GONE);
            ((TableLayout) findViewById(R.id.tl_direct_settings)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_bluetooth_settings)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_tcp_settings)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_direct_settings)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.textViewTCPAddress)).setText(loggerProps.tcpAddress);
            ((TextView) findViewById(R.id.textViewTCPPort)).setText(String.valueOf(loggerProps.tcpPort));
        }
        else if(loggerProps.connectType == 0) {     // Bluetooth
            ((TableLayout) findViewById(R.id.tl_tcp_settings)).setVisibility(View.GONE);
            ((TableLayout) findViewById(R.id.tl_blue_settings)).setVisibility(View.VISIBLE);
            ((TableLayout) findViewById(R.id.tl_direct_settings)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_bluetooth_settings)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_tcp_settings)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_direct_settings)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.tv_blue_name)).setText(String.valueOf(loggerProps.blueToothName));
            ((TextView) findViewById(R.id.tv_blue_address)).setText(String.valueOf(loggerProps.blueToothAddress));

            ((TextView) findViewById(R.id.textViewTCPAddress)).setText(loggerProps.tcpAddress);
            ((TextView) findViewById(R.id.textViewTCPPort)).setText(String.valueOf(loggerProps.tcpPort));
        }
        else{
            ((TableLayout) findViewById(R.id.tl_tcp_settings)).setVisibility(View.GONE);
            ((TableLayout) findViewById(R.id.tl_blue_settings)).setVisibility(View.GONE);
            ((TableLayout) findViewById(R.id.tl_direct_settings)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_direct_settings)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_tcp_settings)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_bluetooth_settings)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.textViewID)).setText(loggerProps.name);
        }

        // The drawable is placed left of the type text; the three zeros mean no drawable above,
        // right or below.
        TextView viewType = findViewById(R.id.textViewType);
        viewType.setText(loggerProps.deviceType.toString());
        viewType.setCompoundDrawablesWithIntrinsicBounds(DeviceSupport.deviceTypeToDrawableID(loggerProps.deviceType),0,0,0);

        ((TextView) findViewById(R.id.textViewPakBusAddress)).setText(String.valueOf(loggerProps.pakBusAddress));

        View PakBusNeighborSeparator = findViewById(R.id.PakBusNeighborSeparator);
        View PakBusNeighborRow = findViewById(R.id.PakBusNeighborRow);
        TextView neighborText = ((TextView) findViewById(R.id.textViewPakBusNeighbor));
        // The text is always set, but a neighbor address of 0 hides both the separator and the
        // row, so a "0" is never shown.
        neighborText.setText(String.valueOf(loggerProps.neighborAddress));
        if( loggerProps.neighborAddress != 0 ) {
            PakBusNeighborSeparator.setVisibility(View.VISIBLE);
            PakBusNeighborRow.setVisibility(View.VISIBLE);
        }
        else
        {
            PakBusNeighborSeparator.setVisibility(View.GONE);
            PakBusNeighborRow.setVisibility(View.GONE);
        }

        View PakBusSecuritySeparator = findViewById(R.id.PakBusSecuritySeparator);
        View PakBusSecurityRow = findViewById(R.id.PakBusSecurityRow);
        TextView securityText = ((TextView) findViewById(R.id.textViewPakBusSecurity));
        // As with the neighbor row, a security value of 0 hides the separator and the row.
        securityText.setText(String.valueOf(loggerProps.pakBusSecurity));
        if( loggerProps.pakBusSecurity != 0 ) {
            PakBusSecuritySeparator.setVisibility(View.VISIBLE);
            PakBusSecurityRow.setVisibility(View.VISIBLE);
        }
        else
        {
            PakBusSecuritySeparator.setVisibility(View.GONE);
            PakBusSecurityRow.setVisibility(View.GONE);
        }

        View TCPPasswordSeparator = findViewById(R.id.TCPPasswordSeparator);
        View TCPPasswordRow = findViewById(R.id.TCPPasswordRow);
        TextView passwordText = ((TextView) findViewById(R.id.textViewTCPPassword));
        // Goes through the getter, which turns a null password into "", so the equals check below
        // cannot hit null; an empty password hides the row.
        passwordText.setText(String.valueOf(loggerProps.get_pakBusTcpPassword()));
        if( !loggerProps.get_pakBusTcpPassword().equals("") ) {
            TCPPasswordSeparator.setVisibility(View.VISIBLE);
            TCPPasswordRow.setVisibility(View.VISIBLE);
        }
        else
        {
            TCPPasswordSeparator.setVisibility(View.GONE);
            TCPPasswordRow.setVisibility(View.GONE);
        }

        View PakBusEncryptionKeySeparator = findViewById(R.id.PakBusEncryptionKeySeparator);
        View PakBusEncryptionKeyRow = findViewById(R.id.PakBusEncryptionKeyRow);
        TextView encryptionKeyText = ((TextView) findViewById(R.id.textViewPakBusEncryptionKey));
        // Unlike the password, the key is read directly, so it must be non-null here or the equals
        // call below throws.
        encryptionKeyText.setText(loggerProps.pakBusEncryptionKey);
        if( !loggerProps.pakBusEncryptionKey.equals("") ) {
            PakBusEncryptionKeySeparator.setVisibility(View.VISIBLE);
            PakBusEncryptionKeyRow.setVisibility(View.VISIBLE);
        }
        else
        {
            PakBusEncryptionKeySeparator.setVisibility(View.GONE);
            PakBusEncryptionKeyRow.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Edit and Manage files show in the action bar when there is room, while Delete always
        // stays in the overflow menu.
        MenuItem item = menu.add(Menu.NONE, LOGGER_EDIT, 0, R.string.edit_datalogger);
        item.setIcon(R.drawable.ic_action_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, MANAGE_FILES, 0, R.string.manage_files);
        item.setIcon(R.drawable.ic_folder_open);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, LOGGER_DELETE, 0, R.string.delete_datalogger);
        item.setIcon(R.drawable.ic_menu_trash);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Called after these three items are added, so any items the superclass adds come after
        // them.
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass handles the item first; only if it returns false are these ids checked,
        // and an unmatched id returns false.
        if(!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
            case LOGGER_EDIT:
                showEditLoggerActivity();
                return true;
            case LOGGER_DELETE:
                askToRemoveLogger();
                return true;
            case LOGGER_CONNECT:
                connectToDatalogger();
                return true;
            case MANAGE_FILES:
                manageFiles();
                return true;
            // The up icon enabled in onCreate; it behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void removeLogger() {
        super.removeLogger();
        // After the superclass removes the logger, this screen closes rather than keep showing a
        // logger that has been deleted.
        finish();       // close this activity automatically
    }

    private void manageFiles() {
        // The folder comes from FileHelper using "Data" and the logger name, so renaming a logger
        // points the browser at a different folder; missing folders are created before the browser
        // opens.
        File root = FileHelper.getExternalFile(getApplicationContext(), "Data", loggerProps.name);
        if (!root.exists())
            root.mkdirs();
        Intent i = new Intent(this, OfflineFileBrowserActivity.class);
        i.putExtra("rootdir", root.toString());
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case LOGGER_EDIT: {                             //-- edit/delete datalogger

            //-- has the logger been edited or deleted?
            if (resultCode == RESULT_OK) {
                // Saved before the field is replaced, because editLogger needs both the new props
                // and the name the logger was stored under.
                String oldName = loggerProps.name;
                loggerProps = (LoggerProps)data.getSerializableExtra("loggerProps");
                editLogger(dbHelper, loggerProps, oldName);
                dataloggerToScreen();
            }
            else if (resultCode == 1) {                 //-- deleted
                removeLogger();
                finish();               // close this activity automatically
            }

            break;
        }
        // Any result code for LOGGER_CONNECTED closes this screen too.
        case LOGGER_CONNECTED: {
            finish();
        }
        }
    }
}
