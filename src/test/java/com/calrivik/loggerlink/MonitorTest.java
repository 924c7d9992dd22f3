/*
 * Robolectric tests of the screens shown while connected to a logger that ConnectedTest provides:
 * the numeric monitor of Public values, the chooser for fields, polling interval and field
 * options, value setting with a security-code retry, the status tab, clock setting and a program
 * change. Values arrive asynchronously, so every check of logger data goes through waitFor until
 * its condition holds. The helpers find the monitor fragment, read a field's shown value, pick an
 * interval, long-press a row, fetch a dialog fragment's dialog and count the clock screen's
 * threads.
 */
package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.ConnectTest.addFor;
import static com.calrivik.loggerlink.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calrivik.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest extends ConnectedTest {
    static NumericFragment numeric(MainConnectedActivity hub) {
        // The monitor is the fragment the connected hub holds under the tag "numeric".
        return (NumericFragment) hub.getSupportFragmentManager().findFragmentByTag("numeric");
    }

    /** The value the monitor shows for a field (by its name or new name), or null. */
    static String shown(NumericFragment monitor, String name) {
        // Returns null until the adapter is set, so the method doubles as a waitFor condition for
        // the first poll.
        if (monitor.getListAdapter() == null) return null;
        for (int i = 0; i < monitor.getListAdapter().getCount(); i++) {
            FieldValue field = (FieldValue) monitor.getListAdapter().getItem(i);
            // A field matches by its logger name or by the title given in its options. The
            // formatted value is trimmed before being compared.
            if (field.getName().equals(name) || field.getNewName().equals(name)) return field.getFormattedValue().trim();
        }
        return null;
    }

    /** In the screen that chooses the fields, picks a polling interval: a number and a unit (0 seconds, 1 minutes). */
    static void pickInterval(HistoricDataActivity choose, String number, int unit) {
        // The click handler ignores its view here and is called with null. fragmentDialog then
        // idles so that the picker fragment has been added.
        choose.onSetIntervalClick(null);
        Dialog interval = fragmentDialog(choose, "Interval_Picker");
        ((EditText) interval.findViewById(R.id.et_interval)).setText(number);
        ((Spinner) interval.findViewById(R.id.interval_spinner)).setSelection(unit);
        press((AlertDialog) interval, DialogInterface.BUTTON_POSITIVE);
    }

    /** The threads that run the set-clock screen's ticking. */
    static long clockThreads() {
        // Counts live threads that have any stack frame in a nested or anonymous class of
        // SetClockActivity, whose class names begin with "SetClockActivity$".
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(SetClockActivity.class.getName() + "$"))).count();
    }

    static int row(NumericFragment monitor, String name) {
        for (int i = 0; i < monitor.getListAdapter().getCount(); i++) {
            if (((FieldValue) monitor.getListAdapter().getItem(i)).getName().equals(name)) return i;
        }
        // A field name that is not in the list fails the test at once instead of long-pressing a
        // wrong position.
        throw new AssertionError("no row " + name);
    }

    static void longPress(NumericFragment monitor, String name) {
        ListView list = monitor.getListView();
        // Calls the list's long-click listener directly with the field's position, the same path a
        // real long press reaches.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(monitor, name), 0);
    }

    static Dialog fragmentDialog(androidx.fragment.app.FragmentActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit, otherwise findFragmentByTag
        // would not find the dialog that was just shown.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theMonitorShowsThePublicValuesAndRefreshesThem() throws Exception {
        NumericFragment monitor = numeric(connectTo());

        waitFor("the first values", () -> shown(monitor, "Setpoint") != null);
        assertEquals("25 degC", shown(monitor, "Setpoint"));
        assertEquals("true", shown(monitor, "Enabled"));
        assertEquals("hello", shown(monitor, "Message"));
        // Gain is an array, and its elements are listed by index, as in Gain(1).
        assertNotNull(shown(monitor, "Gain(1)"));
        TextView stamp = monitor.getView().findViewById(R.id.tv_timestamp_value);
        String first = stamp.getText().toString();
        String firstRecord = shown(monitor, "Record Number");
        // Waiting for Record Number to change proves the monitor polls again instead of showing a
        // single read.
        waitFor("the next poll", () -> !firstRecord.equals(shown(monitor, "Record Number")));
        assertFalse(stamp.getText().toString().isEmpty());
        assertNotNull(first);
    }

    @Test
    public void theChosenFieldsIntervalAndOptionsAreShownAndKeptForTheNextConnect() throws Exception {
        MainConnectedActivity hub = connectTo();
        NumericFragment monitor = numeric(hub);
        waitFor("the first values", () -> shown(monitor, "Setpoint") != null);

        menu(hub, 1);
        HistoricDataActivity choose = next(hub, HistoricDataActivity.class);
        assertEquals("Public", ((Spinner) choose.findViewById(R.id.spinnerTable)).getSelectedItem());
        ListView fields = laidOut((ListView) choose.findViewById(R.id.listViewColumns));
        CheckBox all = choose.findViewById(R.id.cbSelectAll);
        // Unchecking "select all" clears every field, and then only the rows for Setpoint and
        // Counter are checked again.
        all.setChecked(false);
        choose.OnSelectAllClick(all);
        for (int i = 0; i < fields.getChildCount(); i++) {
            CheckBox box = fields.getChildAt(i).findViewById(R.id.cb_item);
            if (box.getText().toString().startsWith("Setpoint") || box.getText().toString().startsWith("Counter")) {
                box.performClick();
            }
        }
        ((CheckBox) choose.findViewById(R.id.cbShowUnits)).setChecked(false);

        // an emptied interval keeps the one there was
        TextView polling = choose.findViewById(R.id.tv_polling_interval);
        String before = polling.getText().toString();
        // An empty number leaves the polling text as it was. The next pick of 2 with unit 0 gives
        // "2 Seconds".
        pickInterval(choose, "", 0);
        assertEquals(before, polling.getText().toString());

        pickInterval(choose, "2", 0);
        assertEquals("Polling Interval: 2 Seconds", ((TextView) choose.findViewById(R.id.tv_polling_interval)).getText().toString());

        // Row 2 of the laid-out list is expected to be Setpoint. Its settings icon opens the field
        // options, where the field is titled Target and precision item 3 is picked.
        View setpointRow = fields.getChildAt(2);
        assertTrue(((CheckBox) setpointRow.findViewById(R.id.cb_item)).getText().toString().startsWith("Setpoint"));
        setpointRow.findViewById(R.id.iv_field_setting).performClick();
        Dialog options = fragmentDialog(choose, "Field_Options");
        ((EditText) options.findViewById(R.id.et_field_title)).setText("Target");
        ((Spinner) options.findViewById(R.id.precision_spinner)).setSelection(3);
        press((AlertDialog) options, DialogInterface.BUTTON_POSITIVE);

        menu(choose, 1);
        returnResult(hub, choose);
        // With units switched off and the precision set, the test expects Target to read "25.00",
        // Message to be gone and the list to hold three rows.
        waitFor("the chosen fields", () -> monitor.getListAdapter().getCount() == 3 && shown(monitor, "Target") != null);
        assertEquals("25.00", shown(monitor, "Target"));
        assertNotNull(shown(monitor, "Counter"));
        assertNull(shown(monitor, "Message"));

        // the renamed field's options open again
        menu(hub, 1);
        HistoricDataActivity renamed = next(hub, HistoricDataActivity.class);
        View renamedRow = laidOut((ListView) renamed.findViewById(R.id.listViewColumns)).getChildAt(2);
        renamedRow.findViewById(R.id.iv_field_setting).performClick();
        assertEquals("Target", ((EditText) fragmentDialog(renamed, "Field_Options").findViewById(R.id.et_field_title)).getText().toString());

        // kept for the next connection
        controller(hub).pause().stop().destroy();
        Station.getInstance().disconnect();
        LoggerListActivity list = startApp();
        NumericFragment again = numeric(connect(list, 0));
        waitFor("the chosen fields again", () -> shown(again, "Target") != null);
        assertEquals(3, again.getListAdapter().getCount());
    }

    @Test
    public void choosingMoreThanAThousandFieldsAsksFirst() throws Exception {
        // With Gain sized 1000, selecting all fields goes past 1000, so confirming in the chooser
        // asks first, and No keeps the chooser open.
        MainConnectedActivity hub = connectTo("--gain-size", "1000");
        waitFor("the first values", () -> shown(numeric(hub), "Setpoint") != null);
        menu(hub, 1);
        HistoricDataActivity choose = next(hub, HistoricDataActivity.class);
        CheckBox all = choose.findViewById(R.id.cbSelectAll);
        all.setChecked(true);
        choose.OnSelectAllClick(all);

        menu(choose, 1);
        AlertDialog ask = dialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("You have selected more than 1000 fields"));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(choose.isFinishing());
    }

    @Test
    public void valuesAreSetInTheLoggerAndShownOnTheNextPoll() throws Exception {
        NumericFragment monitor = numeric(connectTo());
        waitFor("the first values", () -> shown(monitor, "Setpoint") != null);

        longPress(monitor, "Setpoint");
        AlertDialog number = dialog();
        ((EditText) number.findViewById(R.id.editValue)).setText("30.5");
        // Each value is written through its own dialog and checked only when a later poll shows
        // it.
        press(number, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new number", () -> "30.5 degC".equals(shown(monitor, "Setpoint")));

        longPress(monitor, "Enabled");
        AlertDialog flag = dialog();
        ((Switch) flag.findViewById(R.id.bool_value)).setChecked(false);
        press(flag, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new boolean", () -> "false".equals(shown(monitor, "Enabled")));

        longPress(monitor, "Message");
        AlertDialog text = dialog();
        EditText edit = text.findViewById(R.id.editValue);
        // Text longer than the field's limit is not taken, so the box keeps "hello" and the
        // counter shows its length against the maximum, 5 of 23.
        edit.setText("a message far too long for it");
        assertEquals("hello", edit.getText().toString());
        assertEquals("5 / 23", ((TextView) text.findViewById(R.id.textViewMaxSize)).getText().toString());
        edit.setText("short");
        assertTrue(text.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        press(text, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new text", () -> "short".equals(shown(monitor, "Message")));

        longPress(monitor, "Batt_Volt");
        // Long-pressing Batt_Volt opens no new dialog, so the latest dialog is still the text one.
        assertSame(text, dialog());
    }

    @Test
    public void aValueSetWhilePollingEveryMinuteIsReadBackAndAnArrayKeepsJustItsElements() throws Exception {
        MainConnectedActivity hub = connectTo();
        NumericFragment monitor = numeric(hub);
        waitFor("the first values", () -> shown(monitor, "Setpoint") != null);
        menu(hub, 1);
        HistoricDataActivity choose = next(hub, HistoricDataActivity.class);
        CheckBox all = choose.findViewById(R.id.cbSelectAll);
        all.setChecked(true);
        choose.OnSelectAllClick(all);
        // With all fields selected and a poll every minute (number 1, unit 1), the set value must
        // be read back at once rather than at the next scheduled poll.
        pickInterval(choose, "1", 1);
        menu(choose, 1);
        returnResult(hub, choose);
        waitFor("the values", () -> "25 degC".equals(shown(monitor, "Setpoint")));

        longPress(monitor, "Setpoint");
        AlertDialog number = dialog();
        ((EditText) number.findViewById(R.id.editValue)).setText("31.5");
        press(number, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new number, read back at once", () -> "31.5 degC".equals(shown(monitor, "Setpoint")));

        // the kept configuration has the three elements of Gain and no more
        controller(hub).pause();
        // Pausing the hub saves the monitor's choices in shared preferences named from the logger
        // Id, the table and the view. Gain should be kept as its three elements and no more.
        java.util.Map<String, ?> kept = hub.getSharedPreferences(
                "options_" + Station.getInstance().loggerProps.Id + "_Public_numeric", 0).getAll();
        assertTrue(kept.values().stream().anyMatch(v -> v.toString().startsWith("Gain(3)")));
        assertFalse(kept.values().stream().anyMatch(v -> v.toString().startsWith("Gain(4)")));
    }

    @Test
    public void aSetRefusedForSecurityAsksForTheCodeAndRetries() throws Exception {
        // The logger asks for one code to write and another to read. The saved logger holds only
        // the read code, so the first set is refused.
        logger = standIn("--security", "1111", "--read-security", "2222");
        LoggerListActivity list = startApp();
        addFor(list, logger, "Guarded", "2222", "", "");
        MainConnectedActivity hub = connect(list, 0);
        NumericFragment monitor = numeric(hub);
        waitFor("the first values", () -> shown(monitor, "Counter") != null);

        longPress(monitor, "Counter");
        AlertDialog number = dialog();
        ((EditText) number.findViewById(R.id.editValue)).setText("7");
        press(number, DialogInterface.BUTTON_POSITIVE);
        // The refused set starts SecurityCodeActivity. Entering the write code and handing its
        // result back lets the set be retried, and Counter then shows 7.
        waitFor("the security question", () -> shadowOf(hub).peekNextStartedActivity() != null);
        SecurityCodeActivity ask = next(hub, SecurityCodeActivity.class);
        AlertDialog code = dialog();
        ((EditText) code.findViewById(R.id.editTextSecurityCode)).setText("1111");
        press(code, DialogInterface.BUTTON_POSITIVE);
        returnResult(hub, ask);

        waitFor("the value set with the code", () -> "7".equals(shown(monitor, "Counter")));
    }

    @Test
    public void theStatusTabShowsTheStatusAndFlagsAlerts() throws Exception {
        // Two skipped scans should make the status tab show its alerts line. Tab 1 is the status
        // tab.
        MainConnectedActivity hub = connectTo("--skipped-scans", "2");
        hub.getActionBar().selectTab(hub.getActionBar().getTabAt(1));
        StatusFragment status = (StatusFragment) hub.getSupportFragmentManager().findFragmentByTag("status");

        waitFor("the status", () -> status.getListAdapter().getCount() > 0);
        String program = null, battery = null, memory = null;
        for (int i = 0; i < status.getListAdapter().getCount(); i++) {
            FieldValue field = (FieldValue) status.getListAdapter().getItem(i);
            if (field.getName().equals("ProgName")) program = field.getValue();
            if (field.getName().equals("Battery")) battery = field.getValue();
            if (field.getName().equals("MemoryFree")) memory = field.getValue();
        }
        assertEquals("CPU:Default.CR1X", program);
        // The battery pattern accepts a dot or a comma as the decimal mark, followed by two spaces
        // and V.
        assertTrue(battery, battery.matches("12[.,]\\d\\d  V"));
        assertTrue(memory, memory.endsWith(" MB"));
        assertEquals(View.VISIBLE, status.getView().findViewById(R.id.tv_status_alerts).getVisibility());
    }

    @Test
    public void theClockIsSetToThePickedDateAndTime() throws Exception {
        MainConnectedActivity hub = connectTo();
        menu(hub, android.view.Menu.FIRST + 10);
        SetClockActivity clock = next(hub, SetClockActivity.class);
        TextView current = clock.findViewById(R.id.textViewCurrentTime);
        waitFor("the logger's time", () -> current.getText().length() > 0);

        Calendar wanted = Calendar.getInstance();
        // A time one year ahead cannot be mistaken for the logger's current clock. The time is set
        // first, which must open the date picker, and then the date.
        wanted.add(Calendar.YEAR, 1);
        clock.changeClockHandler(null);
        clock.onTimeSet(wanted.get(Calendar.HOUR_OF_DAY), wanted.get(Calendar.MINUTE));
        ShadowLooper.idleMainLooper();
        assertNotNull(clock.getSupportFragmentManager().findFragmentByTag("datePicker"));
        clock.onDateSet(wanted.get(Calendar.YEAR), wanted.get(Calendar.MONTH), wanted.get(Calendar.DAY_OF_MONTH));
        // Menu item 1 sends the new time, and the screen finishes once the logger has taken it.
        menu(clock, 1);
        waitFor("the clock to be set", clock::isFinishing);

        menu(hub, android.view.Menu.FIRST + 10);
        SetClockActivity again = next(hub, SetClockActivity.class);
        TextView moved = again.findViewById(R.id.textViewCurrentTime);
        waitFor("the logger's new time", () -> moved.getText().length() > 0);
        // The reopened screen's text is parsed as a short date and a medium time in the default
        // locale. It must be within 120000 ms, two minutes, of the wanted time.
        Date shown = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(moved.getText().toString());
        assertTrue(moved.getText().toString(), Math.abs(shown.getTime() - wanted.getTimeInMillis()) < 120000);

        // the screens gone, their clocks stop ticking
        controller(clock).pause().stop().destroy();
        controller(again).pause().stop().destroy();
        // Threads may take a moment to end after the screens are destroyed, so the count is polled
        // for up to three seconds before the final check.
        long end = System.currentTimeMillis() + 3000;
        while (clockThreads() > 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(0, clockThreads());
    }

    @Test
    public void aProgramChangedUnderTheMonitorUpdatesTheTableDefinitionsAndTheMonitorGoesOn() throws Exception {
        NumericFragment monitor = numeric(connectTo());
        waitFor("the first values", () -> shown(monitor, "Setpoint") != null);
        int signature = Station.getInstance().datalogger.get_program_signature();

        // Loading another program changes the program signature. The monitor should then refresh
        // the Public table definitions, tell the user, and keep polling new records.
        assertEquals(1, loadProgram(logger, "CPU:Other.CR1X", "BeginProg\r\n  ' another program\r\nEndProg\r\n"));
        waitFor("the updated definitions", () -> "Table definitions updated".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(signature, Station.getInstance().datalogger.get_table("Public").program_signature);
        String record = shown(monitor, "Record Number");
        waitFor("the monitor to go on", () -> !record.equals(shown(monitor, "Record Number")));
    }
}
