/*
 * Exports a catalog to an Excel file, bundles it into a zip and opens the system share sheet for
 * that zip. onCreate derives the .xls path from the sanitised catalog name in the app's external
 * files folder. It then starts CatalogPublishState with the catalog reference, or reattaches to an
 * export already running. When onExportFinished reports success, the .xls is added to the matching
 * .zip and a content URI for the zip is shared through the app's FileProvider. The screen closes
 * after either outcome.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;
import app.catalog.export.CatalogPublishState;
import app.files.FileUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.io.IOException;

public class CatalogExportCollectionAndPersoPicturesActivity extends AppCompatActivity implements CatalogPublishState.ExportListener {
	
	public String		catalogName;
	/**
	 * Read from and written to saved state; when true on recreation and no export runs, nothing is
	 * started again.
	 */
	public boolean		exportFinished;
	public String 		excelPath;
	public String 		zipPath;
	public String 		catalogReference;

	
	@Override
	public final void onExportFinished(final boolean success) {
		
		if (success) {
			// Only the extension is replaced, not an "xls" in the catalog name or folder.
			zipPath = excelPath.substring(0, excelPath.length() - "xls".length()) + "zip";
			
			// With excelPath ".../Coins.xls" the zip becomes ".../Coins.zip", replacing the path
			// built in onCreate, and receives the single .xls file.
			File[] filesToAdd = new File[1];
             
            filesToAdd[0] = new File(excelPath);
			
			FileUtils.addFilesToExistingZip(new File(zipPath), filesToAdd);
			
	        final ShareCompat.IntentBuilder intentBuilder = new ShareCompat.IntentBuilder(this);
	        intentBuilder.setType("image/*");

	        File file = new File(zipPath);

	        try {
	        	if (file.exists()) {
	        		// Only an existing zip is attached; if FileProvider rejects the path, the
	        		// catch copies the file into the to_remove folder and shares that copy
	        		// instead.
	        		intentBuilder.addStream(FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));
	            }
	        }
	        catch (IllegalArgumentException e) {
	        	e.printStackTrace();
	        	try {
	        		File f = new File(getApplicationContext().getExternalFilesDir("to_remove"), file.getName());
	        		
	        		FileUtils.copyFileToDirectory(file, getApplicationContext().getExternalFilesDir("to_remove").getAbsolutePath(), file.getName());
					intentBuilder.addStream(FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", f));

				} catch (IOException e1) {
					e1.printStackTrace();
				}
	        }

	        String sSubject = catalogName + " (" + catalogReference + ")";
	        intentBuilder.setSubject(sSubject);
	        Intent intent = intentBuilder.getIntent();

	        // Lets the chosen app read the streamed content URI without its own storage
	        // permission.
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	        startActivity(Intent.createChooser(intent, "Choose Application"));

		}
		else {
			Toast.makeText(getApplicationContext(), R.string.import_perso_pictures_failed, Toast.LENGTH_LONG).show();
		}
		finish();
	}


	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_export_collection_and_perso_pictures);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2F);
		}
		catalogReference = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE");
		catalogName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
		
		excelPath = catalogName;
		excelPath = FileUtils.sanitizeFileName(excelPath);
		excelPath = Session.appContext.getExternalFilesDir("").getAbsolutePath() + "/" + excelPath + ".xls";
		
		// Initial zip path from name and reference; onExportFinished replaces it with the path
		// derived from excelPath.
		zipPath = Session.appContext.getExternalFilesDir("").getAbsolutePath() + "/" + catalogName + " (" + catalogReference + ").zip";
		
		exportFinished = false;

		// Restore saved state
		if (savedInstanceState != null) {
			exportFinished = savedInstanceState.getBoolean("isCatalogExportExcelFinished");
		}		
		

		// Publish Excel file underway
		if (CatalogPublishState.getInstance().isRunning()) {
			// Reattaching to a running export means a recreated screen receives its result instead
			// of starting a second export.
			CatalogPublishState.getInstance().setListener(this);
		}
		// Otherwise, when the saved state shows no finished export, the export starts.
		else if (!exportFinished) {
			// Set the main item list for export
			Session.catalogs = Catalog.listAll();

			CatalogPublishState.getInstance().start(catalogReference, new File(excelPath));
			
			CatalogPublishState.getInstance().setListener(this);
		}
		
	}

	
	@Override	
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}
	
	
	@Override
	public final void onSaveInstanceState(final Bundle savedInstanceState)
	{
	// Save the current state
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("isCatalogExportExcelFinished", this.exportFinished);
		
	} /* onSaveInstanceState */


}
