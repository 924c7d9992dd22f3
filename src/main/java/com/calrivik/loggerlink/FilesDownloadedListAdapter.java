/*
 * Shows each retrieved file name in a reused or newly inflated row. It tags the row's view image
 * with the row position, so one click handler can look the file up by index in the list given to
 * the constructor.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the retrieved files: the name and a view button tagged with the row's position.
 */
public class FilesDownloadedListAdapter extends ArrayAdapter<String> {

  private final Activity myActivity;
  private final List<String> fileList;

  public FilesDownloadedListAdapter(Activity myActivity, List<String> files) {
    super(myActivity, R.layout.downloaded_file, files);
    this.myActivity = myActivity;
    this.fileList = files;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = myActivity.getLayoutInflater().inflate(R.layout.downloaded_file, null, true);
    }

    ((TextView) view.findViewById(R.id.tv_file_name)).setText(fileList.get(position));
    ((ImageView) view.findViewById(R.id.iv_view_file)).setTag(position);
    return view;
  }
}
