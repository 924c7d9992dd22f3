/*
 * Shows the station's status values as a list while the tab is both resumed and visible.
 * startStatus makes this fragment StatusService's static listener and starts the service, and
 * stopStatus clears the listener and stops it, on pause or when the tab is hidden. onStatusUpdated
 * shows or hides the alerts banner on every update. It rebuilds the list only for updates from the
 * table named Status, using the values of the batch's last record, and then refreshes the adapter
 * that shares the same list.
 */
package com.calrivik.loggerlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.calrivik.pakbus.DataUpdater;
import com.calrivik.pakbus.Record;
import com.calrivik.pakbus.ValueBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The station status tab: runs StatusService while it is shown and lists the status values it
 * reports, formatted by StatusField, with a warning when an error counter is above zero.
 */
public class StatusFragment extends ListFragment implements StatusListenerInterface {

	private View rootView;
	/**
	 * The FieldListAdapter set in onActivityCreated holds this same list, so it is cleared and
	 * refilled in place and the adapter shows the new rows after notifyDataSetChanged.
	 */
	private final List<FieldValue> fields = new ArrayList<FieldValue>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.status, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new FieldListAdapter(getActivity(), fields));
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fragment can be resumed while hidden; in that case onHiddenChanged starts the service
		// once the tab is shown.
		if (!isHidden())
			startStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopStatus();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden)
			stopStatus();
		else if (isResumed())
			startStatus();
	}

	private void startStatus() {
		StatusService.listener = this;
		getActivity().startService(new Intent(getActivity(), StatusService.class));
	}

	private void stopStatus() {
		StatusService.listener = null;
		getActivity().stopService(new Intent(getActivity(), StatusService.class));
	}

	@Override
	public void onStatusUpdated(DataUpdater update, List<Record> records, boolean hasAlerts) {
		// Updates that arrive before the view is inflated are dropped.
		if (rootView == null)
			return;
		rootView.findViewById(R.id.tv_status_alerts).setVisibility(hasAlerts ? View.VISIBLE : View.GONE);
		// The alert banner follows every table's updates, but only the Status table fills the
		// list.
		if (!update.get_table_name().equalsIgnoreCase("Status"))
			return;
		fields.clear();
		for (ValueBase value : records.get(records.size() - 1).get_values()) {
			StatusField status = new StatusField(value.get_name(), value.format_name());
			status.setStatusValue(value);
			FieldValue field = new FieldValue(update.get_table_name(), status.prettyName, null);
			field.setMyValue(status.statusValue);
			fields.add(field);
		}
		((FieldListAdapter) getListAdapter()).notifyDataSetChanged();
	}
}
