package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.catalog.ui.SummaryListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.catalog.Catalog;

import com.calmenia.mbc_collection.R;

import synthesis.SynthesisTask;
import synthesis.SynthesisTaskManager;

import java.util.ArrayList;

/**
 * Shows the synthesis list, either from Session.catalogSummaries when a finished result is already there
 * or by starting a SynthesisTask and waiting as its listener.
 */
public class SynthesisActivity extends AppCompatActivity implements SynthesisTaskManager.SynthesisListener {

    //===============================================================================================
    // Members
    //===============================================================================================

    public SummaryListAdapter         adapter;
    public ProgressBar                progressBar;
    public TextView                   progressText;
    public LinearLayout               listLayout;
    public LinearLayout               emptyLayout;
    public boolean                    summaryFinished;

    //===============================================================================================
    // Life cycle
    //===============================================================================================
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        this.progressBar  = findViewById(R.id.synthesis_progressbar);
        this.listLayout = findViewById(R.id.listView_linearlayout);
        this.emptyLayout = findViewById(R.id.linearlayout_empty_result);

        this.progressText = findViewById(R.id.textView_synthesis_in_progress);

        // apply title for the synthesis
        setTitle(R.string.menu_synthesis);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0f);
        }

        // Session.catalogs is replaced here, so any activity reading it afterwards sees the full
        // catalog list.
        Session.catalogs = Catalog.listAll();

        this.adapter = new SummaryListAdapter(this);

        ((ListView)findViewById(android.R.id.list)).setAdapter(adapter);

        // The saved flag lets a recreated activity skip restarting the task and go straight to the
        // stored summaries.
        if (savedInstanceState != null)
        {
            // Summaries that went with an ended process are computed again.
            this.summaryFinished = savedInstanceState.getBoolean("isSummaryFinished") && Session.catalogSummaries != null;
        }

        SynthesisTask currentTask;
        // Stored summaries are shown only when the list is non-empty and the current task has
        // status 2, or when the saved flag says the summary finished.
        if ( (Session.catalogSummaries != null && !Session.catalogSummaries.isEmpty()
                && (currentTask = SynthesisTaskManager.getInstance().task) != null && currentTask.status == 2)
                || this.summaryFinished  ) {
            // the synthesis data are already on the global list: show them
            this.progressBar.setVisibility(View.GONE);
            this.progressText.setVisibility(View.GONE);

            this.adapter.setItems(new ArrayList<>(Session.catalogSummaries));
            // This branch can only be true when summaryFinished was set, since the other path
            // requires a non-empty list.
            if(Session.catalogSummaries.size() == 0){
                //show empty message
                emptyLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);

            }else{
                emptyLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
            }
            // A running task still tells this instance when it is done, not a destroyed one.
            if (SynthesisTaskManager.getInstance().task != null) {
                SynthesisTaskManager.getInstance().task.listener = this;
            }
            return;

        }
        if (!this.summaryFinished) {
            // a new task is created when there is none or when the previous one is in state 1 or 3
            SynthesisTaskManager manager = SynthesisTaskManager.getInstance();
            SynthesisTask task = manager.task;
            // A running task (any other status) is reused rather than restarted, so rotating the
            // screen does not launch a second synthesis.
            if (task == null || task.status == 3 || task.status == 1) {
                (manager.task = new SynthesisTask()).execute();
            }
            // The listener is reassigned on every creation so callbacks reach the current activity
            // instance, not a destroyed one.
            SynthesisTaskManager.getInstance().task.listener = this;
            return;
        }
    }

    @Override
    public final void onResume() {

        SynthesisTask currentTask;
        if ((Session.catalogSummaries != null && !Session.catalogSummaries.isEmpty()
                && !((currentTask = SynthesisTaskManager.getInstance().task) != null && currentTask.status != 3))
                || this.summaryFinished) {
            // A fresh adapter replaces the one from onCreate; the list view only gets it when
            // there are summaries.
            this.adapter = new SummaryListAdapter(this);

            ListView list = findViewById(android.R.id.list);
            // If summaryFinished is true while Session.catalogSummaries is null, size() here throws a
            // NullPointerException.
            if(Session.catalogSummaries.size() > 0) {
                list.setAdapter(adapter);
                this.adapter.setItems(new ArrayList<>(Session.catalogSummaries));

                if(Session.catalogSummaries.size() == 0){
                    //show empty message
                    emptyLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);

                }else{
                    emptyLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                }
            }else
                list.setVisibility(View.GONE);
        }
        super.onResume();

    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);

        // Restored in onCreate under the same key; both spellings must stay identical.
        outState.putBoolean("isSummaryFinished", summaryFinished);

    }


}
