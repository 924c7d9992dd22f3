/*
 * Serves device-configuration URLs from the app's asset folder by treating the URL path as an
 * asset name.
 */
package com.calrivik.loggerlink;

import android.app.Activity;

import com.calrivik.pakbus.DevconfigUrlOpener;

import java.io.InputStream;
import java.net.URL;

public class URLAssetManager implements DevconfigUrlOpener {

  private final Activity myActivity;

  public URLAssetManager(Activity act) {
    this.myActivity = act;
  }

  @Override
  public InputStream open_input(URL url) {

    InputStream input = null;

    try {

      String path = url.getPath();
      // One leading slash is dropped, so the URL path /dir/file.xml becomes the asset name
      // dir/file.xml.
      if (path.startsWith("/")) {
        path = path.replaceFirst("/", "");
      }
      input = this.myActivity.getAssets().open(path);
    } catch (Exception e) {
      Station station = Station.getInstance();
      station.writeExceptionToLog(this, R.string.code_error, e);
    }
    return input;
  }
}
