/*
 * Shows the catalog icon files from Session.iconFiles in a grid, and sends taps to an
 * IconSelectItemClickListener built around this activity. onResume chooses the column count from
 * the current orientation, so the grid follows each rotation.
 */
package com.calmenia.mbc.gui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.calmenia.mbc_collection.R;

import app.catalog.ui.IconListAdapter;
import app.catalog.ui.ResourceListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.IconSelectItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SelectIconActivity extends AppCompatActivity implements View.OnClickListener {

	
    /**
     * Built with this activity when the activity object is created, before onCreate runs.
     */
    public IconSelectItemClickListener iconClickListener = new IconSelectItemClickListener(this);
    
    //***********************************************************************************************
	//************************************ ACTIVITY LIFE CYCLE **************************************
    //***********************************************************************************************

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_icon);

		setTitle(R.string.catalog_icon);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2.0f);
		}
		
		//-------------------------------------------------------------------------
		// ADAPTER LOCALE POUR ALIMENTER LE GRIDVIEW AVEC LES ICONES DISPONIBLES
		//-------------------------------------------------------------------------
		ResourceListAdapter<File> itemAdapter = new IconListAdapter(this);
		GridView gridView = (GridView) findViewById(R.id.gridview_all_icons);
		gridView.setAdapter(itemAdapter);
        gridView.setOnItemClickListener(iconClickListener);
		
		// Copies Session.iconFiles, which Session.loadIconFiles fills. The array must be non-null
		// here, because Collections.addAll iterates over it.
		ArrayList<File> iconItems = new ArrayList<File>();
		Collections.addAll(iconItems, Session.iconFiles);
		itemAdapter.setItems(iconItems);
	}
	
	@Override
	public final void onResume() {
		//---------------------------------------------------
		// NUMBER OF GRIDVIEW COLUMNS DEPENDS ON ORIENTATION
		//---------------------------------------------------
		GridView gridView = (GridView) findViewById(R.id.gridview_all_icons);
		// Eight columns in landscape and four otherwise, including an undefined orientation. This
		// runs on every resume, so a rotation that recreates the activity passes here again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(8);
		} else {
			gridView.setNumColumns(4);
		}

		super.onResume();
	}
	
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
        return true;
	}

	/**
	 * Required by View.OnClickListener. Taps on icons go through iconClickListener instead.
	 */
	@Override
	public void onClick(View v) {	
	}
}
