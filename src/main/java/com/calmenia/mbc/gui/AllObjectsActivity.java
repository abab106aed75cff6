package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.ui.ObjectListAdapter;

import com.calmenia.mbc_collection.R;

/**
 * The objects of Session.currentSublevel (chosen in AllSublevelsActivity among Session.sublevels).
 * A tap opens ObjectDetailActivity, which pages through this list as Session.objectRecords.
 */
public class AllObjectsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public ObjectListAdapter objectAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_objects);
        setTitle(Session.currentSublevel.catalogName + " / " + Session.currentSublevel.sublevelName);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }
        Session.loadCatalogParamsByReference(Session.currentSublevel.catalogReference);
        objectAdapter = new ObjectListAdapter(this);
        ListView list = findViewById(R.id.list_objects);
        list.setAdapter(objectAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each return, so counts, notes and pictures changed on the detail page show.
        Session.noteRecords = NoteRecord.findAll();
        objectAdapter.setItems(ObjectRecord.getBySublevelReference(Session.currentSublevel.reference));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Session.objectRecords = objectAdapter.items;
        Session.currentObject = (ObjectRecord) objectAdapter.getItem(position);
        startActivity(new Intent(this, ObjectDetailActivity.class));
    }

    /** Row favourite box (android:onClick): toggles the flag of the object tagged on the box. */
    public void manageFavorites(View v) {
        for (Object item : objectAdapter.items) {
            ObjectRecord r = (ObjectRecord) item;
            if (r.reference.equals(v.getTag())) {
                r.isObjectFavorite = "Y".equals(r.isObjectFavorite) ? "" : "Y";
                r.save();
            }
        }
        objectAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
