/*
 * Opens the detail screen for a tapped search result. The item at the tapped position in
 * Session.searchResults becomes Session.currentObject, and ObjectDetailActivity is started with a
 * "YES" extra marking that it came from a search.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.calmenia.mbc.gui.AllSearchResultActivity;
import com.calmenia.mbc.gui.ObjectDetailActivity;
import com.calmenia.mbc.gui.Session;

public final class SearchResultItemClickListener implements AdapterView.OnItemClickListener {
    public final AllSearchResultActivity activity;

    public SearchResultItemClickListener(AllSearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list directly, so the list on screen must hold the same
        // items in the same order as Session.searchResults.
        Session.currentObject = Session.searchResults.get(position);
        Intent intent = new Intent(activity.getApplication(), ObjectDetailActivity.class);
        intent.putExtra("com.calmenia.mbc.MESSAGE_SEARCH_RESULT", "YES");
        activity.startActivity(intent);
    }
}
