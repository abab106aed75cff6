/*
 * Runs an export of all catalogs to the file whose path comes in the launching Intent, shows
 * progress until the result arrives, then offers to open or share that file. The export task is
 * kept in the ExportHolder singleton, so a recreated activity finds it. onCreate starts a task
 * only when none is running; otherwise onCreate and onResume attach this activity as the task's
 * listener. showExportResult records the outcome in exportFinished and finalResult, which
 * onSaveInstanceState stores and onCreate reads back, so a recreated screen redraws the result
 * instead of exporting again.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import app.files.FileUtils;

import app.catalog.Catalog;

import app.excel2.ExcelExportTask;
import app.excel2.ExportHolder;

import androidx.core.app.ShareCompat;

public class ExcelExportActivity extends AppCompatActivity implements View.OnClickListener, ExportHolder.ExportListener
{
	// ------------------------------------------------
	public ProgressBar progressBar;
	public LinearLayout mainLayout;

	public TextView exportInProgressView;
	public TextView exportFileNameView;
	public TextView openFileView;
	public TextView shareFileView;

	// ------------------------------------------------

	public String excelFilePath;

	/**
	 * Becomes true once showExportResult has run; it is saved and restored across recreation so
	 * that a finished export is not repeated.
	 */
	public boolean exportFinished;

	/**
	 * The outcome passed to showExportResult; it only matters when exportFinished is true.
	 */
	public boolean finalResult;
	// ------------------------------------------------

	public ExcelExportActivity()
	{
	}

	// ------------------------------------------------

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_excel_export);

		progressBar		= findViewById(R.id.excel_export_progressbar);
		mainLayout		= findViewById(R.id.LinearLayout_main);
		exportInProgressView	= findViewById(R.id.textView_export_in_progress);
		exportFileNameView		= findViewById(R.id.textView_export_filename);
		openFileView	= findViewById(R.id.textView_open_excel_file);
		shareFileView	= findViewById(R.id.textView_share_catalog_export_excel_file);

		setTitle(R.string.export_excel);

		// -- some button for more functionality...
		openFileView.setOnClickListener(this);
		shareFileView.setOnClickListener(this);

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);

			ab.setElevation(2.0F);
		}

		excelFilePath = getIntent().getStringExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE");

		exportFinished = false;

		// Only a recreated activity has saved state, and the keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			exportFinished = savedInstanceState.getBoolean("isExcelExportFinished");
			finalResult = savedInstanceState.getBoolean("bFinalResult");
		}

		// -- 1) if dedicated service is not running, we start it
		// -- (a state of 1 or 3 means the task is not running)
		boolean startTask = false;
		if (ExportHolder.getInstance().task != null)
		{
			if (ExportHolder.getInstance().task.status != 3 && ExportHolder.getInstance().task.status != 1)
			{
				startTask = false;
			}
			else
			{
				startTask = true;
			}
		}
		else
		{
			startTask = true;
		}

		// Three outcomes: with no running task and no finished result, a new export starts; with
		// no running task but a restored finished result, that result is redrawn; a running task
		// gets this activity attached.
		if (startTask)
        {
			if (!exportFinished)
            {
				// we feed the Export util
				Session.catalogs = Catalog.listAll();

				// 2) Launch the export
				File zeFichier = new File(excelFilePath);

				if (ExportHolder.getInstance().task == null
						|| ExportHolder.getInstance().task.status == 3
						|| ExportHolder.getInstance().task.status == 1)
				{
					ExportHolder.getInstance().task = new ExcelExportTask(zeFichier);
					ExportHolder.getInstance().task.execute();
				}
			}
			else
			{
				// the export is finished, we call again showExportResult
				showExportResult(finalResult);
			}
		}
		else
		{
			// -- 2) the task is running: we link current activity to it
			ExportHolder.getInstance().task.listener = this;
		}
	}

	// ------------------------------------------------


	public final void showExportResult(boolean success)
	{
		// Storing the result and flag first lets onSaveInstanceState keep them if the activity is
		// recreated later.
		finalResult = success;
		exportFinished = true;

		// --- show GUI work to do
		progressBar.setVisibility(View.GONE);
		exportInProgressView.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);

		// On failure the open and share texts are hidden, leaving only the failure message.
		if (success)
		{
			exportFileNameView
					.setText(getString(R.string.export_collection_excel_success, excelFilePath));
		}
		else
		{
			exportFileNameView
					.setText(getString(R.string.export_collection_excel_failed));

			openFileView.setVisibility(View.GONE);
			shareFileView.setVisibility(View.GONE);
		}
	}

	// ------------------------------------------------

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating anything, so no menu items appear.
		return true;
	}

	// ------------------------------------------------

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.textView_open_excel_file :
				// -- we open the file on device itself
				try
				{
					// The file is exposed through the FileProvider authority "<package>.provider",
					// and the read grant lets the viewing app open that content URI.
					Intent excelIntent = new Intent(Intent.ACTION_VIEW);

					excelIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					Uri fileURI = FileProvider.getUriForFile(
							this, getPackageName() + ".provider",
							new File(excelFilePath));

					excelIntent.setData(fileURI);
					startActivity(excelIntent);

				}
				// getUriForFile refuses a path outside the provider's roots
				catch (android.content.ActivityNotFoundException | IllegalArgumentException e)
				{
					String message = getString(R.string.export_open_failed);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}

				break;
			case R.id.textView_share_catalog_export_excel_file :

				ShareExcelFile(v);
				break;
			default :
				break;
		}
	}

	public void ShareExcelFile(View v)
	{
		ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);

		builder.setType("image/*");

		// if the file can't be shared directly, it is copied to the external directory and shared from there..
		File zeFichierExport;
        zeFichierExport = new File(excelFilePath);

        try
        {
            // When the file does not exist no stream is attached, yet the chooser below still
            // opens.
            if (zeFichierExport.exists())
                builder.addStream(
                        FileProvider.getUriForFile(
                                getApplicationContext(),
                                getPackageName()+".provider",
                                zeFichierExport
                        )
                );
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            // The fallback keeps the original file name inside the app's external "to_remove"
            // directory, the same directory and name passed to copyFileToDirectory, so the shared
            // URI points at the copy.
            zeFichierExport=new File(getApplicationContext().getExternalFilesDir("to_remove"), zeFichierExport.getName());
            try {
                FileUtils.copyFileToDirectory(
                        new File(excelFilePath),
                        Objects.requireNonNull(getApplicationContext().getExternalFilesDir("to_remove")).getAbsolutePath(),
                        new File(excelFilePath).getName()
                );
                builder.addStream(
                        FileProvider.getUriForFile(
                                getApplicationContext(),
                                getPackageName()+".provider",
                                zeFichierExport
                        )
                );
            }
            catch (IOException ioE)
            {
                // If the copy fails, only the stack trace is printed, and the share goes ahead
                // without an attachment.
                ioE.printStackTrace();
            }

        }

		Intent excelExportIntent = builder.getIntent();
		excelExportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The read grant on the share intent lets the chosen app open the attached content URI.
		startActivity(Intent.createChooser(excelExportIntent, "Choose Application"));
	}

	// ------------------------------------------------

	@Override
	public final void onResume()
	{
		// -- 3) register activity to task (none after a restart of the process)
		if (ExportHolder.getInstance().task != null)
			ExportHolder.getInstance().task.listener = this;

		super.onResume();
	}

	// ------------------------------------------------

	// -- save export state before rotate...
	@Override
	public final void onSaveInstanceState(
			Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// These are the same keys onCreate reads back after a rotation or other recreation.
		savedState.putBoolean("isExcelExportFinished", exportFinished);
		savedState.putBoolean("bFinalResult", finalResult);
	}

	// ------------------------------------------------


	// -- navigate up: close the screen
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	// ------------------------------------------------
}
