package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static com.calrivik.loggerlink.LoggerListTest.external;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends ConnectedTest {
    /**
     * One empty scan, with each line ended by CR LF; the tests send and load this program.
     */
    static final String PROGRAM = "' a test program\r\nBeginProg\r\n  Scan(1, Sec, 0, 0)\r\n  NextScan\r\nEndProg\r\n";

    static FilesFragment filesTab(MainConnectedActivity hub) {
        hub.getActionBar().selectTab(hub.getActionBar().getTabAt(4));
        return (FilesFragment) hub.getSupportFragmentManager().findFragmentByTag("files");
    }

    /**
     * The list is laid out first, so its rows exist for row and tick.
     */
    static ListView fileList(FilesFragment tab) {
        return laidOut((ListView) tab.getView().findViewById(R.id.lv_files));
    }

    /** The names of the listed files of the shown drive. */
    static List<String> listed(FilesFragment tab) {
        List<String> names = new ArrayList<>();
        ListView files = fileList(tab);
        // Items are DriveFileInfo whose names carry the drive, as in "CPU:Default.CR1X", while a
        // row's checkbox shows only "Default.CR1X".
        for (int i = 0; i < files.getCount(); i++) names.add(((DriveFileInfo) files.getItemAtPosition(i)).getName());
        return names;
    }

    /**
     * Matches the bare file name against laid-out rows only, so a file scrolled out of the
     * 800-pixel height is not found.
     */
    static View row(FilesFragment tab, String name) {
        ListView files = fileList(tab);
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((CheckBox) files.getChildAt(i).findViewById(R.id.cb_filename)).getText().toString().equals(name)) {
                return files.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void tick(FilesFragment tab, String name) {
        row(tab, name).findViewById(R.id.cb_filename).performClick();
    }

    /**
     * Drive 0 is "CPU:" and drive 1 is the second one listed, which holds the file the tests put
     * on "USR:".
     */
    static void showDrive(FilesFragment tab, int drive) {
        ListView drives = laidOut((ListView) tab.getView().findViewById(R.id.lv_drives));
        drives.performItemClick(drives.getChildAt(drive), drive, 0);
    }

    /**
     * The expected name includes its drive, since listed returns full names.
     */
    FilesFragment openFiles(MainConnectedActivity hub, String expected) {
        FilesFragment tab = filesTab(hub);
        waitFor("the file list", () -> listed(tab).contains(expected));
        return tab;
    }

    @Test
    public void theFilesTabListsTheDrivesAndTheirFiles() throws Exception {
        FilesFragment tab = openFiles(connectTo(), "CPU:Default.CR1X");

        ListView drives = laidOut((ListView) tab.getView().findViewById(R.id.lv_drives));
        assertEquals(2, drives.getCount());
        assertEquals("CPU:", ((TextView) drives.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("1 File", ((TextView) drives.getChildAt(0).findViewById(R.id.tv_num_files)).getText().toString());
        assertTrue(((TextView) drives.getChildAt(0).findViewById(R.id.tv_bytes_free)).getText().toString().contains(" free of 2.10 MB"));
        View program = row(tab, "Default.CR1X");
        assertEquals("Running, runs on power-up", ((TextView) program.findViewById(R.id.tv_runoption)).getText().toString());
        assertEquals(": compiled, no errors", ((TextView) program.findViewById(R.id.tv_compile_results)).getText().toString());
        assertTrue(((TextView) program.findViewById(R.id.tv_filesize)).getText().toString().endsWith(" bytes"));
    }

    @Test
    public void retrievedFilesAreStoredByTypeListedAndOpenedAndCancelStops() throws Exception {
        MainConnectedActivity hub = connectTo();
        byte[] readings = "\"TOA5\",\"x\"\r\n".getBytes();
        // Another client puts a data file on "USR:". With command 0, toStandIn returns the send's
        // own result code.
        assertEquals(0, toStandIn(logger, "USR:readings.dat", readings, 0));
        FilesFragment tab = openFiles(hub, "CPU:Default.CR1X");
        tick(tab, "Default.CR1X");
        // Menu item 2 retrieves the ticked files. When they are done, the hub starts
        // FilesDownloadedListActivity with their bare names under "files".
        menu(hub, 2);

        FilesDownloadedListActivity got = null;
        waitFor("the retrieved files", () -> shadowOf(hub).peekNextStartedActivity() != null);
        got = next(hub, FilesDownloadedListActivity.class);
        assertEquals(Arrays.asList("Default.CR1X"), got.getIntent().getStringArrayListExtra("files"));
        // Programs are stored in the external "Programs" folder, while data files go to "Data"
        // under a folder named after the logger, "Site".
        File program = new File(external("Programs", null), "Default.CR1X");
        assertTrue(new String(Files.readAllBytes(program.toPath())).contains("BeginProg"));
        laidOut(got.getListView()).getChildAt(0).findViewById(R.id.iv_view_file).performClick();
        Intent view = shadowOf(got).getNextStartedActivity();
        assertEquals(ViewFileActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(program.getAbsolutePath(), view.getStringExtra("filePath"));

        // table definitions named in capitals open their tables
        FilesDownloadedListActivity definitions = org.robolectric.Robolectric.buildActivity(FilesDownloadedListActivity.class,
                new Intent().putStringArrayListExtra("files", new ArrayList<>(List.of("Site.TDF")))).setup().get();
        // A name ending ".TDF" opens TableDefsListActivity, with "station" set to the name before
        // the extension.
        laidOut(definitions.getListView()).getChildAt(0).findViewById(R.id.iv_view_file).performClick();
        Intent tables = shadowOf(definitions).getNextStartedActivity();
        assertEquals(TableDefsListActivity.class.getName(), tables.getComponent().getClassName());
        assertEquals("Site", tables.getStringExtra("station"));

        // The data file is on drive 1, so that drive must be shown before it can be ticked.
        showDrive(tab, 1);
        tick(tab, "readings.dat");
        menu(hub, 2);
        waitFor("the data file", () -> shadowOf(hub).peekNextStartedActivity() != null);
        got = next(hub, FilesDownloadedListActivity.class);
        assertArrayEquals(readings, Files.readAllBytes(new File(external("Data", "Site"), "readings.dat").toPath()));
        laidOut(got.getListView()).getChildAt(0).findViewById(R.id.iv_view_file).performClick();
        // A data file opens in FileViewerActivity, not in ViewFileActivity as the program did.
        assertEquals(FileViewerActivity.class.getName(), shadowOf(got).getNextStartedActivity().getComponent().getClassName());

        // cancelling a long transfer stops it and keeps no piece of the file
        assertEquals(0, toStandIn(logger, "USR:big.dat", new byte[100000], 0));
        // big.dat was written by the other client, so the tab must be refreshed before it can
        // appear.
        tab.refresh();
        waitFor("the big file", () -> listed(tab).contains("USR:big.dat"));
        tick(tab, "readings.dat");
        tick(tab, "big.dat");
        menu(hub, 2);
        // Idling lets the "transfer" dialog fragment show before its negative button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((FileTransferDialog) hub.getSupportFragmentManager().findFragmentByTag("transfer")).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The pause gives the link's thread time to stop the transfer. The test then checks that
        // no part of big.dat was written and that no list of retrieved files was started.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(external("Data", "Site"), "big.dat").exists());
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void aSentProgramIsStoredCompiledAndRun() throws Exception {
        MainConnectedActivity hub = connectTo();
        // The folder is created so the program can be written where the send dialog looks for it.
        File programs = external("Programs", null);
        programs.mkdirs();
        Files.write(new File(programs, "Test.CR1").toPath(), PROGRAM.getBytes());
        FilesFragment tab = openFiles(hub, "CPU:Default.CR1X");

        // Menu item 3 shows a list whose first item leads to an options dialog. Ticking stop and
        // compile there makes the logger run the sent program.
        menu(hub, 3);
        dialog().getListView().performItemClick(null, 0, 0);
        AlertDialog options = dialog();
        ((CheckBox) options.findViewById(R.id.cb_stop_program)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.cb_compile)).setChecked(true);
        press(options, DialogInterface.BUTTON_POSITIVE);

        // Both conditions are needed: the file must be listed on "CPU:", and the logger must
        // report it as its program.
        waitFor("the program to run", () -> listed(tab).contains("CPU:Test.CR1")
                && "CPU:Test.CR1".equals(Station.getInstance().datalogger.get_program_name()));
        assertEquals("Running, runs on power-up", ((TextView) row(tab, "Test.CR1").findViewById(R.id.tv_runoption)).getText().toString());
        // Once Test.CR1 runs, the old program's run option is hidden.
        assertEquals(View.GONE, row(tab, "Default.CR1X").findViewById(R.id.tv_runoption).getVisibility());
    }

    @Test
    public void runOptionsStopAndDeleteChangeTheLoggerAndErrorsShowTheirMessage() throws Exception {
        MainConnectedActivity hub = connectTo();
        // With command 6, toStandIn keeps waiting past the send's result of 0 for the file
        // control's code, which must be 1 here.
        assertEquals(1, loadProgram(logger, "CPU:Other.CR1X", PROGRAM));
        FilesFragment tab = openFiles(hub, "CPU:Other.CR1X");

        // run Default now and on power-up again
        tick(tab, "Default.CR1X");
        menu(hub, 4);
        ShadowLooper.idleMainLooper();
        // Menu item 4 shows the run options dialog, kept by the fragment tagged "runOptions".
        AlertDialog run = (AlertDialog) ((RunOptionsDialog) hub.getSupportFragmentManager().findFragmentByTag("runOptions")).getDialog();
        ((CheckBox) run.findViewById(R.id.cb_run_now)).setChecked(true);
        ((CheckBox) run.findViewById(R.id.cb_run_on_powerup)).setChecked(true);
        press(run, DialogInterface.BUTTON_POSITIVE);
        waitFor("the program to run", () -> "CPU:Default.CR1X".equals(Station.getInstance().datalogger.get_program_name())
                && ((TextView) row(tab, "Default.CR1X").findViewById(R.id.tv_runoption)).getText().toString()
                .equals("Running, runs on power-up"));

        menu(hub, 5);
        // Menu item 5 stops the program. The wait checks the logger's compile state and a run
        // option that starts with "Paused".
        waitFor("the program to stop", () -> Station.getInstance().datalogger.get_compile_state() == 3
                && ((TextView) row(tab, "Default.CR1X").findViewById(R.id.tv_runoption)).getText().toString().startsWith("Paused"));

        tick(tab, "Other.CR1X");
        // Menu item 6 deletes the ticked file once its confirmation dialog is accepted.
        menu(hub, 6);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the deleted file", () -> !listed(tab).contains("CPU:Other.CR1X"));

        // a file that another client deleted in the meantime
        assertEquals(0, toStandIn(logger, "CPU:Gone.CR1X", PROGRAM.getBytes(), 0));
        tab.refresh();
        waitFor("the file", () -> listed(tab).contains("CPU:Gone.CR1X"));
        // A file control with command 4 and no content removes the file from the logger while the
        // app still lists it, so the app's delete fails with the "Invalid file name" toast.
        assertEquals(1, toStandIn(logger, "CPU:Gone.CR1X", null, 4));
        tick(tab, "Gone.CR1X");
        menu(hub, 6);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the error", () -> "Invalid file name".equals(ShadowToast.getTextOfLatestToast()));
    }
}
