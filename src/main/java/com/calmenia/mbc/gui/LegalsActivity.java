/*
 * Shows a fixed legal-information layout under the legals title. The action bar's up arrow closes
 * the screen.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * LegalsActivity screen.
 */
public class LegalsActivity extends AppCompatActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_legals);
		this.setTitle(R.string.legals);

		final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			// The up arrow shown here is handled by onSupportNavigateUp below, which finishes this
			// activity.
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setElevation(2.0F);
		}
	}

	/* (non-Javadoc)
	 * @see androidx.appcompat.app.AppCompatActivity#onSupportNavigateUp()
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// The up action just closes this screen.
		this.finish();
		// Returning true marks the up action as handled once the screen is finished.
		return true;
	}
}
