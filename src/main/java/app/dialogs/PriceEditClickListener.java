package app.dialogs;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import app.catalog.ObjectRecord;
import app.catalog.ui.ObjectListAdapter;
import com.calmenia.mbc.gui.Session;

/**
 * Click handler for the price dialog: writes the typed price into the in-memory entry and into
 * collection_table for the list currently shown.
 */
public final class PriceEditClickListener implements DialogInterface.OnClickListener {
    public final ObjectListAdapter adapter;
    public final EditText priceField;
    public final ObjectRecord item;
    public final String reference;

    public PriceEditClickListener(
            ObjectListAdapter adapter,
            EditText priceField,
            ObjectRecord item,
            String reference) {
        this.adapter = adapter;
        this.priceField = priceField;
        this.item = item;
        this.reference = reference;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int whichButton) {
        SQLiteDatabase writableDatabase = Session.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A comma is turned into a dot so "12,50" parses as 12.5. Empty or non-numeric text stores
        // 0.0, as the price fields of the object's detail page do.
        double price;
        try {
            price = Double.parseDouble(priceField.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            price = 0.0;
        }
        // Any list type other than 3, 6 or 4 changes nothing, but the adapter is still refreshed
        // and the dialog dismissed.
        int listType = Session.managementMode;
        // 3 = collection, 6 = to buy, 4 = to sell
        if (listType == 3) {
            // The in-memory field is set before the update, so the list shows the new price even
            // if no row has its id.
            item.progress.collectionPrice = price;
            values.put("collection_price", price);
            writableDatabase.update("collection_table", values,
                    "_id=?", new String[] {String.valueOf(item.progress.rowId)});
        } else if (listType == 6) {
            item.progress.toBuyPrice = price;
            values.put("to_buy_price", price);
            writableDatabase.update("collection_table", values,
                    "_id=?", new String[] {String.valueOf(item.progress.rowId)});
        } else if (listType == 4) {
            item.progress.toSoldPrice = price;
            values.put("to_sold_price", price);
            writableDatabase.update("collection_table", values,
                    "_id=?", new String[] {String.valueOf(item.progress.rowId)});
        }
        // Must run after the entry field is changed so the adapter redraws the new price.
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
