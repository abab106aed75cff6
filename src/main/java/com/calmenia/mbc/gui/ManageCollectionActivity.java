/*
 * Runs the screen where the collection is archived to a file, restored from that file or from a
 * cloud copy, or reset, and redraws the screen from long-running tasks held by shared singletons.
 * onCreate and onResume make this activity the listener of any running archive, import or cloud
 * catalog task. Those tasks then call back into onProgress, onImportProgress, the finished
 * callbacks and onCloudCatalogUpdate. Each update method switches between three layouts: idle
 * buttons, a progress panel, and a result panel with a done icon. The finished flags and results
 * are saved in the instance state, so a result panel survives recreation, and back or up from a
 * result returns to the buttons before leaving.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;
import app.catalog.CatalogInfo;
import cloud.CloudCatalogManager;
import cloud.CloudCatalogManager.CloudCatalogListener;
import cloud.CloudCatalogTask;
import app.dialogs.DialogDismissListener;
import app.dialogs.MultiActionClickListener;
import app.download.DownloadManager;
import app.export.ArchiveManager;
import app.export.ArchiveManager.ArchiveState;
import app.export.ArchiveManager.ExportListener;
import app.files.FileUtils;
import app.importer.CollectionImportState;
import app.importer.CollectionImportState.ImportListener;
import app.importer.CollectionImportState.ImportState;
import remove.RemoveManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import utils.DateUtils;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ManageCollectionActivity extends AppCompatActivity implements OnClickListener, ImportListener, ExportListener, CloudCatalogListener {

	public LinearLayout restoreButton;
	public LinearLayout buttonsLayout;
	public LinearLayout archiveButton;
	public LinearLayout resetButton;
	public LinearLayout progressLayout;
	public ProgressBar progressBar;
	public ImageView archiveDoneIcon;
	public ImageView restoreDoneIcon;
	public LinearLayout restoreCloudButton;
	public TextView progressText;
	public TextView warningText;
	public TextView cloudText;
	/**
	 * True while the restore result panel is shown. Back and up then return to the idle layout
	 * instead of leaving, and resetToIdle clears it; archiveFinished plays the same role for
	 * archives.
	 */
	public boolean restoreFinished;
	public boolean archiveFinished;
	/**
	 * Outcome passed to onImportFinished. It is kept so updateRestoreState(FINISHED) can redraw
	 * the same message after the activity is recreated; archiveResult does the same for archives.
	 */
	public boolean restoreResult;
	public boolean archiveResult;
	/**
	 * When true, onCreate starts no cloud catalog date request. It is carried across recreation
	 * under the key bGetCloudCatalog, and updateLayoutState does nothing while it is false.
	 */
	public boolean cloudCatalogRequested;
	/**
	 * Local archive file path. Its existence gates the local restore, and its modification time is
	 * shown in the warning text.
	 */
	public String archivePath;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_collection);
		setTitle(R.string.menu_manage_my_collection);

		archiveButton = findViewById(R.id.LinearLayout_archive);
		restoreButton = findViewById(R.id.LinearLayout_restore);
		restoreCloudButton = findViewById(R.id.LinearLayout_restore_cloud);
		resetButton = findViewById(R.id.LinearLayout_reset);
		progressLayout = findViewById(R.id.LinearLayout_progress);
		buttonsLayout = findViewById(R.id.LinearLayout_buttons);
		archiveButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		restoreCloudButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);

		progressBar = findViewById(R.id.restore_archive_progressbar);
		progressText = findViewById(R.id.textView_restore_archive_in_progress);
		warningText = findViewById(R.id.textView_warning_restore);
		archiveDoneIcon = findViewById(R.id.imageView_archive_done);
		restoreDoneIcon = findViewById(R.id.imageView_restore_done);
		cloudText = findViewById(R.id.textView_restore_cloud);

		archivePath = FileUtils.archiveFilePath(this.getApplicationContext());

		File archiveFile = new File (archivePath);
		if (archiveFile.exists())
		{
			Date lastModDate  = new Date(archiveFile.lastModified());

			// Formats as full weekday name, day, full month name and year, then the hour in
			// 24-hour form without a leading zero and the minutes, in the device locale.
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy - H:mm", Locale.getDefault());
			String sDate = formatter.format(lastModDate);

			warningText.setText(getString(R.string.warning_restore_collection, sDate));
		}
		else
		{
			warningText.setText(getString(R.string.warning_no_archive_available));
		}

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {

			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setElevation(2.0f);
		}

		cloudCatalogRequested = false;

		// Keys must match those written in onSaveInstanceState. With no saved state every flag
		// stays false, so a fresh screen shows no result panel.
		if (savedInstanceState != null) {
			restoreFinished = savedInstanceState.getBoolean("isRestoreFinished");
			archiveFinished = savedInstanceState.getBoolean("isArchiveFinished");
			restoreResult = savedInstanceState.getBoolean("bFinalResultRestore");
			archiveResult = savedInstanceState.getBoolean("bFinalResultArchive");
			cloudCatalogRequested = savedInstanceState.getBoolean("bGetCloudCatalog");
		}

		// Get cloud catalog date
		if (!cloudCatalogRequested) {
			CloudCatalogManager cloudCatalogManager = CloudCatalogManager.getInstance();
			String url = getString(R.string.url_get_cloud_catalog_date);
			String userEmail = Session.getUserEmail();
			String folder = getString(R.string.folder_catalog);
			String prefix = getString(R.string.prefix_uploads);
			CloudCatalogTask currentTask = cloudCatalogManager.task;
			// a new request is started only when no request is in progress (state 1 or 3)
			if (currentTask == null || currentTask.state == 3 || currentTask.state == 1) {
				// The new task replaces the manager's task, so it holds one request at a time; a
				// busy task is kept and reused instead.
				cloudCatalogManager.task = new CloudCatalogTask(url, userEmail, folder, prefix);
				cloudCatalogManager.task.execute();
			}

			// Set on whichever task the manager now holds, new or already running, so its
			// completion reaches onCloudCatalogUpdate on this instance.
			CloudCatalogManager.getInstance().task.listener = this;
		}

		// check the stage of restoring
		if (CollectionImportState.getInstance().isBusy()) {
			// The running import is pointed at this instance before the redraw, so later progress
			// reaches this screen. If nothing runs but a restore had finished, the result panel is
			// rebuilt from the saved restoreResult.
			CollectionImportState.getInstance().currentTask.listener = this;
			updateRestoreState(CollectionImportState.getInstance().currentTask.status);

		} else {
			if (restoreFinished) {
				updateRestoreState(ImportState.FINISHED);

			}
		}

		// check the stage of archiving
		if (ArchiveManager.getInstance().isActive()) {
			// Same pattern as the restore check: a running archive is pointed here and drawn, or a
			// finished one is rebuilt from archiveResult.
			ArchiveManager.getInstance().task.listener = this;
			updateArchiveState(ArchiveManager.getInstance().task.status);

		} else {
			if (archiveFinished) {
				updateArchiveState(ArchiveState.FINISHED);
			}
		}
	}

	@Override
	public void onClick(View v) {
		String mCloudCatalogUrl;
		switch (v.getId()) {
		case R.id.LinearLayout_archive:
			// Each archive or restore branch first requires a non-empty user email. It then
			// refuses while a remove, a download, an import or a restore runs, showing the message
			// for the first blocker found.
			if (Session.getUserEmail().length() == 0) {
				Toast.makeText(this.getApplicationContext(), getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
				break;
			}

			// check if we can't do archive or restore.
			if (RemoveManager.getInstance().isRunning()){
				Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
				break;
			}
			if (DownloadManager.getInstance().isBusy()){
				Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
				break;
			}
			// A running import blocks with the import message and a running restore with the
			// restore message, so together these checks refuse any overlap with either.
			if (CollectionImportState.getInstance().isBusy()){
				if (!CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
					break;
				}
			}

			if (CollectionImportState.getInstance().isBusy()){
				if (CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
					break;
				}
			}

			// If an archive is already running, a second tap does nothing. The listener is set
			// after start because the task object only exists once the archive has started.
			if (!ArchiveManager.getInstance().isActive())
			{
				ArchiveManager.getInstance().start(false, false);
				ArchiveManager.getInstance().task.listener = this;
			}

			break;

		case R.id.LinearLayout_restore:
			if (Session.getUserEmail().length() == 0) {
				Toast.makeText(this.getApplicationContext(), getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
				break;
			}

			// check if we can't do archive or restore.
			if (RemoveManager.getInstance().isRunning()){
				Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
				break;
			}
			if (DownloadManager.getInstance().isBusy()){
				Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
				break;
			}
			if (CollectionImportState.getInstance().isBusy()){
				if (!CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
					break;
				}
			}

			if (CollectionImportState.getInstance().isBusy()){
				if (CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
					break;
				}
			}

			if (new File (archivePath).exists())
			{
				// All collection rows are deleted before the import starts, so the archive
				// contents replace the collection instead of merging with it. This runs only when
				// the archive file exists; otherwise the tap does nothing.
				Session.databaseHelper.getWritableDatabase().execSQL("DELETE FROM collection_table");
				CollectionImportState.getInstance().startImport(archivePath, true);
				// currentTask exists only once startImport has run, so the restoring flag and the
				// listener are set after it. The flag makes later taps show the restore message
				// instead of the import message.
				CollectionImportState.getInstance().currentTask.restoring = true;
				CollectionImportState.getInstance().currentTask.listener = this;
			}

			break;
		case R.id.LinearLayout_restore_cloud:
			// Built from the export folder name, the upload prefix, the user email and an .xml
			// suffix. It is passed to startImport with false as the second argument, where the
			// local restore passes true.
			mCloudCatalogUrl = getApplicationContext().getString(R.string.export_mbc_foldername) +
			getApplicationContext().getString(R.string.prefix_uploads) +
			Session.getUserEmail() + ".xml";

			Log.v("MBC", "sImportFileName = " + mCloudCatalogUrl);

			if (Session.getUserEmail().length() == 0) {
				Toast.makeText(this.getApplicationContext(), getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();
				break;
			}

			// check if we can't do archive or restore.
			if (RemoveManager.getInstance().isRunning()){
				Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
				break;
			}
			if (DownloadManager.getInstance().isBusy()){
				Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
				break;
			}
			if (CollectionImportState.getInstance().isBusy()){
				if (!CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
					break;
				}
			}

			if (CollectionImportState.getInstance().isBusy()){
				if (CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
					break;
				}
			}

			// Unlike the local restore, no existence check is made here. The restoring task clears
			// the collection only once the downloaded archive has been read.
			CollectionImportState.getInstance().startImport(mCloudCatalogUrl, false);
			CollectionImportState.getInstance().currentTask.restoring = true;
			CollectionImportState.getInstance().currentTask.listener = this;

			break;

		case R.id.LinearLayout_reset:

			// Reset is refused only while an import or a restore runs. This branch only shows the
			// confirmation; the reset itself is left to the listener given to the yes button.
			if (CollectionImportState.getInstance().isBusy()){
				if (!CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
					break;
				}
			}

			if (CollectionImportState.getInstance().isBusy()){
				if (CollectionImportState.getInstance().currentTask.restoring)
				{
					Toast.makeText(this.getApplicationContext(), getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_reset_black);
			builder.setTitle(getString(R.string.app_name));

			builder.setMessage(getString(R.string.warning_confirm_reset_collection));
			builder.setPositiveButton(R.string.yes, new MultiActionClickListener(this, 2));
			builder.setNegativeButton(R.string.no, new DialogDismissListener(3));


			AlertDialog dialog = builder.create();
			dialog.show();

			break;

		default:
			break;
		}
	}

	@Override
	public void onExportStateChanged() {
	}

	@Override
	public void onProgress(int step) {
		// The step value is not used. The current status is read from the archive singleton
		// instead, so any call redraws from the task's real state.
		updateArchiveState(ArchiveManager.getInstance().task.status);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putBoolean("isRestoreFinished", restoreFinished);
		outState.putBoolean("isArchiveFinished", archiveFinished);
		outState.putBoolean("bFinalResultRestore", restoreResult);
		outState.putBoolean("bFinalResultArchive", archiveResult);
		outState.putBoolean("bGetCloudCatalog", cloudCatalogRequested);
	}

	@Override
	public void onImportProgress(int step) {

		// As with archives, the step is ignored and the import task's own status drives the
		// redraw.
		updateRestoreState(CollectionImportState.getInstance().currentTask.status);

	}

	/**
	 * Returns from a result panel to the idle layout. Clearing both finished flags means the next
	 * back or up press leaves the activity, and a later recreation does not rebuild the result
	 * panel.
	 */
	public void resetToIdle(){

		buttonsLayout.setVisibility(View.VISIBLE);
		archiveButton.setVisibility(View.VISIBLE);
		restoreButton.setVisibility(View.VISIBLE);

		// The cloud restore button shows only when a cloud archive date is known; onExportFinished
		// sets or clears that date.
		if (Session.cloudArchiveDate.isEmpty())
		{
			restoreCloudButton.setVisibility(View.GONE);
		}
		else
			restoreCloudButton.setVisibility(View.VISIBLE);

		resetButton.setVisibility(View.VISIBLE);

		progressLayout.setVisibility(View.GONE);
		archiveDoneIcon.setVisibility(View.GONE);
		restoreDoneIcon.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);

		restoreFinished = false;
		archiveFinished = false;
	}

	@Override
	public void onBackPressed() {
		// A first back press from a result panel only returns to the buttons; the next one leaves.
		if (restoreFinished || archiveFinished)
			resetToIdle();
		else {
			super.onBackPressed();
		}

	}

	@Override
	public boolean onSupportNavigateUp() {

		if (restoreFinished || archiveFinished)
			resetToIdle();
		else
			finish();

		// Returns true in both cases, telling the framework the up navigation was handled here.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * PENDING shows the idle buttons, ARCHIVING shows only the progress panel, and FINISHED
	 * delegates to onExportFinished. Any other state leaves the views unchanged.
	 */
	public void updateArchiveState(ArchiveState archiveState)
	{

		if (archiveState == ArchiveState.PENDING)
		{
			buttonsLayout.setVisibility(View.VISIBLE);
			archiveButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.VISIBLE);
			
			if (Session.cloudArchiveDate.isEmpty())
			{
				restoreCloudButton.setVisibility(View.GONE);
			}
			else
				restoreCloudButton.setVisibility(View.VISIBLE);
			
			resetButton.setVisibility(View.VISIBLE);

			progressLayout.setVisibility(View.GONE);
			archiveDoneIcon.setVisibility(View.GONE);
			restoreDoneIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
		}
		else if (archiveState == ArchiveState.ARCHIVING)
		{

			buttonsLayout.setVisibility(View.GONE);
			archiveButton.setVisibility(View.GONE);
			restoreButton.setVisibility(View.GONE);
			restoreCloudButton.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);

			progressLayout.setVisibility(View.VISIBLE);
			archiveDoneIcon.setVisibility(View.GONE);
			restoreDoneIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			progressText.setText(getString(R.string.archive_in_progress_please_wait));
		}
		else if (archiveState == ArchiveState.FINISHED)
		{
			// Redraws the result panel from the stored archiveResult, not from a task value, which
			// is what lets onCreate rebuild it from saved state.
			progressText.setText(getString(R.string.archive_in_progress_please_wait));
			onExportFinished(archiveResult);

		}
	}

	/**
	 * Mirrors updateArchiveState for imports. PENDING shows the idle buttons and RUNNING shows the
	 * restore progress panel. FINISHED rebuilds the result panel through onImportFinished with the
	 * stored restoreResult, and any other state changes nothing.
	 */
	public void updateRestoreState(ImportState importState)
	{
		if (importState == ImportState.PENDING)
		{

			buttonsLayout.setVisibility(View.VISIBLE);
			archiveButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.VISIBLE);

			if (Session.cloudArchiveDate.isEmpty())
			{
				restoreCloudButton.setVisibility(View.GONE);
			}
			else
				restoreCloudButton.setVisibility(View.VISIBLE);
			
			resetButton.setVisibility(View.VISIBLE);

			progressLayout.setVisibility(View.GONE);
			archiveDoneIcon.setVisibility(View.GONE);
			restoreDoneIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
		}
		else if (importState == ImportState.RUNNING)
		{

			buttonsLayout.setVisibility(View.GONE);
			archiveButton.setVisibility(View.GONE);
			restoreButton.setVisibility(View.GONE);
			restoreCloudButton.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);

			progressLayout.setVisibility(View.VISIBLE);
			archiveDoneIcon.setVisibility(View.GONE);
			restoreDoneIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			progressText.setText(getString(R.string.restore_in_progress_please_wait));
		}
		else if (importState == ImportState.FINISHED)
		{
			progressText.setText(getString(R.string.restore_in_progress_please_wait));
			onImportFinished(restoreResult);

		}
	}

	@Override
	public void onExportFinished(boolean result) {
		// The flag and result are kept in fields so onSaveInstanceState can store them and a
		// recreated screen can rebuild this panel.
		archiveFinished = true;
		archiveResult = result;

		// hide buttons
		// show progressLayout
		buttonsLayout.setVisibility(View.GONE);
		archiveButton.setVisibility(View.GONE);
		restoreButton.setVisibility(View.GONE);
		restoreCloudButton.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);

		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		archiveDoneIcon.setVisibility(View.VISIBLE);
		restoreDoneIcon.setVisibility(View.GONE);
		progressText.setVisibility(View.VISIBLE);

		if (!result)
			progressText.setText(getApplicationContext().getString(R.string.archive_not_done));
		else
			progressText.setText(getApplicationContext().getString(R.string.archive_done));

		// The warning text is refreshed from the file as it now stands, so a failed archive that
		// left an older file still shows that file's time.
		File archiveFile = new File (archivePath);
		if (archiveFile.exists())
		{
			Date lastModDate  = new Date(archiveFile.lastModified());

			SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM yyyy - H:mm", Locale.getDefault());
			String sDate = formatter.format(lastModDate);

			warningText.setText(getString(R.string.warning_restore_collection, sDate));
			
			// After a successful archive, the cloud archive date is set to the current date.
			// This makes the cloud restore button appear on the next idle redraw.
			if (result)
				Session.cloudArchiveDate = DateUtils.todayText();

			
			// The cloud line shows a date without a time. If parseDate returns null, the previous
			// cloud text is kept.
			Date cloudCatalogDate = DateUtils.parseDate(Session.cloudArchiveDate);

			SimpleDateFormat formatter2 = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
			if (cloudCatalogDate != null) {
				cloudText.setText(getString(R.string.warning_restore_collection_cloud, formatter2.format(cloudCatalogDate)));
			}
		}
		else
		{
			warningText.setText(getString(R.string.warning_no_archive_available));
			// With no archive file the cloud date is cleared, which hides the cloud restore button
			// on the next idle redraw.
			Session.cloudArchiveDate = "";
		}
		
		// Called whatever the result, and whether or not the file exists.
		Session.updateLastArchiveDate();
	}

	@Override
	public void onImportFinished(boolean result) {
		restoreFinished = true;
		restoreResult = result;


		// hide buttons
		// show progressLayout
		buttonsLayout.setVisibility(View.GONE);
		archiveButton.setVisibility(View.GONE);
		restoreButton.setVisibility(View.GONE);
		restoreCloudButton.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);

		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		archiveDoneIcon.setVisibility(View.GONE);
		restoreDoneIcon.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);

		// Stays empty on failure, where only the failure message is shown.
		String str = "";
		if (!result)
			progressText.setText(getApplicationContext().getString(R.string.restore_failed));
		else
		{
			// With rejected objects, the message gives the restored counts and then the catalogs
			// still needed. The second line gets restored objects and restored plus rejected: 8
			// restored and 2 rejected give 8 and 10.
			if (Session.rejectedObjectCount > 0)
			{



				str = MessageFormat.format(getApplicationContext().getString(R.string.nb_object_restored), Session.importedItemCount)+ "\n";
				str += MessageFormat.format(getApplicationContext().getString(R.string.nb_ref_object_restored), Session.importedObjectCount, Session.importedObjectCount + Session.rejectedObjectCount)+ "\n";

				// Comma-separated catalog references; each one that is known is swapped for a
				// readable name before display.
				String missingCatalogRefs = Session.changedCatalogs;
				// now try to display better than reference names ! Each entry is replaced whole: the
				// list ends with a comma.

				for(String ref: TextUtils.split(missingCatalogRefs,",")){
					if (Session.catalogInfos != null)
					{
						if (Session.catalogInfos.size()>0)
						{
							// Scanning from the last entry means the highest-index match replaces
							// the reference. After that the reference is gone from the string, so
							// lower-index matches and the later Session.catalogs scan do nothing
							// for it, giving catalogInfos precedence.
							for (int i=Session.catalogInfos.size() - 1; i>=0; i--)
							{
								CatalogInfo catalogInfo = Session.catalogInfos.get(i);

								if (catalogInfo.reference.equals(ref))
								{
									// Prefixing a comma lets the first entry match the
									// comma-bounded pattern, and substring(1) drops it again. For
									// example, A1,B2, with A1 named Alpha becomes ,A1,B2,, then
									// ,Alpha,B2,, then Alpha,B2,.
									missingCatalogRefs = ("," + missingCatalogRefs).replace("," + ref + ",", "," + catalogInfo.name + ",").substring(1);
								}
							}
						}
					}

					if (Session.catalogs != null)
					{
						if (Session.catalogs.size()>0)
						{
							for (int i=Session.catalogs.size() - 1; i>=0; i--)
							{
								Catalog catalog = Session.catalogs.get(i);

								if (catalog.reference.equals(ref))
								{
									missingCatalogRefs = ("," + missingCatalogRefs).replace("," + ref + ",", "," + catalog.name + ",").substring(1);
								}
							}
						}
					}
				}

				// Each comma becomes a line break, so Alpha,B2, gives a leading break, Alpha, B2
				// and a trailing break that the next step removes.
				String referenceList = "\n" +
						missingCatalogRefs.
						replace(",", "\n") ;


				// The length guard keeps the lone leading line break when the list is empty.
				if (referenceList.length() > 1)
					referenceList = referenceList.substring(0, referenceList.length() - 1);


				str += getApplicationContext().getString(R.string.please_download_missing_catalogs, referenceList);

				// IS_NOT is a token inside the message text and is replaced with the localised
				// is_not string.
				str = str.replace ("IS_NOT", getApplicationContext().getString(R.string.is_not));
			}
			else
			{
				// With no rejections, only the two count lines are shown, and there is no trailing
				// line break.
				str = MessageFormat.format(getApplicationContext().getString(R.string.nb_object_restored), Session.importedItemCount)+ "\n";
				str += MessageFormat.format(getApplicationContext().getString(R.string.nb_ref_object_restored), Session.importedObjectCount, Session.importedObjectCount + Session.rejectedObjectCount);
			}

			progressText.setText(str);
		}
	}

	/**
	 * A cloud catalog reply redraws the idle screen, which refreshes the visibility of the cloud
	 * restore button. A running task or a shown result is left as it is (an archive of an earlier
	 * screen, or none yet, is not replayed).
	 */
	@Override
	public void onCloudCatalogUpdate()
	{
		if (!ArchiveManager.getInstance().isActive() && !CollectionImportState.getInstance().isBusy() && !archiveFinished && !restoreFinished)
			updateArchiveState(ArchiveState.PENDING);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only a busy cloud task is pointed at this instance; a finished one is left alone.
		if (CloudCatalogManager.getInstance().task != null)
		{
			// states 1 and 3 mean that no request is in progress
			if ((CloudCatalogManager.getInstance().task.state != 3) &&
				(CloudCatalogManager.getInstance().task.state != 1))
			{
				CloudCatalogManager.getInstance().task.listener = this;
			}
		}
		
		// Drawn first so the running import and archive checks below can override it with their
		// progress panels.
		updateLayoutState();
		
		// check the stage of restoring
		if (CollectionImportState.getInstance().isBusy()) {
			CollectionImportState.getInstance().currentTask.listener = this;
			updateRestoreState(CollectionImportState.getInstance().currentTask.status);

		}

		// check the stage of archiving
		if (ArchiveManager.getInstance().isActive()) {
			ArchiveManager.getInstance().task.listener = this;
			updateArchiveState(ArchiveManager.getInstance().task.status);

		}
	}
	
	/**
	 * Draws the layout for the cloud catalog request. While its task is busy, a bare progress bar
	 * replaces the buttons; otherwise the idle buttons show with the cloud date line.
	 */
	public void updateLayoutState(){
		if (!cloudCatalogRequested) {
			return;
		}
		
		CloudCatalogTask task = CloudCatalogManager.getInstance().task;
		// The cloud catalog task is busy when its state is neither 1 nor 3.
		boolean cloudCatalogTaskRunning = task != null
				&& task.state != 3
				&& task.state != 1;
		
		if (cloudCatalogTaskRunning) {
			buttonsLayout.setVisibility(View.GONE);
			archiveButton.setVisibility(View.GONE);
			restoreButton.setVisibility(View.GONE);
			restoreCloudButton.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);

			progressLayout.setVisibility(View.VISIBLE);
			archiveDoneIcon.setVisibility(View.GONE);
			restoreDoneIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		
		} else {
			buttonsLayout.setVisibility(View.VISIBLE);
			archiveButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.VISIBLE);
			
			if (Session.cloudArchiveDate.isEmpty()) {
				restoreCloudButton.setVisibility(View.GONE);
			} else {
				Date cloudCatalogDate = DateUtils.parseDate(Session.cloudArchiveDate);
				SimpleDateFormat cloudFormatter = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
				if (cloudCatalogDate != null) {
					cloudText.setText(getString(R.string.warning_restore_collection_cloud, cloudFormatter.format(cloudCatalogDate)));
				}
				restoreCloudButton.setVisibility(View.VISIBLE);
			}
			
			resetButton.setVisibility(View.VISIBLE);
			
			progressLayout.setVisibility(View.GONE);
			archiveDoneIcon.setVisibility(View.GONE);
			restoreDoneIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
		
		// Progress text is hidden in both branches, so the busy view shows the bar without a
		// message.
		progressText.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
