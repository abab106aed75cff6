/*
 * Shows a wait screen while RemoveObjectTask removes one personal object named by the intent
 * extras. The task is kept in the RemoveHolder singleton, not in the activity, so a recreated
 * screen attaches itself to the running removal instead of starting another one. The activity only
 * sets itself as the listener and shows the task's object name.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.remove.RemoveHolder;
import app.remove.RemoveObjectTask;

import com.calmenia.mbc_collection.R;

/**
 * Shows progress while one personal object is removed; RemoveObjectTask reports the result,
 * sets this screen's result and closes it.
 */
public class ObjectRemoveActivity extends AppCompatActivity implements RemoveHolder.RemoveListener {

    public TextView objectNameView;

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
        objectNameView = findViewById(R.id.tv_catalog_name);

        RemoveHolder holder = RemoveHolder.getInstance();
        // A removal that still runs is only listened to again
        if (holder.task == null || holder.task.state != 2) {
            // A new removal is built from the intent's object name and three references whenever
            // there is no task or its state is anything but 2, so a finished earlier task is
            // replaced.
            holder.task = new RemoveObjectTask(
                    getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME"),
                    getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF"),
                    getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF"),
                    getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF"));
            holder.task.execute();
        }
        // This is set after the start-or-reuse branch, so a new task and a surviving one both
        // report to this instance. The name shown is read from the task, not the intent, so a
        // reused removal shows its own object.
        holder.task.listener = this;
        objectNameView.setText(holder.task.objectName);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Up closes the screen without touching the holder's task.
        finish();
        return true;
    }
}
