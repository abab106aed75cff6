/*
 * Runs a PDF export and then opens the file it produced. onCreate does one of three things: it
 * joins an export already held by the PdfExportManager singleton, it redraws an outcome kept
 * across recreation, or it starts a new PdfExportTask for the file path and catalog reference
 * passed as intent extras. The activity makes itself the task's listener in onCreate while an
 * export runs, and in onResume for any existing task, so callbacks reach the live instance.
 * showResult records the outcome in isFinished and finalResult, which onSaveInstanceState stores
 * and onCreate reads back.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import export.PdfExportManager;
import export.PdfExportTask;

import java.io.File;

public class PdfExportActivity extends AppCompatActivity implements PdfExportManager.Listener {

    public LinearLayout mainLayout;
    public ProgressBar progressBar;
    public TextView progressText;
	public TextView fileNameText;
	/**
	 * Path of the PDF, taken from the intent extra; showResult builds the file to open from it.
	 */
	public String pdfFile;
	/**
	 * Set by showResult. When it is restored as true, onCreate redraws the outcome instead of
	 * exporting again.
	 */
	public boolean isFinished;
	public boolean finalResult;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_export);

		progressBar = findViewById(R.id.pdf_export_progressbar);
		mainLayout = findViewById(R.id.LinearLayout_main);
		progressText = findViewById(R.id.textView_export_in_progress);
		fileNameText = findViewById(R.id.textView_export_filename);

		setTitle(R.string.export_pdf);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2.0f);
		}

		Intent intent = getIntent();
		pdfFile = intent.getStringExtra("com.calmenia.mbc.PDF_EXPORT_FILE");
		String catalogReference = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF");
		isFinished = false;
		// A recreated activity, such as after a rotation, restores the outcome, so a finished
		// export is neither rerun nor its result lost.
		if (savedInstanceState != null) {
			isFinished = savedInstanceState.getBoolean("isPdfExportFinished");
			finalResult = savedInstanceState.getBoolean("bFinalResult");
		}

		boolean bIsRunning = false;
		// The task is held by the manager singleton rather than by this activity, so it outlives
		// the activity being recreated.
		PdfExportTask myTask = PdfExportManager.getInstance().task;
		if (myTask != null) {
			// status 1 and 3: no export in progress
			bIsRunning = !(
				myTask.status == 3 ||
				myTask.status == 1
				);
		}

		if (bIsRunning) {
			// Reattach to the running task so its progress and result reach this instance rather
			// than a destroyed one.
			PdfExportManager.getInstance().task.listener = this;
		} else if (isFinished) {
			showResult(finalResult);
		} else {
			// Refreshes Session's catalog list before the task starts.
			Session.catalogs = Catalog.listAll();
			PdfExportManager manager = PdfExportManager.getInstance();
			File file = new File(pdfFile);
			PdfExportTask currentTask = manager.task;
			if (currentTask != null && currentTask.status != 3 && currentTask.status != 1) {
				return;
			}
			(manager.task = new PdfExportTask(file, catalogReference)).execute();
		}
	}

	@Override
	public final void onResume() {
		// The listener is set on any task, including one whose export has already ended.
		if (PdfExportManager.getInstance().task != null) {
			PdfExportManager.getInstance().task.listener = this;
		}
		super.onResume();
	}
	
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	public final void showResult(boolean success) {
		finalResult = success;
		isFinished = true;
		if (success) {
			File file = new File(pdfFile);
			try {
				// Content URI from the FileProvider whose authority is the package name plus
				// ".provider". The read grant added below lets the viewer app open it.
				Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(uri, "application/pdf");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(i);
				// The activity closes only after a viewer has started.
				finish();
			} catch (ActivityNotFoundException anfe) {
				// No installed app can show a PDF, so the saved file's path is shown in place of
				// the progress views.
				Toast.makeText(this.getApplicationContext(), 
						getString(R.string.export_open_failed),
						Toast.LENGTH_LONG).show();
				mainLayout.setVisibility(LinearLayout.VISIBLE);
				progressBar.setVisibility(ProgressBar.GONE);
				progressText.setVisibility(TextView.GONE);
				fileNameText.setText(getString(R.string.export_pdf_success, pdfFile));
			}
		} else {
			mainLayout.setVisibility(LinearLayout.VISIBLE);
			progressBar.setVisibility(ProgressBar.GONE);
			progressText.setVisibility(TextView.GONE);
			fileNameText.setText(getString(R.string.export_pdf_failed));
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones onCreate reads back.
		outState.putBoolean("isPdfExportFinished", isFinished);
		outState.putBoolean("bFinalResult", finalResult);
	}
}
