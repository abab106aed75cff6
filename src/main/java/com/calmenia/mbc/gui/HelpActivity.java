/*
 * Shows a web page in a WebView, with the screen title and the URL both read as string extras from
 * the starting intent. The action bar's up arrow closes the screen.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.webkit.WebView;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * HelpActivity screen.
 */
public class HelpActivity extends AppCompatActivity {

	/* (non-Javadoc)
	 * @see androidx.appcompat.app.AppCompatActivity#onSupportNavigateUp()
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// The up action just closes the help screen.
		this.finish();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_help);
		// getStringExtra returns null when an extra is absent, and that null reaches setTitle or
		// loadUrl.
		final String title = this.getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_TITLE_WEBSITE");
		final String url = this.getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_URL_WEBSITE");
		this.setTitle(title);
		final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2.0F);
		}
		// The URL is loaded in onCreate, so a recreated activity, such as after a rotation, loads
		// the page again.
		final WebView webView = this.findViewById(R.id.webView1);
		webView.loadUrl(url);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Does nothing beyond the superclass call.
		super.onDestroy();
	}
}
