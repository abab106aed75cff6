package search;

import app.catalog.ObjectRecord;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

/**
 * Finds the objects whose texts or notes contain the query (accents and case ignored), within a
 * catalog and a sublevel when given; an empty query gives the favourite objects of the catalog
 * (of every catalog when it is empty). The results go to Session.searchResults, which is also the
 * object list the detail screen pages through.
 */
public final class SearchTask extends BackgroundTask<Void, Void, Boolean> {

    public final String query;
    public final String catalogReference;
    public final String sublevelReference;

    // 1 = not started, 2 = running, 3 = finished
    public int state = 1;

    public SearchTaskManager.SearchTaskListener listener;

    public SearchTask(String query, String catalogReference, String sublevelReference) {
        this.query = query;
        this.catalogReference = catalogReference;
        this.sublevelReference = sublevelReference;
    }

    @Override
    public final Boolean doInBackground() {
        state = 2;
        ArrayList<ObjectRecord> results;
        // The query must not be null. An empty one lists favourites instead of searching.
        if (query.length() > 0) {
            results = ObjectRecord.search(query, catalogReference, sublevelReference);
        } else {
            // Only the catalog narrows the favourites; the sublevel is not used.
            results = ObjectRecord.getFavorites(catalogReference);
        }
        Session.searchResults = results;
        // Both fields get the same list, so the detail screen pages through exactly the results
        // shown.
        Session.objectRecords = results;
        return true;
    }

    @Override
    public final void onPostExecute() {
        state = 3;
        // The listener is called without checking result, which this task always sets to true.
        if (listener != null) {
            listener.onSearchFinished();
        }
    }

    @Override
    public final void onCancelled() {
        state = 3;
        listener = null;
    }
}
