/*
 * Draws one record of a measurement file as a single-trace graph, either the time-series samples
 * against seconds or the spectrum against hertz. onCreate sets up the graph view and reads the
 * file name, path, graph type and record index from the intent. openFile then parses the file with
 * VWFileReader, selects the record and item type, builds the trace through setup_graph_view and
 * feeds it one point per row. Rows come back as text through the record collection interface and
 * are parsed to numbers before plotting.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.calrivik.graph.CsiGraphPoint;
import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;
import com.calrivik.graph.CsiGraphViewDelegate;
import com.calrivik.pakbus.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class VWGraphActivity extends LoggerLinkActivity implements CsiGraphViewDelegate {


    private OfflineGraphSetup tempSetup = OfflineGraphSetup.getInstance();

    List<FieldValue> fieldList = new ArrayList<FieldValue>();
    private RecordCollectionDelegate recordCollection = null;
    VWFileReader vwFileReader = null;

    private String file_name;
    private String file_path;
    private int graph_type;
    private int vw_rep;
    private CsiGraphView graph_view;
    /**
     * Series shown on the graph; setup_graph_view leaves exactly one, which openFile fetches at
     * index 0.
     */
    private List<VWGraphActivity.Trace> traces;

    /**
     * Matches decimal and hexadecimal floating-point text, NaN and Infinity, with optional sign,
     * exponent and f/d suffix, plus any characters up to 0x20 at either end.
     */
    private static final Pattern DOUBLE_PATTERN = Pattern
            .compile("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)"
                    + "([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|"
                    + "(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))"
                    + "[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*");


    public VWGraphActivity(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vwgraph);


        graph_view = (CsiGraphView)findViewById(R.id.vw_graph_view);
        // The graph calls back into this activity for layout and user-move events.
        graph_view.delegate = this;
        graph_view.bottom_axis.time_format = "";
        traces = new ArrayList<Trace>();

        // Switches to software rendering on API 11 and later, where layer types exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            graph_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        file_name = getIntent().getStringExtra("filename");
        file_path = getIntent().getStringExtra("filepath");
        // When the extras are missing, graph_type defaults to 0 (time series) and the record to 0.
        graph_type = getIntent().getIntExtra("graph_type",0);
        vw_rep = getIntent().getIntExtra("vw_rep",0);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(file_name);
        }
        openFile(file_name, file_path);
    }


    public static boolean isFloat(final String str) {
        return DOUBLE_PATTERN.matcher(str).matches();
    }

    /**
     * Pairs a graph series with the column it plots; value_offset is the row field index and stays
     * -1 until set.
     */
    private class Trace {

        CsiGraphSeries series;
        public String column_name;
        public int value_offset = -1;

        public Trace(String column_label){
            series = new CsiGraphSeries(column_label);
            series.axis = 0;
            series.set_line_width(1);
            series.set_line_style(0);
            series.set_line_colour(Color.RED);
            series.set_point_style(9);
            series.point_size = 1;
            series.set_point_colour(Color.RED);
            column_name = column_label;
        }
    }

    @Override
    public void on_graph_view_layout_complete(CsiGraphView gv){
    }

    @Override
    public void on_graph_view_user_moved(CsiGraphView gv){
    }

    /**
     * Rebuilds the graph from scratch with one red trace and auto-scaled axes; recordCollection
     * must be set before this is called, since it is used here.
     */
    private void setup_graph_view() {
        graph_view.remove_all_traces();
        traces.clear();

        recordCollection.getFieldNames();

        Trace e = new Trace("Time Series Graph");
        e.value_offset = 0;
        traces.add(e);
        graph_view.add_trace(e.series);

        graph_view.title = " ";

        graph_view.left_axis.auto_max = true;
        graph_view.left_axis.auto_min = true;
        graph_view.left_axis.bounds_have_changed = true;
        graph_view.left_axis.title = " ";

        graph_view.right_axis.auto_min = true;
        graph_view.right_axis.auto_max = true;
        graph_view.right_axis.bounds_have_changed = true;

        graph_view.show_legend = false;
        graph_view.bottom_axis.time_domain = false;

    }

    /**
     * Returns whether the file parsed; on failure the graph is left with no traces. setCurrentRep
     * and setItemType must run before any rows are read, because get_record reads current_data
     * through item_type.
     */
    public boolean openFile(String filename, String filePath) {
        boolean result = false;
        fieldList.clear();
        if (FileHelper.canReadFiles()) {
            vwFileReader = new VWFileReader(filePath, filename);
            result = vwFileReader.openFile();
            if (result){
                vwFileReader.setCurrentRep(vw_rep);
                switch (graph_type) {
                    case 0:
                        // time series
                        vwFileReader.setItemType(VWFileReader.vwItemType.samples);
                        graph_view.bottom_axis.time_domain = false;
                        break;
                    case 1:
                        //frequency
                        vwFileReader.setItemType(VWFileReader.vwItemType.spectra);
                        graph_view.bottom_axis.time_domain = true;
                        break;
                }
                recordCollection = vwFileReader;
                setup_graph_view();
                if (graph_type == 1) {
                    graph_view.title = "Frequency";
                    graph_view.bottom_axis.title = "Hz";
                    graph_view.left_axis.title = "mVolts RMS";
                    Trace g = traces.get(0);
                    List<String> fld;
                    String value;
                    // Both checks protect the bin-width division and skip plotting when there is
                    // nothing to show.
                    if ((vwFileReader.current_data.sample_rate>0) && (vwFileReader.current_data.spectra_count>0)) {
                        // The bin width uses twice the spectra array length: at a 20000 Hz sample
                        // rate with 2048 bins it is 20000/4096 ≈ 4.88 Hz, so bin 100 plots at
                        // about 488 Hz.
                        double hertz_per_bin = vwFileReader.current_data.sample_rate / (vwFileReader.current_data.spectra.length*2);
                        for (int a = 0; a < vwFileReader.current_data.spectra_count; a++) {
                            fld = recordCollection.get_record(a);
                            value = fld.get(0);
                            double hertz = (double) a * hertz_per_bin;
                            // Parses the %f text from get_record back into a number for the point.
                            Double amp = Utils.csi_string_to_float(value).doubleValue();
                            g.series.on_new_point(new CsiGraphPoint(hertz, amp));
                        }
                    }
                } else if (graph_type == 0) {
                    graph_view.title = "Time Series";
                    graph_view.bottom_axis.title = "Seconds (%c)";
                    graph_view.left_axis.title = "mVolts";
                    Trace g = traces.get(0);
                    List<String> fld;
                    String value;
                    if ((vwFileReader.current_data.sample_rate>0) && (vwFileReader.current_data.sample_count>0)) {
                        // Seconds per sample: at 20000 Hz each step is 0.00005 s, so sample 200
                        // plots at 0.01 s.
                        double time_per_bin = 1.0f / vwFileReader.current_data.sample_rate;
                        for (int a = 0; a < vwFileReader.current_data.sample_count; a++) {
                            fld = recordCollection.get_record(a);
                            value = fld.get(0);
                            double time = (double) a * time_per_bin;
                            Double amp = Utils.csi_string_to_float(value).doubleValue();
                            g.series.on_new_point(new CsiGraphPoint(time, amp));
                        }
                    }
                }
            }
        }
        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        }
        // Up navigation acts like Back; otherwise the superclass result is returned.
        return handled;
    }

}
