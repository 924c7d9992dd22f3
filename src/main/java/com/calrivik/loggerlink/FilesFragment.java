/*
 * Keeps the logger's drives, and the file list of the chosen drive, in memory. They are refreshed
 * by a chain on the station's datalogger: program statistics first, then the file list, which
 * rebuilds the drives and keeps ticks on files with the same names. Retrieval receives the ticked
 * files one at a time into local folders, tracked by toReceive and received, and then opens
 * FilesDownloadedListActivity with what arrived. Sending, running, stopping and deleting go to
 * SendFileService and FileControlService, which report back through the listener interfaces while
 * this fragment is resumed. A FileTransferDialog found by the tag TRANSFER shows progress for
 * both.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calrivik.pakbus.FileInfo;
import com.calrivik.pakbus.FileListClient;
import com.calrivik.pakbus.FileListTran;
import com.calrivik.pakbus.FileReceiveClient;
import com.calrivik.pakbus.FileReceiveTran;
import com.calrivik.pakbus.GetProgStatsClient;
import com.calrivik.pakbus.GetProgStatsTran;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The logger files tab: the logger's drives and the files of the chosen one. Ticked files can be
 * retrieved or deleted, a program run with its run options, the program stopped, and a local file sent.
 */
public class FilesFragment extends Fragment implements GetProgStatsClient, FileListClient, FileReceiveClient,
		FileTransferListenerInterface, FileActionListenerInterface {

	/**
	 * Menu item ids, matched again in onOptionsItemSelected and onPrepareOptionsMenu.
	 */
	private static final int REFRESH = 1, RETRIEVE = 2, SEND = 3, RUN_OPTIONS = 4, STOP_PROGRAM = 5, DELETE = 6;
	private static final String TRANSFER = "transfer";

	private final List<DeviceDrive> drives = new ArrayList<DeviceDrive>();
	private final List<DriveFileInfo> files = new ArrayList<DriveFileInfo>();
	private DeviceDriveAdapter driveAdapter;
	private FileInfoAdapter fileAdapter;
	/**
	 * Index into drives; kept across refreshes and clamped when the list shrinks.
	 */
	private int currentDrive;

	/**
	 * Logger file names still to receive; the head is the file in progress and is removed only
	 * when its transaction completes.
	 */
	private final LinkedList<String> toReceive = new LinkedList<String>();
	private final ArrayList<String> received = new ArrayList<String>();
	/**
	 * Size of the whole batch, compared with toReceive's size to show progress such as 2 of 3.
	 */
	private int receiveCount;
	private FileReceiveTran receiving;
	private FileHelper receivingFile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.files, container, false);
		driveAdapter = new DeviceDriveAdapter(getActivity(), drives);
		fileAdapter = new FileInfoAdapter(getActivity(), files);
		ListView driveList = (ListView) rootView.findViewById(R.id.lv_drives);
		driveList.setAdapter(driveAdapter);
		driveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDrive(position);
			}
		});
		((ListView) rootView.findViewById(R.id.lv_files)).setAdapter(fileAdapter);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The services each hold one static listener, so this fragment registers only while
		// resumed and clears both in onPause.
		SendFileService.sendFileListener = this;
		FileControlService.fileActionListener = this;
		if (!isHidden())
			refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		SendFileService.sendFileListener = null;
		FileControlService.fileActionListener = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && isResumed())
			refresh();
	}

	/** Reads the program's state, then the drives and files. */
	void refresh() {
		// The file list is queued from this transaction's completion, so it always follows the
		// statistics read.
		add(new GetProgStatsTran(this));
	}

	private void add(com.calrivik.pakbus.TransactionBase tran) {
		try {
			Station.getInstance().datalogger.add_transaction(tran);
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
		}
	}

	@Override
	public void on_complete(GetProgStatsTran tran, int result) {
		// Chained whatever the result, so a failed statistics read still lists the files.
		add(new FileListTran(this));
	}

	@Override
	public void on_complete(FileListTran tran, int result) {
		if (result != 0 || getActivity() == null) {
			failed(result);
			return;
		}
		// Ticks are remembered by name from the shown drive and reapplied to matching names on
		// every drive in the new list.
		List<String> ticked = new ArrayList<String>();
		for (DriveFileInfo file : selected())
			ticked.add(file.getName());
		drives.clear();
		for (FileListTran.Drive listed : tran.get_drives()) {
			DeviceDrive drive = new DeviceDrive(listed.name, listed.bytes_free);
			for (FileInfo file : listed.files)
				drive.addFile(file);
			for (DriveFileInfo file : drive.fileList)
				file.setSelected(ticked.contains(file.getName()));
			drives.add(drive);
		}
		driveAdapter.notifyDataSetChanged();
		// Keeps the chosen drive unless the list shrank: with 2 drives and currentDrive 3 this
		// shows drive 1; with no drives it passes 0, which showDrive shows as an empty list.
		showDrive(Math.min(currentDrive, Math.max(drives.size() - 1, 0)));
	}

	private void failed(int result) {
		if (result != 0 && getActivity() != null)
			Utility.showToast(getActivity(), getString(R.string.communication_failure) + " " + result);
	}

	private void showDrive(int position) {
		currentDrive = position;
		files.clear();
		if (position < drives.size())
			files.addAll(drives.get(position).fileList);
		fileAdapter.notifyDataSetChanged();
		// The menu is rebuilt because Retrieve, Delete and Run options depend on the ticked files.
		getActivity().invalidateOptionsMenu();
	}

	private List<DriveFileInfo> selected() {
		List<DriveFileInfo> ticked = new ArrayList<DriveFileInfo>();
		for (DriveFileInfo file : files) {
			if (file.getSelected())
				ticked.add(file);
		}
		return ticked;
	}

	// ------------------------------------------------------------------ retrieve

	private void retrieve() {
		toReceive.clear();
		received.clear();
		for (DriveFileInfo file : selected())
			toReceive.add(file.getName());
		// Retrieve runs only when some file is ticked, so getFirst below finds an element.
		receiveCount = toReceive.size();
		FileTransferDialog.newInstance(getString(R.string.getting_files), toReceive.getFirst())
				.show(getParentFragmentManager(), TRANSFER);
		receiveNext();
	}

	private static String localName(String loggerFile) {
		// Drops everything up to the first colon, e.g. CPU:prog.cr1 becomes prog.cr1; a name with
		// no colon stays whole, since indexOf gives -1.
		return loggerFile.substring(loggerFile.indexOf(':') + 1);
	}

	private File localFolder(String name) {
		// Program files go to the Programs folder; all others go to a Data folder named after the
		// logger.
		if (Utility.isProgramFile(name))
			return FileHelper.getExternalFile(getActivity(), "Programs", null);
		return FileHelper.getExternalFile(getActivity(), "Data", Station.getInstance().loggerProps.name);
	}

	private void receiveNext() {
		// Reached after the last file completes; the received list it opens is empty if every file
		// failed.
		if (toReceive.isEmpty()) {
			dismissTransfer();
			Intent intent = new Intent(getActivity(), FilesDownloadedListActivity.class);
			intent.putStringArrayListExtra("files", received);
			startActivity(intent);
			return;
		}
		String name = toReceive.getFirst();
		File folder = localFolder(localName(name));
		receivingFile = new FileHelper();
		try {
			receivingFile.openFileToWrite(getActivity(), folder, new File(folder, localName(name)), false);
		} catch (Exception e) {
			Utility.showToast(getActivity(), MessageFormat.format(getString(R.string.error_opening_file), name));
			// A local file that cannot be opened abandons the rest of the batch without opening
			// the received list.
			toReceive.clear();
			dismissTransfer();
			return;
		}
		FileTransferDialog dialog = transferDialog();
		if (dialog != null) {
			dialog.setMessage(name);
			// The current file counts as done so far plus one: with 3 files and 2 left, including
			// this one, it shows 2 of 3.
			dialog.setProgress(receiveCount, receiveCount - toReceive.size() + 1);
		}
		receiving = new FileReceiveTran(this, name);
		add(receiving);
	}

	@Override
	public boolean on_fragment(FileReceiveTran tran, byte[] data) {
		onNewFragment(data);
		return true;
	}

	@Override
	public void onNewFragment(byte[] data) {
		try {
			// A failed write is logged and that fragment is lost, while the transfer carries on.
			receivingFile.writeToFile(data, data.length);
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.error_writing_file, e);
		}
	}

	@Override
	public void on_complete(FileReceiveTran tran, int result) {
		receiving = null;
		// The head of the queue is the file this transaction received, which is why it stays until
		// now.
		String name = toReceive.removeFirst();
		try {
			receivingFile.closeFile();
		} catch (Exception e) {
			Station.getInstance().writeExceptionToLog(this, R.string.error_writing_file, e);
		}
		if (result == 0) {
			received.add(localName(name));
		} else {
			// A failed file's partial local copy is deleted and left out of received.
			new File(receivingFile.getFileName()).delete();
			failed(result);
		}
		receiveNext();
	}

	/** The user cancelled the transfer: the file being received is dropped. */
	void cancelTransfer() {
		// Only a retrieve in progress has a local file to close and delete; a send is stopped by
		// stopping SendFileService.
		if (receiving != null) {
			try {
				receiving.close();
				receivingFile.closeFile();
			} catch (Exception e) {
				Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
			}
			new File(receivingFile.getFileName()).delete();
			receiving = null;
		}
		toReceive.clear();
		getActivity().stopService(new Intent(getActivity(), SendFileService.class));
		dismissTransfer();
	}

	private FileTransferDialog transferDialog() {
		return (FileTransferDialog) getParentFragmentManager().findFragmentByTag(TRANSFER);
	}

	private void dismissTransfer() {
		FileTransferDialog dialog = transferDialog();
		if (dialog != null)
			dialog.dismissAllowingStateLoss();
	}

	// ------------------------------------------------------------------ send

	private void send() {
		final List<String> extensions = DeviceSupport.getProgramFileExtensions(Station.getInstance().loggerProps.deviceType);
		final File folder = FileHelper.getExternalFile(getActivity(), "Programs", null);
		final List<String> names = new ArrayList<String>();
		// listFiles gives null when the folder cannot be listed, which is treated as having no
		// programs.
		File[] local = folder.listFiles();
		if (local != null) {
			for (File file : local) {
				for (String extension : extensions) {
					// The name is lower-cased before it is compared with each extension.
					if (file.isFile() && file.getName().toLowerCase().endsWith(extension))
						names.add(file.getName());
				}
			}
		}
		if (names.isEmpty()) {
			Utility.showToast(getActivity(), getString(R.string.no_programs));
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.send)
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendOptions(new File(folder, names.get(which)));
					}
				})
				.show();
	}

	private void sendOptions(final File file) {
		final View options = getActivity().getLayoutInflater().inflate(R.layout.send_file, null);
		List<String> driveNames = new ArrayList<String>();
		for (DeviceDrive drive : drives)
			driveNames.add(drive.getName());
		final Spinner drive = (Spinner) options.findViewById(R.id.sp_send_drive);
		drive.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_string_item, driveNames));
		new AlertDialog.Builder(getActivity())
				.setTitle(file.getName())
				.setView(options)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), SendFileService.class);
						intent.putExtra("numFiles", 1);
						// The logger-side name is the chosen drive's name followed by the file
						// name, in the indexed fileName_i and fullFileName_i form with numFiles 1.
						intent.putExtra("fileName_0", drive.getSelectedItem() + file.getName());
						intent.putExtra("fullFileName_0", file.getAbsolutePath());
						intent.putExtra("compile", ((CheckBox) options.findViewById(R.id.cb_compile)).isChecked());
						intent.putExtra("stopAndRun", ((CheckBox) options.findViewById(R.id.cb_stop_program)).isChecked());
						FileTransferDialog.newInstance(getString(R.string.sending), file.getName())
								.show(getParentFragmentManager(), TRANSFER);
						getActivity().startService(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void UpdateProgress(int total, int count, String message) {
		FileTransferDialog dialog = transferDialog();
		// Reports with a zero total are skipped, so the dialog never gets an empty range.
		if (dialog != null && total > 0) {
			dialog.setMessage(message);
			dialog.setProgress(total, count);
		}
	}

	@Override
	public void StoppingProgram() {
		FileTransferDialog dialog = transferDialog();
		if (dialog != null)
			dialog.setMessage(getString(R.string.stopping_program));
	}

	@Override
	public void FileTransferComplete(String action, boolean success) {
		// Sends and control actions share one finish path. The action string becomes the message
		// argument, so a non-empty one shows as a toast, and the lists refresh.
		OnActionComplete(action, 0);
	}

	@Override
	public void OnActionComplete(String error, int action) {
		dismissTransfer();
		if (error != null && !error.equals(""))
			Utility.showToast(getActivity(), error);
		refresh();
	}

	// ------------------------------------------------------------------ program and file control

	private void control(int action, List<DriveFileInfo> targets) {
		Intent intent = new Intent(getActivity(), FileControlService.class);
		intent.putExtra("action", action);
		// fileName holds the first target, or an empty string for an action with none such as
		// stopping the program, alongside the indexed list.
		intent.putExtra("fileName", targets.isEmpty() ? "" : targets.get(0).getName());
		intent.putExtra("numFiles", targets.size());
		for (int i = 0; i < targets.size(); i++)
			intent.putExtra("fileName_" + i, targets.get(i).getName());
		getActivity().startService(intent);
	}

	private void runOptions() {
		RunOptionsDialog dialog = new RunOptionsDialog();
		dialog.setRunOptions(Station.getInstance().datalogger.get_program_name(), selected().get(0));
		dialog.show(getParentFragmentManager(), "runOptions");
	}

	/**
	 * Runs the chosen program as the run options say: now and on power-up (command 1, or 11 deleting the
	 * data files), now only (6, or 12), or on power-up only (2).
	 */
	void onRunOptions(DialogFragment dialog) {
		RunOptionsDialog options = (RunOptionsDialog) dialog;
		// CardOpt defaults to true, which keeps the data files when the dialog left it unset.
		boolean keepFiles = options.getFileOptionsData().getBooleanExtra("CardOpt", true);
		int action;
		switch (options.getRunOpts()) {
			// These sums are 16, 12 and 14; any other value returns without sending a command.
			case 0x0A + 2 + 4:
				action = keepFiles ? 1 : 11;
				break;
			case 0x0A + 2:
				action = keepFiles ? 6 : 12;
				break;
			case 0x0A + 4:
				action = 2;
				break;
			default:
				return;
		}
		control(action, selected());
	}

	private void delete() {
		final List<DriveFileInfo> targets = selected();
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm_delete_title)
				.setMessage(R.string.confirm_delete_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Command 4 deletes the files captured when the dialog opened, not those
						// ticked when Yes is pressed.
						control(4, targets);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	// ------------------------------------------------------------------ menu

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, REFRESH, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh_holo_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, RETRIEVE, 0, R.string.retrieve).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, SEND, 0, R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, RUN_OPTIONS, 0, R.string.run_options).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, STOP_PROGRAM, 0, R.string.stop_program).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, DELETE, 0, R.string.delete).setIcon(R.drawable.ic_menu_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		List<DriveFileInfo> ticked = selected();
		menu.findItem(RETRIEVE).setVisible(!ticked.isEmpty());
		menu.findItem(DELETE).setVisible(!ticked.isEmpty());
		// Run options needs exactly one ticked program file; Refresh, Send and Stop program always
		// stay visible.
		menu.findItem(RUN_OPTIONS).setVisible(ticked.size() == 1 && Utility.isProgramFile(ticked.get(0).getName()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case REFRESH:
				refresh();
				return true;
			case RETRIEVE:
				// The ticks are checked again because the menu can be out of date when the item is
				// chosen.
				if (!selected().isEmpty())
					retrieve();
				return true;
			case SEND:
				send();
				return true;
			case RUN_OPTIONS:
				if (selected().size() == 1)
					runOptions();
				return true;
			case STOP_PROGRAM:
				// Command 7 is sent with no targets, so the service gets numFiles 0 and an empty
				// fileName.
				control(7, new ArrayList<DriveFileInfo>());
				return true;
			case DELETE:
				if (!selected().isEmpty())
					delete();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
