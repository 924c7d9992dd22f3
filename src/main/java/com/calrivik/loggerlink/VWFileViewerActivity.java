/*
 * Shows each record of a measurement file as a labelled list of its summary values, followed by
 * two buttons that open the frequency or time-series graph for that record. onCreate takes the
 * file name and path from the launching intent. openFile parses the file with VWFileReader, and
 * for every record it fills a fresh fieldList, wraps it in a ListView and appends the list and its
 * buttons to the ll_lists container. Button ids encode the record index and graph type; onClick
 * decodes them to start VWGraphActivity with the same file, which parses it again itself.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrivik.pakbus.LoggerDate;

import java.util.ArrayList;
import java.util.List;

public class VWFileViewerActivity extends ListActivity implements View.OnClickListener{

    private String file_path;
    private String file_name;
    String fileName;
    private LinearLayout llLists = null;
    View rootView = null;
    ListView list = null;

    /**
     * The list being filled right now; openFile replaces it for each record, so addNewField and
     * getField act on the most recent record's list.
     */
    List<FieldValue> fieldList = null;
    /**
     * Keeps every record's list, in record order.
     */
    List<List<FieldValue>> fieldLists = new ArrayList<List<FieldValue>>();
    VWFileReader vwFileReader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vwfile_viewer);
        rootView = findViewById(R.id.vw_graph_view);
        llLists = (LinearLayout)findViewById(R.id.ll_lists);

        file_name = getIntent().getStringExtra("filename");
        file_path = getIntent().getStringExtra("filepath");

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView tvFilename = (TextView) findViewById(R.id.tv_filename_value);
        tvFilename.setText(file_name);

        // If the file can't be opened, show an error and finish the activity.
        if (FileHelper.canReadFiles()) {
            // When canReadFiles is false, no file is opened and no error dialog appears, so the
            // screen shows only the file name.
            boolean bOpenedOk = openFile(file_name, file_path);
            if (!bOpenedOk) {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getString(R.string.view_file));
                dialog.setMessage(getString(R.string.file_not_supported));
                // Not cancelable, so the dialog closes only through the OK handler that finishes
                // the activity.
                dialog.setCancelable(false);
                dialog.setButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                dialog.show();
            }
        }
    }

    /**
     * Type 1 asks the graph screen for the spectrum and 0 for the time series; rep is the
     * zero-based record index.
     */
    public void showGraph(int type,int rep){
        Intent graphIntent = new Intent(this, VWGraphActivity.class);
        graphIntent.putExtra("filename", file_name);
        graphIntent.putExtra("filepath", file_path);
        graphIntent.putExtra("graph_type",type);
        graphIntent.putExtra("vw_rep",rep);
        startActivity(graphIntent);
    }

    /**
     * Appends a row labelled formName to the current record's fieldList, with fieldName as its
     * first value; callers then overwrite that value with setMyValue.
     */
    public FieldValue addNewField(String formName, String fieldName) {
        FieldValue result = new FieldValue(file_name, formName, null);
        result.setNewName(formName);
        result.setMyValue(fieldName);
        fieldList.add(result);
        return result;
    }

    /***
     * Returns the total measured height of the first itemCount items of the list view.
     */
    public static int getItemHeightofListView(ListView mylistView ,int itemCount) {
        // Each item is built fresh and measured with UNSPECIFIED specs, so it reports its natural
        // height; the adapter must hold at least itemCount items.
        ListAdapter mAdapter = mylistView.getAdapter();

        int totalItemsHeight = 0;

        for (int itemPos = 0; itemPos < itemCount; itemPos++) {
            View item = mAdapter.getView(itemPos, null, mylistView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalItemsHeight += item.getMeasuredHeight();
        }

        return totalItemsHeight;
    }

    /**
     * Returns true only when the file parses. Each record then gets a "Rep n" header row with n
     * counted from 1, ten labelled values, a list view and two buttons, all appended to llLists in
     * record order.
     */
    public boolean openFile(String filename, String filePath) {
        boolean result = false;
        if (FileHelper.canReadFiles()) {
            vwFileReader = new VWFileReader(filePath, filename);
            if (vwFileReader.openFile()){
                // Uses <= because rep_count is the last record's index, not the record count.
                for (int a=0;a<=vwFileReader.rep_count;a++) {
                    // Must come first, because every value below is read from current_data, which
                    // this points at record a.
                    vwFileReader.setCurrentRep(a);
                    // A new list for each record, so earlier records' lists stay intact in
                    // fieldLists.
                    fieldList = new ArrayList<>();
                    fieldLists.add(fieldList);
                    FieldValue fieldValue;
                    fieldValue = addNewField("Rep "+Integer.toString(a+1),"");
                    fieldValue = addNewField("Time Stamp", "");
                    fieldValue.setMyValue(new LoggerDate(vwFileReader.current_data.time_stamp).format("%c"));
                    fieldValue = addNewField("Begin Frequency", "");
                    fieldValue.setMyValue(Integer.toString(vwFileReader.current_data.begin_frequency));
                    fieldValue = addNewField("End Frequency", "");
                    fieldValue.setMyValue(Integer.toString(vwFileReader.current_data.end_frequency));
                    fieldValue = addNewField("Excitation", "");
                    fieldValue.setMyValue(Integer.toString(vwFileReader.current_data.excite_voltage));
                    fieldValue = addNewField("Frequency", "");
                    fieldValue.setMyValue(String.format("%.2f", vwFileReader.current_data.peak_frequency));
                    fieldValue = addNewField("Amplitude", "");
                    fieldValue.setMyValue(Float.toString(vwFileReader.current_data.peak_amplitude));
                    fieldValue = addNewField("Signal to Noise Ratio", "");
                    fieldValue.setMyValue(String.format("%.3f", vwFileReader.current_data.signal_to_noise));
                    fieldValue = addNewField("Noise Frequency", "");
                    fieldValue.setMyValue(String.format("%.2f", vwFileReader.current_data.noise_frequency));
                    fieldValue = addNewField("Decay", "");
                    fieldValue.setMyValue(String.format("%.3f", vwFileReader.current_data.decay));
                    fieldValue = addNewField("Thermistor", "");
                    fieldValue.setMyValue(Float.toString(vwFileReader.current_data.thermistor));

                    ListView listView = new ListView(this);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                    // Each record's list gets a fixed height of 330; layout params are in pixels.
                    lp.height = 330;
                    listView.setLayoutParams(lp);
                    listView.setAdapter(new FieldListAdapter(this, fieldList));
                    llLists.addView(listView);

                    Button flipButton = new Button(this);
                    flipButton.setText("Frequency Graph");
                    flipButton.setPadding(8, 8, 8, 8);
                    // Ids 2a+1 (odd) for the frequency graph and 2a+2 (even) for the time series
                    // keep every id unique and positive; record 2 gets ids 5 and 6.
                    flipButton.setId((a*2)+1);
                    flipButton.setOnClickListener(this);
                    llLists.addView(flipButton);

                    flipButton = new Button(this);
                    flipButton.setText("Time Series Graph");
                    flipButton.setPadding(8, 8, 8, 8);
                    flipButton.setId((a*2)+2);
                    flipButton.setOnClickListener(this);
                    llLists.addView(flipButton);
                }
                result = true;
            }
        }
        return result;
    }


    /**
     * Case-insensitive lookup in the current record's list. An empty name returns null, and a name
     * not found is added as a new row and returned.
     */
    private FieldValue getField(String fieldName){
        FieldValue result = null;
        if (!fieldName.equals("")) {
            boolean bFound = false;
            for (int i=0; !bFound && i < fieldList.size(); ++i) {
                if (fieldList.get(i).getName().equalsIgnoreCase(fieldName)) {
                    result = fieldList.get(i);
                    bFound = true;
                }
            }
            if (!bFound) {
                result = new FieldValue(fileName, fieldName, null);
                fieldList.add(result);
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
        return false;
    }
    /**
     * Bitwise test, which also works for negative numbers.
     */
    private boolean isOdd(int number) {
        return (number & 1) != 0;
    }

    @Override
    public void onClick(View view) {
        // Decodes the ids set in openFile: odd id 5 gives the frequency graph (type 1) for record
        // (5-1)/2 = 2, and even id 6 gives the time series (type 0) for record 6/2-1 = 2.
        int viewID = view.getId();
        if (vwFileReader!=null){
            if (isOdd(viewID)) {
                    showGraph(1, (viewID - 1) / 2);
            }else {
                showGraph(0,(viewID/2) - 1);
            }
        }
    }
}
