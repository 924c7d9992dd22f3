package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraphTest extends ConnectedTest {

    static HistoricFragment graphTab(MainConnectedActivity hub) {
        hub.getActionBar().selectTab(hub.getActionBar().getTabAt(3));
        return (HistoricFragment) hub.getSupportFragmentManager().findFragmentByTag("graph");
    }

    /** In the graph setup, chooses the table and ticks the fields. */
    static void chooseFields(HistoricSetupActivity setup, String table, String... fields) {
        click(setup, R.id.ButtonSeriesData);
        HistoricDataActivity choose = next(setup, HistoricDataActivity.class);
        Spinner tables = choose.findViewById(R.id.spinnerTable);
        for (int i = 0; i < tables.getCount(); i++) {
            if (tables.getItemAtPosition(i).equals(table)) tables.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
        ListView columns = laidOut((ListView) choose.findViewById(R.id.listViewColumns));
        for (String field : fields) {
            for (int i = 0; i < columns.getChildCount(); i++) {
                CheckBox box = columns.getChildAt(i).findViewById(R.id.cb_item);
                if (box.getText().toString().equals(field)) box.performClick();
            }
        }
        menu(choose, 1);
        returnResult(setup, choose);
    }

    static CsiGraphView graph(HistoricFragment tab) {
        return tab.getView().findViewById(R.id.vw_graph_view);
    }

    @Test
    public void theGraphTabPlotsTheChosenFieldsOverTheDataRange() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "30", "--interval", "60");
        HistoricFragment tab = graphTab(hub);
        menu(hub, 1);
        HistoricSetupActivity setup = next(hub, HistoricSetupActivity.class);
        chooseFields(setup, "Table1", "Batt_Volt_Min", "PTemp_C_Avg");
        assertEquals(2 * 2 - 1, ((LinearLayout) setup.findViewById(R.id.TableLayoutSeries)).getChildCount());
        type(setup, R.id.editTextDataRange, "10");
        ((Spinner) setup.findViewById(R.id.spinnerDataRangeUnit)).setSelection(1);
        menu(setup, 1);
        returnResult(hub, setup);

        CsiGraphView view = graph(tab);
        waitFor("the points", () -> view.traces.size() == 2 && view.traces.get(0).data.size() >= 10);
        assertEquals("Table1", view.title);
        assertEquals("Batt_Volt_Min", view.traces.get(0).label);
        assertTrue(view.traces.get(0).data.size() <= 11);
        assertTrue(view.show_legend);
        double volts = view.traces.get(0).data.getFirst().y.doubleValue();
        assertTrue(volts > 12.3 && volts < 12.9);
    }

    @Test
    public void theSetupChecksItsNumbersAndIsKeptForTheNextConnect() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "5");
        graphTab(hub);
        menu(hub, 1);
        HistoricSetupActivity setup = next(hub, HistoricSetupActivity.class);
        chooseFields(setup, "Table1", "Setpoint");
        for (int[] bad : new int[][] {{R.id.editTextDataRange}, {R.id.EditTextLeftAxisMinValue}}) {
            String before = ((EditText) setup.findViewById(bad[0])).getText().toString();
            type(setup, bad[0], "many");
            menu(setup, 1);
            assertEquals("The data range and the axis limits must be numbers", ShadowToast.getTextOfLatestToast());
            assertFalse(setup.isFinishing());
            type(setup, bad[0], before);
        }
        ((CheckBox) setup.findViewById(R.id.cb_left_axis_auto_minmax)).setChecked(false);
        type(setup, R.id.EditTextLeftAxisMinValue, "20");
        type(setup, R.id.EditTextLeftAxisMaxValue, "30");
        menu(setup, 1);
        returnResult(hub, setup);

        controller(hub).pause().stop().destroy();
        Station.getInstance().disconnect();
        HistoricFragment again = graphTab(connect(startApp(), 0));
        CsiGraphView view = graph(again);
        waitFor("the kept setup", () -> view.traces.size() == 1);
        assertEquals("Setpoint", view.traces.get(0).label);
        assertFalse(view.left_axis.auto_min);
        assertEquals(30f, view.left_axis.max_value.floatValue(), 0);
    }

    @Test
    public void aSeriesIsDrawnWithItsTitleAxisAndStyle() throws Exception {
        MainConnectedActivity hub = connectTo("--records", "5");
        HistoricFragment tab = graphTab(hub);
        menu(hub, 1);
        HistoricSetupActivity setup = next(hub, HistoricSetupActivity.class);
        chooseFields(setup, "Table1", "PTemp_C_Avg");
        ((LinearLayout) setup.findViewById(R.id.TableLayoutSeries)).getChildAt(0).performClick();
        HistoricSeriesActivity series = next(setup, HistoricSeriesActivity.class);
        type(series, R.id.EditTextSeriesTitle, "Panel");
        ((RadioButton) series.findViewById(R.id.radio_button_right)).setChecked(true);
        ((Spinner) series.findViewById(R.id.spinnerLineColor)).setSelection(2);
        ((Spinner) series.findViewById(R.id.spinnerLineStyle)).setSelection(CsiGraphSeries.line_dash);
        ((Spinner) series.findViewById(R.id.spinnerSymbolStyle)).setSelection(CsiGraphSeries.point_style_star);
        ((android.widget.SeekBar) series.findViewById(R.id.SeekBarLineWidth)).setProgress(300);
        menu(series, 1);
        returnResult(setup, series);
        menu(setup, 1);
        returnResult(hub, setup);

        CsiGraphView view = graph(tab);
        waitFor("the styled series", () -> view.traces.size() == 1 && !view.traces.get(0).data.isEmpty());
        CsiGraphSeries drawn = view.traces.get(0);
        assertEquals("Panel", drawn.label);
        assertEquals(CsiGraphSeries.axis_right, drawn.axis);
        assertEquals(Color.BLUE, drawn.line_colour);
        assertEquals(CsiGraphSeries.line_dash, drawn.line_type);
        assertEquals(3f, drawn.line_width, 0);
        assertEquals(CsiGraphSeries.point_code_to_style(CsiGraphSeries.point_style_star), drawn.point_str);
    }
}
