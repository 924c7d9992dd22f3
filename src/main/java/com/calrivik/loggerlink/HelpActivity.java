/*
 * Loads a page into a WebView from the help_page asset folder: the page named by the extra
 * filename, or index_android.html when none is given. Back and the action bar's up button step
 * back through the pages the user followed before leaving.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows a help page from the assets' help_page folder, named by the extra "filename".
 */
public class HelpActivity extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_help);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.help);
		}

		String filename = getIntent().getStringExtra("filename");
		if (filename == null)
			filename = "index_android.html";

		webView = (WebView) findViewById(R.id.wv_settings_help);
		webView.loadUrl("file:///android_asset/help_page/" + filename);
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView's own history first, so the activity closes only once the first
		// page is showing again.
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
