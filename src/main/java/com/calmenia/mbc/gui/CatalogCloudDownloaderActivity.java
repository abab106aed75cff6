/*
 * Runs a two-pass import of a downloaded catalog file through the CatalogDownloadManager singleton
 * and shows its progress. onCreate closes at once while a DownloadManager catalog download is
 * busy; otherwise it reattaches to a running import or starts a CHECK_EXCEL_FILE pass.
 * onImportFinished receives each pass's result. After a clean check it sets checkDone and either
 * starts IMPORT_CREATE directly or shows a replace/create/cancel dialog. Session fields carry the
 * error message and the catalog to be replaced between the manager and this screen. Temporary .xls
 * and .zip files named after fileName are removed on cancel, reported failure or completion.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import app.files.StorageSizeCalculator;

import com.calmenia.mbc_collection.R;

import app.dialogs.CloudDownloaderCancelListener;
import app.dialogs.CloudDownloaderCloseListener;
import app.dialogs.CloudImportCreateListener;
import app.dialogs.MultiActionClickListener;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DecimalFormat;

public class CatalogCloudDownloaderActivity extends AppCompatActivity implements CatalogDownloadManager.CatalogImportListener {

	// State codes
	
	// Session save fields
	public String				fileName;
	/**
	 * False while the first check pass is pending; true once it succeeded, which also stops
	 * onDestroy from cancelling the second pass.
	 */
	public boolean 			checkDone;
	public String 				catalogName, catalogSize;

	
	/**
	 * Deletes fileName.xls and fileName.zip from the app's external files folder, e.g. fileName
	 * "cat" targets .../cat.xls and .../cat.zip; an empty name deletes nothing and a failed delete
	 * is only logged.
	 */
	public final void removeTemporaryFiles() {
		File excelFile, zipFile;
		
		if (fileName.length() > 0) {
			excelFile = new File(Session.appContext.getExternalFilesDir("").getAbsolutePath() + "/" + fileName + ".xls");
			if (excelFile.exists()) {
				if (!excelFile.delete()) Log.v("MBC", "CatalogCloudDownloaderActivity:removeTemporaryFiles / Cannot delete " + excelFile.getAbsolutePath());
			}
			zipFile = new File(Session.appContext.getExternalFilesDir("").getAbsolutePath() + "/" + fileName + ".zip");
			if (zipFile.exists()) {
				if (!zipFile.delete()) Log.v("MBC", "CatalogCloudDownloaderActivity:removeTemporaryFiles / Cannot delete " + zipFile.getAbsolutePath());
			}
		}
		return;
	}
	
	
    /**
     * Stops the cloud import, if one runs, and deletes its downloaded files.
     */
    public final void stopDownloading() {
        if (CatalogDownloadManager.getInstance().isBusy()) {
            // Cancelling only raises a flag on the running task; the files below are deleted
            // straight away without waiting for the task to stop.
            CatalogDownloadManager.getInstance().task.cancelled = true;
        }
        removeTemporaryFiles();
    }


    /**
     * Starts the next pass with the given action on the same file and catalog details, passing the
     * current checkDone, and makes this screen its listener; onImportFinished calls it with
     * IMPORT_CREATE after a check that found no catalog to replace.
     */
    public final void runCheckAction(String action) {
		CatalogDownloadManager.getInstance().start(new File(fileName), action, catalogName, catalogSize, checkDone);
		CatalogDownloadManager.getInstance().setListener(this);	    	
    }
    
    
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_cloud_downloader);
		setTitle(R.string.downloading_text);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2F);
		}		
		final TextView tvCatalogName = findViewById(R.id.tv_catalog_name);
		final TextView tvAvailableDiskSpace = findViewById(R.id.tv_available_disk_space);
		
		fileName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE");
		checkDone = false;

		// The value is shown with at most two decimals (1.234 becomes 1.23, 2.0 becomes 2) and
		// coloured by threshold: below 0.75 red, from 0.75 up to 1 orange, otherwise green, so 0.9
		// shows orange.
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
		
		// Restore saved state
		if (savedInstanceState != null) {
			fileName = savedInstanceState.getString("sSelectedFilename");
			catalogName = savedInstanceState.getString("sCatalogName");
			catalogSize = savedInstanceState.getString("sCatalogSize");
			// The saved check flag is not read here, so checkDone is false at this point: if no
			// import is busy, the branch below starts a fresh check pass.
			checkDone = false;
		}		
		
		// A catalog download is running
		if (DownloadManager.getInstance().isBusy()) {
			Toast.makeText(getApplicationContext(), R.string.please_wait_until_end_of_download, Toast.LENGTH_LONG).show();
			// The closing screen starts nothing: the check import below would be cancelled by its
			// onDestroy.
			finish();
			return;
		}
		
		// Cloud import already underway
		if (CatalogDownloadManager.getInstance().isBusy()) {
			Toast.makeText(getApplicationContext(), R.string.please_wait_until_end_of_download, Toast.LENGTH_LONG).show();
			CatalogDownloadManager.getInstance().setListener(this);
			catalogName = CatalogDownloadManager.getInstance().task.packageName;
			catalogSize = CatalogDownloadManager.getInstance().task.packageSize;
			checkDone = CatalogDownloadManager.getInstance().task.updated;
		}
		else if (!checkDone) {
			catalogName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME");
			catalogSize = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE");
			checkDone = false;
			CatalogDownloadManager.getInstance().start(new File(fileName), "CHECK_EXCEL_FILE", catalogName, catalogSize, checkDone);
			CatalogDownloadManager.getInstance().setListener(this);
		}
		
		// Shows name and size on two lines, e.g. "Coins" and "12" give "Coins\n(12Mo)"; the size
		// string is used as given.
		tvCatalogName.setText(catalogName + "\n(" + catalogSize + "Mo)");
		
		// Prevent this activity going to sleep while in use
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
				
	} /* onCreate */

	
	@Override
	public final void onDestroy() {		
		
		// Cancel cloud import if still running
		if (!checkDone && CatalogDownloadManager.getInstance().isBusy()) {
			CatalogDownloadManager.getInstance().task.cancelled = true;
			removeTemporaryFiles();
		}
		super.onDestroy();		
	}
	
	
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}	


	@Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
       	    	
    	// Cancel works in either pass, unlike onDestroy, and always deletes the temporary files
    	// before closing.
    	if (item.getItemId() == R.id.menu_cancel_id) {
    		if (CatalogDownloadManager.getInstance().isBusy()) {
    			CatalogDownloadManager.getInstance().task.cancelled = true;
    		}
    		removeTemporaryFiles();
    		finish();
    		return true;
    	}       
        return super.onOptionsItemSelected(item);
    } /* onOptionsItemSelected */    
    
    
    @Override
    public final void onResume() {
    	
    	// Reattaches after the screen comes back so results reach this instance rather than an
    	// earlier one.
    	if (CatalogDownloadManager.getInstance().isBusy()) {
    		CatalogDownloadManager.getInstance().setListener(this);
    	}
    	super.onResume();
    }


	@Override
	public final void onImportFinished(boolean result) {
				
		// Import failed
		if (!result) {
			// A failure with an empty error message closes the screen without removing the
			// temporary files.
			if (Session.errorMessage.length() > 0) {
				Toast.makeText(getApplicationContext(), Session.errorMessage, Toast.LENGTH_LONG).show();
				Session.errorMessage = "";
				removeTemporaryFiles();
			}
			finish();
		}
		// Import succeeded
		else {
			// First check phase done
			if (!checkDone) {
				// Import failed
				if (Session.errorMessage.length() > 0) {
					Toast.makeText(getApplicationContext(), Session.errorMessage, Toast.LENGTH_LONG).show();
					Session.errorMessage = "";
					removeTemporaryFiles();
					finish();
				}
				else {
					// Set before the dialog appears so that the dialog actions and onDestroy see
					// the check as complete.
					checkDone = true;
					// Show a replace or create new catalog dialog
					if (Session.replacedCatalog.length() > 0) {
						// replacedCatalog holds fields separated by "#####"; the second field
						// fills the message, e.g. "A#####B" shows B.
						String[] parts = Session.replacedCatalog.split("#####");
			            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			            alertDialogBuilder.setIcon(R.drawable.ic_launcher);
			            alertDialogBuilder.setTitle(getString(R.string.app_name));
			            alertDialogBuilder.setMessage(getString(R.string.error_import_excel_05, parts[1]));
						// Replace
			            alertDialogBuilder.setPositiveButton(R.string.replace_it, new MultiActionClickListener(this, 0));
						// Create
			            alertDialogBuilder.setNegativeButton(R.string.create, new CloudImportCreateListener(this));
						// Cancel
			            alertDialogBuilder.setNeutralButton(R.string.cancel, new CloudDownloaderCloseListener(this));
			            // Dismissing the dialog without a button goes to its own cancel listener
			            // rather than the Cancel button's close listener.
			            alertDialogBuilder.setOnCancelListener(new CloudDownloaderCancelListener(this));
						AlertDialog alertDialog = alertDialogBuilder.create();
						
				        alertDialog.show();						
					}
					else {
						runCheckAction("IMPORT_CREATE");
					}
				}	
			}
			// Import done
			else {
				// A non-empty error message replaces the done text, so a completed import that
				// reported a problem still shows it.
				Toast.makeText(getApplicationContext(), (Session.errorMessage.length() > 0 ? Session.errorMessage : getString(R.string.import_catalog_as_excel_done)), Toast.LENGTH_LONG).show();
				Session.errorMessage = "";
				removeTemporaryFiles();
				finish();				
			}
		}
		return;
	}
	
	
	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save the current state
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("sSelectedFilename", this.fileName);
		savedInstanceState.putBoolean("isCheckDone", this.checkDone);
		savedInstanceState.putString("sCatalogName", this.catalogName);
		savedInstanceState.putString("sCatalogSize", this.catalogSize);
		
	} /* onSaveInstanceState */

}
