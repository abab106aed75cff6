/*
 * Downloads and installs a catalog through the DownloadManager singleton and mirrors its progress.
 * onCreate reads the catalog's URL, version, reference, name, counts and size from the intent and
 * closes if a CatalogDownloadManager cloud import is busy. Otherwise it reattaches to a download
 * already running, or starts one unless Session reports this version as installed. The manager
 * then calls onProgressChanged with each phase and percentage, and onDownloadFinished with the
 * outcome, where failure removes the catalog files. The cancel menu only asks for confirmation;
 * stopping is left to the dialog's listener.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc_collection.R;

import app.dialogs.DialogDismissClickListener;
import app.dialogs.DownloadCancelListener;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;
import app.files.FileUtils;
import app.files.StorageSizeCalculator;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

public class CatalogDownloadActivity extends AppCompatActivity implements DownloadManager.DownloadListener {

	// State codes
	
	// Progress layout elements
	public TextView				statusText, sizeText;
	public ProgressBar		progressBar;
	
	
    /**
     * Redraws name and size from the running task and maps the phase to a label; states other than
     * downloading, unzipping and database update leave the label unchanged.
     */
    public final void updateStatus(DownloadManager.DownloadState state) {
    	String sizeString, sSize;
    	
    	// packageSize must be an integer string; integer division by 1000 truncates, so "2500"
    	// shows 2 Mo and "999" shows 0 Mo, and a non-numeric value throws NumberFormatException.
    	int size = Integer.parseInt(DownloadManager.getInstance().task.packageSize) / 1000;
    	sSize = String.valueOf(size);
		sizeString = DownloadManager.getInstance().task.packageName + "\n(" + sSize + " Mo)";
		sizeText.setText(sizeString);
		
    	if (state == DownloadManager.DownloadState.DOWNLOADING) {
    		statusText.setText(R.string.downloading);
		}
    	else if (state == DownloadManager.DownloadState.UNZIPPING) {
			statusText.setText(R.string.unzipping);
		}
    	else if (state == DownloadManager.DownloadState.UPDATING_DATABASE) {
			statusText.setText(R.string.updating_database);
		}
    }
    
    
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_download);
		setTitle(R.string.downloading_text);
		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2F);
		}
		final LinearLayout parentLayout = findViewById(R.id.catalog_progressbar_layout);
		
		
		// Fetch all necessary data
		final String sURL = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE");
		final String sCatalogVersion = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_VERSION");
		final String sCatalogRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE");
		final String sCatalogName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME");
		final String sCatalogPicturesCount = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE");
		final String sCatalogObjectsCount = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT");
		final String sCatalogSize = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE");
		
		statusText = parentLayout.findViewById(R.id.text5);
		sizeText = parentLayout.findViewById(R.id.text6);
		progressBar = parentLayout.findViewById(R.id.progressBarDownload);

		final TextView tvAvailableDiskSpace = parentLayout.findViewById(R.id.tv_title_available_disk_space);

		// Checked before starting so an identical catalog is not fetched twice; the toast warns,
		// and the else branch below closes the screen.
		boolean alreadyInstalled = Session.isCatalogDownloaded(sURL, sCatalogVersion, sCatalogRef);
		
		if (alreadyInstalled) {
			Toast.makeText(getApplicationContext(), R.string.you_already_installed_this_catalog, Toast.LENGTH_LONG).show();
		}

		// Shown with at most two decimals and coloured red below 0.75, orange below 1 and green
		// from 1 up, e.g. 0.8 shows orange.
		double availableDisk = StorageSizeCalculator.calculate(Session.currentPictureFolder);
		tvAvailableDiskSpace.setText(getString(R.string.available_disk_space, new DecimalFormat("#.##").format(availableDisk)));
		if (availableDisk < 0.75) {
			tvAvailableDiskSpace.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_red));
		}
		else if (availableDisk < 1) {
			tvAvailableDiskSpace.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_dark_orange));
		}
		else {
			tvAvailableDiskSpace.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_darkgreen));
		}
		

		// Cloud import already underway
		if (CatalogDownloadManager.getInstance().isBusy()) {
			Toast.makeText(getApplicationContext(), R.string.please_wait_until_end_of_download, Toast.LENGTH_LONG).show();
			// The closing screen neither starts a download nor attaches to a running one.
			finish();
			return;
		}
		
		// Another catalog download is already underway
		if (DownloadManager.getInstance().isBusy()) {
			Toast.makeText(getApplicationContext(), R.string.please_wait_until_end_of_download, Toast.LENGTH_LONG).show();
			DownloadManager.getInstance().setListener(this);
			updateStatus(DownloadManager.getInstance().task.state);
		}
		else {
			
			// Start catalog download
			if (!alreadyInstalled) {
				DownloadManager.getInstance().start(sURL, sCatalogVersion, sCatalogRef, sCatalogName, sCatalogObjectsCount, sCatalogPicturesCount, sCatalogSize);
				DownloadManager.getInstance().setListener(this);
			}
			else {
				finish();
			}
		}
		
		// Prevent this activity going to sleep while in use
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
								
	} /* onCreate */	
	
	
    @Override
    public final void onResume() {
    	
    	super.onResume();
    	// Registering on every resume keeps callbacks pointed at the visible instance after
    	// recreation.
    	DownloadManager.getInstance().setListener(this);
    	updateStatus(DownloadManager.getInstance().task.state);
    }
    
    
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}	    

	
	// -----------------------------------
	// Create the action bar menu
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.catalog_download_actions, menu);
		return super.onCreateOptionsMenu(menu);
	} 
	
	
	// -----------------------------------
	// Manage the action bar menu events
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_cancel_id) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
            alertDialogBuilder.setIcon(R.drawable.ic_launcher);
            alertDialogBuilder.setTitle(getString(R.string.app_name));
            alertDialogBuilder.setMessage(getString(R.string.confirm_stop_download));
            // Yes hands the stop to DownloadCancelListener; No only dismisses, so nothing is
            // cancelled until the user confirms.
            alertDialogBuilder.setPositiveButton(R.string.yes, new DownloadCancelListener(this, 0));
            alertDialogBuilder.setNegativeButton(R.string.no, new DialogDismissClickListener(2));
			AlertDialog alertDialog = alertDialogBuilder.create();
			
	        alertDialog.show();
			return true;
		}

        return super.onOptionsItemSelected(item);
	} /* onOptionsItemSelected */

	
	
	@Override
	public final void onDownloadStarted()
	{
		return;
	}
	
	
	@Override
	public final void onProgressChanged(DownloadManager.DownloadState state, Integer progress) {

    	updateStatus(state);
		
		// Zero or negative progress leaves the bar where it was, while the label above still
		// follows the state.
		if (progress > 0) {
			progressBar.setProgress(progress);
		}	
		return;
	}



	@Override
	public final void onDownloadFinished(Boolean importSuccessful) {
		
		String sMessage;
		
    	if (importSuccessful) {
    		
    		// The package name is read from the task that just finished, so the message names the
    		// catalog actually processed.
    		sMessage = getString(R.string.catalog_installed, DownloadManager.getInstance().task.packageName);
			Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
		}
    	else {
    		sMessage = getString(R.string.catalog_not_installed, DownloadManager.getInstance().task.packageName);
			Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
			// Only a failed install deletes catalog files; a successful one keeps them.
			FileUtils.deleteCatalogFiles();
    	}
    	finish();
    	return;
	}
	
}
