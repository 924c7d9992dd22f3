/*
 * Checks the historic graph end to end, and checks its drawing parts on their own. The connected
 * tests start from connectTo with options such as a record count and an interval. They open the
 * graph tab, pick table fields through the setup screens and wait for the CsiGraphView's traces to
 * fill. The other tests drive CsiGraphScale, CsiNestedRect and CsiGraphView directly: time axis
 * tick steps, a logarithmic axis, rectangle sizes, and tap, fling and pinch gestures on a drawn
 * view. The helpers keep no state, and each test builds its own screens.
 */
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

import com.calrivik.graph.CsiGraphPoint;
import com.calrivik.graph.CsiGraphScale;
import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;
import com.calrivik.graph.CsiNestedRect;
import com.calrivik.pakbus.LoggerDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraphTest extends ConnectedTest {

    /**
     * Tab 3 of the action bar is the graph tab; its fragment is then looked up by the tag "graph".
     */
    static HistoricFragment graphTab(MainConnectedActivity hub) {
        hub.getActionBar().selectTab(hub.getActionBar().getTabAt(3));
        return (HistoricFragment) hub.getSupportFragmentManager().findFragmentByTag("graph");
    }

    /** In the graph setup, chooses the table and ticks the fields. */
    static void chooseFields(HistoricSetupActivity setup, String table, String... fields) {
        // The data button opens the field chooser, which hands its picks back to the setup through
        // returnResult.
        click(setup, R.id.ButtonSeriesData);
        HistoricDataActivity choose = next(setup, HistoricDataActivity.class);
        Spinner tables = choose.findViewById(R.id.spinnerTable);
        // Every position is compared, so if two entries share the name, the last one ends up
        // selected.
        for (int i = 0; i < tables.getCount(); i++) {
            if (tables.getItemAtPosition(i).equals(table)) tables.setSelection(i);
        }
        // Idling the main looper lets the table selection load that table's columns before the
        // list is laid out and searched.
        ShadowLooper.idleMainLooper();
        ListView columns = laidOut((ListView) choose.findViewById(R.id.listViewColumns));
        for (String field : fields) {
            for (int i = 0; i < columns.getChildCount(); i++) {
                // A field is ticked by clicking its checkbox; a name that matches no row is
                // ignored without failing.
                CheckBox box = columns.getChildAt(i).findViewById(R.id.cb_item);
                if (box.getText().toString().equals(field)) box.performClick();
            }
        }
        // Menu item 1 closes the chooser with its result.
        menu(choose, 1);
        returnResult(setup, choose);
    }

    static CsiGraphView graph(HistoricFragment tab) {
        return tab.getView().findViewById(R.id.vw_graph_view);
    }

    @Test
    public void theGraphTabPlotsTheChosenFieldsOverTheDataRange() throws Exception {
        // 30 records at an interval of 60 give the data range below real records to cover.
        MainConnectedActivity hub = connectTo("--records", "30", "--interval", "60");
        HistoricFragment tab = graphTab(hub);
        menu(hub, 1);
        HistoricSetupActivity setup = next(hub, HistoricSetupActivity.class);
        chooseFields(setup, "Table1", "Batt_Volt_Min", "PTemp_C_Avg");
        // Two chosen fields give 2 * 2 - 1 = 3 children in the series layout, one fewer than twice
        // the number of series.
        assertEquals(2 * 2 - 1, ((LinearLayout) setup.findViewById(R.id.TableLayoutSeries)).getChildCount());
        // A range of 10 with the unit at spinner position 1; the checks below expect between 10
        // and 11 points from it.
        type(setup, R.id.editTextDataRange, "10");
        ((Spinner) setup.findViewById(R.id.spinnerDataRangeUnit)).setSelection(1);
        menu(setup, 1);
        returnResult(hub, setup);

        CsiGraphView view = graph(tab);
        // The test waits for both traces and at least ten points on the first before reading them.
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
        // Each one-element array names a field to spoil; the loop tries the data range and then
        // the left axis minimum.
        for (int[] bad : new int[][] {{R.id.editTextDataRange}, {R.id.EditTextLeftAxisMinValue}}) {
            String before = ((EditText) setup.findViewById(bad[0])).getText().toString();
            // A non-numeric value makes the save refuse with a toast and keep the activity open;
            // the old text is then put back, so only one field is bad at a time.
            type(setup, bad[0], "many");
            menu(setup, 1);
            assertEquals("The data range and the axis limits must be numbers", ShadowToast.getTextOfLatestToast());
            assertFalse(setup.isFinishing());
            type(setup, bad[0], before);
        }
        ((CheckBox) setup.findViewById(R.id.cb_left_axis_auto_minmax)).setChecked(false);
        // With auto min/max unticked, the manual limits 20 and 30 apply and must survive a
        // reconnect.
        type(setup, R.id.EditTextLeftAxisMinValue, "20");
        type(setup, R.id.EditTextLeftAxisMaxValue, "30");
        menu(setup, 1);
        returnResult(hub, setup);

        // Destroying the hub and disconnecting the Station means the next connect builds a new
        // graph tab, so the checks below pass only if the setup was kept.
        controller(hub).pause().stop().destroy();
        Station.getInstance().disconnect();
        // connect(startApp(), 0) reconnects the first logger in a newly started list.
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
        // The title, the right axis, the colour at spinner position 2, the dash line, the star
        // symbol and the line width are set here and read back from the drawn series.
        type(series, R.id.EditTextSeriesTitle, "Panel");
        ((RadioButton) series.findViewById(R.id.radio_button_right)).setChecked(true);
        ((Spinner) series.findViewById(R.id.spinnerLineColor)).setSelection(2);
        ((Spinner) series.findViewById(R.id.spinnerLineStyle)).setSelection(CsiGraphSeries.line_dash);
        ((Spinner) series.findViewById(R.id.spinnerSymbolStyle)).setSelection(CsiGraphSeries.point_style_star);
        ((android.widget.SeekBar) series.findViewById(R.id.SeekBarLineWidth)).setProgress(300);
        // The series screen returns to the setup, and the setup then to the hub, each through menu
        // item 1 and returnResult.
        menu(series, 1);
        returnResult(setup, series);
        menu(setup, 1);
        returnResult(hub, setup);

        CsiGraphView view = graph(tab);
        waitFor("the styled series", () -> view.traces.size() == 1 && !view.traces.get(0).data.isEmpty());
        CsiGraphSeries drawn = view.traces.get(0);
        assertEquals("Panel", drawn.label);
        assertEquals(CsiGraphSeries.axis_right, drawn.axis);
        // Spinner position 2 of the line colour is expected to give Color.BLUE.
        assertEquals(Color.BLUE, drawn.line_colour);
        assertEquals(CsiGraphSeries.line_dash, drawn.line_type);
        // A seek bar progress of 300 gives a line width of 3, a factor of 100 between the two.
        assertEquals(3f, drawn.line_width, 0);
        assertEquals(CsiGraphSeries.point_code_to_style(CsiGraphSeries.point_style_star), drawn.point_str);
    }

    /** Milliseconds since 1990 of a UTC date, as the graph's time axis counts. */
    static long millis(int year, int month, int day) {
        // Both day counts are taken from 1970 and turned into milliseconds before the subtraction,
        // so 1990-01-02 gives 86400000; leap days come from LocalDate.
        return java.time.LocalDate.of(year, month, day).toEpochDay() * 86400000L
                - java.time.LocalDate.of(1990, 1, 1).toEpochDay() * 86400000L;
    }

    @Test
    public void timeTicksStepByMonthsFromTheFirstAndLogAxesSpanAWholeDecade() {
        // time_domain makes the scale step through calendar units over milliseconds.
        CsiGraphScale scale = new CsiGraphScale();
        scale.time_domain = true;
        long day = 86400000L;
        // a step of 60 days rounds up to a quarter, not to years
        assertEquals(84 * day, scale.time_optimum_step_size(600 * day, 10, 100).longValue());
        // start is 2026-01-10, not the first of a month, so each tick below rounds to the first
        // day of a month.
        long start = millis(2026, 1, 10);
        // One 28-day (monthly) step from the 10th lands on the next month's first, 2026-02-01; 14
        // steps count 14 months from January 2026, giving 2027-03-01.
        assertEquals(millis(2026, 2, 1), scale.next_tick(start, 1, 28 * day).longValue());
        assertEquals(millis(2027, 3, 1), scale.next_tick(start, 14, 28 * day).longValue());
        // With 84-day quarter steps the second tick from 2026-01-10 is 2026-07-01; with 182-day
        // half-year steps it is 2027-01-01.
        assertEquals(millis(2026, 7, 1), scale.next_tick(start, 2, 84 * day).longValue());
        assertEquals(millis(2027, 1, 1), scale.next_tick(start, 2, 182 * day).longValue());
        // LoggerDate takes nanoseconds, hence the factor of 1000000 on the milliseconds.
        assertEquals("2026-02-01", new LoggerDate(millis(2026, 2, 1) * 1000000).format("%Y-%m-%d"));

        CsiGraphScale log = new CsiGraphScale();
        log.logarithmic = true;
        // With limits 2 and 8 the logarithmic scale still yields labels, and its positions run
        // from 0 at 1 to size at 10, one whole decade.
        assertFalse(log.generate_labels(2, 8, new android.graphics.Paint()).isEmpty());
        assertEquals(0, log.value_to_pos(1), 1e-3);
        assertEquals(log.size, log.value_to_pos(10), 1e-3);
    }

    @Test
    public void aRectReachesItsChildrensFarEdgesAndLaysOutAGrownChildFirst() {
        // The parent has no size of its own; its width and height follow the far edges of its
        // children.
        CsiNestedRect parent = new CsiNestedRect();
        CsiNestedRect child = new CsiNestedRect();
        parent.add_child(child);
        CsiNestedRect moved = new CsiNestedRect(20, 10);
        moved.set_left(30);
        parent.add_child(moved);
        // The moved child starts at 30 and is 20 wide, so the parent reaches 30 + 20 = 50.
        assertEquals(50, parent.get_width(), 0);
        // Adding a 40 by 15 grandchild grows the first child, and the parent's height follows it
        // to 15.
        child.add_child(new CsiNestedRect(40, 15));
        assertEquals(15, parent.get_height(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchesMarkTheNearestPointAndMoveTheAxisAsFarAsTheyGoAndTextsStandInPlace() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The view is built directly in a bare activity so its size and drawing are under the
        // test's control.
        CsiGraphView view = new CsiGraphView(host);
        CsiGraphSeries near = view.add_trace("near", CsiGraphSeries.axis_left);
        CsiGraphSeries far = view.add_trace("far", CsiGraphSeries.axis_left);
        // near has points (0, 0), (1, 50) and (2, 100); far has a single point (1, 52), two units
        // above near's middle point.
        for (int x = 0; x <= 2; x++) near.on_new_point(new CsiGraphPoint(x, x * 50));
        far.on_new_point(new CsiGraphPoint(1, 52));
        view.left_axis.title = "Volts";
        host.setContentView(view);
        // Measuring and laying out at exactly 480 by 800 fixes the axes before the first draw.
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));

        // the left axis's title, turned, stands in its place
        android.graphics.RectF place = view.left_axis.title_rect.get_rect(true);
        // Counts pixels with any alpha inside the title's rectangle; a non-zero count shows the
        // title was drawn where its rect says.
        int inked = 0;
        for (int px = (int) place.left; px < place.right; px++) {
            for (int py = (int) place.top; py < place.bottom; py++) {
                if (android.graphics.Color.alpha(shot.getPixel(px, py)) > 0) inked++;
            }
        }
        assertTrue(inked > 0);

        // x and y are the screen position of near's point (1, 50).
        float x = view.bottom_axis.value_to_pos(1), y = view.left_axis.value_to_pos(50);
        // far's point is also within 20 of the touch, so both series are candidates and the mark
        // must go to the nearer one.
        assertTrue(far.distance_between_graph_point(far.data.getFirst(), new CsiGraphPoint(x, y)) < 20);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same spot act as a tap.
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertSame(near, view.current_mark.owner);

        // the mark's text is dark on a light fill
        near.point_colour = Color.YELLOW;
        android.graphics.Bitmap marked = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(marked));
        // Counts only pixels that the mark's drawing changed and that are near white; none may
        // appear once the point colour is yellow.
        int whitened = 0;
        for (int px = 0; px < 480; px++) {
            for (int py = 0; py < 800; py++) {
                int c = marked.getPixel(px, py);
                if (c != shot.getPixel(px, py) && Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) whitened++;
            }
        }
        assertEquals(0, whitened);

        // a fling moves the axis by as far as the fling goes, at most the width of the view
        now = android.os.SystemClock.uptimeMillis();
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 300, 400, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_MOVE, 250, 400, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 200, 400, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(now, now + 30, android.view.MotionEvent.ACTION_UP, 150, 400, 0));
        // The axis minimum is read right after the fling's events, and then the looper runs 3
        // seconds of its animation.
        double flungFrom = view.bottom_axis.min_value.doubleValue();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // The change in the minimum times scale.scale turns the axis move into pixels, which must
        // be above 0 and at most the view's 480-pixel width.
        double moved = Math.abs(view.bottom_axis.min_value.doubleValue() - flungFrom) * view.bottom_axis.scale.scale;
        assertTrue(String.valueOf(moved), moved > 0 && moved <= 480);

        // spreading two fingers to one and a half times their span shows two thirds of the range
        view.draw(new android.graphics.Canvas(shot));
        // The range is read from the scale after a fresh draw, and the pinch result is checked
        // against it.
        double width = view.bottom_axis.scale.max_value.doubleValue() - view.bottom_axis.scale.min_value.doubleValue();
        now = android.os.SystemClock.uptimeMillis();
        // The first finger goes down at 190 and the second at 290, a span of 100; the moves widen
        // it to 200 and then to 300.
        view.onTouchEvent(fingers(now, now, android.view.MotionEvent.ACTION_DOWN, 190));
        // POINTER_DOWN is combined with index 1 in the pointer index bits, so it marks the second
        // finger.
        view.onTouchEvent(fingers(now, now + 10, android.view.MotionEvent.ACTION_POINTER_DOWN
                | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 190, 290));
        view.onTouchEvent(fingers(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 140, 340));
        view.onTouchEvent(fingers(now, now + 30, android.view.MotionEvent.ACTION_MOVE, 90, 390));
        // The expected width / 1.5 matches the span growing from 200 to 300 over the last move.
        assertEquals(width / 1.5, view.bottom_axis.max_value.doubleValue() - view.bottom_axis.min_value.doubleValue(), width * 1e-6);
    }

    /** A touch of as many fingers as there are x positions, all at y 400. */
    static android.view.MotionEvent fingers(long down, long time, int action, float... xs) {
        // Pointer ids run from 0 to n - 1 in the order of xs.
        android.view.MotionEvent.PointerProperties[] properties = new android.view.MotionEvent.PointerProperties[xs.length];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new android.view.MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 400;
        }
        // The event carries xs.length pointers from the touchscreen source, with meta state,
        // button state and flags 0 and both precisions 1.
        return android.view.MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
