/*
 * Starts a share of the collection and lists what other users offer. A tap on the share area
 * starts an ArchiveManager export, and only its finish changes the status text. On creation the
 * screen reattaches to an active export and starts, or reattaches to, the ImportManager's
 * ImportTask, whose result fills the expandable list from Session.catalogNodes. Both tasks live in
 * singletons, so this screen only registers itself as their listener.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc_collection.R;

import app.catalog.ui.SharedObjectsAdapter;
import app.export.ArchiveManager;
import sharing.ImportManager;
import sharing.ImportTask;

/**
 * Shares the collection (uploads it, then asks the server to publish it to the other users) and
 * lists what the other users who shared theirs want to buy, sell or exchange.
 */
public class ShareCollectionActivity extends AppCompatActivity implements View.OnClickListener,
        ArchiveManager.ExportListener, ImportManager.ResultListener {

    public TextView statusText;
    public ExpandableListView sharedObjectsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_collection);
        setTitle(R.string.menu_share_collection);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        statusText = findViewById(R.id.textView_share_status);
        sharedObjectsList = findViewById(R.id.expandableListView_shared_objects);
        findViewById(R.id.LinearLayout_share).setOnClickListener(this);
        // An export started before the screen was recreated gets this instance as its listener, so
        // its finish still updates statusText.
        if (ArchiveManager.getInstance().isActive()) {
            ArchiveManager.getInstance().task.listener = this;
        }
        loadSharedObjects();
    }

    /**
     * Asks the server for the objects the other users share, unless a request is running.
     */
    public void loadSharedObjects() {
        ImportManager manager = ImportManager.getInstance();
        // The task is replaced only when there is none or it is in state 3, so an earlier import
        // that finished or failed is run again each time the screen opens.
        if (manager.task == null || manager.task.state == 3) {
            manager.task = new ImportTask();
            manager.task.execute();
        }
        // This is set in both branches so that a reused import reports to this screen instance.
        manager.task.listener = this;
    }

    @Override
    public void onClick(View v) {
        // Sharing needs the user's email, so an empty one shows a warning and starts nothing. A
        // tap while an export is active does nothing at all.
        if (Session.getUserEmail().isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.warning_user_email_not_valid, Toast.LENGTH_LONG).show();
        } else if (!ArchiveManager.getInstance().isActive()) {
            ArchiveManager.getInstance().start(false, true);
            // The listener is set only after start, because the task it is set on is read from the
            // manager at that point.
            ArchiveManager.getInstance().task.listener = this;
            statusText.setText(R.string.share_in_progress_please_wait);
        }
    }

    /**
     * Export state and progress are not shown on this screen; only onExportFinished updates the
     * text.
     */
    @Override
    public void onExportStateChanged() {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onExportFinished(boolean success) {
        statusText.setText(success ? R.string.share_done : R.string.share_not_done);
    }

    /**
     * Called by sharing.ImportTask once Session.catalogNodes holds the other users' objects.
     */
    public void showImportResult(boolean success) {
        // On failure the list keeps whatever adapter it already had, and only the status text
        // changes.
        if (success) {
            sharedObjectsList.setAdapter(new SharedObjectsAdapter(this, Session.catalogNodes));
        } else {
            statusText.setText(R.string.shared_objects_not_loaded);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
