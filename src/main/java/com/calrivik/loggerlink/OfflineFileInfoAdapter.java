package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The rows of the local file browser: a selection box with the name, a folder or file icon, the size
 * (or, for a folder, its number of files), the date, and a view button for files. The row and the
 * button carry the OfflineFileInfo as their tag.
 */
public class OfflineFileInfoAdapter extends ArrayAdapter<OfflineFileInfo> {

	private final Activity myActivity;
	private final List<OfflineFileInfo> fileList;

	public OfflineFileInfoAdapter(Activity context, List<OfflineFileInfo> files) {
		super(context, R.layout.offline_file_item, files);
		myActivity = context;
		fileList = files;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = myActivity.getLayoutInflater().inflate(R.layout.offline_file_item, null, true);

		final OfflineFileInfo file = fileList.get(position);
		view.setTag(file);

		CheckBox cb = (CheckBox) view.findViewById(R.id.cb_offline_file);
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(file.getSelected());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				file.setSelected(isChecked);
				myActivity.invalidateOptionsMenu();
			}
		});

		TextView name = (TextView) view.findViewById(R.id.tv_offline_file_name);
		name.setText(file.getNameToDisplay());
		name.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file, 0, 0, 0);

		String size = formatSize(file.getSize());
		if (file.isDirectory())
			size += ", " + file.getNumFiles() + " " + myActivity.getString(file.getNumFiles() == 1 ? R.string.item : R.string.items);
		((TextView) view.findViewById(R.id.tv_offline_file_size)).setText(size);
		((TextView) view.findViewById(R.id.tv_offline_file_date)).setText(file.getLastModified());

		ImageView viewButton = (ImageView) view.findViewById(R.id.iv_offline_view_file);
		viewButton.setTag(file);
		viewButton.setVisibility(file.isDirectory() ? View.INVISIBLE : View.VISIBLE);
		return view;
	}

	static String formatSize(long bytes) {
		float sz = bytes;
		String units = " bytes";
		if (sz > 1000000000) {
			sz = sz / 1000000000;
			units = " GB";
		}
		else if (sz > 1000000) {
			sz = sz / 1000000;
			units = " MB";
		}
		else if (sz > 1000) {
			sz = sz / 1000;
			units = " KB";
		}
		return new DecimalFormat("0.##").format(sz) + units;
	}
}
