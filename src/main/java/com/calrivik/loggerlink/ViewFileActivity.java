/*
 * Shows a data file as preformatted HTML text in a WebView, with a menu item to email it. In
 * offline mode the file is the path passed in the intent; otherwise it is a file under the
 * connected station's Data folder. readFile builds the page into dataString, and onCreate loads
 * the page only if reading succeeded, hiding the progress bar when the page finishes. Files over
 * 30000 bytes are shown as their first and last 15000 bytes, set between dividers.
 */
package com.calrivik.loggerlink;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

public class ViewFileActivity extends LoggerLinkActivity {

	WebView webView;
	ProgressBar progressBar;
	String dataString;
	/**
	 * At most 30000 bytes of file text reach the page: large files are cut to a head and a tail of
	 * HALF_LARGE_FILE_MODE_LENGTH bytes each.
	 */
	final int LARGE_FILE_MODE_LENGTH = 30000;
	final int HALF_LARGE_FILE_MODE_LENGTH = LARGE_FILE_MODE_LENGTH/2;
	String fullFilename = "";

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datafile_viewer);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setEnabled(true);
		progressBar.setVisibility(View.VISIBLE);

		File file;
		if (getIntent().getBooleanExtra("offlineMode", false)) {
			file = new File(getIntent().getStringExtra("filePath"));
		} else {
			String dataDir = "Data/" + Station.getInstance().loggerProps.name;
			file = FileHelper.getExternalFile(getApplicationContext(), dataDir, getIntent().getStringExtra("filename"));
		}
		((TextView)findViewById(R.id.textViewTitle)).setText(file.getName());
		fullFilename = file.getAbsolutePath();

		webView = ((WebView)findViewById(R.id.webview));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    WebViewClient yourWebClient = new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
	        	Station.getInstance().writeToLog(ViewFileActivity.this, "WebViewClient.onPageFinished(" + url + ")", false);
	            super.onPageFinished(view, url);
	            progressBar.setVisibility(View.INVISIBLE);
	            progressBar.setEnabled(false);
	        }
	    };
	    webView.setWebViewClient(yourWebClient);
		if (readFile(file)) {
			webView.loadData(dataString, "text/html; charset=UTF-8", null);
		}
		
	}

	private boolean readFile(File file) {
		RandomAccessFile dataFile;
		
		if (FileHelper.canReadFiles() && file.exists()) {
			try {
				dataFile = new RandomAccessFile(file, "r");
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("<pre>");
				long fileLength = file.length();
				if (fileLength > LARGE_FILE_MODE_LENGTH) {
					// show only the start and the end of large files
					String divider = getString(R.string.large_file_header);
					// Newlines in the divider resource are written as the &#10; reference, the
					// same form used for every line break this method adds.
					divider = divider.replace("\n", "&#10;");
					stringBuilder.append(divider);
					stringBuilder.append("&#10;");
					byte[] buffer = new byte[HALF_LARGE_FILE_MODE_LENGTH];
					dataFile.read(buffer, 0, HALF_LARGE_FILE_MODE_LENGTH); 
					// Each chunk is HTML-escaped, so characters such as < or & in the data show as
					// text.
					stringBuilder.append(TextUtils.htmlEncode(new String(buffer)));
					stringBuilder.append("...");
					stringBuilder.append("&#10;");
					stringBuilder.append("&#10;");
					stringBuilder.append(divider);
					stringBuilder.append("&#10;");
					// The tail starts at fileLength minus 15000; for a 40000-byte file it covers
					// bytes 25000 to 39999, and it cannot overlap the head because fileLength is
					// over 30000.
					dataFile.seek(fileLength - HALF_LARGE_FILE_MODE_LENGTH);
					byte[] buffer2 = new byte[HALF_LARGE_FILE_MODE_LENGTH];
					dataFile.read(buffer2, 0, HALF_LARGE_FILE_MODE_LENGTH);
					stringBuilder.append("...");
					stringBuilder.append(TextUtils.htmlEncode(new String(buffer2)));
					stringBuilder.append("&#10;");
					stringBuilder.append(divider);
					stringBuilder.append("&#10;");
				} else {
					byte[] buffer = new byte[(int)fileLength];
					dataFile.read(buffer, 0, (int)fileLength);
					stringBuilder.append(TextUtils.htmlEncode(new String(buffer)));
				}
				stringBuilder.append("</pre>");
				dataString = stringBuilder.toString();
				// CRLF line ends, as used in TOA5 files, become &#10; after escaping; a lone LF is
				// left as it is.
				dataString = dataString.replace("\r\n", "&#10;");
				dataFile.close();
			} catch (Exception e) {
				Log.w("ExternalStorage", "Error writing " + file, e);
				// When this returns false, onCreate loads no page and the progress bar stays
				// visible.
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

    protected void onPause() {
       super.onPause();
       webView.pauseTimers();
       // Loading is stopped only when the activity is going away, not on a plain pause.
       if(isFinishing()){
          webView.stopLoading();
       }
    }

    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
    }
    final int EMAIL_FILE = Menu.FIRST;

 	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, EMAIL_FILE, Menu.NONE, R.string.email).setIcon(R.drawable.ic_menu_mail);
 		super.onCreateOptionsMenu(menu);
 		return true;
 	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The base class handles its own menu items first; EMAIL_FILE is checked only when the
		// base class returns false.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case EMAIL_FILE: {
					Utility.emailFile(this, "", fullFilename);
					return true;
				}
			}
		}
		return false;
	}

}
