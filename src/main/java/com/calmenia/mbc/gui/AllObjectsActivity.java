/*
 * Shows the objects of Session.currentSublevel and reloads them and the notes on each resume. Row
 * views call back through android:onClick for the favourite flag, the note popup and the price
 * dialog. The popup's anchor view is kept in popupAnchorView, so onMenuItemClick can read the tag
 * that manageNote saw. A tap hands the adapter's items and the chosen object to
 * ObjectDetailActivity through Session. Edits of personal objects, and additions to a personal
 * sublevel, go to AddModifyElementActivity with the current catalog and sublevel as extras.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.ui.ObjectListAdapter;
import app.dialogs.DismissClickListener;
import app.dialogs.EnterKeyDispatcher;
import app.dialogs.PriceEditClickListener;
import app.files.FileUtils;

import com.calmenia.mbc_collection.R;

/**
 * The objects of Session.currentSublevel (chosen in AllSublevelsActivity among Session.sublevels).
 * A tap opens ObjectDetailActivity, which pages through this list as Session.objectRecords. In the
 * catalogs mode, the options menu of a personal sublevel adds an object, and the popup of a personal
 * object's row modifies, duplicates, moves or removes it.
 */
public class AllObjectsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener {

    public ObjectListAdapter objectAdapter;

    /** The row view whose note popup is open; its tag is the adapter's String[8]. */
    public View popupAnchorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_objects);
        // The title joins the catalog and sublevel names, for example "Coins / Europe".
        setTitle(Session.currentSublevel.catalogName + " / " + Session.currentSublevel.sublevelName);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }
        // Loads the parameter names of the sublevel's catalog, for use by the adapter and the edit
        // screens.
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
        // The objects are fetched by the sublevel's reference, so the list follows whatever
        // sublevel Session.currentSublevel holds at resume time.
        objectAdapter.setItems(ObjectRecord.getBySublevelReference(Session.currentSublevel.reference));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail page gets the very list shown, so its paging follows this order and position
        // indexes into it.
        Session.objectRecords = objectAdapter.items;
        Session.currentObject = (ObjectRecord) objectAdapter.getItem(position);
        startActivity(new Intent(this, ObjectDetailActivity.class));
    }

    /** Row favourite box (android:onClick): toggles the flag of the object tagged on the box. */
    public void manageFavorites(View v) {
        // Every item whose reference equals the box's tag is changed, so duplicates of a reference
        // would all toggle.
        for (Object item : objectAdapter.items) {
            ObjectRecord r = (ObjectRecord) item;
            if (r.reference.equals(v.getTag())) {
                // The flag flips between "Y" and "", and any other stored value also becomes "Y".
                // Each change is saved at once.
                r.isObjectFavorite = "Y".equals(r.isObjectFavorite) ? "" : "Y";
                r.save();
            }
        }
        // Redraws the rows so the box reflects the saved flag.
        objectAdapter.notifyDataSetChanged();
    }

    /** Row note text and icon (android:onClick): the note popup of the object, as on the search results. */
    public void manageNote(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        // Kept so onMenuItemClick, which receives only the menu item, can read this row's tag.
        popupAnchorView = v;
        popup.getMenuInflater().inflate(R.menu.all_objects_popup, popup.getMenu());
        // The thumbnail zoom runs from 1 to 7. At 1 the zoom-out item is removed, at 7 the zoom-in
        // item, and between them both stay.
        if (Session.zoomThumbnail == 1) {
            popup.getMenu().removeItem(R.id.menu_zoom_minus_id);
        } else if (Session.zoomThumbnail == 7) {
            popup.getMenu().removeItem(R.id.menu_zoom_plus_id);
        }
        // Tag entry 5 is the perso flag. When the object is not editable, all four object actions
        // leave the popup.
        if (!isEditable(((String[]) v.getTag())[5])) {
            popup.getMenu().removeItem(R.id.menu_modify_object_id);
            popup.getMenu().removeItem(R.id.menu_duplicate_object_id);
            popup.getMenu().removeItem(R.id.menu_move_object_id);
            popup.getMenu().removeItem(R.id.menu_remove_object_id);
        }
        // Entry 3 is "NO" when the object has no note. Then there is nothing to remove, and the
        // add item keeps its title; otherwise the add item is renamed to modify.
        if (((String[]) v.getTag())[3].equals("NO")) {
            popup.getMenu().removeItem(R.id.menu_remove_note_id);
        } else {
            popup.getMenu().findItem(R.id.menu_add_note_id).setTitle(R.string.menu_modify_note);
        }
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The tag entries used below are: 0 catalog reference, 1 sublevel reference, 2 object
        // reference, 4 note id and 6 object name.
        String[] tag = (String[]) popupAnchorView.getTag();
        int id = item.getItemId();
        if (id == R.id.menu_add_note_id) {
            Intent intent = new Intent(this, NoteActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", tag[0]);
            intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_SUBLEVEL_REFERENCE", tag[1]);
            intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE", tag[2]);
            startActivity(intent);
        } else if (id == R.id.menu_remove_note_id) {
            // The note is cleared for the current mode only, and the notes are reloaded so the row
            // shows the change.
            NoteRecord.clearNoteById(Long.valueOf(tag[4]), Session.currentMode);
            Session.noteRecords = NoteRecord.findAll();
        } else if (id == R.id.menu_zoom_plus_id) {
            Session.increaseThumbnailZoom();
        } else if (id == R.id.menu_zoom_minus_id) {
            Session.decreaseThumbnailZoom();
        } else if (id == R.id.menu_modify_object_id) {
            editObject("MODIFY_OBJECT", tag[2]);
        } else if (id == R.id.menu_duplicate_object_id) {
            editObject("DUPLICATE_OBJECT", tag[2]);
        } else if (id == R.id.menu_move_object_id) {
            editObject("MOVE_OBJECT", tag[2]);
        } else if (id == R.id.menu_remove_object_id) {
            Intent intent = new Intent(this, ObjectRemoveActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME", tag[6]);
            intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", tag[2]);
            intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", tag[1]);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", tag[0]);
            startActivity(intent);
        }
        // Every item leads to a redraw, so a zoom change or a removed note shows right away.
        objectAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * In the catalogs mode, objects are added to a personal sublevel, and a personal object is modified,
     * duplicated, moved or removed; the perso flag ("P") is the sublevel's or the object's.
     */
    public boolean isEditable(String persoFlag) {
        return Session.currentMode == 2 && "P".equals(persoFlag);
    }

    /** Opens the edit screen for the action on the object (an empty reference for a new one) of the current sublevel. */
    public void editObject(String action, String objectRef) {
        Intent intent = new Intent(this, AddModifyElementActivity.class);
        intent.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", action);
        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", Session.currentCatalog.reference);
        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", Session.currentCatalog.name);
        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", Session.currentCatalog.iconFilename);
        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", Session.currentSublevel.reference);
        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", Session.currentSublevel.sublevelName);
        intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", objectRef);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_objects_actions, menu);
        // Add is shown only in the catalogs mode and only for a personal sublevel.
        menu.findItem(R.id.menu_add_new_object_id).setVisible(isEditable(Session.currentSublevel.isSublevelPerso));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_new_object_id) {
            // An empty object reference marks a new object.
            editObject("CREATE_OBJECT", "");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Row price (android:onClick, tag {reference, four counts}): a dialog edits the price of the current list. */
    public void managePrice(View v) {
        Object[] tag = (Object[]) v.getTag();
        for (Object entry : objectAdapter.items) {
            ObjectRecord r = (ObjectRecord) entry;
            // Rows are skipped when the view has no tag, when their reference differs from tag
            // entry 0, or when they have no progress record to take a price from.
            if (tag == null || !r.reference.equals(tag[0]) || r.progress == null) {
                continue;
            }
            // managementMode picks the price shown. Mode 3 takes the collection price, mode 6 the
            // to-buy price, and any other mode the to-sold price; for example, mode 6 shows
            // progress.toBuyPrice.
            double price = Session.managementMode == 3 ? r.progress.collectionPrice
                    : Session.managementMode == 6 ? r.progress.toBuyPrice : r.progress.toSoldPrice;
            int sentence = Session.managementMode == 3 ? R.string.sentence_change_collection_price
                    : Session.managementMode == 6 ? R.string.sentence_change_to_buy_price : R.string.sentence_change_to_sold_price;
            View layout = LayoutInflater.from(this).inflate(R.layout.alert_dialog_change_price, null);
            ((TextView) layout.findViewById(R.id.tv_title_change_price)).setText(Session.formatPriceCounts(this, sentence,
                    (Integer) tag[1], (Integer) tag[2], (Integer) tag[3], (Integer) tag[4]));
            ((TextView) layout.findViewById(R.id.tv_unit)).setText(Session.priceUnits[0]);
            // Hides the three extra price rows, so the dialog edits a single price.
            for (int id : new int[] {R.id.layout_price_1, R.id.layout_price_2, R.id.layout_price_3}) {
                layout.findViewById(id).setVisibility(View.GONE);
            }
            EditText editText = layout.findViewById(R.id.edt_change_price);
            // Shown with two decimals in the current locale. For example, 12.5 reads "12.50", or
            // "12,50" in a locale that uses a decimal comma.
            editText.setText(String.format(FileUtils.getCurrentLocale(), "%.2f", price));
            AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_price).setTitle(r.name).setView(layout)
                    .setPositiveButton(R.string.menu_validate, new PriceEditClickListener(objectAdapter, editText, r, r.reference))
                    .setNegativeButton(R.string.cancel, new DismissClickListener(0)).create();
            // The Enter key in the price field is passed, with the dialog, to EnterKeyDispatcher
            // in mode 1.
            editText.setOnKeyListener(new EnterKeyDispatcher(1, dialog));
            dialog.show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this list and returns to the previous screen.
        finish();
        return true;
    }
}
