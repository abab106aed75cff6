/*
 * Collects a workbook and an optional pictures zip through the file picker, then drives a two-pass
 * import through the CatalogDownloadManager singleton. The start button runs a check pass.
 * onImportFinished reads the outcome from Session and, after a clean check, either starts the
 * create pass directly or, when Session.replacedCatalog is set, asks whether to replace that
 * catalog or create another one. Each pass first copies the chosen files into the app's files
 * folder under the workbook's base name. importMode remembers the running pass, so the callback
 * knows whether it ended a check or a real import.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import app.catalog.Catalog;
import app.excel.CatalogDownloadManager;
import app.files.FileUtils;
import picker.FilePickerHelper;
import app.dialogs.ActivityResultHandler;
import picker.FileSelectionListener;

/**
 * Imports a personal catalog from an Excel workbook (.xls) that the user picks, with an optional
 * zip of its pictures: the workbook is checked first, then written as a new catalog, or over the
 * catalog of the same name when the user chooses to replace it.
 */
public class CatalogImportExcelActivity extends AppCompatActivity implements FileSelectionListener,
        CatalogDownloadManager.CatalogImportListener, View.OnClickListener {


    public FilePickerHelper fileHandler;
    public ActivityResultLauncher<Intent> pickLauncher;
    public TextView excelText;
    public TextView zipText;
    public TextView resultText;
    public ProgressBar progressBar;
    public File excelFile;
    public File zipFile;
    /**
     * Empty until a pass starts; taken from the running task when the screen re-attaches to one.
     */
    public String importMode = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_import_excel);
        setTitle(R.string.import_catalog_as_excel);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2F);
        }
        excelText = findViewById(R.id.textView_excel_file);
        zipText = findViewById(R.id.textView_zip_file);
        resultText = findViewById(R.id.textView_import_result);
        progressBar = findViewById(R.id.import_excel_progressbar);
        findViewById(R.id.textView_select_excel).setOnClickListener(this);
        findViewById(R.id.textView_select_zip).setOnClickListener(this);
        findViewById(R.id.textView_start_import).setOnClickListener(this);

        fileHandler = new FilePickerHelper(this, this, this);
        pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
        // An import still running reports to this screen
        if (CatalogDownloadManager.getInstance().isBusy()) {
            // Re-attaching also restores the running pass, so onImportFinished can still tell a
            // check from an import.
            CatalogDownloadManager.getInstance().setListener(this);
            importMode = CatalogDownloadManager.getInstance().task.importMode;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.textView_start_import) {
            // Nothing happens without a chosen workbook or while a pass is running.
            if (excelFile == null || CatalogDownloadManager.getInstance().isBusy()) return;
            startImport("CHECK_EXCEL_FILE");
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Both select buttons open the same picker and only the MIME type differs: zip for the
            // pictures button, Excel for the other one.
            intent.setType(id == R.id.textView_select_zip ? "application/zip" : "application/vnd.ms-excel");
            pickLauncher.launch(intent);
        }
    }

    /**
     * The workbook and its pictures are copied beside each other into the app's files folder,
     * under the workbook's name, where the import looks for them.
     */
    @Override
    public void onFileSelected(String realPath, boolean isLocalFile) {
        File picked = new File(realPath);
        // The kind is decided by the extension, ignoring case: "Coins.XLS" sets the workbook and
        // "pics.zip" the pictures; anything else only shows an error and keeps the earlier
        // choices.
        if (realPath.toLowerCase().endsWith(".xls")) {
            excelFile = picked;
            excelText.setText(picked.getName());
        } else if (realPath.toLowerCase().endsWith(".zip")) {
            zipFile = picked;
            zipText.setText(picked.getName());
        } else {
            resultText.setText(R.string.error_import_excel_04);
        }
    }

    /**
     * @param action "CHECK_EXCEL_FILE", then "IMPORT_CREATE" or "IMPORT_UPDATE"
     */
    public void startImport(String action) {
        // requireNonNull throws here when the external files folder is not available.
        String folder = Objects.requireNonNull(getExternalFilesDir("")).getAbsolutePath();
        // Only a trailing .xls is removed, in any case: "Coins.XLS" gives "Coins", so the copies
        // become Coins.xls and Coins.zip in the files folder.
        String name = excelFile.getName().replaceAll("(?i)\\.xls$", "");
        File excel = new File(folder, name + ".xls");
        try {
            // The copy is redone on every pass, including the create or replace pass started from
            // the dialog.
            FileUtils.copyFileToDirectory(excelFile, folder, name + ".xls");
            File zip = new File(folder, name + ".zip");
            if (zipFile != null) FileUtils.copyFileToDirectory(zipFile, folder, name + ".zip");
            // no pictures chosen: a zip left by an earlier import must not be read
            else //noinspection ResultOfMethodCallIgnored
                zip.delete();
        } catch (IOException e) {
            // A failed copy is only logged; the pass still starts with whatever the folder holds.
            e.printStackTrace();
        }
        importMode = action;
        resultText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        // The last argument is false for the check pass and true for both import passes.
        CatalogDownloadManager.getInstance().start(excel, action, name, "", !action.equals("CHECK_EXCEL_FILE"));
        CatalogDownloadManager.getInstance().setListener(this);
    }

    @Override
    public void onImportFinished(boolean success) {
        progressBar.setVisibility(View.GONE);
        // A null error message counts as empty, and any non-empty message is shown as the result
        // even when success is true.
        String message = Session.errorMessage == null ? "" : Session.errorMessage;
        // Errors come first; otherwise a check pass either ends in the replace dialog, which shows
        // the second "#####"-separated field of replacedCatalog, or goes on to the create pass.
        if (!success || message.length() > 0) {
            resultText.setText(message.length() > 0 ? message : getString(R.string.import_catalog_as_excel_failed));
        } else if (!importMode.equals("CHECK_EXCEL_FILE")) {
            // After a real import the catalog list held in Session is reloaded so it includes the
            // imported catalog.
            Session.catalogs = Catalog.listAll();
            resultText.setText(R.string.import_catalog_as_excel_done);
        } else if (Session.replacedCatalog.length() > 0) {
            // A catalog of the same name exists: replace it or create another one
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_import_excel_05, Session.replacedCatalog.split("#####")[1]))
                    .setPositiveButton(R.string.replace_it, (dialog, which) -> startImport("IMPORT_UPDATE"))
                    .setNeutralButton(R.string.create, (dialog, which) -> startImport("IMPORT_CREATE"))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            startImport("IMPORT_CREATE");
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
