/*
 * Runs a catalog export in the background, shows its outcome, and then lets the user share the
 * produced files or upload them. onCreate reads the catalog details from the intent and derives
 * the pictures-zip path from the workbook path. It then either re-attaches to an export or upload
 * already in progress or starts a fresh export. CatalogPublishState calls back onExportFinished,
 * which swaps the progress views for the result panel; the publish button starts an UploadTask
 * whose onUploadFinished does the same swap. Both singletons outlive the activity, so a re-created
 * screen takes over their callbacks instead of starting the work twice.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.calmenia.mbc_collection.R;

import java.io.File;

import app.catalog.export.CatalogPublishState;
import app.files.FileUtils;
import app.upload.UploadManager;
import app.upload.UploadTask;

/**
 * Exports a personal catalog to an Excel workbook (and a zip of its pictures), then shares the
 * files or publishes them on the catalog server, where other users can download the catalog.
 */
public class CatalogExportExcelActivity extends AppCompatActivity implements CatalogPublishState.ExportListener,
        UploadManager.UploadListener, View.OnClickListener {


    public ProgressBar progressBar;
    public TextView progressText;
    public LinearLayout mainLayout;
    public TextView resultText;
    /**
     * Must be present in the intent, since onCreate derives the zip path from it.
     */
    public String excelPath;
    public String zipPath;
    public String catalogReference;
    public String catalogName;
    public String iconFilename;
    /**
     * This and nbPictures stay the strings received in the intent and are handed unchanged to the
     * UploadTask.
     */
    public String nbObjects;
    public String nbPictures;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_export_excel);
        setTitle(R.string.export_catalog_as_excel);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2F);
        }
        progressBar = findViewById(R.id.excel_export_progressbar);
        progressText = findViewById(R.id.textView_export_in_progress);
        mainLayout = findViewById(R.id.LinearLayout_main);
        resultText = findViewById(R.id.textView_export_filename);
        findViewById(R.id.textView_share_catalog_export_excel_file).setOnClickListener(this);
        findViewById(R.id.textView_publish_excel_file).setOnClickListener(this);

        Intent intent = getIntent();
        excelPath = intent.getStringExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE");
        catalogReference = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF");
        catalogName = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
        iconFilename = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME");
        nbObjects = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_OBJECT");
        nbPictures = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_PICTURE");
        // The exporter writes the pictures zip into the app's files folder under the workbook's name
        zipPath = new File(getExternalFilesDir(""), new File(excelPath).getName().replace(".xls", ".zip")).getAbsolutePath();

        // An export still running, for example after the screen was re-created, only gets this
        // screen as its new listener, so it is not started a second time.
        if (CatalogPublishState.getInstance().isBusy()) {
            CatalogPublishState.getInstance().setListener(this);
        } else if (UploadManager.getInstance().isBusy()) {
            // An upload in progress likewise has its callback redirected here and the progress
            // text switches to the publishing message; the export is not rerun.
            UploadManager.getInstance().currentTask.listener = this;
            progressText.setText(R.string.publish_in_progress);
        } else {
            //noinspection ResultOfMethodCallIgnored
            new File(zipPath).delete();
            // The export starts only after any old zip of this name has been deleted, so an
            // earlier run's pictures cannot be shared or published with the new workbook; the
            // listener is attached once the export is running.
            CatalogPublishState.getInstance().start(catalogReference, new File(excelPath));
            CatalogPublishState.getInstance().setListener(this);
        }
    }

    @Override
    public void onExportFinished(boolean success) {
        // Whatever the outcome, the progress views give way to the result panel.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        if (success) {
            resultText.setText(getString(R.string.export_collection_excel_success, excelPath));
        } else {
            resultText.setText(R.string.export_collection_excel_failed);
            // On failure both action buttons are hidden, so neither share nor publish can run
            // against a workbook that was not produced.
            findViewById(R.id.textView_share_catalog_export_excel_file).setVisibility(View.GONE);
            findViewById(R.id.textView_publish_excel_file).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click other than the share button comes from the publish button, the only other view
        // given this listener.
        if (v.getId() == R.id.textView_share_catalog_export_excel_file) {
            ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
            builder.setType("application/vnd.ms-excel");
            for (String path : new String[] {excelPath, zipPath}) {
                // Each file is added only if it exists: with no pictures zip, for example, only
                // the .xls is shared.
                if (new File(path).exists()) {
                    // The authority is the package name plus ".provider"; FileProvider needs this
                    // to match a provider declared for the app, or getUriForFile throws.
                    builder.addStream(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path)));
                }
            }
            builder.setSubject(catalogName);
            Intent share = builder.getIntent();
            // Without the read grant the receiving app could not open the content URIs.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } else if (Session.getUserEmail().length() == 0) {
            // Publishing needs a user e-mail; an empty one stops here with a warning.
            Toast.makeText(this, R.string.warning_user_email_not_valid, Toast.LENGTH_LONG).show();
        } else if (!FileUtils.isNetworkAvailable()) {
            Toast.makeText(this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
        } else if (!UploadManager.getInstance().isBusy()) {
            // The workbook and its pictures go to the server's catalog folder, then the catalog is listed
            mainLayout.setVisibility(View.GONE);
            // Reached only when no upload is running, so a click during one is ignored; the result
            // panel stays hidden until onUploadFinished restores it.
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(R.string.publish_in_progress);
            UploadTask task = new UploadTask(getString(R.string.url_uploads) + "?rep=catalog", excelPath, zipPath,
                    iconFilename, catalogName, nbObjects, nbPictures);
            task.listener = this;
            // Keeping the task in the UploadManager singleton is what lets a re-created screen
            // find it and take over its listener in onCreate.
            UploadManager.getInstance().currentTask = task;
            task.execute();
        }
    }

    @Override
    public void onUploadFinished(boolean success) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        resultText.setText(success ? getString(R.string.catalog_published, catalogName) : getString(R.string.catalog_not_published));
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
