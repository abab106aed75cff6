/*
 * Shows the automatic update screen and drives the shared UpdateManager singleton. onCreate reads
 * the catalog, sub-level, list and type references from the launching intent, starts an update
 * only when none is active, then registers itself as the listener. Because the listener is set on
 * every creation, a screen rebuilt after rotation reattaches to the update already running instead
 * of starting a second one.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.update.UpdateManager;

public class AutomaticUpdateActivity extends AppCompatActivity implements UpdateManager.UpdateListener {

	/**
	 * Holds the list extra from the intent; it is passed to the update manager and stays readable
	 * after onCreate.
	 */
	public String listToUpdate;
	
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_automatic_update);
		setTitle(R.string.title_automatic_update);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2F);
		}		
		
		final String sCatalogRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF");
		final String sSubLevelRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF");
		listToUpdate = getIntent().getStringExtra("com.calmenia.mbc.LIST_TO_UPDATE");
		final String sTypeToUse = getIntent().getStringExtra("com.calmenia.mbc.TYPE_TO_USE");
		
		// Start the update unless one is already running
		if (!UpdateManager.getInstance().isActive()) {
			UpdateManager.getInstance().start(sCatalogRef, sSubLevelRef, listToUpdate, sTypeToUse);
		}
		UpdateManager.getInstance().setListener(this);
		
	}

	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}	

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	} 
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

}
