/*
 * Runs the settings screen: it shows which drawer entries are visible and lets the user toggle
 * them, switch the list between one and two pictures, and pick a picture folder among the
 * registered storage paths. onCreate binds the views and routes every row and checkbox to the
 * single onClick handler. onResume reloads all displayed state from the static Session fields and
 * hides rows according to string-resource flags. onClick writes each change back through Session.
 * While a folder transfer is running, the screen takes the transfer's listener slot, so the move
 * callbacks can refresh the folder label.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.files.StorageSizeCalculator;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.dialogs.PictureFolderChooserListener;
import app.dialogs.DismissClickListener;
import app.dialogs.ChoiceClickListener;

import app.download.DownloadManager;
import move.DownloadTaskManager;
import app.excel.CatalogDownloadManager;
import app.files.SdCardRegistry;
import app.importer.CollectionImportState;
import remove.RemoveManager;

import java.text.DecimalFormat;

/**
 * Acts as its own click listener and as the move listener, so one onClick dispatches on view id
 * and the three move callbacks receive transfer events.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, DownloadTaskManager.MoveListener {

	// ### Fields

	public LinearLayout changeFolderLayout;
	public LinearLayout downloadLayout;
	public LinearLayout synthesisLayout;
	public LinearLayout importExportLayout;
	public LinearLayout restoreLayout;
	public LinearLayout exportExcelLayout;
	public LinearLayout importCatalogExcelLayout;

	/**
	 * Checkboxes mirror the Session drawer flags; onResume sets them and onClick reads them back.
	 */
	public CheckBox helpCheckBox;
	public CheckBox downloadCheckBox;
	public CheckBox synthesisCheckBox;
	public CheckBox importExportCheckBox;
	public CheckBox restoreCheckBox;
	public CheckBox exportExcelCheckBox;
	public CheckBox importCatalogExcelCheckBox;

	/**
	 * Shows Session.currentPictureFolder; it is refreshed in onResume and again when a folder move
	 * finishes.
	 */
	public TextView pictureFolderText;
	public TextView displayOptionText;
	public TextView expertMenuText;

	// ### Constants


	// ### Methods

	@Override
	public final void onCreate(Bundle aSavedInstanceState) {

		super.onCreate(aSavedInstanceState);

		setContentView(R.layout.activity_settings);
		setTitle(R.string.action_settings);

		ActionBar lActionBarCompat = getSupportActionBar();
		if (lActionBarCompat != null) {
			lActionBarCompat.setDisplayHomeAsUpEnabled(true);
			lActionBarCompat.setElevation(2.0F);
		}

		pictureFolderText = findViewById(R.id.value_picture_folder);
		displayOptionText = findViewById(R.id.tv_option_display);
		expertMenuText = findViewById(R.id.textView_menu_settings_expert);

		synthesisLayout = findViewById(R.id.linearlayout_synthesis);
		exportExcelLayout = findViewById(R.id.linearlayout_exportCollectionExcel);
		importCatalogExcelLayout = findViewById(R.id.linearlayout_import_catalog_as_excel);
		changeFolderLayout = findViewById(R.id.linearlayout_changePictureFolder);
		LinearLayout helpLayout = findViewById(R.id.linearlayout_help);
		downloadLayout = findViewById(R.id.linearlayout_download);
		importExportLayout = findViewById(R.id.linearlayout_importExportCollection);
		restoreLayout = findViewById(R.id.linearlayout_restoreCollection);
		LinearLayout twoPictureInListLayout = findViewById(R.id.linearlayout_option_display);

		helpCheckBox = findViewById(R.id.checkbox_help);
		downloadCheckBox = findViewById(R.id.checkbox_download);
		synthesisCheckBox = findViewById(R.id.checkbox_synthesis);
		importExportCheckBox = findViewById(R.id.checkbox_import_exort_collection);
		restoreCheckBox = findViewById(R.id.checkbox_restore_collection);
		exportExcelCheckBox = findViewById(R.id.checkbox_export_collection_excel);
		importCatalogExcelCheckBox = findViewById(R.id.checkbox_import_catalog_as_excel);

		// A row and its checkbox share this listener, and onClick treats either id as the same
		// toggle.
		synthesisLayout.setOnClickListener(this);
		exportExcelLayout.setOnClickListener(this);
		importCatalogExcelLayout.setOnClickListener(this);

		changeFolderLayout.setOnClickListener(this);
		importExportLayout.setOnClickListener(this);
		restoreLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
		helpCheckBox.setOnClickListener(this);
		downloadCheckBox.setOnClickListener(this);
		synthesisCheckBox.setOnClickListener(this);
		importExportCheckBox.setOnClickListener(this);
		restoreCheckBox.setOnClickListener(this);
		exportExcelCheckBox.setOnClickListener(this);
		importCatalogExcelCheckBox.setOnClickListener(this);
		importCatalogExcelCheckBox.setOnClickListener(this);
		twoPictureInListLayout.setOnClickListener(this);
	}

	@Override
	public final void onResume() {

		super.onResume();

		// State is read from Session on every resume, so changes made on other screens appear when
		// the user returns here.
		pictureFolderText.setText(Session.currentPictureFolder);
		helpCheckBox.setChecked(Session.drawerHelpVisible);
		downloadCheckBox.setChecked(Session.drawerDownloadVisible);
		synthesisCheckBox.setChecked(Session.drawerSynthesisVisible);
		importExportCheckBox.setChecked(Session.drawerImportExportVisible);
		restoreCheckBox.setChecked(Session.drawerManageCollectionVisible);
		exportExcelCheckBox.setChecked(Session.drawerExportExcelVisible);
		importCatalogExcelCheckBox.setChecked(Session.drawerImportExcelVisible);

		// Registers this screen for move callbacks only while a transfer is running, so
		// onMoveFinished can refresh the displayed folder.
		if (DownloadTaskManager.getInstance().isRunning()) {
			DownloadTaskManager.getInstance().task.listener = this;
		}

		if (Session.displayTwoPictures) {
			displayOptionText.setText(getString(R.string.display_two_pictures_in_list));
		} else {
			displayOptionText.setText(getString(R.string.display_one_picture_in_list));
		}

		pictureFolderText.setText(Session.currentPictureFolder);

		// Most rows are hidden only when their flag is exactly "no", but the catalog Excel import
		// row is hidden unless its flag is exactly "yes". For example, a value of "maybe" hides
		// the catalog import row but keeps the download row.
		if (getString(R.string.has_import_logi_collector).equals("no")) {
			importExportLayout.setVisibility(View.GONE);
		}
		if (!getString(R.string.has_import_catalog_as_excel).equals("yes")) {
			importCatalogExcelLayout.setVisibility(View.GONE);
		}
		if (getString(R.string.has_manage_collection).equals("no")) {
			restoreLayout.setVisibility(View.GONE);
		}

		if (getString(R.string.has_download_catalog).equals("no")) {
			downloadLayout.setVisibility(View.GONE);
		}
		if (getString(R.string.has_export_collection_as_excel).equals("no")) {
			exportExcelLayout.setVisibility(View.GONE);
		}
		if (getString(R.string.has_synthesis).equals("no")) {
			synthesisLayout.setVisibility(View.GONE);
		}
		// Because && binds tighter than ||, the row is hidden when a non-empty import exists, or
		// when fewer than three storage paths are registered. For example, count 2 with an empty
		// import hides it. Setting VISIBLE explicitly in the else branch restores the row on a
		// later resume once neither condition holds.
		if (Session.importedCollection != null && Session.importedCollection.size() != 0
				|| SdCardRegistry.count < 3) {
			// Si Précédente Importation pas de changement de répertoire
			changeFolderLayout.setVisibility(View.GONE);
			expertMenuText.setVisibility(View.GONE);
		} else {
			changeFolderLayout.setVisibility(View.VISIBLE);
			expertMenuText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onDestroy() {
		// The transfer that onResume attached calls back no more into this screen once it is gone.
		if (DownloadTaskManager.getInstance().isRunning() && DownloadTaskManager.getInstance().task.listener == this) {
			DownloadTaskManager.getInstance().task.listener = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// Tapping the checkbox itself has already flipped its state through the widget, so each
		// branch flips it by hand only for a row tap, then stores the resulting checked value.
		int lItemId = v.getId();

		if (lItemId == R.id.checkbox_help || lItemId == R.id.linearlayout_help) {

			if (lItemId == R.id.linearlayout_help) {
				helpCheckBox.setChecked(!helpCheckBox.isChecked());
			}

			Session.setDrawerHelpVisible(helpCheckBox.isChecked());

		} else if (lItemId == R.id.checkbox_download || lItemId == R.id.linearlayout_download) {

			if (lItemId == R.id.linearlayout_download) {
				downloadCheckBox.setChecked(!downloadCheckBox.isChecked());
			}

			Session.setDrawerDownloadVisible(downloadCheckBox.isChecked());

		} else if (lItemId == R.id.checkbox_synthesis || lItemId == R.id.linearlayout_synthesis) {

			if (lItemId == R.id.linearlayout_synthesis) {
				synthesisCheckBox.setChecked(!synthesisCheckBox.isChecked());
			}

			Session.setDrawerSynthesisVisible(synthesisCheckBox.isChecked());
		} else if (lItemId == R.id.checkbox_import_exort_collection ||
				lItemId == R.id.linearlayout_importExportCollection) {

			if (lItemId == R.id.linearlayout_importExportCollection) {
				importExportCheckBox.setChecked(!importExportCheckBox.isChecked());
			}

			Session.setDrawerImportExportVisible(importExportCheckBox.isChecked());
		} else if (lItemId == R.id.checkbox_restore_collection ||
				lItemId == R.id.linearlayout_restoreCollection) {

			if (lItemId == R.id.linearlayout_restoreCollection) {
				restoreCheckBox.setChecked(!restoreCheckBox.isChecked());
			}

			Session.setDrawerManageCollectionVisible(restoreCheckBox.isChecked());
		} else if (lItemId == R.id.checkbox_import_catalog_as_excel ||
				lItemId == R.id.linearlayout_import_catalog_as_excel) {

			if (lItemId == R.id.linearlayout_import_catalog_as_excel) {
				importCatalogExcelCheckBox.setChecked (!importCatalogExcelCheckBox.isChecked());
			}
			Session.setDrawerImportExcelVisible(importCatalogExcelCheckBox.isChecked());
		} else if (lItemId == R.id.checkbox_export_collection_excel ||
				lItemId == R.id.linearlayout_exportCollectionExcel) {

			if (lItemId == R.id.linearlayout_exportCollectionExcel) {
				exportExcelCheckBox.setChecked (!exportExcelCheckBox.isChecked());
			}
			Session.setDrawerExportExcelVisible(exportExcelCheckBox.isChecked());
		} else if (lItemId == R.id.linearlayout_changePictureFolder) {

			// Folder changes are refused while a removal, download, catalog download or import is
			// busy. The checks run in this order, so only the first busy condition's message is
			// shown.
			if (RemoveManager.getInstance().isRunning()) {
				Toast.makeText (this, getString (R.string.please_wait_until_end_of_remove),
						Toast.LENGTH_LONG).show();
			} else if (DownloadManager.getInstance().isBusy() || CatalogDownloadManager.getInstance().isBusy()) {
				Toast.makeText(this, getString(R.string.please_wait_until_end_of_download),
						Toast.LENGTH_LONG).show();
			} else if (CollectionImportState.getInstance().isBusy()) {
				Toast.makeText(this, getString(R.string.please_wait_until_end_of_import),
						Toast.LENGTH_LONG).show();
			} else if (DownloadTaskManager.getInstance().isRunning()) {
				// A transfer that is already running opens the move screen to show its progress
				// instead of offering a new choice, with "empty" passed as both folder extras.
				Intent intent = new Intent(this, FolderMoveActivity.class);
				intent.putExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER", "empty");
				intent.putExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER", "empty");
				startActivity(intent);
			} else {

				// Index 0 of SdCardRegistry.paths is never offered, so at least two other entries
				// must exist. With count 3, the dialog lists paths[1] and paths[2].
				if(SdCardRegistry.count > 2) {

					android.app.AlertDialog.Builder lBuilder = new android.app.AlertDialog.Builder(this);
					lBuilder.setIcon(R.drawable.ic_sdcard_black);
					lBuilder.setTitle(getString(R.string.settings_select_picture_folder));

					String[] lPaths = new String[SdCardRegistry.count - 1];
					String[] lLabels = new String[SdCardRegistry.count - 1];

					System.arraycopy(SdCardRegistry.paths, 1, lPaths, 0, (SdCardRegistry.count - 1));

					// Preselects the entry equal to the current folder. -1 leaves no item checked,
					// and if two entries match, the later one wins.
					int lTmpSelectedIndex = -1;
					for (int i = 0; i < lPaths.length; i++) {
						if (lPaths[i].equals(Session.currentPictureFolder)) {
							lTmpSelectedIndex = i;
						}
						// Labels combine the StorageSizeCalculator figure, formatted with at most
						// two decimals (3.14159 becomes "3.14" and 2.0 becomes "2"), with the unit
						// string and the path.
						double lMemorySpace = StorageSizeCalculator.calculate(lPaths[i]);
						lLabels[i] = "(" + new DecimalFormat("#.##").format(lMemorySpace) + " "
								+ getString(R.string.memory_space_unit) + ") - " + lPaths[i];
					}

					lBuilder.setSingleChoiceItems(lLabels, lTmpSelectedIndex,
							new ChoiceClickListener(1));
					// The chooser receives the same lPaths array used to build the labels, so a
					// dialog index maps directly to an lPaths index.
					lBuilder.setPositiveButton(getString(R.string.ok),
							new PictureFolderChooserListener(this, lPaths));
					lBuilder.setNegativeButton(getString(R.string.cancel),
							new DismissClickListener(2));

					AlertDialog lDialog = lBuilder.create();
					lDialog.show();
				} else {
					Toast.makeText(this, R.string.only_one_sdcard,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (lItemId == R.id.linearlayout_option_display) {
			// Flips the flag, persists it under "_bDisplayTwoPictures" in the package-named
			// private preferences with apply(), which writes asynchronously, and then updates the
			// label the same way onResume does.
			Session.displayTwoPictures = !Session.displayTwoPictures;

			SharedPreferences.Editor editor = Session.appContext.getSharedPreferences(
					Session.appContext.getPackageName(), MODE_PRIVATE).edit();
			editor.putBoolean("_bDisplayTwoPictures", Session.displayTwoPictures);
			editor.apply();

			if (Session.displayTwoPictures) {
				displayOptionText.setText (getString (R.string.display_two_pictures_in_list));
			} else {
				displayOptionText.setText (getString (R.string.display_one_picture_in_list));
			}
		}
	}

	@Override
	public final void onMoveStateChanged() {
		// Ne fait rien
	}

	@Override
	public final void onMoveUpdate() {

	}

	@Override
	public final void onMoveFinished(boolean aTooSmallSdCardInfoDisplayed) {
		// The argument is ignored; only the folder label is refreshed from Session after the move.
		pictureFolderText.setText(Session.currentPictureFolder);
	}

	/**
	 * Définit le comportement du bouton en haut à gauche
	 */
	@Override
	public final boolean onSupportNavigateUp() {
		// Closes this activity and returns to the one below it on the back stack; returning true
		// marks the up navigation as handled.
		finish();
		return true;
	}
}
