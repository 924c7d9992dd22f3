/*
 * Drives the app through Robolectric from the offline file browser to its graph screens, checking
 * what they show for files written into the Data/Site folder. The first test opens a table data
 * file, picks a column and a series title, tries a bad then a good data range, and checks the
 * plotted points; it then checks that the chosen setup is kept and offered again for editing. The
 * second builds vibrating-wire files byte by byte with rep, checks the per-repetition lists and
 * the time and spectrum graphs, and checks that missing or cut files get the not-supported dialog.
 * Screens are reached through the statically imported helpers, each step starting from the
 * activity the previous one opened.
 */
package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;
import static com.calrivik.loggerlink.LocalFilesTest.*;
import static com.calrivik.loggerlink.LoggerListTest.external;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/** The data grid behind the graphs measures its text, so these run with the host's real graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineGraphTest {

    /**
     * Opens the browser from the list, goes into Data and then Site, and taps the view icon on the
     * named row; the viewer is returned as the activity the browser started.
     */
    static FileViewerActivity viewer(LoggerListActivity list, String name) {
        OfflineFileBrowserActivity browser = browser(list);
        open(browser, "Data");
        open(browser, "Site");
        row(browser, name).findViewById(R.id.iv_offline_view_file).performClick();
        return next(browser, FileViewerActivity.class);
    }

    static CsiGraphView graph(OfflineGraphActivity activity) {
        return activity.findViewById(R.id.vw_graph_view);
    }

    @Test
    public void aDataFileIsGraphedOverItsRangeAndTheSetupKept() throws Exception {
        LoggerListActivity list = startApp();
        write("Data/Site", "Table1.dat", records(30).getBytes());
        FileViewerActivity viewer = viewer(list, "Table1.dat");

        menu(viewer, 1);
        OfflineGraphActivity graph = next(viewer, OfflineGraphActivity.class);
        // The graph gets the file by its full path under external storage in the combinedpathname
        // extra, not by its bare name.
        assertEquals(new File(external("Data/Site", null), "Table1.dat").getPath(), graph.getIntent().getStringExtra("combinedpathname"));
        // A graph opened with no setup starts the setup screen at once; once a setup is kept, the
        // second opening below starts nothing.
        OfflineGraphSetupActivity setup = next(graph, OfflineGraphSetupActivity.class);
        click(setup, R.id.btnSelectFields);
        OfflineGraphSelectFieldsActivity choose = next(setup, OfflineGraphSelectFieldsActivity.class);
        ListView columns = laidOut((ListView) choose.findViewById(R.id.listViewColumns));
        // Two columns are offered and the first checkbox reads Temp, so clicking it picks that
        // column as the single series.
        assertEquals(2, columns.getCount());
        CheckBox temp = columns.getChildAt(0).findViewById(R.id.cb_item);
        assertEquals("Temp", temp.getText().toString());
        temp.performClick();
        menu(choose, 1);
        // Hands the chooser's result back to the setup screen, which then lists one series row
        // that the next line taps to edit its title.
        returnResult(setup, choose);

        ((LinearLayout) setup.findViewById(R.id.TableLayoutSeries)).getChildAt(0).performClick();
        HistoricSeriesActivity series = next(setup, HistoricSeriesActivity.class);
        type(series, R.id.EditTextSeriesTitle, "Air");
        menu(series, 1);
        returnResult(setup, series);
        // 1.5 is refused with a toast and the setup screen stays open; 10 with unit index 1 is
        // then accepted and the result goes back to the graph.
        type(setup, R.id.editTextDataRange, "1.5");
        menu(setup, 1);
        assertEquals("The data range and the axis limits must be numbers", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        type(setup, R.id.editTextDataRange, "10");
        ((Spinner) setup.findViewById(R.id.spinnerDataRangeUnit)).setSelection(1);
        menu(setup, 1);
        returnResult(graph, setup);

        CsiGraphView view = graph(graph);
        // Points appear after the graph screen starts, so the test polls until one trace has data
        // rather than reading it at once.
        waitFor("the points", () -> view.traces.size() == 1 && !view.traces.get(0).data.isEmpty());
        CsiGraphSeries drawn = view.traces.get(0);
        // The title is the file name without its .dat ending, and the label is the typed series
        // title, not the column name.
        assertEquals("Table1", view.title);
        assertEquals("Air", drawn.label);
        // With the range of 10 in unit index 1, the trace holds 11 points, from y 30 to y 35.
        assertEquals(11, drawn.data.size());
        assertEquals(30.0, drawn.data.getFirst().y.doubleValue(), 1e-6);
        assertEquals(35.0, drawn.data.getLast().y.doubleValue(), 1e-6);

        // Clearing the in-memory setup makes the next graph depend on the kept setup; no activity
        // started from it shows that setup was found and used.
        OfflineGraphSetup.offlineInstance = null;
        menu(viewer, 1);
        OfflineGraphActivity again = next(viewer, OfflineGraphActivity.class);
        assertNull("the kept setup graphs straight away", org.robolectric.Shadows.shadowOf(again).getNextStartedActivity());
        waitFor("the kept series", () -> graph(again).traces.size() == 1 && graph(again).traces.get(0).data.size() == 11);

        // Menu item 6 reopens the graph together with its setup screen, which must show the kept
        // range and list the series by its column name Temp.
        menu(viewer, 6);
        OfflineGraphActivity changed = next(viewer, OfflineGraphActivity.class);
        OfflineGraphSetupActivity setupAgain = next(changed, OfflineGraphSetupActivity.class);
        assertEquals("10", ((TextView) setupAgain.findViewById(R.id.editTextDataRange)).getText().toString());
        assertEquals("Temp", ((TextView) ((LinearLayout) setupAgain.findViewById(R.id.TableLayoutSeries)).getChildAt(0)).getText().toString());
    }

    /** One repetition of a vibrating-wire file: its header, samples (in LSBs) and spectrum. */
    static void rep(ByteBuffer out, LocalDateTime time, int excite, float peak, int[] samples, float[] spectrum) {
        // Fields go out big-endian, ByteBuffer's default: a leading 1, then the time as whole
        // seconds since the base time written on this line, both taken in UTC.
        out.putInt(1).putInt((int) (time.toEpochSecond(ZoneOffset.UTC) - LocalDateTime.of(1990, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC)));
        // Sample count, then the rate the viewer spaces samples by on the time axis (x = index /
        // 8192), then 0.5.
        out.putInt(samples.length).putFloat(8192f).putFloat(0.5f);
        // Begin and end frequency as the viewer lists them, the excitation code and a 1; the test
        // expects code 1 shown as Excitation=12 and code 0 as Excitation=5.
        out.putShort((short) 400).putShort((short) 4000).putShort((short) excite).putShort((short) 1);
        // Six floats the viewer lists as Frequency, Amplitude, Signal to Noise Ratio, Noise
        // Frequency, Decay and Thermistor; the header totals 5×4 + 4×2 + 6×4 = 52 bytes.
        out.putFloat(peak).putFloat(0.25f).putFloat(30.125f).putFloat(60f).putFloat(0.5f).putFloat(2500f);
        for (int sample : samples) out.putInt(sample);
        for (float value : spectrum) out.putFloat(value);
    }

    static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        // A ListView has no child views until it is laid out, so laying it out first lets the loop
        // read every shown row.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes name=value with the value trimmed; the repetition's title row has
            // an empty value, giving "Rep 2=".
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_numeric_fieldname)).getText() + "="
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tv_numeric_fieldvalue)).getText().toString().trim());
        }
        return shown;
    }

    @Test
    public void aVibratingWireFileShowsEachRepetitionAndItsGraphs() throws Exception {
        LoggerListActivity list = startApp();
        // Two repetitions of a 52-byte header plus 4 samples and 2 spectrum values at 4 bytes
        // each: 2×52 + 12×4 = 152 bytes, filled exactly because array() writes the whole buffer.
        ByteBuffer vw = ByteBuffer.allocate(2 * 52 + 12 * 4);
        rep(vw, LocalDateTime.of(2026, 12, 18, 10, 0), 1, 1234.5f, new int[] {0, 2, 4, 6}, new float[] {1f, 3f});
        rep(vw, LocalDateTime.of(2026, 12, 18, 10, 5), 0, 987.65f, new int[] {10, -10, 10, -10}, new float[] {0.5f, 4f});
        write("Data/Site", "Wire.vw", vw.array());
        // Written empty and then deleted below after its row is listed, so the viewer is asked for
        // a file that is gone.
        write("Data/Site", "Gone.vw", new byte[0]);
        ByteBuffer fine = ByteBuffer.allocate(52 + 6 * 4);
        rep(fine, LocalDateTime.of(2026, 12, 18, 11, 0), 0, 20f, new int[] {1, 2, 3, 4}, new float[] {1f, 2f});
        // The absolute put at byte 12 replaces the 8192 rate with 1000 and leaves the position
        // alone; bins are then expected 1000/4096 hertz apart.
        fine.putFloat(12, 1000f);
        write("Data/Site", "Fine.vw", fine.array());
        // Only 30 bytes are kept, fewer than one 52-byte header, so Cut.vw ends inside its first
        // repetition.
        write("Data/Site", "Cut.vw", java.util.Arrays.copyOf(fine.array(), 30));
        OfflineFileBrowserActivity browser = browser(list);
        open(browser, "Data");
        open(browser, "Site");

        row(browser, "Wire.vw").findViewById(R.id.iv_offline_view_file).performClick();
        VWFileViewerActivity viewer = next(browser, VWFileViewerActivity.class);
        LinearLayout lists = viewer.findViewById(R.id.ll_lists);
        // Each repetition adds three children, so index 3 is the second repetition's ListView and
        // index 0 the first one's.
        assertEquals(2 * 3, lists.getChildCount());
        List<String> second = rows((ListView) lists.getChildAt(3));
        assertEquals("Rep 2=", second.get(0));
        assertTrue(second.get(1), second.get(1).startsWith("Time Stamp=2026-12-18 10:05:00"));
        assertEquals(List.of("Begin Frequency=400", "End Frequency=4000", "Excitation=5", "Frequency=987.65", "Amplitude=0.25",
                "Signal to Noise Ratio=30.125", "Noise Frequency=60.00", "Decay=0.500", "Thermistor=2500.0"), second.subList(2, 11));
        // Row 4 of the first list is its excitation, written as code 1.
        assertEquals("Excitation=12", rows((ListView) lists.getChildAt(0)).get(4));

        // Buttons are found by plain ids: id 3 gives a spectrum whose last of two bins sits at x =
        // 1 × 8192/4096 = 2.0 with y 4, and id 2 a time series whose last of four samples sits at
        // x = 3/8192.
        viewer.findViewById(3).performClick();
        VWGraphActivity frequency = next(viewer, VWGraphActivity.class);
        CsiGraphSeries spectrum = ((CsiGraphView) frequency.findViewById(R.id.vw_graph_view)).traces.get(0);
        assertEquals(2, spectrum.data.size());
        assertEquals(4.0, spectrum.data.getLast().y.doubleValue(), 1e-6);
        assertEquals(2.0, spectrum.data.getLast().x.doubleValue(), 1e-6);

        viewer.findViewById(2).performClick();
        VWGraphActivity timeSeries = next(viewer, VWGraphActivity.class);
        CsiGraphSeries samples = ((CsiGraphView) timeSeries.findViewById(R.id.vw_graph_view)).traces.get(0);
        assertEquals(4, samples.data.size());
        assertEquals(3.0, samples.data.getLast().y.doubleValue(), 1e-6);
        assertEquals(3 / 8192.0, samples.data.getLast().x.doubleValue(), 1e-9);

        assertTrue(new File(external("Data/Site", null), "Gone.vw").delete());
        row(browser, "Gone.vw").findViewById(R.id.iv_offline_view_file).performClick();
        next(browser, VWFileViewerActivity.class);
        assertEquals("This file type is not supported", dialogMessage());

        // a file cut short in a repetition is refused; bins finer than a hertz keep their fractions
        AlertDialog gone = dialog();
        row(browser, "Cut.vw").findViewById(R.id.iv_offline_view_file).performClick();
        next(browser, VWFileViewerActivity.class);
        // A new dialog, not the one left from Gone.vw, must carry the message for Cut.vw.
        assertNotSame(gone, dialog());
        assertEquals("This file type is not supported", dialogMessage());
        row(browser, "Fine.vw").findViewById(R.id.iv_offline_view_file).performClick();
        VWFileViewerActivity fineViewer = next(browser, VWFileViewerActivity.class);
        fineViewer.findViewById(1).performClick();
        CsiGraphSeries bins = ((CsiGraphView) next(fineViewer, VWGraphActivity.class).findViewById(R.id.vw_graph_view)).traces.get(0);
        // The single repetition's spectrum has two bins, the last at 1 × 1000/4096, kept as a
        // fraction.
        assertEquals(1000.0 / 4096, bins.data.getLast().x.doubleValue(), 1e-9);
    }
}
