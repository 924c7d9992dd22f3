/*
 * Exercises the offline file screens over files written into the app's external folders: the file
 * browser, the data file viewer and its header info, the table definition lists, and the program
 * and log viewers. Each test writes its files with write, starts the app and opens the browser
 * from the list's menu. It then finds rows by their shown names and taps their checkboxes or view
 * icons. The helpers lay the list out before reading rows and wait for the listing to change
 * between steps.
 */
package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static com.calrivik.loggerlink.LoggerListTest.external;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrivik.pakbus.ColumnDef;
import com.calrivik.pakbus.Datalogger;
import com.calrivik.pakbus.TableDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data grid measures its text, so these run with the host's real graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFilesTest {
    /**
     * A four-line header: the file line with station Site, model CR1000X, program signature 4170
     * and table Table1, then the field names, the units and the processing; lines end in CRLF, as
     * in records.
     */
    static final String TOA5 = "\"TOA5\",\"Site\",\"CR1000X\",\"12345\",\"CR1000X.Std.01.00\",\"CPU:Default.CR1X\",\"4170\",\"Table1\"\r\n"
            + "\"TIMESTAMP\",\"RECORD\",\"Temp\",\"Note\"\r\n\"TS\",\"RN\",\"degC\",\"\"\r\n\"\",\"\",\"Avg\",\"Smp\"\r\n";

    /**
     * Creates the subfolder under external(subdir, null) if needed and overwrites any file of the
     * same name.
     */
    static File write(String subdir, String name, byte[] content) throws Exception {
        File folder = external(subdir, null);
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Row i has a timestamp whose minute is i % 60, record number i, Temp 20 + i * 0.5 and note
     * "n" + i; row 1 is "2026-12-18 10:01:00",1,20.5,"n1", and from row 60 on the minutes repeat.
     */
    static String records(int count) {
        StringBuilder out = new StringBuilder(TOA5);
        for (int i = 1; i <= count; i++) out.append("\"2026-12-18 10:").append(String.format("%02d", i % 60)).append(":00\",").append(i)
                .append(',').append(20 + i * 0.5).append(",\"n").append(i).append("\"\r\n");
        return out.toString();
    }

    /**
     * Menu item 3 of the list opens the browser; the wait ends once its adapter exists and has
     * rows.
     */
    static OfflineFileBrowserActivity browser(LoggerListActivity list) {
        menu(list, 3);
        OfflineFileBrowserActivity browser = next(list, OfflineFileBrowserActivity.class);
        waitFor("the files", () -> browser.getListAdapter() != null && browser.getListAdapter().getCount() > 0);
        return browser;
    }

    static List<String> shown(OfflineFileBrowserActivity browser) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
            names.add(((OfflineFileInfo) browser.getListAdapter().getItem(i)).getNameToDisplay());
        }
        return names;
    }

    /**
     * Matches the name text exactly; a missing row fails with the list of names that are shown.
     */
    static ViewGroup row(OfflineFileBrowserActivity browser, String name) {
        ListView list = laidOut(browser.getListView());
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_offline_file_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + shown(browser));
    }

    /**
     * Clicking a folder row opens it; the wait ends when the folder's own name is no longer
     * listed, so it would not end for a folder holding an item of the same name.
     */
    static void open(OfflineFileBrowserActivity browser, String folder) {
        ListView list = laidOut(browser.getListView());
        ViewGroup row = row(browser, folder);
        list.performItemClick(row, list.indexOfChild(row), 0);
        waitFor("the folder " + folder, () -> !shown(browser).contains(folder));
    }

    /**
     * Reads the whole stream through the content resolver and decodes it with the default charset.
     */
    static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void theFileBrowserListsFoldersFirstAndSearchesRenamesDeletesAndShares() throws Exception {
        LoggerListActivity list = startApp();
        write("Data/Site", "Table1.dat", records(3).getBytes());
        write("Data/Site/Old", "deep_notes.txt", "notes".getBytes());
        write("Logs", "Site.log", "log".getBytes());
        // An empty subdir puts readme.txt at the top of the external folder.
        write("", "readme.txt", "top".getBytes());
        OfflineFileBrowserActivity browser = browser(list);

        List<String> top = shown(browser);
        // Folders come before files at the top level.
        assertEquals(Arrays.asList("Data", "Logs", "readme.txt"), top);
        // The Data row sums every file below it at any depth, the records text (ASCII, so its
        // length is its byte count) plus the 5 bytes of "notes", and counts 2 items.
        assertEquals((records(3).length() + 5) + " bytes, 2 items",
                ((TextView) row(browser, "Data").findViewById(R.id.tv_offline_file_size)).getText().toString());

        open(browser, "Data");
        assertEquals(Arrays.asList("Site"), shown(browser));
        browser.onBackPressed();
        waitFor("the root again", () -> shown(browser).contains("readme.txt"));

        // The query "DEEP" finds deep_notes.txt despite the case and shows it by its path from the
        // top folder.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "DEEP");
        browser.onNewIntent(search);
        waitFor("the search results", () -> shown(browser).equals(Arrays.asList("Data/Site/Old/deep_notes.txt")));
        browser.onBackPressed();
        waitFor("the root again", () -> shown(browser).contains("readme.txt"));

        // Ticking a row's checkbox selects it for the menu actions that follow: share is item 5,
        // rename item 4 and delete item 3.
        row(browser, "readme.txt").findViewById(R.id.cb_offline_file).performClick();
        menu(browser, 5);
        // Sharing starts a chooser whose wrapped intent carries the file as EXTRA_STREAM; reading
        // that URI gives the file's content back.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("top", read(shared));

        menu(browser, 4);
        AlertDialog rename = dialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).setText("about.txt");
        // The rename dialog's custom view holds the name box as its first child; the positive
        // button applies the new name.
        press(rename, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new name", () -> shown(browser).contains("about.txt"));

        row(browser, "about.txt").findViewById(R.id.cb_offline_file).performClick();
        menu(browser, 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The delete toast counts the removed items.
        assertEquals("1 item deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(external("", null), "about.txt").exists());
        // Menu item 2 refreshes the listing.
        menu(browser, 2);
        waitFor("the refreshed list", () -> !shown(browser).contains("about.txt"));

        // a file gone before it is shared is reported, not sent
        File gone = write("", "gone.txt", "gone".getBytes());
        menu(browser, 2);
        waitFor("the new file", () -> shown(browser).contains("gone.txt"));
        row(browser, "gone.txt").findViewById(R.id.cb_offline_file).performClick();
        // The file is deleted after it is selected, so sharing finds it gone and shows a toast
        // instead of starting the chooser.
        assertTrue(gone.delete());
        menu(browser, 5);
        assertEquals("The file was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTOA5FileIsIndexedScrolledAndItsHeaderShown() throws Exception {
        LoggerListActivity list = startApp();
        write("Data/Site", "Table1.dat", records(200).getBytes());
        // A file that begins with TOB1 rather than TOA5 checks the viewer's unsupported-type
        // message.
        write("Data/Site", "Other.dat", "\"TOB1\",\"x\"\r\n".getBytes());
        OfflineFileBrowserActivity browser = browser(list);
        open(browser, "Data");
        open(browser, "Site");

        row(browser, "Table1.dat").findViewById(R.id.iv_offline_view_file).performClick();
        FileViewerActivity viewer = next(browser, FileViewerActivity.class);
        // The wait ends once the record collection exists and counts 200 rows; the four header
        // lines are not counted as rows.
        waitFor("the index", () -> viewer.gridView.getRecordCollection() != null
                && viewer.gridView.getRecordCollection().getRowCount() == 200);
        assertEquals(Arrays.asList("2026-12-18 10:01:00", "1", "20.5", "n1"),
                viewer.gridView.getRecordCollection().get_record(0));
        // Row 199 is the last one, with record number 200.
        assertEquals("200", viewer.gridView.getRecordCollection().get_record(199).get(1));
        assertEquals("2026-12-18 10:01:00", viewer.gridView.getRecordCollection().get_element(0, 0));

        VerticalSeekBar seekBar = viewer.findViewById(R.id.verticalSeekBar);
        // Laying the seek bar out at 40 by 600 puts the touch at y 300 at its middle, so progress
        // lands at half the maximum.
        seekBar.layout(0, 0, 40, 600);
        long now = SystemClock.uptimeMillis();
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 300, 0));
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress(), 1);
        // The grid's originY is private, so it is read by reflection; a negative origin means the
        // grid has scrolled down from its top.
        java.lang.reflect.Field origin = CsiGridView.class.getDeclaredField("originY");
        origin.setAccessible(true);
        assertTrue((Float) origin.get(viewer.gridView) < 0);

        // a fling up moves the rows as far as the fling goes
        now = SystemClock.uptimeMillis();
        // The drag runs upward from y 500 to 410 in 30 ms, which the grid turns into a fling.
        viewer.gridView.onTouch(viewer.gridView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 500, 0));
        viewer.gridView.onTouch(viewer.gridView, MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 470, 0));
        viewer.gridView.onTouch(viewer.gridView, MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 440, 0));
        viewer.gridView.onTouch(viewer.gridView, MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 200, 410, 0));
        // The origin is read as the fling starts, and the private scroller gives the fling's
        // planned distance.
        float flungFrom = (Float) origin.get(viewer.gridView);
        java.lang.reflect.Field scrollerField = CsiGridView.class.getDeclaredField("mScroller");
        scrollerField.setAccessible(true);
        android.widget.Scroller scroller = (android.widget.Scroller) scrollerField.get(viewer.gridView);
        int distance = scroller.getFinalY() - scroller.getStartY();
        assertTrue(distance > 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // After 5 seconds of animation the origin has moved up by the whole planned distance,
        // within a pixel.
        assertEquals(flungFrom - distance, (Float) origin.get(viewer.gridView), 1);

        // Menu item 5 opens the header info, which shows the values from the TOA5 header lines.
        menu(viewer, 5);
        DataFileInfoActivity info = next(viewer, DataFileInfoActivity.class);
        assertEquals("Site", ((TextView) info.findViewById(R.id.textViewStationName)).getText().toString());
        assertEquals("CR1000X", ((TextView) info.findViewById(R.id.textViewModel)).getText().toString());
        assertEquals("4170", ((TextView) info.findViewById(R.id.textViewProgramSig)).getText().toString());
        assertEquals("Table1", ((TextView) info.findViewById(R.id.textViewTableName)).getText().toString());
        LinearLayout fields = info.findViewById(R.id.fieldsLayout);
        // The child at index 4 is the Temp field's row, with its units degC and processing Avg.
        assertEquals("degC", ((TextView) fields.getChildAt(4).findViewById(R.id.tv_column_units)).getText().toString());
        assertEquals("Avg", ((TextView) fields.getChildAt(4).findViewById(R.id.tv_column_process)).getText().toString());

        row(browser, "Other.dat").findViewById(R.id.iv_offline_view_file).performClick();
        next(browser, FileViewerActivity.class);
        // The viewer opens for Other.dat but shows the unsupported-type dialog.
        assertEquals("This file type is not supported", dialogMessage());
    }

    @Test
    public void theViewedFileIsDeletedOrATempCopySaved() throws Exception {
        LoggerListActivity list = startApp();
        File data = write("Data/Site", "Table1.dat", records(2).getBytes());
        File temp = write("Temp", "Copy.dat", records(1).getBytes());
        // The loggerProps name Site matches the Data/Site folder where the saved copy is expected
        // below.
        Station.getInstance().loggerProps = new LoggerProps();
        Station.getInstance().loggerProps.name = "Site";

        // The viewer opens straight from an intent carrying the file name and its folder path.
        FileViewerActivity viewer = org.robolectric.Robolectric.buildActivity(FileViewerActivity.class, new Intent()
                .putExtra("filename", "Table1.dat").putExtra("filepath", data.getParent())).setup().get();
        // Menu item 3 asks before deleting; confirming removes the file and closes the viewer.
        menu(viewer, 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(data.exists());
        assertTrue(viewer.isFinishing());

        FileViewerActivity copy = org.robolectric.Robolectric.buildActivity(FileViewerActivity.class, new Intent()
                .putExtra("filename", "Copy.dat").putExtra("filepath", temp.getParent())).setup().get();
        // Menu item 4 saves the temp copy into Data/Site and removes it from Temp; with no file of
        // that name there yet, no confirmation is asked.
        menu(copy, 4);
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assertFalse(temp.exists());
        assertEquals(records(1), new String(Files.readAllBytes(new File(data.getParent(), "Copy.dat").toPath())));

        // saved again over the first copy, when the user says so, it replaces it
        temp = write("Temp", "Copy.dat", records(2).getBytes());
        copy = org.robolectric.Robolectric.buildActivity(FileViewerActivity.class, new Intent()
                .putExtra("filename", "Copy.dat").putExtra("filepath", temp.getParent())).setup().get();
        // This time Copy.dat already exists in Data/Site, so saving asks first; confirming
        // replaces the old content with the two-record file.
        menu(copy, 4);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(records(2), new String(Files.readAllBytes(new File(data.getParent(), "Copy.dat").toPath())));
        assertFalse(temp.exists());
        assertNotNull(list);
    }

    @Test
    public void tableDefinitionsShowTheirTablesAndColumnsAndACorruptFileFails() throws Exception {
        LoggerListActivity list = startApp();
        // The interval is one hour in nanoseconds, 3600 times 10^9.
        TableDef table = new TableDef("Hourly", 3600L * 1000000000L, 100);
        table.columns.add(new ColumnDef("AirTemp", 9, "degC", "Avg", true, 0));
        table.columns.add(new ColumnDef("Counts", 6, "", "Smp", true, 2));
        // The definitions come from Datalogger.write_table_defs and are written as bytes, so the
        // viewer reads the format the library writes.
        write("TableDefinitions", "Site.tdf", Datalogger.write_table_defs("CPU:x.CR1X", 7, Arrays.asList(table)).to_bytes());
        // Plain text in a .tdf file makes loading fail with a toast instead of a list.
        write("TableDefinitions", "Bad.tdf", "not table definitions".getBytes());
        OfflineFileBrowserActivity browser = browser(list);
        open(browser, "TableDefinitions");

        row(browser, "Site.tdf").findViewById(R.id.iv_offline_view_file).performClick();
        TableDefsListActivity tables = next(browser, TableDefsListActivity.class);
        ListView tableList = laidOut(tables.getListView());
        assertEquals(1, tableList.getCount());
        assertEquals("Hourly", tableList.getItemAtPosition(0));
        // The show-columns icon on the table row opens its column list.
        tableList.getChildAt(0).findViewById(R.id.iv_show_columns).performClick();
        ColumnDefsListActivity columns = next(tables, ColumnDefsListActivity.class);
        ListView columnList = laidOut(columns.getListView());
        assertEquals("AirTemp", ((TextView) columnList.getChildAt(0).findViewById(R.id.tv_column_name)).getText().toString());
        // The column built with type code 9 is shown as IEEE4.
        assertEquals("IEEE4", ((TextView) columnList.getChildAt(0).findViewById(R.id.tv_column_type)).getText().toString());
        assertEquals("degC", ((TextView) columnList.getChildAt(0).findViewById(R.id.tv_column_units)).getText().toString());
        assertEquals("Avg", ((TextView) columnList.getChildAt(0).findViewById(R.id.tv_column_process)).getText().toString());

        row(browser, "Bad.tdf").findViewById(R.id.iv_offline_view_file).performClick();
        next(browser, TableDefsListActivity.class);
        assertEquals("Loading the table definitions failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void programsShowAsTextAndOtherFilesAndTheCommsLogOpenInOtherApps() throws Exception {
        LoggerListActivity list = startApp();
        // A program file is shown as text in a WebView, with the file name as the title.
        write("Programs", "Test.CR1X", "BeginProg\r\nEndProg\r\n".getBytes());
        write("Logs", "Site.log", "2026-12-18 # connect()".getBytes());
        OfflineFileBrowserActivity browser = browser(list);

        open(browser, "Programs");
        row(browser, "Test.CR1X").findViewById(R.id.iv_offline_view_file).performClick();
        ViewFileActivity program = next(browser, ViewFileActivity.class);
        assertEquals("Test.CR1X", ((TextView) program.findViewById(R.id.textViewTitle)).getText().toString());
        // The WebView shadow keeps the last data loaded, which must include the program text.
        assertTrue(shadowOf((WebView) program.findViewById(R.id.webview)).getLastLoadData().data.contains("BeginProg"));

        browser.onBackPressed();
        // After going back, the root listing returns before the Logs folder is opened.
        waitFor("the root", () -> shown(browser).contains("Logs"));
        open(browser, "Logs");
        row(browser, "Site.log").findViewById(R.id.iv_offline_view_file).performClick();
        // A log is not shown in the app; the browser sends it to other apps as an ACTION_VIEW
        // intent.
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent grants read permission on its URI, and reading that URI returns the log's
        // content.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("2026-12-18 # connect()", read(view.getData()));
    }
}
