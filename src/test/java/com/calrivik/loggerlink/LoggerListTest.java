/*
 * Robolectric tests that work the logger list app the way a user does. They open menus, type into
 * setup forms and hand activity results back, then check the list rows, toasts, dialogs and the
 * datalogger rows the database helper stores. The helpers at the top chain these steps: openAdd
 * and addTcp walk the add flow, stored reads a saved logger back by name, loggers and rowName read
 * the laid-out list, and external resolves files in the app's external storage. The tests cover
 * the first-start help page, the splash handover, adding and validating loggers, renaming,
 * deleting, backup and restore, app preferences and help pages.
 */
package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoggerListTest {

    static LoggerSetupActivity openAdd(LoggerListActivity list) {
        // Menu item 1 on the list opens the setup screen, and next takes the activity it started
        // as a LoggerSetupActivity.
        menu(list, 1);
        return next(list, LoggerSetupActivity.class);
    }

    /** Adds a TCP logger through the setup screen, as a user does. */
    static void addTcp(LoggerListActivity list, String name, String address, String port) {
        LoggerSetupActivity setup = openAdd(list);
        type(setup, R.id.EditTextName, name);
        type(setup, R.id.EditTextTCPAddress, address);
        type(setup, R.id.EditTextTCPPort, port);
        // Menu item 5 on the setup screen saves. returnResult then passes the setup's result back
        // to the list, and the tests expect the new row only after that step.
        menu(setup, 5);
        returnResult(list, setup);
    }

    /**
     * Opens its own helper and readable database and fills a fresh LoggerProps for each datalogger
     * row. It returns the first whose name matches exactly, or null when no row does, which is how
     * deletions and renames are checked.
     */
    static LoggerProps stored(String name) throws Exception {
        LoggerLinkDBHelper helper = new LoggerLinkDBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getReadableDatabase();
        LoggerLinkDBHelper.DataloggerCursor cursor = helper.getDataloggerCursor(db);
        try {
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                LoggerProps props = new LoggerProps();
                cursor.setLoggerProperties(props);
                if (props.name.equals(name)) return props;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    static ListView loggers(Activity list) {
        // Wrapped in laidOut because getChildAt only returns row views that a layout pass has
        // already created.
        return laidOut((ListView) list.findViewById(R.id.loggerListView));
    }

    static String rowName(ListView lv, int row) {
        // row is a child index among the row views, so 0 is the first row shown.
        return ((TextView) lv.getChildAt(row).findViewById(R.id.tv_logger_name)).getText().toString();
    }

    static File external(String subdir, String name) {
        // A null name gives the subdirectory itself, which the tests use to create folders before
        // writing files into them.
        return FileHelper.getExternalFile(RuntimeEnvironment.getApplication(), subdir, name);
    }

    @Test
    public void startShowsGettingStartedWithNoLoggers() {
        // With no loggers stored yet, the list is hidden and the help web view shows the bundled
        // getting-started page.
        LoggerListActivity list = startApp();

        WebView web = list.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.loggerListView).getVisibility());
        assertEquals("file:///android_asset/help_page/getting_started_android.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theSplashMadeAgainStillHandsOverAndOneLeftEarlyDoesNot() {
        // The first splash is recreated as if rotated, and after two idle seconds it still
        // finishes and starts the list. The second is backed out of and destroyed before that time
        // passes, so it must start nothing.
        freshProcess();
        ActivityController<SplashActivity> turned = Robolectric.buildActivity(SplashActivity.class).setup();
        turned.recreate();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(turned.get().isFinishing());
        assertEquals(LoggerListActivity.class.getName(),
                shadowOf(turned.get()).getNextStartedActivity().getComponent().getClassName());

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void addedTcpLoggerIsStoredListedAndAnnounced() throws Exception {
        LoggerListActivity list = startApp();
        // The port typed as "7000" is stored as the int 7000. The PakBus address is left blank and
        // comes back as 1, and the connect type is TCP.
        addTcp(list, "Alpha", "127.0.0.1", "7000");

        assertEquals("Datalogger Alpha added", ShadowToast.getTextOfLatestToast());
        ListView lv = loggers(list);
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals("Alpha", rowName(lv, 0));
        LoggerProps props = stored("Alpha");
        assertEquals(7000, props.tcpPort);
        assertEquals("127.0.0.1", props.tcpAddress);
        assertEquals(1, props.pakBusAddress);
        assertEquals(Station.TCP, props.connectType);
    }

    @Test
    public void setupChecksShowTheirMessageAndKeepTheForm() {
        LoggerListActivity list = startApp();
        // A logger named Taken is saved first so that the duplicate-name case has something to
        // clash with.
        addTcp(list, "Taken", "127.0.0.1", "");

        // Each case is out of range in one field only: port 70000 is above 65535, and PakBus
        // address 5000 is above 4094.
        String[][] cases = {
                // name, address, port, PakBus address, message
                {"New", "", "", "", "Enter the IP address or host name"},
                {"New", "127.0.0.1", "70000", "", "The port must be a number from 0 to 65535"},
                {"New", "127.0.0.1", "", "5000", "The PakBus address must be a number from 1 to 4094"},
                {"Taken", "127.0.0.1", "", "", "The name Taken is already used"},
        };
        for (String[] c : cases) {
            // A new setup screen is opened for each case, because a rejected save leaves the
            // previous one open rather than finishing it.
            LoggerSetupActivity setup = openAdd(list);
            type(setup, R.id.EditTextName, c[0]);
            type(setup, R.id.EditTextTCPAddress, c[1]);
            type(setup, R.id.EditTextTCPPort, c[2]);
            type(setup, R.id.EditTextPakBusAddress, c[3]);
            menu(setup, 5);
            assertEquals(c[4], dialogMessage());
            assertFalse(setup.isFinishing());
        }
    }

    @Test
    public void bluetoothAndDirectFormsAreSavedWithTheirType() throws Exception {
        LoggerListActivity list = startApp();
        LoggerSetupActivity setup = openAdd(list);

        // The Bluetooth permissions are granted before the button is clicked, so the form switch
        // is checked with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(setup, R.id.btn_blue);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.tl_bluetooth_settings).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.tl_tcp_settings).getVisibility());

        // Switching to the direct form after Bluetooth shows that the last form chosen is the one
        // saved, here stored as DIRECT.
        click(setup, R.id.btn_test);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.tl_direct_settings).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.tl_bluetooth_settings).getVisibility());
        type(setup, R.id.EditTextName, "Cable");
        menu(setup, 5);
        returnResult(list, setup);

        assertEquals(Station.DIRECT, stored("Cable").connectType);
    }

    @Test
    public void renamingALoggerRenamesItsDataTableDefinitionsAndLog() throws Exception {
        LoggerListActivity list = startApp();
        addTcp(list, "Old", "127.0.0.1", "");
        // Files and folders named after the logger are created in Data, TableDefinitions and Logs.
        // After the rename each should carry the new name, and the old data folder should be gone.
        assertTrue(external("Data", "Old").mkdirs());
        external("TableDefinitions", null).mkdirs();
        external("Logs", null).mkdirs();
        Files.write(external("TableDefinitions", "Old.tdf").toPath(), new byte[] {1});
        Files.write(external("Logs", "Old.log").toPath(), new byte[] {1});

        // Context menu item 1 on the first row opens the setup screen in edit mode, filled with
        // the existing name.
        contextMenu(loggers(list), 0, 1);
        LoggerSetupActivity setup = next(list, LoggerSetupActivity.class);
        assertEquals("Old", ((TextView) setup.findViewById(R.id.EditTextName)).getText().toString());
        type(setup, R.id.EditTextName, "New");
        menu(setup, 5);
        returnResult(list, setup);

        assertNull(stored("Old"));
        assertNotNull(stored("New"));
        assertEquals("New", rowName(loggers(list), 0));
        assertTrue(external("Data", "New").isDirectory());
        assertTrue(external("TableDefinitions", "New.tdf").exists());
        assertTrue(external("Logs", "New.log").exists());
        assertFalse(external("Data", "Old").exists());
    }

    @Test
    public void deletingALoggerAsksFirstFromTheListTheSetupAndTheOverview() throws Exception {
        LoggerListActivity list = startApp();
        // The test expects the rows in name order (One, Three, Two). That is why row 0 is One
        // first, then Three after One is deleted, then Two.
        addTcp(list, "One", "127.0.0.1", "");
        addTcp(list, "Two", "127.0.0.1", "");
        addTcp(list, "Three", "127.0.0.1", "");
        external("Data", "One").mkdirs();

        // the list's context menu: No keeps it, Yes deletes it with its data
        contextMenu(loggers(list), 0, 2);
        // The negative button cancels, so the logger must still be stored. The same menu is then
        // opened again and confirmed.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(stored("One"));
        contextMenu(loggers(list), 0, 2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("One"));
        assertFalse(external("Data", "One").exists());
        assertEquals("Datalogger One deleted", ShadowToast.getTextOfLatestToast());

        // the setup's Delete button
        contextMenu(loggers(list), 0, 1);
        LoggerSetupActivity setup = next(list, LoggerSetupActivity.class);
        click(setup, R.id.ButtonDelete);
        // The setup's delete also asks first. The result still has to be passed back to the list
        // so it reloads.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        returnResult(list, setup);
        assertNull(stored("Three"));

        // the overview's menu
        contextMenu(loggers(list), 0, 0);
        LoggerOverviewActivity overview = next(list, LoggerOverviewActivity.class);
        // Menu item 3 on the overview deletes after confirmation and finishes the overview. With
        // the last logger gone, the list falls back to the help web view.
        menu(overview, 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("Two"));
        assertTrue(overview.isFinishing());
        returnResult(list, overview);
        assertEquals(View.VISIBLE, list.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void overviewFromTheRowIconShowsTheLogger() {
        LoggerListActivity list = startApp();
        addTcp(list, "Seen", "10.1.2.3", "6790");

        // The overview icon inside the row opens the overview directly, without the context menu.
        loggers(list).getChildAt(0).findViewById(R.id.iv_overview).performClick();
        LoggerOverviewActivity overview = next(list, LoggerOverviewActivity.class);

        assertEquals("10.1.2.3", ((TextView) overview.findViewById(R.id.textViewTCPAddress)).getText().toString());
        assertEquals("6790", ((TextView) overview.findViewById(R.id.textViewTCPPort)).getText().toString());
        assertEquals(View.GONE, overview.findViewById(R.id.PakBusNeighborRow).getVisibility());
        // Menu item 7 starts a file browser whose rootdir extra is this logger's folder under
        // Data.
        menu(overview, 7);
        Intent files = shadowOf(overview).getNextStartedActivity();
        assertEquals(external("Data", "Seen").toString(), files.getStringExtra("rootdir"));
    }

    @Test
    public void backupThenRestoreKeepsEveryLoggerWithItsPortAndMarkupInItsText() throws Exception {
        LoggerListActivity list = startApp();
        addTcp(list, "North", "10.0.0.1", "7001");
        LoggerSetupActivity setup = openAdd(list);
        // This logger's name, password and key contain &, <, >, quotes and an apostrophe. They
        // must come back unchanged after the round trip through the XML backup.
        type(setup, R.id.EditTextName, "Tank & Pump");
        type(setup, R.id.EditTextTCPAddress, "10.0.0.3");
        type(setup, R.id.EditTextPakBusTcpPassword, "a<b>\"c'");
        type(setup, R.id.EditTextPakBusEncryptionKey, "k&y");
        menu(setup, 5);
        returnResult(list, setup);
        addTcp(list, "South", "10.0.0.2", "7002");

        // Menu item 4 writes loggerLinkBackup.xml in the LoggerLink folder. North is then deleted
        // so the restore has something to put back.
        menu(list, 4);
        assertEquals("The network was backed up", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(external("LoggerLink", ""), "loggerLinkBackup.xml").exists());

        contextMenu(loggers(list), 0, 2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("North"));

        menu(list, 5);
        // Choice 0 in the restore dialog uses the stored backup. Because loggers still exist, a
        // warning must be confirmed before the list is replaced, leaving exactly the three
        // backed-up loggers.
        dialog().getListView().performItemClick(null, 0, 0);
        AlertDialog warning = dialog();
        assertEquals("Restoring deletes the dataloggers that are in the list now.", shadowOf(warning).getMessage().toString());
        press(warning, DialogInterface.BUTTON_POSITIVE);

        assertEquals(7001, stored("North").tcpPort);
        assertEquals("10.0.0.1", stored("North").tcpAddress);
        assertEquals(7002, stored("South").tcpPort);
        assertEquals("a<b>\"c'", stored("Tank & Pump").get_pakBusTcpPassword());
        assertEquals("k&y", stored("Tank & Pump").pakBusEncryptionKey);
        assertEquals(3, loggers(list).getCount());
    }

    @Test
    public void anOldBackupsShortEntryRestoresWithDefaultsAndAPickedBrokenFileIsReported() throws Exception {
        LoggerListActivity list = startApp();
        external("LoggerLink", "").mkdirs();
        // The older backup format uses & between entries and * between fields. Short has only
        // three fields and is restored with the default port 6785, while the fifth field of Whole
        // gives port 7003.
        Files.write(new File(external("LoggerLink", ""), "loggerLink.bkp").toPath(),
                "Short*CR1000*1&Whole*CR1000*1*10.0.0.9*7003*2*0*0*pw*key*bt*00:11:22:33:44:55*998".getBytes());
        menu(list, 5);
        dialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(6785, stored("Short").tcpPort);
        assertEquals(7003, stored("Whole").tcpPort);

        File broken = new File(external("LoggerLink", ""), "picked.xml");
        // The picked file is cut off after the first logger and has a non-numeric port.
        Files.write(broken.toPath(), "<?xml version=\"1.0\"?>\n<network>\n<logger name=\"A\">\n<tcpPort value=\"x\"/>\n".getBytes());
        menu(list, 5);
        // Choice 1 leads, after the negative answer to the next dialog, to a picker intent. The
        // test then returns the broken file's URI as its result and expects a failure toast.
        dialog().getListView().performItemClick(null, 1, 0);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent pick = shadowOf(list).getNextStartedActivity();
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(broken)));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to restore the network."));
    }

    @Test
    public void appPreferencesCheckTheAddressAndKeepTheSettings() {
        LoggerListActivity list = startApp();
        menu(list, 2);
        // The preference screen is built from the intent the list started, so it receives what the
        // list passed.
        ActivityController<ApplicationPreferenceActivity> controller = Robolectric.buildActivity(
                ApplicationPreferenceActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ApplicationPreferenceActivity prefs = controller.get();

        @SuppressWarnings("deprecation")
        EditTextPreference address = (EditTextPreference) prefs.findPreference(ApplicationPrefs.APPLICATION_PAKBUS_ADDRESS);
        // The change listener returns false for 4095 and for x, showing the range message for
        // 4095, and true for 0. Returning false keeps the old value in place.
        assertFalse(address.getOnPreferenceChangeListener().onPreferenceChange(address, "4095"));
        assertEquals("The PakBus address must be a number from 1 to 4094", ShadowToast.getTextOfLatestToast());
        assertFalse(address.getOnPreferenceChangeListener().onPreferenceChange(address, "x"));
        assertTrue(address.getOnPreferenceChangeListener().onPreferenceChange(address, "0"));
        address.setText("4094");
        @SuppressWarnings("deprecation")
        CheckBoxPreference logging = (CheckBoxPreference) prefs.findPreference(ApplicationPrefs.LOGGING_ENABLED);
        logging.setChecked(true);
        // Only after the screen is torn down are the singleton ApplicationPrefs checked for the
        // address and the logging flag set above.
        controller.pause().stop().destroy();

        assertEquals(4094, ApplicationPrefs.getInstance().applicationPakBusAddress);
        assertTrue(ApplicationPrefs.getInstance().loggingEnabled);
    }

    @Test
    public void helpOpensEachScreensPage() {
        LoggerListActivity list = startApp();
        // Menu item 1001 is help on every screen. The list opens HelpActivity at the index page,
        // while the setup and preference screens pass the page's file name as the filename extra.
        menu(list, 1001);
        HelpActivity help = next(list, HelpActivity.class);
        assertEquals("file:///android_asset/help_page/index_android.html",
                shadowOf((WebView) help.findViewById(R.id.wv_settings_help)).getLastLoadedUrl());

        LoggerSetupActivity setup = openAdd(list);
        menu(setup, 1001);
        assertEquals("logger_setup_android.html", shadowOf(setup).getNextStartedActivity().getStringExtra("filename"));

        menu(list, 2);
        ApplicationPreferenceActivity prefs = next(list, ApplicationPreferenceActivity.class);
        menu(prefs, 1001);
        assertEquals("loggerlink_settings_android.html", shadowOf(prefs).getNextStartedActivity().getStringExtra("filename"));
    }
}
