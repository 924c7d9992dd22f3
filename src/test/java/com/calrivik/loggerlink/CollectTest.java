package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.ConnectTest.addFor;
import static com.calrivik.loggerlink.Driver.*;
import static com.calrivik.loggerlink.LoggerListTest.external;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.calrivik.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectTest extends ConnectedTest {
    @Override
    MainConnectedActivity connectTo(String... options) throws Exception {
        // Every connection in these tests lands on the collect tab, which is what lets
        // collecting(hub) find its fragment.
        return collectTab(super.connectTo(options));
    }

    static MainConnectedActivity collectTab(MainConnectedActivity hub) {
        hub.getActionBar().selectTab(hub.getActionBar().getTabAt(2));
        return hub;
    }

    static CollectFragment collecting(MainConnectedActivity hub) {
        return (CollectFragment) hub.getSupportFragmentManager().findFragmentByTag("collect");
    }

    static void tick(MainConnectedActivity hub, String table) {
        TableLayout tables = collecting(hub).getView().findViewById(R.id.tablesTableLayout);
        for (int i = 0; i < tables.getChildCount(); i++) {
            View row = tables.getChildAt(i);
            // Each table row's first child is its checkbox. Clicking a matching row toggles the
            // box rather than setting it, so calling this twice unticks the table.
            if (row instanceof ViewGroup && ((CheckBox) ((ViewGroup) row).getChildAt(0)).getText().equals(table)) {
                ((ViewGroup) row).getChildAt(0).performClick();
            }
        }
    }

    /** Menu Collect, then the collection runs to its end. */
    static CollectingActivity collect(MainConnectedActivity hub) {
        menu(hub, 1);
        CollectingActivity collecting = next(hub, CollectingActivity.class);
        // Waits for both the service flag to drop and the result dialog to be showing.
        waitFor("the collection", () -> !DataCollectService.collectingInProgress && dialog() != null
                && dialog().isShowing());
        return collecting;
    }

    static List<String> lines(File file) throws Exception {
        return new ArrayList<>(Files.readAllLines(file.toPath()));
    }

    /** The record numbers of a TOA5 file's data lines. */
    static List<Long> recordNumbers(File file) throws Exception {
        List<Long> numbers = new ArrayList<>();
        List<String> lines = lines(file);
        // The four skipped lines are the TOA5 header; index 1 of a comma split is the RECORD
        // column.
        for (String line : lines.subList(4, lines.size())) numbers.add(Long.parseLong(line.split(",")[1]));
        return numbers;
    }

    static void assertConsecutive(List<Long> numbers) {
        for (int i = 1; i < numbers.size(); i++) assertEquals(numbers.get(i - 1) + 1, (long) numbers.get(i));
    }

    @Test
    public void collectAllThenNewAppendsWithoutAGapOrARepeat() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "30", "--interval", "1");
        tick(hub, "Table1");
        CollectingActivity collecting = collect(hub);
        assertEquals("Data collection complete", shadowOf(dialog()).getMessage().toString());

        File data = new File(external("Data", "Site"), "Table1.dat");
        List<String> lines = lines(data);
        assertTrue(lines.get(0), lines.get(0).startsWith("\"TOA5\",\"Site\",\"CR1000X\",\"12345\",\"CR1000X.Std.01.00\",\"CPU:Default.CR1X\","));
        assertTrue(lines.get(0).endsWith(",\"Table1\""));
        assertEquals("\"TIMESTAMP\",\"RECORD\",\"Batt_Volt_Min\",\"PTemp_C_Avg\",\"Setpoint\",\"Counter\",\"Enabled\",\"Message\"", lines.get(1));
        assertEquals("\"\",\"\",\"Min\",\"Avg\",\"Smp\",\"Smp\",\"Smp\",\"Smp\"", lines.get(3));
        List<Long> all = recordNumbers(data);
        // With 30 records at a one-second interval, at least 29 must be on the file, numbered from
        // 1 without gaps.
        assertTrue(all.size() >= 29);
        assertEquals(1L, (long) all.get(0));
        assertConsecutive(all);
        collecting.finish();
        returnResult(hub, collecting);

        // Sleeping just over two seconds lets the one-second logger store at least two new
        // records, which the size check of all.size() + 2 relies on.
        Thread.sleep(2100);
        collecting(hub).getView().findViewById(R.id.collectNewRadioButton).performClick();
        collect(hub);
        List<Long> later = recordNumbers(data);
        assertTrue(later.size() >= all.size() + 2);
        assertConsecutive(later);
        // Exactly four header lines after the second collection show that appending did not write
        // the header again.
        assertEquals(4, lines(data).stream().filter(l -> l.startsWith("\"TOA5\"") || l.startsWith("\"TIMESTAMP\"")
                || l.startsWith("\"TS\"") || l.startsWith("\"\",")).count());
    }

    @Test
    public void newRecordsAfterTheLoggerStartedAgainCollectAllAndAChangedProgramStartsANewFile() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "10", "--interval", "1");
        int port = logger.port();
        tick(hub, "Table1");
        collect(hub).finish();
        File data = new File(external("Data", "Site"), "Table1.dat");
        // This is the newest record of the first collection; the restarted logger's numbers must
        // go past it.
        long newest = recordNumbers(data).get(recordNumbers(data).size() - 1);

        // the logger starts again with other records under the same numbers
        controller(hub).pause().stop().destroy();
        Station.getInstance().disconnect();
        logger.close();
        logger = new StandInLogger("--port", Integer.toString(port), "--discovery-port", "0", "--records", "40",
                "--interval", "1").start();
        list = startApp();
        hub = collectTab(connect(list, 0));
        collecting(hub).getView().findViewById(R.id.collectNewRadioButton).performClick();
        collect(hub).finish();
        List<Long> again = recordNumbers(data);
        assertEquals(1L, (long) again.get(0));
        assertTrue(again.get(again.size() - 1) > newest);
        assertConsecutive(again);

        // a new program keeps the data but makes another header: the old file is kept as Table1_1.dat
        assertEquals(1, loadProgram(logger, "CPU:Next.CR1X", "BeginProg\r\nEndProg\r\n"));
        menu(hub, 1);
        CollectingActivity collecting = next(hub, CollectingActivity.class);
        waitFor("the table definitions question", () -> dialog() != null && dialog().isShowing()
                && shadowOf(dialog()).getMessage().toString().startsWith("The table definitions"));
        // The neutral button is the answer under which the test then expects the old file to be
        // kept as Table1_1.dat.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the new definitions", collecting::isFinishing);
        returnResult(hub, collecting);
        collect(hub).finish();

        File archived = new File(external("Data", "Site"), "Table1_1.dat");
        assertEquals(again, recordNumbers(archived));
        assertTrue(lines(data).get(0).contains("\"CPU:Next.CR1X\""));
        // The new program's file continues from one past the last record of the archived file.
        assertEquals(again.get(again.size() - 1) + 1, (long) recordNumbers(data).get(0));
    }

    @Test
    public void mostRecentRecordsOrTimeSpanAppendOrOverwrite() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "50", "--interval", "1");
        tick(hub, "Table1");
        View form = collecting(hub).getView();
        form.findViewById(R.id.collectMostRecentRadioButton).performClick();
        form.findViewById(R.id.mostRecentModeRecords).performClick();
        ((EditText) form.findViewById(R.id.recordsCountEdit)).setText("5");
        // With overwrite, the file holds only the five newest records.
        form.findViewById(R.id.overwriteFileRadioButton).performClick();
        collect(hub).finish();
        File data = new File(external("Data", "Site"), "Table1.dat");
        List<Long> newest = recordNumbers(data);
        assertEquals(5, newest.size());
        assertConsecutive(newest);

        form.findViewById(R.id.mostRecentModeTime).performClick();
        ((EditText) form.findViewById(R.id.editTimeBackfill)).setText("10");
        ((Spinner) form.findViewById(R.id.spinnerTimeBackfillUnits)).setSelection(0);
        form.findViewById(R.id.appendToFileRadioButton).performClick();
        collect(hub);
        List<Long> appended = recordNumbers(data);
        int added = appended.size() - newest.size();
        // Ten seconds at one record per second, with slack for timing, allows 9 to 12 added
        // records; because the mode is append, the first five must be unchanged.
        assertTrue("added " + added, added >= 9 && added <= 12);
        assertEquals(newest, appended.subList(0, 5));
    }

    @Test
    public void stoppingInTheMiddleAbortsAndNotificationsTellTheEndWhileTheScreenIsAway() throws Exception {
        // A large table at a long interval keeps the collection running long enough to be stopped
        // after its first records.
        MainConnectedActivity hub = connectTo("--records", "1000", "--interval", "60");
        tick(hub, "Table1");
        menu(hub, 1);
        CollectingActivity collecting = next(hub, CollectingActivity.class);
        waitFor("the first records", () -> Station.getInstance().loggerProps.tables.get("Table1").recordsCollected > 0);
        // In CollectingActivity the first menu item stops the collection.
        menu(collecting, 1);
        assertEquals("Data collection stopped", ShadowToast.getTextOfLatestToast());
        assertTrue(collecting.isFinishing());
        controller(collecting).pause().stop().destroy();
        returnResult(hub, collecting);
        runServices();

        menu(hub, 1);
        CollectingActivity away = next(hub, CollectingActivity.class);
        // Pausing the second activity puts the screen away, so the end of the collection must be
        // told by a notification.
        controller(away).pause();
        waitFor("the end of the collection", () -> !shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty()
                && !DataCollectService.collectingInProgress);
        Notification done = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.data_collection_complete);
        assertEquals("Data collection complete", shadowOf(done).getContentText().toString());
        // The channel's importance must be above IMPORTANCE_NONE, or the notification would not be
        // shown.
        assertTrue(((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(done.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
    }

    @Test
    public void theViewIconOpensTheCollectedFile() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "3");
        tick(hub, "Table1");
        CollectingActivity collecting = collect(hub);
        // In the tables group, the view with id 4 is the one clicked as the view icon; it must
        // start FileViewerActivity with the file name and folder.
        collecting.findViewById(R.id.tablesViewGroup).findViewById(4).performClick();
        Intent view = shadowOf(collecting).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Table1.dat", view.getStringExtra("filename"));
        assertEquals(external("Data", "Site").getPath(), new File(view.getStringExtra("filepath")).getPath());
    }

    @Test
    public void collectChecksTheTablesAndTheMostRecentCounts() throws Exception {
        MainConnectedActivity hub = connectTo();
        menu(hub, 1);
        assertEquals("Select a table to collect", ShadowToast.getTextOfLatestToast());

        tick(hub, "Table1");
        View form = collecting(hub).getView();
        form.findViewById(R.id.collectMostRecentRadioButton).performClick();
        form.findViewById(R.id.mostRecentModeRecords).performClick();
        // Both zero and text that is not a number get the same toast.
        for (String count : new String[] {"0", "x"}) {
            ((EditText) form.findViewById(R.id.recordsCountEdit)).setText(count);
            menu(hub, 1);
            assertEquals("The number of records must be 1 or more", ShadowToast.getTextOfLatestToast());
        }
        form.findViewById(R.id.mostRecentModeTime).performClick();
        for (String span : new String[] {"0", "x"}) {
            ((EditText) form.findViewById(R.id.editTimeBackfill)).setText(span);
            menu(hub, 1);
            assertEquals("The time span must be 1 or more", ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected attempts started an activity, and the time mode is still selected.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertTrue(((RadioButton) form.findViewById(R.id.mostRecentModeTime)).isChecked());
    }
}
