/*
 * Base list adapter that holds a list of items and turns each into a row: getView reuses a
 * recycled row or asks newView to inflate the configured layout, then passes the row and the item
 * at that position to the subclass's bindView. setItems replaces the list and refreshes the view
 * while autoNotify is true; every notifyDataSetChanged call sets autoNotify back to true.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ResourceListAdapter<T> extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public int layoutResId;
    public boolean autoNotify = true;

    public volatile ArrayList<T> items;

    public abstract void bindView(View view, Context context, T item, int position);

    public View newView(Context context, ViewGroup parent, int position) {
        // A layout id of 0 means a subclass has to override newView and build its rows itself.
        if (layoutResId == 0) {
            throw new RuntimeException("newView method must be redifined if no resourceId is used.");
        } else
            return inflater.inflate(layoutResId, parent, false);
    }

    public ResourceListAdapter(Context context, int resourceId) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = resourceId;

        items = new ArrayList<T>();
    }

    public void setItems(ArrayList<T> newItems) {
        items = newItems;
        if (autoNotify) {
            notifyDataSetChanged();
        }
    }

    @Override
    // provide a view for each row defined by the layout file
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip newView, so bindView must reset everything a previous item may have
        // set.
        View view = (convertView == null) ? newView(context, parent, position): convertView;
        bindView(view, context, getItem(position), position);
        return view;
    }

    @Override
    public final int getCount() {
        return ((items != null) ? items.size() : 0);
    }

    public final long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public final T getItem(int position) {
        // A null list counts as empty, and a position outside 0 to size-1 yields null instead of
        // an exception.
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Re-arms automatic refresh, so turning autoNotify off only holds back refreshes until the
        // next explicit notify.
        autoNotify = true;
    }
}
