/*
 * Lets the user export their collection, import it back from a file named after their email, or
 * open online help. The export runs on the ArchiveManager singleton and the import on the
 * CollectionImportState singleton. This activity registers itself as their listener in onCreate,
 * in onResume and when it starts a task, and mirrors each task status in the views: the three menu
 * entries are shown, or the progress panel takes their place. Finished flags and results are saved
 * with the instance state, so a recreated screen shows the done panel again. Up and back first
 * leave that panel, and the cancel menu item is visible only while a task runs.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;
import app.catalog.CatalogInfo;
import app.catalog.Collection;
import app.download.DownloadManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.export.ArchiveManager;
import app.files.FileUtils;
import app.importer.CollectionImportState;
import move.DownloadTaskManager;
import remove.RemoveManager;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The Class ImportExportCollectionActivity.
 */
public class ImportExportCollectionActivity extends AppCompatActivity implements
		View.OnClickListener, ArchiveManager.ExportListener, CollectionImportState.ImportListener {
	
	/** The import layout. */
	public LinearLayout importLayout;
	
	/** The export layout. */
	public LinearLayout exportLayout;
	
	/** The help layout. */
	public LinearLayout helpLayout;
	
	/** The progress layout. */
	public LinearLayout progressLayout;

	/** The progress bar. */
	public ProgressBar progressBar;
	
	/** The status text. */
	public TextView statusText;

	/** The done icon. */
	public ImageView doneIcon;
	
	/** The welcome icon. */
	public ImageView welcomeIcon;

	/** The export finished. */
	public boolean exportFinished = false;
	
	/** The import finished. */
	public boolean importFinished = false;
	
	/** The import result. */
	public boolean importResult = false;
	
	/** The export result. */
	public boolean exportResult;

	/** The has collection. */
	public boolean hasCollection;

	/** The options menu. */
	public Menu optionsMenu;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_import_export_collection);
		this.setTitle(R.string.menu_import_export_collection);
		final ActionBar actionBar = this.getSupportActionBar();   
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2.0F);
		}

		// Every view field is looked up here, before any update method below dereferences it.
		this.progressLayout = this.findViewById(R.id.LinearLayout_progress);
		this.importLayout = this.findViewById(R.id.LinearLayout_import);
		this.exportLayout = this.findViewById(R.id.LinearLayout_export);
		this.helpLayout = this.findViewById(R.id.LinearLayout_import_export_help);
		this.progressBar = this.findViewById(R.id.import_export_collection_progressbar);
		this.statusText = this.findViewById(R.id.textView_import_export_collection_in_progress);
		this.doneIcon = this.findViewById(R.id.imageView_import_export_done);
		this.welcomeIcon = this.findViewById(R.id.imageView_welcome_import_export);

		this.importLayout.setOnClickListener(this);
		this.exportLayout.setOnClickListener(this);
		this.helpLayout.setOnClickListener(this);

		// hasCollection becomes true as soon as one collection has a non-zero sum over its sixteen
		// count fields. For example, one collection with toBuyNbT2 = 1 and all other counts 0 is
		// enough. An empty list leaves it false, which blocks export in onClick.
		this.hasCollection = false;
		final ArrayList<Collection> collList = (ArrayList<Collection>) Collection.CREATOR.getList(Session.databaseHelper,
				null, null);
		for (final Collection collection : collList) {
			final int collCount = collection.collectionNbT1
					+ collection.collectionNbT2 + collection.collectionNbT3
					+ collection.collectionNbT4 + collection.toBuyNbT1
					+ collection.toBuyNbT2 + collection.toBuyNbT3
					+ collection.toBuyNbT4 + collection.toSoldNbT1
					+ collection.toSoldNbT2 + collection.toSoldNbT3
					+ collection.toSoldNbT4 + collection.toExchangeNbT1
					+ collection.toExchangeNbT2 + collection.toExchangeNbT3
					+ collection.toExchangeNbT4;
			if (collCount > 0) {
				this.hasCollection = true;
				break;
			}
		}
		
		// Restores the values written by onSaveInstanceState. On a first launch the four fields
		// keep their default of false.
		if (savedInstanceState != null) {
			this.exportFinished = savedInstanceState.getBoolean("isExportCollectionFinished");
			this.importFinished = savedInstanceState.getBoolean("isImportCollectionFinished");
			this.importResult = savedInstanceState.getBoolean("bFinalResultImport");
			this.exportResult = savedInstanceState.getBoolean("bFinalResultExport");
		}

		// A running export takes this activity as listener. A finished export, with no task
		// running, redraws its finished state.
		if (ArchiveManager.getInstance().isActive()) {
			ArchiveManager.getInstance().task.listener = this;
			final ArchiveManager.ArchiveState status = ArchiveManager.getInstance().task.status;
			this.updateExportView(status);
		} else if (this.exportFinished) {
			final ArchiveManager.ArchiveState status = ArchiveManager.ArchiveState.FINISHED;
			this.updateExportView(status);
		}
		// Works like the export case: a busy import adopts this activity as listener; otherwise a
		// finished import is redrawn through updateImportView, which calls onImportFinished with
		// the restored importResult.
		if (CollectionImportState.getInstance().isBusy()) {
			CollectionImportState.getInstance().currentTask.listener = this;
			final CollectionImportState.ImportState status = CollectionImportState.getInstance().currentTask.status;
			this.updateImportView(status);
		} else if (this.importFinished) {
			final CollectionImportState.ImportState status = CollectionImportState.ImportState.FINISHED;
			this.updateImportView(status);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.cancel_actions, menu);
		// The menu is kept so updateCancelItem can toggle the cancel item later. Until this runs,
		// optionsMenu is null and updateCancelItem does nothing.
		this.optionsMenu = menu;
		this.updateCancelItem();
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected
	 * (android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Cancel only sets the cancelled flag on each running task, and the task must notice that
		// flag itself. The screen goes back to the menu at once, and the item is still passed to
		// the superclass.
		if (item.getItemId() == R.id.menu_cancel_id) {
			if (ArchiveManager.getInstance().isActive()) {
				ArchiveManager.getInstance().task.cancelled = true;
			}
			if (CollectionImportState.getInstance().isBusy()) {
				CollectionImportState.getInstance().currentTask.cancelled = true;
			}
			this.resetToMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onSupportNavigateUp()
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// While a result is shown, up first dismisses the result panel. Only from the menu does it
		// close the screen.
		if (this.exportFinished || this.importFinished) {
			this.resetToMenu();
		} else {
			this.finish();
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back behaves like up: a shown result is dismissed before the screen can be left.
		if (this.exportFinished || this.importFinished) {
			this.resetToMenu();
		} else {
			super.onBackPressed();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// These four keys must match the ones read in onCreate, or a recreated screen loses its
		// finished state.
		super.onSaveInstanceState(outState);
		outState.putBoolean("isExportCollectionFinished", this.exportFinished);
		outState.putBoolean("isImportCollectionFinished", this.importFinished);
		outState.putBoolean("bFinalResultImport", this.importResult);
		outState.putBoolean("bFinalResultExport", this.exportResult);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Listeners are not cleared here; a new instance replaces them in onCreate or onResume.
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		// Registers this instance again each time it comes to the front, so progress callbacks
		// reach it after recreation, and then redraws from the task's current status.
		if (ArchiveManager.getInstance().isActive()) {
			ArchiveManager.getInstance().task.listener = this;
			this.updateExportView(ArchiveManager.getInstance().task.status);
		}
		if (CollectionImportState.getInstance().isBusy()) {
			CollectionImportState.getInstance().currentTask.listener = this;
			this.updateImportView(CollectionImportState.getInstance().currentTask.status);
		}
		super.onResume();

	}

	/* (non-Javadoc)
	 * @see app.export.ArchiveManager.ExportListener#onExportStateChanged()
	 */
	@Override
	public void onExportStateChanged() {
		// The status is read from the singleton rather than passed in, so
		// ArchiveManager.getInstance().task must be non-null here.
		final ArchiveManager.ArchiveState status = ArchiveManager.getInstance().task.status;
		this.updateExportView(status);
	}

	/* (non-Javadoc)
	 * @see app.export.ArchiveManager.ExportListener#onProgress(int)
	 */
	@Override
	public void onProgress(final int ticks) {
		// Each tick redraws the view for the current state before moving the bar, so the progress
		// panel is shown even if no state change arrived first.
		final ArchiveManager.ArchiveState status = ArchiveManager.getInstance().task.status;
		this.updateExportView(status);
		this.progressBar.setProgress(ticks);
	}

	/* (non-Javadoc)
	 * @see app.export.ArchiveManager.ExportListener#onExportFinished(boolean)
	 */
	@Override
	public void onExportFinished(final boolean bFinalResult) {
		// The result and flag are stored first, so onSaveInstanceState and the up and back
		// handlers see the finished state.
		this.exportResult = bFinalResult;
		this.exportFinished = true;

		// Hides the menu entries and shows the progress panel, with the done icon in place of the
		// bar.
		this.importLayout.setVisibility(View.GONE);
		this.exportLayout.setVisibility(View.GONE);
		this.helpLayout.setVisibility(View.GONE);

		this.progressLayout.setVisibility(View.VISIBLE);
		this.welcomeIcon.setVisibility(View.GONE);

		this.progressBar.setVisibility(View.GONE);
		this.doneIcon.setVisibility(View.VISIBLE);
		this.statusText.setVisibility(View.VISIBLE);
		if (!bFinalResult) {
			this.statusText.setText(this.getApplicationContext().getString(R.string.export_not_done));
		} else {
			// The success message gets the user's email as its format argument.
			this.statusText.setText(this.getApplicationContext().getString(R.string.export_logi_collector_done, new Object[] { Session
					.getUserEmail() }));
		}
		// Recomputes the cancel item from the managers' current state rather than assuming the
		// export has stopped.
		this.updateCancelItem();
	}

	/* (non-Javadoc)
	 * @see app.importer.CollectionImportState.ImportListener#onImportFinished(boolean)
	 */
	@Override
	public void onImportFinished(final boolean bFinalResult) {
		// Uses the same panel layout as onExportFinished.
		this.helpLayout.setVisibility(View.GONE);
		this.exportLayout.setVisibility(View.GONE);
		this.importLayout.setVisibility(View.GONE);

		this.progressLayout.setVisibility(View.VISIBLE);
		this.welcomeIcon.setVisibility(View.GONE);

		this.progressBar.setVisibility(View.GONE);
		this.statusText.setVisibility(View.VISIBLE);
		this.doneIcon.setVisibility(View.VISIBLE);

		this.importResult = bFinalResult;
		this.importFinished = true;
		// A failed import shows only a failure string. A successful one shows two count lines, and
		// when objects were rejected it adds the catalogs still to download.
		String finalString = "";
		if (!bFinalResult) {
			finalString = this.getApplicationContext().getString(R.string.import_logicollector_failed);
		} else {
			if (Session.rejectedObjectCount > 0) {
				String refs = Session.changedCatalogs;
				finalString = MessageFormat.format(this.getApplicationContext()
						.getString(R.string.nb_object_imported),
						Session.importedItemCount)
						+ "\n";
				// The second count line gets importedObjectCount and the sum with
				// rejectedObjectCount. For example, 8 imported and 2 rejected pass the arguments 8
				// and 10.
				finalString += MessageFormat.format(this.getApplicationContext()
						.getString(R.string.nb_ref_object_imported),
						Session.importedObjectCount, Session.importedObjectCount + Session.rejectedObjectCount)
						+ "\n";
				// changedCatalogs is a comma-separated list of references. Each reference found in
				// catalogInfos or in catalogs is replaced in refs by that entry's name. For
				// example, "A1,B2" with a catalog A1 named Birds becomes "Birds,B2", and B2 stays
				// as it is if no list holds it.
				final String[] refMissingsArray = TextUtils.split(
						refs, ",");
				for (final String mRef : refMissingsArray) {
					if ((Session.catalogInfos != null)
							&& (Session.catalogInfos.size() > 0)) {
						// Both lists are scanned from the end. Once a reference has been replaced,
						// later matching entries find nothing left to replace, unless the inserted
						// name itself contains the reference.
						for (int i = (Session.catalogInfos.size() - 1); i >= 0; i--) {
							final CatalogInfo catInfo = Session.catalogInfos.get(i);
							if (catInfo.reference.equals(mRef)) {
								refs = refs.replace(
										catInfo.reference,
										catInfo.name);
							}
						}
					}
					if ((Session.catalogs != null)
							&& (Session.catalogs.size() > 0)) {
						for (int i = (Session.catalogs.size() - 1); i >= 0; i--) {
							final Catalog catInfo = Session.catalogs.get(i);
							if (catInfo.reference.equals(mRef)) {
								refs = refs.replace(
										catInfo.reference,
										catInfo.name);
							}
						}
					}
				}
				// Commas become line breaks and a leading break is added. The last character is
				// then cut whenever the result is longer than one character; for example,
				// "Birds,B2," gives "\nBirds\nB2\n" and then "\nBirds\nB2".
				refs = "\n" + refs.replace(",", "\n");
				if (refs.length() > 1)
					refs = refs.substring(0, refs.length() - 1);
				finalString += this.getApplicationContext().getString(R.string.please_download_missing_catalogs, refs);
				// Replaces every IS_NOT placeholder in the assembled text with a localized string.
				finalString = finalString.replace("IS_NOT", this.getApplicationContext().getString(R.string.is_not));
			} else {
				// With no rejections only the two count lines are shown, and no line break follows
				// the second.
				finalString = MessageFormat.format(this.getApplicationContext()
						.getString(R.string.nb_object_imported),
						Session.importedItemCount)
						+ "\n";
				finalString += MessageFormat.format(this.getApplicationContext()
						.getString(R.string.nb_ref_object_imported),
						Session.importedObjectCount, Session.importedObjectCount + Session.rejectedObjectCount);
			}
		}
		this.statusText.setText(finalString);
		this.updateCancelItem();
	}

	/* (non-Javadoc)
	 * @see app.importer.CollectionImportState.ImportListener#onImportProgress(int)
	 */
	@Override
	public void onImportProgress(final int ticks) {
		// Like onProgress, this reads the status from the singleton task, so currentTask must be
		// non-null here.
		final CollectionImportState.ImportState status = CollectionImportState.getInstance().currentTask.status;
		this.updateImportView(status);
		this.progressBar.setProgress(ticks);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		Toast toast;
		final int id = v.getId();
		// Export needs at least one counted item and no export already active. Otherwise the
		// no-collection toast is shown, even when the real reason is an export that is already
		// active.
		if (id == R.id.LinearLayout_export) {
			if (!ArchiveManager.getInstance().isActive() && this.hasCollection) {
				if (this.canStartOperation()) {
					if (this.hasCollection) {
						// The listener is set right after start, so the task's callbacks reach
						// this screen.
						ArchiveManager.getInstance().start(true,
								false);
						ArchiveManager.getInstance().task.listener = this;
					} else {
						toast = Toast.makeText(this.getApplicationContext(),
								this.getString(R.string.error_no_collection), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				// Runs even when canStartOperation refused, and redraws the cancel item from the
				// current state.
				this.updateCancelItem();
			} else {
				toast = Toast.makeText(this.getApplicationContext(),
						this.getString(R.string.error_no_collection), Toast.LENGTH_LONG);
				toast.show();
			}

		} else if (id == R.id.LinearLayout_import) {
			if (this.canStartOperation()) {
				// The import always reads one file, built as folder string + prefix string + the
				// user's email + ".xml".
				final String filePath = this.getApplicationContext().getString(R.string.export_logi_collector_foldername)
						+ this.getApplicationContext().getString(R.string.export_logi_collector_prefix_filename)
						+ Session.getUserEmail()
						+ ".xml";
				CollectionImportState.getInstance().startImport(filePath, false);
				CollectionImportState.getInstance().currentTask.listener = this;
			}
			this.updateCancelItem();

		} else if (id == R.id.LinearLayout_import_export_help) {
			// Help opens in an outside viewer through ACTION_VIEW. The help URL gets "fr" appended
			// for French and "en" for every other language.
			if (FileUtils.isNetworkAvailable()) {
				final String locale = FileUtils.getCurrentLocale()
						.getLanguage();
				Uri myUri;
				if (locale.equals("fr")) {
					myUri = Uri.parse(this
							.getString(R.string.urlHelpImportExportLOGICollector)
							+ "fr");
				} else {
					myUri = Uri.parse(this
							.getString(R.string.urlHelpImportExportLOGICollector)
							+ "en");
				}
				this.startActivity(new Intent(Intent.ACTION_VIEW, myUri));
			} else {
				toast = Toast.makeText(this.getApplicationContext(),
						this.getString(R.string.internet_not_available),
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Reset to menu.
	 */
	public void resetToMenu() {
		// Shows the menu again and clears both finished flags, so a later recreation does not
		// redraw a result. The bar, icon and text are left as they are; they stay hidden inside
		// the gone progress panel.
		this.progressLayout.setVisibility(View.GONE);
		this.importLayout.setVisibility(View.VISIBLE);
		this.exportLayout.setVisibility(View.VISIBLE);
		this.helpLayout.setVisibility(View.VISIBLE);
		this.welcomeIcon.setVisibility(View.VISIBLE);

		this.exportFinished = false;
		this.importFinished = false;
	}

	/**
	 * Update export view.
	 *
	 * @param status the status
	 */
	public void updateExportView(final ArchiveManager.ArchiveState status) {
		// ARCHIVING and EXPORTING both show the progress panel. FINISHED shows the result panel,
		// and any other status restores the menu.
		if ((ArchiveManager.ArchiveState.ARCHIVING == status)
				|| (ArchiveManager.ArchiveState.EXPORTING == status)) {
			this.importLayout.setVisibility(View.GONE);
			this.exportLayout.setVisibility(View.GONE);
			this.helpLayout.setVisibility(View.GONE);

			this.progressLayout.setVisibility(View.VISIBLE);
			this.welcomeIcon.setVisibility(View.GONE);

			this.progressBar.setVisibility(View.VISIBLE);
			this.doneIcon.setVisibility(View.GONE);
			this.statusText.setVisibility(View.VISIBLE);
			this.statusText.setText(this.getString(R.string.export_logicollector_in_progress_please_wait));
		} else if (ArchiveManager.ArchiveState.FINISHED == status) {
			this.statusText.setText(this.getApplicationContext().getString(R.string.export_logi_collector_done, new Object[] { Session
					.getUserEmail() }));
			this.doneIcon.setVisibility(View.VISIBLE);
			this.welcomeIcon.setVisibility(View.VISIBLE);
			// Passes the stored exportResult, not a value from the task, so after recreation the
			// panel shows the outcome restored from the instance state.
			this.onExportFinished(this.exportResult);
		} else {
			this.importLayout.setVisibility(View.VISIBLE);
			this.exportLayout.setVisibility(View.VISIBLE);
			this.helpLayout.setVisibility(View.VISIBLE);

			this.progressLayout.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.GONE);
			this.doneIcon.setVisibility(View.GONE);
			this.statusText.setVisibility(View.GONE);
		}
		this.updateCancelItem(); 
	}

	/**
	 * Update import view.
	 *
	 * @param status the status
	 */
	public void updateImportView(final CollectionImportState.ImportState status) {
		// RUNNING is the only in-progress state. FINISHED goes through onImportFinished with the
		// stored importResult, and any other status restores the menu.
		if (CollectionImportState.ImportState.RUNNING == status) {
			this.importLayout.setVisibility(View.GONE);
			this.exportLayout.setVisibility(View.GONE);
			this.helpLayout.setVisibility(View.GONE);

			this.progressLayout.setVisibility(View.VISIBLE);
			this.welcomeIcon.setVisibility(View.GONE);

			this.progressBar.setVisibility(View.VISIBLE);
			this.doneIcon.setVisibility(View.GONE);
			this.statusText.setVisibility(View.VISIBLE);
			this.statusText.setText(this.getString(R.string.import_logicollector_in_progress_please_wait));
		} else if (CollectionImportState.ImportState.FINISHED == status) {
			this.statusText.setText(this.getApplicationContext().getString(R.string.import_logi_collector_done));
			this.doneIcon.setVisibility(View.VISIBLE);
			this.welcomeIcon.setVisibility(View.VISIBLE);
			this.onImportFinished(this.importResult);
		} else {
			this.importLayout.setVisibility(View.VISIBLE);
			this.exportLayout.setVisibility(View.VISIBLE);
			this.helpLayout.setVisibility(View.VISIBLE);

			this.progressLayout.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.GONE);
			this.doneIcon.setVisibility(View.GONE);
			this.statusText.setVisibility(View.GONE);
		}
		this.updateCancelItem(); 
	}

	/**
	 * Can start operation.
	 *
	 * @return true, if successful
	 */
	public boolean canStartOperation() {
		// The checks run in this order: a non-empty user email, an available network, then no
		// move, remove, download, export or import running. The first check that fails shows its
		// own toast and returns false, so at most one toast appears.
		Toast toast = null;
		if (Session.getUserEmail().length() == 0) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.warning_user_email_not_valid),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (!FileUtils.isNetworkAvailable()) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.internet_not_available),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (DownloadTaskManager.getInstance().isRunning()) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.please_wait_until_end_of_move),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (RemoveManager.getInstance().isRunning()) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.please_wait_until_end_of_remove),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (DownloadManager.getInstance().isBusy()) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.please_wait_until_end_of_download),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (ArchiveManager.getInstance().isActive()) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.please_wait_until_end_archive),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (CollectionImportState.getInstance().isBusy() && !CollectionImportState.getInstance().currentTask.restoring) { 
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.please_wait_until_end_import),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		} else if (CollectionImportState.getInstance().isBusy() && CollectionImportState.getInstance().currentTask.restoring) {
			toast = Toast.makeText(this.getApplicationContext(),
					this.getString(R.string.please_wait_until_end_restore),
					Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		return true;
	}

	/**
	 * Update cancel item.
	 */
	public void updateCancelItem() {
		// Before onCreateOptionsMenu has stored the menu, this does nothing.
		if (this.optionsMenu != null) {
			final MenuItem mi = this.optionsMenu.findItem(R.id.menu_cancel_id);
			// The item is hidden first, then shown again if either an export is active or an
			// import is busy.
			mi.setVisible(false);

			if (ArchiveManager.getInstance().isActive()) {
				mi.setVisible(true);
			}
			if (CollectionImportState.getInstance().isBusy()) {
				mi.setVisible(true);
			}
		}
	}
}
