/*
 * Confirms clearing one catalog's counts for the list chosen by Session.managementMode. It zeroes
 * that list's four counter columns in collection_table for rows with the given catalog reference,
 * clears the matching notes, then opens WaitingActivity.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import app.catalog.NoteRecord;
import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.WaitingActivity;

public final class ResetCollectionClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String catalogReference;

    public ResetCollectionClickListener(MainActivity activity, String catalogReference) {
        this.activity = activity;
        this.catalogReference = catalogReference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Reset the counters of the current list for every object of the catalog
        int mode = Session.managementMode;
        // Modes map to column groups: 3 to collection_nb, 6 to to_buy, 4 to to_sold and 5 to
        // to_exchange; any other mode updates no counters, yet the notes are still cleared for it.
        if (mode == 3) {
            // The reference is bound to the ? placeholder rather than joined into the SQL text, so
            // quotes in it cannot change the statement.
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET collection_nb_t1=0, collection_nb_t2=0, collection_nb_t3=0, collection_nb_t4=0 WHERE collection_catalog_reference=?",
                    new Object[] {catalogReference});
        } else if (mode == 6) {
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET to_buy_nb_t1=0, to_buy_nb_t2=0, to_buy_nb_t3=0, to_buy_nb_t4=0 WHERE collection_catalog_reference=?",
                    new Object[] {catalogReference});
        } else if (mode == 4) {
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET to_sold_nb_t1=0, to_sold_nb_t2=0, to_sold_nb_t3=0, to_sold_nb_t4=0 WHERE collection_catalog_reference=?",
                    new Object[] {catalogReference});
        } else if (mode == 5) {
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET to_exchange_nb_t1=0, to_exchange_nb_t2=0, to_exchange_nb_t3=0, to_exchange_nb_t4=0 WHERE collection_catalog_reference=?",
                    new Object[] {catalogReference});
        }
        // The catalog's notes for this list are cleared with its counters.
        NoteRecord.clearCatalogNotes(Session.managementMode, catalogReference);
        // Started from Session.appContext rather than the activity, once the database work above
        // has finished on this thread.
        activity.startActivity(new Intent(Session.appContext, WaitingActivity.class));
    }
}
