/*
 * Graphs the table chosen in the logger's options preferences, using the series HistoricSetup
 * builds for it. The data comes from a backfill data-collect transaction over the setup's data
 * range. drawGraph closes any running collection first, so at most one is open, and collection
 * also stops when the tab is paused or hidden. Incoming records are routed to series by value
 * name, and the domain follows the newest time stamp. Returning from the setup screen with
 * RESULT_OK redraws the graph.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrivik.graph.CsiGraphPoint;
import com.calrivik.graph.CsiGraphSeries;
import com.calrivik.graph.CsiGraphView;
import com.calrivik.graph.CsiGraphViewDelegate;
import com.calrivik.pakbus.DataCollectClient;
import com.calrivik.pakbus.DataCollectModeBackfill;
import com.calrivik.pakbus.DataCollectTran;
import com.calrivik.pakbus.Record;
import com.calrivik.pakbus.ValueBase;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The graph tab: the series of the HistoricSetup of the logger's graphed table, drawn from the
 * records of its data range; its menu opens the graph setup.
 */
public class HistoricFragment extends Fragment implements DataCollectClient, CsiGraphViewDelegate {

	private static final int GRAPH_SETUP = 1;
	private CsiGraphView graphView;
	private DataCollectTran collecting;
	/**
	 * Series keyed by the formatted name of the value they plot; values with no matching series
	 * are skipped.
	 */
	private LinkedHashMap<String, CsiGraphSeries> traces = new LinkedHashMap<String, CsiGraphSeries>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.activity_vwgraph, container, false);
		graphView = (CsiGraphView) rootView.findViewById(R.id.vw_graph_view);
		graphView.delegate = this;
		graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden())
			drawGraph();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCollecting();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden)
			stopCollecting();
		else if (isResumed())
			drawGraph();
	}

	private void drawGraph() {
		stopCollecting();
		LoggerProps logger = Station.getInstance().loggerProps;
		// Preferences are kept per logger, as options_ plus its Id.
		String table = getActivity().getSharedPreferences("options_" + logger.Id, Context.MODE_PRIVATE).getString("table", "");
		HistoricSetup setup = HistoricSetup.getInstance();
		setup.loadSetup(getActivity(), logger.Id, table);
		graphView.title = table;
		traces = setup.setupGraph(graphView);
		// With no series configured, no collection starts.
		if (traces.isEmpty())
			return;
		collecting = new DataCollectTran(table, this, new DataCollectModeBackfill(setup.getDataRangeNSec()));
		try {
			Station.getInstance().datalogger.add_transaction(collecting);
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
		}
	}

	private void stopCollecting() {
		if (collecting != null) {
			try {
				collecting.close();
			} catch (Exception e) {
				Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
			}
			collecting = null;
		}
	}

	@Override
	public boolean on_records(DataCollectTran tran, List<Record> records) {
		long newest = 0;
		for (Record record : records) {
			// Elapsed time divided by 1,000,000 gives the point's x in the same unit as
			// getDataRangeMs; the batch's last record sets newest.
			newest = record.get_time_stamp().get_elapsed() / 1000000;
			for (ValueBase value : record.get_values()) {
				CsiGraphSeries trace = traces.get(value.format_name());
				if (trace != null)
					trace.on_new_point(new CsiGraphPoint(newest, value.to_double()));
			}
		}
		// The domain spans the data range back from the newest point, e.g. a range of 3,600,000
		// ending at t shows t - 3,600,000 to t.
		graphView.adjust_domain(newest - HistoricSetup.getInstance().getDataRangeMs(), newest);
		return true;
	}

	@Override
	public void on_complete(DataCollectTran tran, int result) {
		collecting = null;
		// Result 10 asks the station to update its table definitions instead of showing a failure
		// message.
		if (result == 10)
			Station.getInstance().updateTableDefs();
		else if (result != 0)
			Utility.showToast(getActivity(), getString(R.string.collection_failed) + " " + result);
	}

	@Override
	public void on_graph_view_user_moved(CsiGraphView view) {
	}

	@Override
	public void on_graph_view_layout_complete(CsiGraphView view) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, GRAPH_SETUP, 0, getString(R.string.graph_setup));
		item.setIcon(R.drawable.ic_tab_historic_selected);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == GRAPH_SETUP) {
			startActivityForResult(new Intent(getActivity(), HistoricSetupActivity.class), GRAPH_SETUP);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// isResumed skips the redraw while the fragment is not yet resumed; onResume then draws if
		// the tab is shown.
		if (requestCode == GRAPH_SETUP && resultCode == Activity.RESULT_OK && isResumed())
			drawGraph();
	}
}
