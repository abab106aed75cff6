/*
 * Resets the four count columns (t1 to t4) of the list the session is showing for one sublevel,
 * clears that list's notes for the sublevel, and then opens WaitingActivity. Session.currentMode
 * picks the column group, and the dialog is dismissed first.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import app.catalog.NoteRecord;
import com.calmenia.mbc.gui.AllSublevelsActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.WaitingActivity;

public final class ResetSublevelCountsListener implements DialogInterface.OnClickListener {
    public final AllSublevelsActivity activity;
    public final String sublevelRef;

    public ResetSublevelCountsListener(AllSublevelsActivity activity, String sublevelRef) {
        this.activity = activity;
        this.sublevelRef = sublevelRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // A mode other than 3, 4, 5 or 6 changes no counts, but the note clearing and the
        // WaitingActivity start still run.
        int listType = Session.currentMode;
        // 3 = collection, 6 = to buy, 4 = to sell, 5 = to exchange
        if (listType == 3) {
            // The sublevel reference is bound as a parameter, not spliced into the SQL text.
            // Example: with mode 6 and sublevel "S1", every row whose
            // collection_sublevel_reference is "S1" gets to_buy_nb_t1 to to_buy_nb_t4 set to 0,
            // and its other lists' counts stay as they were.
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET collection_nb_t1=0, collection_nb_t2=0, collection_nb_t3=0, collection_nb_t4=0 WHERE collection_sublevel_reference=?",
                    new Object[] {sublevelRef});
        } else if (listType == 6) {
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET to_buy_nb_t1=0, to_buy_nb_t2=0, to_buy_nb_t3=0, to_buy_nb_t4=0 WHERE collection_sublevel_reference=?",
                    new Object[] {sublevelRef});
        } else if (listType == 4) {
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET to_sold_nb_t1=0, to_sold_nb_t2=0, to_sold_nb_t3=0, to_sold_nb_t4=0 WHERE collection_sublevel_reference=?",
                    new Object[] {sublevelRef});
        } else if (listType == 5) {
            Session.databaseHelper.getWritableDatabase().execSQL(
                    "UPDATE collection_table SET to_exchange_nb_t1=0, to_exchange_nb_t2=0, to_exchange_nb_t3=0, to_exchange_nb_t4=0 WHERE collection_sublevel_reference=?",
                    new Object[] {sublevelRef});
        }
        // The sublevel's notes for this list are cleared with its counters.
        NoteRecord.clearSublevelNotes(Session.currentMode, sublevelRef);
        activity.startActivity(new Intent(Session.appContext, WaitingActivity.class));
    }
}
