package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends ConnectedTest {

    /**
     * Tab index 5 holds the fragment tagged "settings". The wait for an adapter count of exactly
     * nine keeps rows from being looked up before the list is filled. A logger that reports
     * another number of settings makes the wait time out.
     */
    static DeviceSettingsFragment settingsTab(MainConnectedActivity hub) {
        hub.getActionBar().selectTab(hub.getActionBar().getTabAt(5));
        DeviceSettingsFragment tab = (DeviceSettingsFragment) hub.getSupportFragmentManager().findFragmentByTag("settings");
        waitFor("the settings", () -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == 9);
        return tab;
    }

    /**
     * Strips the "*" change mark and the " (Read Only)" suffix before comparing, so "Is Router*"
     * and "Serial Number (Read Only)" match their plain names. Only laid-out children are
     * searched. On a miss, the error lists every shown name and the adapter's count.
     */
    static View row(DeviceSettingsFragment tab, String name) {
        ListView list = laidOut(tab.getListView());
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = ((TextView) list.getChildAt(i).findViewById(R.id.tv_setting_name)).getText().toString();
            if (shown.replace("*", "").replace(" (Read Only)", "").equals(name)) return list.getChildAt(i);
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) all.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_setting_name)).getText()).append('|');
        throw new AssertionError("no setting " + name + " in " + all + " count " + list.getCount());
    }

    /**
     * Returns the value text of the row that row finds, so it fails the same way on an unknown
     * name.
     */
    static String value(DeviceSettingsFragment tab, String name) {
        return ((TextView) row(tab, name).findViewById(R.id.tv_setting_value)).getText().toString();
    }

    @Test
    public void theSettingsTabListsTheDevicesSettings() throws Exception {
        // A masked password, a read-only suffix with no modify icon, a boolean's checkbox and a
        // multi-line setting shown joined as "(1,10)" cover each way a setting is drawn.
        DeviceSettingsFragment tab = settingsTab(connectTo());

        assertEquals("StandIn", value(tab, "Station Name"));
        assertTrue(((TextView) row(tab, "PakBus/TCP Password").findViewById(R.id.tv_setting_value)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        assertEquals("Serial Number (Read Only)",
                ((TextView) row(tab, "Serial Number").findViewById(R.id.tv_setting_name)).getText().toString());
        assertEquals(View.GONE, row(tab, "Serial Number").findViewById(R.id.iv_modify).getVisibility());
        assertEquals(View.VISIBLE, row(tab, "Is Router").findViewById(R.id.cb_bool_setting).getVisibility());
        assertEquals("(1,10)", value(tab, "PakBus Neighbors"));
    }

    @Test
    public void changedSettingsAreAppliedAndADisruptiveOneReconnectsSilently() throws Exception {
        MainConnectedActivity hub = connectTo();
        DeviceSettingsFragment tab = settingsTab(hub);

        // The modify icon of a text setting opens a dialog whose custom view holds the edit field
        // as its first child.
        row(tab, "Station Name").findViewById(R.id.iv_modify).performClick();
        AlertDialog edit = dialog();
        ((EditText) ((android.view.ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0)).setText("Field Station");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // Clicking the checkbox only marks the setting as changed. Its name gains a "*" and the
        // disruptive mark shows until the change is applied.
        row(tab, "Is Router").findViewById(R.id.cb_bool_setting).performClick();
        assertEquals("Is Router*", ((TextView) row(tab, "Is Router").findViewById(R.id.tv_setting_name)).getText().toString());
        assertEquals(View.VISIBLE, row(tab, "Is Router").findViewById(R.id.tv_disruptive).getVisibility());

        // Menu item 1 applies the changes. The wait needs the new name, the box still checked, the
        // "*" gone and the station connected, because the disruptive change may drop the link
        // before reading back.
        menu(hub, 1);
        waitFor("the settings read back", () -> "Field Station".equals(value(tab, "Station Name"))
                && Station.getInstance().connectionState == Station.ConnectionState.connected
                && ((android.widget.CheckBox) row(tab, "Is Router").findViewById(R.id.cb_bool_setting)).isChecked()
                && ((TextView) row(tab, "Is Router").findViewById(R.id.tv_setting_name)).getText().toString().equals("Is Router"));
        // The logger's table count and the hub not finishing check that the station was reloaded
        // without leaving the connected screen.
        assertEquals(3, Station.getInstance().datalogger.get_tables_count());
        assertFalse(hub.isFinishing());
    }

    @Test
    public void aSettingOfSeveralLinesIsEditedLineByLine() throws Exception {
        MainConnectedActivity hub = connectTo();
        DeviceSettingsFragment tab = settingsTab(hub);
        // For a multi-line setting, the modify icon opens SettingLineItemActivity. Its two rows
        // are the line "(1,10)" and a last row whose icon adds a line.
        row(tab, "PakBus Neighbors").findViewById(R.id.iv_modify).performClick();
        SettingLineItemActivity lines = next(hub, SettingLineItemActivity.class);
        ListView items = laidOut(lines.getListView());
        assertEquals(2, items.getCount());
        assertEquals("(1,10)", items.getItemAtPosition(0));

        // add a line
        items.getChildAt(1).findViewById(R.id.iv_setting_line_item).performClick();
        // Children 1 and 3 of the add screen's layout are the two fields edited here.
        SettingAddLineItem add = next(lines, SettingAddLineItem.class);
        LinearLayout fields = add.findViewById(R.id.ll_add_setting_item);
        ((EditText) fields.getChildAt(1)).setText("20");
        ((EditText) fields.getChildAt(3)).setText("30");
        // Menu item 1 saves and finishes the add screen, and returnResult hands its result back.
        // The new line takes position 1, ahead of the add row.
        menu(add, 1);
        returnResult(lines, add);
        assertEquals("(20,30)", laidOut(lines.getListView()).getItemAtPosition(1));

        // a line with an empty part is refused; a cancelled one changes nothing
        items = laidOut(lines.getListView());
        // Only the second part is filled, so the save is refused with a toast. Afterwards a
        // cancelled result leaves three rows: two lines and the add row.
        items.getChildAt(2).findViewById(R.id.iv_setting_line_item).performClick();
        add = next(lines, SettingAddLineItem.class);
        ((EditText) ((LinearLayout) add.findViewById(R.id.ll_add_setting_item)).getChildAt(3)).setText("5");
        menu(add, 1);
        returnResult(lines, add);
        assertEquals("Every part of the value must be filled in", ShadowToast.getTextOfLatestToast());
        laidOut(lines.getListView()).getChildAt(2).findViewById(R.id.iv_setting_line_item).performClick();
        shadowOf(lines).receiveResult(next(lines, SettingAddLineItem.class).getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(3, laidOut(lines.getListView()).getCount());

        // remove the first line and save
        laidOut(lines.getListView()).getChildAt(0).findViewById(R.id.iv_setting_line_item).performClick();
        // Once the first line's icon has removed it, menu item 1 saves the lines back to the hub.
        // Destroying the screen then checks that it unregistered from the event bus.
        menu(lines, 1);
        returnResult(hub, lines);
        controller(lines).pause().stop().destroy();
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(lines));
        // The new value shows at once but still marked as changed. Applying with menu item 1 and
        // reopening the tab waits until it is read back without the "*".
        assertEquals("(20,30)", value(tab, "PakBus Neighbors"));
        menu(hub, 1);
        settingsTab(hub);
        waitFor("the new neighbours", () -> "(20,30)".equals(value(tab, "PakBus Neighbors"))
                && !((TextView) row(tab, "PakBus Neighbors").findViewById(R.id.tv_setting_name)).getText().toString().endsWith("*"));
    }

    @Test
    public void aSettingsHelpShowsItsTextOrItsFile() throws Exception {
        MainConnectedActivity hub = connectTo();
        DeviceSettingsFragment tab = settingsTab(hub);

        // Station Name's help loads a bundled HTML asset, while PakBus Address's help is loaded as
        // text, so both ways of showing help are covered.
        row(tab, "Station Name").findViewById(R.id.iv_help).performClick();
        SettingsHelpActivity help = next(hub, SettingsHelpActivity.class);
        assertEquals("file:///android_asset/devconfiglib/en/v2/help/station_name.html",
                shadowOf((WebView) help.findViewById(R.id.wv_settings_help)).getLastLoadedUrl());

        row(tab, "PakBus Address").findViewById(R.id.iv_help).performClick();
        help = next(hub, SettingsHelpActivity.class);
        assertEquals("The PakBus address of the datalogger, 1 to 4094.",
                shadowOf((WebView) help.findViewById(R.id.wv_settings_help)).getLastLoadData().data);
    }
}
