/*
 * Loads the totals of every catalog on a background thread into Session.catalogSummaries, then
 * fills the synthesis screen's list, or shows its empty layout when there are none. The status
 * goes from 1 to 2 to 3, as in the other tasks.
 */
package synthesis;

import android.view.View;

import app.catalog.CatalogSummary;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.SynthesisActivity;

import java.util.ArrayList;

/**
 * Computes the totals of every catalog into Session.catalogSummaries, then shows them on the
 * synthesis screen.
 */
public final class SynthesisTask extends BackgroundTask<Void, Void, Boolean> {

    // 1 = not started, 2 = running, 3 = finished
    public int status = 1;

    public SynthesisTaskManager.SynthesisListener listener;

    @Override
    public final Boolean doInBackground() {
        status = 2;
        Session.catalogSummaries = CatalogSummary.loadAll();
        return true;
    }

    @Override
    public final void onPostExecute() {
        status = 3;
        if (listener == null) {
            return;
        }
        // The listener must be a SynthesisActivity: the interface declares nothing, so the task
        // sets the screen's fields directly.
        SynthesisActivity activity = (SynthesisActivity) listener;
        activity.summaryFinished = true;
        activity.progressBar.setVisibility(View.GONE);
        activity.progressText.setVisibility(View.GONE);
        // The adapter gets its own copy of the summaries list.
        activity.adapter.setItems(new ArrayList<>(Session.catalogSummaries));
        boolean empty = Session.catalogSummaries.isEmpty();
        activity.emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        activity.listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCancelled() {
        status = 3;
        listener = null;
    }
}
