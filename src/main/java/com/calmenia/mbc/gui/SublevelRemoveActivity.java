/*
 * Removes one personal sublevel through RemoveManager's single RemoveTask while showing the
 * sublevel's name. A removal that is already running is not replaced: the screen warns and follows
 * that removal instead. When the result comes, it shows a toast, reloads Session.catalogs and
 * closes.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.catalog.Catalog;

import com.calmenia.mbc_collection.R;

import remove.RemoveManager;
import remove.RemoveTask;

/**
 * Shows progress while one personal sublevel is removed with its objects, pictures and counts;
 * the removal runs in the RemoveManager's task, as a catalog removal does.
 */
public class SublevelRemoveActivity extends AppCompatActivity implements RemoveManager.RemoveListener {

    public TextView sublevelNameView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_remove);
        setTitle(R.string.please_wait_while_removing);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }
        sublevelNameView = findViewById(R.id.tv_catalog_name);

        RemoveManager rm = RemoveManager.getInstance();
        // Only one removal runs at a time. While one runs, this screen's own extras are ignored
        // and the name shown is the running task's.
        if (rm.isRunning()) {
            Toast.makeText(getApplicationContext(), R.string.please_wait_until_end_of_remove, Toast.LENGTH_LONG).show();
        } else {
            rm.task = new RemoveTask(getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME"),
                    getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REFERENCE"),
                    getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REFERENCE"));
            rm.task.execute();
        }
        // This is set after both branches, so whichever task is running reports to this instance
        // through onRemoveResult.
        rm.task.listener = this;
        sublevelNameView.setText(rm.task.catalogName);
    }

    @Override
    public final void onRemoveResult(boolean result) {
        // The name is taken from the task, not the intent, so the toast names the removal that
        // actually ran; it fills the format argument of the message.
        String name = RemoveManager.getInstance().task.catalogName;
        Toast.makeText(getApplicationContext(),
                getString(result ? R.string.sublevel_removed : R.string.sublevel_not_removed, name), Toast.LENGTH_LONG).show();
        // The catalog list is reloaded before the screen closes, so Session.catalogs reflects the
        // state after the removal.
        Session.catalogs = Catalog.listAll();
        finish();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
