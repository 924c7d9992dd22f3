package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.calrivik.graph.CsiGraphPoint;
import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;
import com.calrivik.graph.CsiGraphViewDelegate;
import com.calrivik.pakbus.Utils;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Graphs the fields of a TOA5 data file over the data range of its graph setup, which is kept
 * per table; the setup is asked for first when there is none or when it is forced.
 */
public class OfflineGraphActivity extends LoggerLinkActivity implements CsiGraphViewDelegate, indexingListener {

	private static final int SETUP = 1;
	private final int SETUP_MENU = Menu.FIRST;

	private CsiGraphView graphView;
	private TOA5FileReader reader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vwgraph);

		String fileName = getIntent().getStringExtra("filename");
		String filePath = getIntent().getStringExtra("filepath");

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(fileName);
		}

		graphView = (CsiGraphView) findViewById(R.id.vw_graph_view);
		graphView.delegate = this;
		graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		reader = new TOA5FileReader(filePath, fileName);
		if (!"TOA5".equals(reader.file_type)) {
			Toast.makeText(this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		OfflineGraphSetup setup = OfflineGraphSetup.getInstance();
		setup.loadSetup(this, fileName, filePath, reader.table_name, reader.field_names);
		if (getIntent().getBooleanExtra("forceSetup", false) || setup.seriesMap.isEmpty())
			startActivityForResult(new Intent(this, OfflineGraphSetupActivity.class), SETUP);
		else
			drawGraph();
	}

	@Override
	protected void onDestroy() {
		if (reader != null)
			reader.close();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETUP) {
			if (resultCode == Activity.RESULT_OK)
				drawGraph();
			else if (OfflineGraphSetup.getInstance().seriesMap.isEmpty())
				finish();
		}
	}

	private void drawGraph() {
		graphView.title = reader.table_name;
		reader.listenToIndexingEvents(this);
		reader.generate_index(this);
	}

	@Override
	public void onIndexingCompleted() {
		OfflineGraphSetup setup = OfflineGraphSetup.getInstance();
		LinkedHashMap<String, CsiGraphSeries> traces = setup.setupGraph(graphView);
		long newest = 0;
		long first = reader.getRowCount();
		while (first > 0) {
			long x = rowTime(reader.get_record((int) first - 1));
			if (newest == 0)
				newest = x;
			else if (x < newest - setup.getDataRangeMs())
				break;
			--first;
		}
		for (long row = first; row < reader.getRowCount(); ++row) {
			List<String> values = reader.get_record((int) row);
			long x = rowTime(values);
			for (HistoricSetup.Series series : setup.seriesMap.values()) {
				int offset = series.valueOffset;
				if (x != 0 && offset >= 0 && offset < values.size())
					traces.get(series.columnName).on_new_point(new CsiGraphPoint(x, Utils.csi_string_to_float(values.get(offset))));
			}
		}
		graphView.adjust_domain(newest - setup.getDataRangeMs(), newest);
	}

	/** The time stamp of a row in milliseconds since 1990, 0 when it has none. */
	private static long rowTime(List<String> values) {
		try {
			return LoggerLinkDBHelper.textToDate(values.get(0)).get_elapsed() / 1000000;
		} catch (ParseException | IndexOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public void onInitialRecordsIndexed() {
	}

	@Override
	public void onRecordsAdded(int count) {
	}

	@Override
	public void on_graph_view_user_moved(CsiGraphView view) {
	}

	@Override
	public void on_graph_view_layout_complete(CsiGraphView view) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SETUP_MENU, Menu.NONE, R.string.graph_setup).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
			case SETUP_MENU:
				startActivityForResult(new Intent(this, OfflineGraphSetupActivity.class), SETUP);
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return false;
	}
}
