/*
 * Shows a wait screen while a catalog named by the intent is removed in the background, through a
 * task held by the RemoveManager singleton so that the task outlives any one activity instance.
 * onCreate starts a new task or reuses the existing one and registers itself as its listener, and
 * onResume registers again while the task runs. onRemoveResult reports the outcome in a toast,
 * reloads Session.catalogs and closes the screen.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import remove.RemoveManager;
import remove.RemoveTask;

public class CatalogRemoveActivity extends AppCompatActivity implements RemoveManager.RemoveListener {

    public TextView catalogNameView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_remove);

        String catalogName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
        String catalogFolderName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME");

        // UI
        catalogNameView = (TextView) findViewById(R.id.tv_catalog_name);

        setTitle(R.string.please_wait_while_removing);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }

        // While a removal is running no second one starts; the user is told to wait and this
        // screen attaches to the running task instead.
        RemoveManager rm = RemoveManager.getInstance();
        if (rm.isRunning()) {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, R.string.please_wait_until_end_of_remove, duration);
            toast.show();
        } else {
            // Start removing catalog
            RemoveTask task = rm.task;
            // A new task replaces the old one only when there is none or its state is 3 or 1; in
            // any other state the existing task is kept, so the name shown below comes from that
            // task rather than from this intent.
            if (task == null || task.state == 3 || task.state == 1) {
                rm.task = new RemoveTask(catalogName, catalogFolderName);
                rm.task.execute();
            }
        }
        // Reset listener
        rm.task.listener = this;
        catalogNameView.setText(rm.task.catalogName);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reset listener
        RemoveManager rm = RemoveManager.getInstance();
        // The activity may be recreated while the task runs, so the task is pointed at this
        // instance again to deliver its result here.
        if (rm.isRunning()) {
            rm.task.listener = this;
            catalogNameView.setText(rm.task.catalogName);
        }
    }

    @Override
    public final void onRemoveResult(boolean result) {
        String message;
        // The catalog name is read from the singleton's task, not from this activity's intent.
        if (result) {
            message = getString(R.string.catalog_removed, RemoveManager.getInstance().task.catalogName);
        } else {
            message = getString(R.string.catalog_not_removed, RemoveManager.getInstance().task.catalogName);
        }

        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();

        // Refresh catalog
        Session.catalogs = Catalog.listAll();

        // The catalog list is reloaded before closing so that the screen returned to reads the
        // current catalogs.
        finish();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
