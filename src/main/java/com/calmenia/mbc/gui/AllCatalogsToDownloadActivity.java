/*
 * Lists the catalogs that can be downloaded and tracks downloads, imports and removals started
 * from it. On creation it either shows the list at once, when Session.catalogInfos and the icon
 * task are both ready or a saved downloadFinished says so, or starts a CatalogIconsTask whose
 * onIconsDownloaded callback later swaps the spinner for the list. It also starts the head of
 * Session.downloadQueue when neither DownloadManager nor CatalogDownloadManager is busy. Because
 * those managers and RemoveManager are singletons whose tasks outlive the activity, onResume
 * re-attaches this instance as their listener, and each success callback refreshes the adapter
 * plus the title and subtitle.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;
import app.dialogs.CatalogItemClickListener;
import app.dialogs.DialogDismissListener;
import app.dialogs.RemoveCatalogClickListener;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;
import app.files.FileUtils;
import icons.CatalogIconsManager;
import icons.CatalogIconsTask;
import permissions.PermissionCallback;
import remove.RemoveManager;
import app.catalog.ui.CatalogDownloadAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;

public class AllCatalogsToDownloadActivity extends AppCompatActivity
		implements DownloadManager.DownloadListener,
					RemoveManager.RemoveListener,
					CatalogDownloadManager.CatalogImportListener,
					CatalogIconsManager.CatalogIconsListener {
	/**
	 * Set once icons are fetched and saved across recreation so onCreate shows the list instead of
	 * fetching again.
	 */
	public boolean downloadFinished;
	/**
	 * Last state and progress step seen, used by onProgressChanged to skip redundant refreshes.
	 */
	public DownloadManager.DownloadState downloadState;
	public Integer lastProgressStep;
	public ActionBar actionBar;
	public CatalogDownloadAdapter catalogAdapter;
	public ProgressBar progressBar;
	public LinearLayout listLayout;
	public static final int DEFAULT_INDEX = 0;
	/**
	 * Registered in the constructor because AndroidX requires result launchers to be registered
	 * before the activity is started.
	 */
	public ActivityResultLauncher<android.content.Intent> resultLauncher;
	public CatalogItemClickListener itemClickListener;

	@Override
	public final void onProgressChanged(DownloadManager.DownloadState state, Integer progress) {
		// Integer division groups progress into steps of five: 45 to 49 all give step 9, so only
		// the move to 50 triggers the next refresh.
		Integer percent = Integer.valueOf(progress / 5);

		// Refresh only when the state or the progress step changes
		if (downloadState != state || !lastProgressStep.equals(percent)) {
			downloadState = state;
			lastProgressStep = percent;
			catalogAdapter.notifyDataSetChanged();
			String catalogName = DownloadManager.getInstance().task.packageName;
			actionBar.setSubtitle(getString(R.string.download_in_progress, catalogName));
		}
	}

	public final void startDownloadListOfCatalogs() {
		Log.v("MBC", "startDownloadListOfCatalogs ");

		CatalogIconsTask task = CatalogIconsManager.getInstance().task;
		// With status 2 the existing task is left alone and its listener is not replaced here.
		boolean isListOfCatalogIconsAlreadyDownloading = task != null && task.status == 2;

		if (!isListOfCatalogIconsAlreadyDownloading) {
			/* Récupération de la liste des icônes des catalogues cloud */
			CatalogIconsManager catalogIconsManager = CatalogIconsManager.getInstance();
			String iconsUrl = this.getString(R.string.catalogsUrl) + "/" + this.getString(R.string.folder_catalog_icons) + "/";
			String iconsFolder = this.getString(R.string.folder_catalog_icons);
			CatalogIconsTask currentTask = catalogIconsManager.task;
			// A new task is created only when there is none or its status is 1 or 3; any other
			// status keeps the current task.
			if (currentTask == null || currentTask.status == 3 || currentTask.status == 1) {
				CatalogIconsTask newTask = new CatalogIconsTask(iconsUrl, iconsFolder);
				catalogIconsManager.task = newTask;
				newTask.execute();
			}

			// The listener is set on whichever task is current, new or kept, so its completion
			// reaches this instance.
			CatalogIconsManager.getInstance().task.listener = this;
		}
	}

	/**
	 * Reloads Session.catalogs from Catalog.listAll, counts entries whose isCatalogPerso is not
	 * "P", and shows that count in the subtitle unless a download is running.
	 */
	public final void refreshCatalogsView() {
		setTitle(Session.catalogInfos == null ? getString(R.string.List_of_catalogs_to_download) :
				getString(R.string.number_of_catalogs_to_download, Session.catalogInfos.size()));

		int officialCount = 0;
        Session.catalogs = Catalog.listAll();
        for (Catalog catalog : Session.catalogs)
            if (!(catalog.isCatalogPerso.equals("P")))
                officialCount++;

		if (DownloadManager.getInstance().isBusy()) {
			String catalogName = DownloadManager.getInstance().task.packageName;
			actionBar.setSubtitle(getString(R.string.download_in_progress, catalogName));
		} else
			actionBar.setSubtitle(MessageFormat.format(getString(R.string.number_of_catalogs_installed), officialCount));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_catalogs_to_download);
		progressBar = findViewById(R.id.catalog_progressbar);
		listLayout = findViewById(R.id.listView_linearlayout);
		// lastProgressStep must be non-null, because onProgressChanged calls equals on it.
		downloadState = DownloadManager.DownloadState.PENDING;
		lastProgressStep = 0;

		setTitle(Session.catalogInfos == null ? getString(R.string.List_of_catalogs_to_download) :
				getString(R.string.number_of_catalogs_to_download, Session.catalogInfos.size()));

		ActionBar supportActionBar = this.getSupportActionBar();
		actionBar = supportActionBar;
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setElevation(2.0F);
		}

		if(Session.catalogs != null){
            // This first subtitle counts only catalogs whose isCatalogPerso is empty, from the
            // Session list as it stands.
            int officialCount = 0;
            for (Catalog catalog : Session.catalogs)
                if (catalog.isCatalogPerso.equals(""))
                    officialCount++;

            if (DownloadManager.getInstance().isBusy()) {
                String catalogName = DownloadManager.getInstance().task.packageName;
                actionBar.setSubtitle(getString(R.string.download_in_progress, catalogName));
            } else
                actionBar.setSubtitle(MessageFormat.format(getString(R.string.number_of_catalogs_installed), officialCount));
        }

		catalogAdapter = new CatalogDownloadAdapter(this);
		ListView listView = findViewById(android.R.id.list);
		listView.setAdapter(catalogAdapter);
		listView.setOnItemClickListener(itemClickListener);

		if (savedInstanceState != null)
			downloadFinished = savedInstanceState.getBoolean("is_downloading_finished");

		boolean listOfAvailableCatalogsIsRetrieved = Session.catalogInfos != null && !Session.catalogInfos.isEmpty();

		CatalogIconsTask iconsTask = CatalogIconsManager.getInstance().task;

		boolean listOfCatalogIconsIsRetrieved = iconsTask != null && iconsTask.status == 3;
		// && binds before ||, so a restored downloadFinished alone is enough to show the list.
		if (listOfAvailableCatalogsIsRetrieved && listOfCatalogIconsIsRetrieved || downloadFinished) {
			showCatalogList();
		} else if (!downloadFinished)
			startDownloadListOfCatalogs();

		// Resume the first pending download when nothing is running
		if(!DownloadManager.getInstance().isBusy() && !CatalogDownloadManager.getInstance().isBusy()) {
			// Needs a non-empty queue; an empty or null queue starts nothing.
			if (Session.downloadQueue != null && Session.downloadQueue.size() > 0) {
				// Only the head of the pending queue is started. The other entries stay in
				// Session.downloadQueue.
				DownloadManager.getInstance().start(
						Session.downloadQueue.get(DEFAULT_INDEX).packageFilename,
						Session.downloadQueue.get(DEFAULT_INDEX).version,
						Session.downloadQueue.get(DEFAULT_INDEX).reference,
						Session.downloadQueue.get(DEFAULT_INDEX).name,
						Session.downloadQueue.get(DEFAULT_INDEX).nbObjects,
						Session.downloadQueue.get(DEFAULT_INDEX).nbPictures,
						Session.downloadQueue.get(DEFAULT_INDEX).packageSize);
				// The task exists only after start, so the listener is attached
				// afterwards.
				DownloadManager.getInstance().task.listener = this;

				catalogAdapter.notifyDataSetChanged();
				refreshCatalogsView();
			}
		}
	}

	/** Shows the list of the fetched catalogs, or says that the network is not available. */
	public final void showCatalogList() {
		progressBar.setVisibility(View.GONE);
		listLayout.setVisibility(View.VISIBLE);

		if (Session.catalogInfos != null) {
			// The adapter gets its own copy, so later changes to Session.catalogInfos do not alter
			// the shown rows.
			catalogAdapter.setItems(new ArrayList<>(Session.catalogInfos));
		} else {
			String message = this.getString(R.string.internet_not_available);
			Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			// With no catalog list the adapter is cleared and the toast reports the network as
			// unavailable.
			catalogAdapter.setItems(null);
		}
	}

	/** The list and the icons have been fetched (or could not be): the list replaces the spinner. */
	@Override
	public final void onIconsDownloaded() {
		downloadFinished = true;
		showCatalogList();
		refreshCatalogsView();
	}

	@Override
	public final void onResume() {
		// Each running task gets this instance as its listener, so callbacks reach the current
		// screen after recreation.
		if (CatalogDownloadManager.getInstance().isBusy())
			CatalogDownloadManager.getInstance().task.callback = this;

		if (DownloadManager.getInstance().isBusy())
			DownloadManager.getInstance().task.listener = this;

		if (RemoveManager.getInstance().isRunning())
			RemoveManager.getInstance().task.listener = this;

		catalogAdapter.notifyDataSetChanged();
		refreshCatalogsView();

		super.onResume();
	}

	public AllCatalogsToDownloadActivity() {
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PermissionCallback(this));
		itemClickListener = new CatalogItemClickListener(this);
	}

	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate to decide between showing the list and fetching again.
		outState.putBoolean("is_downloading_finished", downloadFinished);
	}

	@Override
	public final void onDownloadFinished(Boolean success) {
		// Failures change nothing on screen; only success refreshes the list and counts.
		if (success) {
			catalogAdapter.notifyDataSetChanged();
			refreshCatalogsView();
		}
	}

	@Override
	public final void onImportFinished(boolean success) {
		if (success) {
			catalogAdapter.notifyDataSetChanged();
			refreshCatalogsView();
		}
	}

	/**
	 * The view tag holds a String array whose first entry is the catalog name; without network
	 * only a toast is shown.
	 */
	public void removeCatalog(View view) {
		if (FileUtils.isNetworkAvailable()) {
			final String catalogName = ((String[]) view.getTag())[0];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(this.getString(R.string.app_name));
			builder.setMessage(this.getString(R.string.confirm_unpublish_catalog, catalogName));
			// The dialog cannot be dismissed by back or outside taps, so the user must pick yes or
			// no.
			builder.setCancelable(false);

			// Yes hands the catalog name to RemoveCatalogClickListener; no uses
			// DialogDismissListener.
			builder.setPositiveButton(R.string.yes, new RemoveCatalogClickListener(this, catalogName));
			builder.setNegativeButton(R.string.no, new DialogDismissListener(0));

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			String message = this.getString(R.string.internet_not_available);
			Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onDownloadStarted() {}

	@Override
	public final void onRemoveResult(boolean success) {
		if (success) {
			catalogAdapter.notifyDataSetChanged();
			refreshCatalogsView();
		}
	}
}
