/*
 * Lists the device's settings, read by a get-settings transaction queued on the station's
 * datalogger, each wrapped in a SettingValue that records whether it was changed on screen. Row
 * views call onBoolSettingClick, onModifySettingClick and onSettingHelpClick with the row position
 * as the view's tag, and each edit marks the value modified and refreshes the list. The Apply menu
 * item sends only the modified settings in one set-settings transaction. On success the list is
 * reloaded, or, if any applied setting is disruptive, the station is disconnected and reconnected
 * behind a progress dialog and the list reloads once the connection succeeds.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.ListFragment;

import com.calrivik.pakbus.DevconfigCompDescString;
import com.calrivik.pakbus.DevconfigDeviceDesc;
import com.calrivik.pakbus.DevconfigGetSettingsClient;
import com.calrivik.pakbus.DevconfigGetSettingsTran;
import com.calrivik.pakbus.DevconfigSetSettingsClient;
import com.calrivik.pakbus.DevconfigSetSettingsTran;
import com.calrivik.pakbus.DevconfigSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The device settings tab: the device's settings, changed on the screen and applied together.
 * Applying a disruptive setting restarts the device, and the connection is made again silently.
 */
public class DeviceSettingsFragment extends ListFragment implements DevconfigGetSettingsClient,
		DevconfigSetSettingsClient, DataloggerConnectionListener {

	/**
	 * APPLY is a menu item id and EDIT_LINES an activity request code; sharing the value 1 does
	 * not clash because they reach different callbacks.
	 */
	private static final int APPLY = 1, EDIT_LINES = 1;
	/**
	 * Indexed by a transaction's result code, e.g. result 3 shows comm_timeout; codes past the end
	 * fall back to unknown_error in message().
	 */
	private static final int[] MESSAGES = {R.string.unknown_error, R.string.connection_failed, R.string.port_failed,
			R.string.comm_timeout, R.string.unroutable, R.string.invalid_response, R.string.unsupported_transaction,
			R.string.invalid_security, R.string.unknown_error, R.string.encryption_required,
			R.string.invalid_encryption_key, R.string.invalid_setting_value, R.string.not_supported};

	private final List<SettingValue> values = new ArrayList<SettingValue>();
	/**
	 * Position of the setting sent to the line-item editor, read back in onActivityResult because
	 * the returned intent does not carry it.
	 */
	private int editing;
	private ProgressDialog reconnecting;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setListAdapter(new DeviceSettingsAdapter(getActivity(), values));
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume and onHiddenChanged both load, but only when the tab is shown and resumed at
		// once, so returning to the screen or switching to the tab reloads the settings.
		if (!isHidden())
			load();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && isResumed())
			load();
	}

	private void load() {
		try {
			Station.getInstance().datalogger.add_transaction(
					new DevconfigGetSettingsTran(this, new DevconfigDeviceDesc(new URLAssetManager(getActivity()))));
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.load_failed, e);
			Utility.showToast(getActivity(), getString(R.string.load_failed));
		}
	}

	private String message(int result) {
		return getString(result < MESSAGES.length ? MESSAGES[result] : R.string.unknown_error);
	}

	@Override
	public void on_complete(DevconfigGetSettingsTran tran, int result) {
		// The transaction completes later, so the fragment may already be detached, and getString
		// would then fail.
		if (getActivity() == null)
			return;
		if (result != 0) {
			Utility.showCustomToast(getActivity(), getString(R.string.communication_failure), message(result));
			return;
		}
		// Rebuilding from the device discards any unapplied edits together with their modified
		// flags.
		values.clear();
		for (DevconfigSetting setting : tran.get_settings())
			values.add(new SettingValue(setting, null));
		((DeviceSettingsAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private void changed(SettingValue value) {
		value.setModified(true);
		((DeviceSettingsAdapter) getListAdapter()).notifyDataSetChanged();
	}

	void onBoolSettingClick(View view) {
		SettingValue value = values.get((Integer) view.getTag());
		// Booleans are written as the component strings "true" and "false".
		value.getComponent().set_value_str(((CheckBox) view).isChecked() ? "true" : "false");
		changed(value);
	}

	void onModifySettingClick(View view) {
		editing = (Integer) view.getTag();
		final SettingValue value = values.get(editing);
		// Settings with repeated entries or several components are edited in
		// SettingLineItemActivity, passed as counts plus indexed extras (settingDesc_i, item_i). A
		// single value is edited in an inline text dialog.
		if (value.getRepeatCount() > 1 || value.getNumDescriptions() > 1) {
			Intent intent = new Intent(getActivity(), SettingLineItemActivity.class);
			intent.putExtra("SettingName", value.getName());
			intent.putExtra("HelpInfo", value.getHelpDesciption());
			intent.putExtra("repeatCount", value.getRepeatCount());
			intent.putExtra("numDescriptions", value.getNumDescriptions());
			for (int i = 0; i < value.getNumDescriptions(); i++)
				intent.putExtra("settingDesc_" + i, new SettingDescription(value.getDescription(i)));
			List<String> items = value.getSetting().get_values();
			intent.putExtra("numItems", items.size());
			for (int i = 0; i < items.size(); i++)
				intent.putExtra("item_" + i, items.get(i));
			startActivityForResult(intent, EDIT_LINES);
			return;
		}
		final EditText edit = new EditText(getActivity());
		edit.setText(value.getComponent().get_value_str());
		// The description is cast to DevconfigCompDescString only for data type 13, and its
		// password flag masks the typed text.
		if (value.getDataType() == 13 && ((DevconfigCompDescString) value.getComponent().desc).password)
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(getActivity())
				.setTitle(value.getName())
				.setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = edit.getText().toString();
						// An invalid entry shows a toast and leaves the setting and its modified
						// flag unchanged, while the dialog still closes.
						if (!value.getComponent().desc.is_valid(text)) {
							Utility.showToast(getActivity(), getString(R.string.invalid_setting_value));
							return;
						}
						value.getComponent().set_value_str(text);
						changed(value);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	void onSettingHelpClick(View view) {
		SettingValue value = values.get((Integer) view.getTag());
		Intent intent = new Intent(getActivity(), SettingsHelpActivity.class);
		intent.putExtra("help", value.getHelpDesciption());
		intent.putExtra("setting", value.getName());
		intent.putExtra("is-file", value.get_description_is_file());
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The editor reports a change with RESULT_FIRST_USER; any other result, cancel included,
		// leaves the setting as it was. Each returned line is trimmed before the lines replace the
		// setting's values.
		if (requestCode == EDIT_LINES && resultCode == android.app.Activity.RESULT_FIRST_USER) {
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < data.getIntExtra("numItems", 0); i++)
				items.add(data.getStringExtra("item_" + i).trim());
			SettingValue value = values.get(editing);
			value.getSetting().set_values(items);
			changed(value);
		}
	}

	private void apply() {
		List<DevconfigSetting> modified = new ArrayList<DevconfigSetting>();
		for (SettingValue value : values) {
			if (value.getModified())
				modified.add(value.getSetting());
		}
		// With nothing modified, no transaction is queued and no message is shown.
		if (modified.isEmpty())
			return;
		try {
			Station.getInstance().datalogger.add_transaction(new DevconfigSetSettingsTran(this, modified));
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
		}
	}

	@Override
	public void on_complete(DevconfigSetSettingsTran tran, int result) {
		if (result != 0) {
			Utility.showToast(getActivity(), getString(R.string.set_failed) + " " + message(result));
			return;
		}
		Utility.showToast(getActivity(), getString(R.string.settings_applied));
		// Read from the values still marked modified; the load() that follows replaces them and so
		// clears the flags.
		boolean restarts = false;
		for (SettingValue value : values)
			restarts |= value.getModified() && value.isDisruptive();
		if (!restarts) {
			load();
			return;
		}
		// The dialog cannot be cancelled; only onConnectSuccess or onConnectFailed dismisses it.
		reconnecting = ProgressDialog.show(getActivity(), "", getString(R.string.reconnecting), true, false);
		Station station = Station.getInstance();
		// The fragment registers as a listener before the reconnect starts so that the outcome
		// reaches it, and both callbacks unregister.
		station.listenToConnectionEvents(this);
		station.disconnectSilent();
		station.connectSilent();
	}

	@Override
	public void onConnectSuccess() {
		Station.getInstance().stopListeningToConnectionEvents(this);
		reconnecting.dismiss();
		// Cached table definitions are loaded again after the reconnect, before the settings are
		// read.
		Station.getInstance().loadCachedTableDefs();
		load();
	}

	@Override
	public void onConnectFailed(String error) {
		Station.getInstance().stopListeningToConnectionEvents(this);
		reconnecting.dismiss();
		Utility.showCustomToast(getActivity(), getString(R.string.communication_failure), error);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, APPLY, 0, R.string.apply).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == APPLY) {
			apply();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
