/*
 * Lets the user pick a zip archive and hands it to a background PersoPicturesImportTask for the
 * catalog named in the intent. onCreate registers the picker callback, which passes the returned
 * Uri to FilePickerHelper; the helper reports the resolved path through onFileSelected, which
 * creates the task, stores it in ImportManager and starts it. When ImportManager already holds a
 * task in state 2, the screen re-attaches to it and shows progress instead of offering the pick
 * button.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc_collection.R;

import catalog.perso.ImportManager;
import catalog.perso.PersoPicturesImportTask;
import picker.FilePickerHelper;
import picker.FileSelectionListener;

/**
 * Imports the personal pictures of a catalog from a zip that the user picks (the zip that
 * CatalogExportCollectionAndPersoPicturesActivity shares: the catalog's workbook and pictures).
 * The task reports its result and closes this screen.
 */
public class CatalogImportCollectionAndPersoPicturesActivity extends AppCompatActivity
        implements ImportManager.Listener, FileSelectionListener {

    public String catalogReference;
    public String catalogName;
    public FilePickerHelper fileHandler;
    public ActivityResultLauncher<Intent> pickLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_import_collection_and_perso_pictures);
        setTitle(R.string.import_perso_pictures);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2F);
        }
        catalogReference = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE");
        catalogName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
        fileHandler = new FilePickerHelper(this, this, this);
        // Registered in onCreate, before the activity starts, as the Activity Result API requires;
        // only RESULT_OK with data reaches the helper, so a cancelled picker does nothing.
        pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK) {
                fileHandler.handleUri(result.getData().getData(), Build.VERSION.SDK_INT);
            }
        });
        PersoPicturesImportTask task = ImportManager.getInstance().importTask;
        // A task found in state 2 becomes this screen's listener; the pick button then gets no
        // click handler and is hidden by showProgress.
        if (task != null && task.state == 2) {
            task.listener = this;
            showProgress();
        } else {
            findViewById(R.id.textView_select_archive).setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                pickLauncher.launch(intent);
            });
        }
    }

    public void showProgress() {
        findViewById(R.id.textView_select_archive).setVisibility(View.GONE);
        findViewById(R.id.import_progressbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onFileSelected(String realPath, boolean isLocalFile) {
        showProgress();
        PersoPicturesImportTask task = new PersoPicturesImportTask(catalogReference, catalogName, realPath);
        task.listener = this;
        // Stored in the ImportManager singleton so that a re-created screen can find it in
        // onCreate.
        ImportManager.getInstance().importTask = task;
        task.execute();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
