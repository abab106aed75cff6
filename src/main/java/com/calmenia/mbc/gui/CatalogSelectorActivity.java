/*
 * Lets the user pick a target catalog for a sublevel, named by the intent along with its source
 * catalog, and then moves the sublevel there through the MoveController singleton. The list is
 * filled from Session.catalogs in onCreate, and again in onResume whenever no move is running. A
 * click hides the list, shows the progress bar, starts the move and registers this activity as the
 * listener, and onTaskCompleted then closes the screen. If a move is already running on resume,
 * only the progress bar shows and the activity attaches to that move as its listener.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.move.tasks.MoveController;
import app.catalog.ui.CatalogSelectorAdapter;

public class CatalogSelectorActivity extends AppCompatActivity implements MoveController.MoveListener {

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated here; returning true still lets the options menu be shown.
        return true;
    }

    public LinearLayout selectorLayout;
    public ProgressBar progressBar;
    public String catalogRef;
    public String sublevelRef;
    public String sublevelName;
    public CatalogSelectorAdapter adapter;

    @Override
    public final void onResume() {
        // The list is rebuilt on every resume so it reflects Session.catalogs, which the removal
        // screen reloads while this one may be paused.
        if (!MoveController.getInstance().isRunning()) {
            selectorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            adapter = new CatalogSelectorAdapter(this);
            ListView lv = (ListView) findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(itemClickListener);
            adapter.setItems(Session.catalogs);
        } else {
            selectorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The running move tells this instance when it is done
            MoveController.getInstance().task.listener = this;
        }
        super.onResume();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_selector);

        // catalogRef is the catalog the sublevel comes from; it is passed to the move as the
        // source, after the sublevel fields.
        catalogRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF");
        sublevelRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF");
        sublevelName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME");

        selectorLayout = (LinearLayout) findViewById(R.id.ll_catalog_selector);
        progressBar = (ProgressBar) findViewById(R.id.pb_move_sublevel);

        setTitle(getString(R.string.move_sublevel, sublevelName));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.move_existing_sublevel_subtitle);
        }
        
        adapter = new CatalogSelectorAdapter(this);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(itemClickListener);
        adapter.setItems(Session.catalogs);
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The click position indexes Session.catalogs directly, which matches the tapped row
            // only while the adapter holds that same list in the same order, as set with setItems.
            String iconFilename = Session.catalogs.get(position).iconFilename;
            String targetCatalogName = Session.catalogs.get(position).name;
            String targetCatalogRef = Session.catalogs.get(position).reference;

            // The list is hidden at once so that no second target can be picked while the move
            // starts.
            selectorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Start moving catalog
            // The task takes the target catalog's reference first, then its name
            MoveController.getInstance().startMove("MOVE_SUBLEVEL", targetCatalogRef,
                    targetCatalogName, iconFilename, sublevelRef, sublevelName, catalogRef, 0, "",
                    "", "", "", "", "", "",
                    "", "", "", "", "", "", "");
            
            // Reset listener
            MoveController.getInstance().task.listener = CatalogSelectorActivity.this;
        }
    };

    /**
     * The move task calls this when it ends; the callback carries no result, so the screen closes
     * the same way for every outcome.
     */
    @Override
    public final void onTaskCompleted() {
        finish();
    }
}
