package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * The screen shown while connected: one action bar tab a connected screen. Finishing it ends
 * the connection (ConnectActivity disconnects).
 */
public class MainConnectedActivity extends ConnectedFragmentActivity
		implements RunOptionsDialog.RunOptionsDialogListener, FileTransferDialog.FileTransferDialogListener {

	private static final String SELECTED_TAB = "selectedTab";
	static final String[] TAGS = {"numeric", "status", "collect", "graph", "files", "settings"};
	private static final int[] TITLES = {R.string.monitor, R.string.status, R.string.collect, R.string.graph, R.string.files,
			R.string.settings};
	private static final int SET_CLOCK = Menu.FIRST + 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		setContentView(R.layout.main_connected);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < TAGS.length; i++) {
			final String tag = TAGS[i];
			actionBar.addTab(actionBar.newTab().setText(TITLES[i]).setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
					if (fragment == null)
						getSupportFragmentManager().beginTransaction().add(R.id.connected_content, newFragment(tag), tag).commitNow();
					else
						getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
					if (fragment != null)
						getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused) {
				}
			}), false);
		}
		actionBar.selectTab(actionBar.getTabAt(savedInstanceState == null ? 0 : savedInstanceState.getInt(SELECTED_TAB)));
	}

	private static Fragment newFragment(String tag) {
		switch (tag) {
			case "status":
				return new StatusFragment();
			case "collect":
				return new CollectFragment();
			case "graph":
				return new HistoricFragment();
			case "files":
				return new FilesFragment();
			case "settings":
				return new DeviceSettingsFragment();
			default:
				return new NumericFragment();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_TAB, getActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SET_CLOCK, Menu.NONE, R.string.set_clock).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SET_CLOCK) {
			startActivity(new Intent(this, SetClockActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private FilesFragment files() {
		return (FilesFragment) getSupportFragmentManager().findFragmentByTag("files");
	}

	@Override
	public void onOkClick(DialogFragment dialog) {
		files().onRunOptions(dialog);
	}

	@Override
	public void onCancelClick(DialogFragment dialog) {
	}

	@Override
	public void onTransferCancelClick(DialogFragment dialog) {
		files().cancelTransfer();
	}

	private DeviceSettingsFragment settings() {
		return (DeviceSettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
	}

	/** The buttons of the device settings' rows. */
	public void onBoolSettingClick(View view) {
		settings().onBoolSettingClick(view);
	}

	public void onModifySettingClick(View view) {
		settings().onModifySettingClick(view);
	}

	public void onSettingHelpClick(View view) {
		settings().onSettingHelpClick(view);
	}

	public boolean hasPermission(String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CollectFragment collectFragment = (CollectFragment) getSupportFragmentManager().findFragmentByTag("collect");
		if (collectFragment == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			return;
		if (requestCode == 11)
			collectFragment.collectData();
		else if (requestCode == 12)
			collectFragment.viewFile("");
	}
}
