/*
 * Removes an installed catalog, or only one sublevel when a sublevel reference is given, on a
 * background thread. doInBackground deletes the picture folders and then the database rows inside
 * one transaction, and for a sublevel it first lowers the catalog's stored counts by the
 * sublevel's. The state field moves from 1 to 2 when work starts and to 3 when it ends or is
 * cancelled, which RemoveManager reads to tell whether a removal runs. onPostExecute hands the
 * boolean outcome to whichever listener is attached at that moment.
 */
package remove;

import android.database.sqlite.SQLiteDatabase;

import app.catalog.Catalog;
import app.catalog.NoteRecord;
import app.catalog.SublevelRecord;
import app.files.FileUtils;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes an installed catalog, or one sublevel of it: its rows, its picture folders, and for a
 * sublevel its share of the catalog counts.
 */
public final class RemoveTask extends BackgroundTask<Void, Void, Boolean> {

    /** Name shown while removing (the catalog's, or the sublevel's). */
    public final String catalogName;
    /**
     * Names the catalog's folders and, for a whole removal, the rows to delete; a sublevel removal
     * needs it too, to find the catalog whose counts drop.
     */
    public final String catalogReference;
    /** Null when the whole catalog is removed. */
    public final String sublevelReference;

    // 1 = not started, 2 = running, 3 = finished
    public int state = 1;

    /**
     * Public so a screen opened again can attach itself after construction; onCancelled clears it.
     */
    public RemoveManager.RemoveListener listener;

    public RemoveTask(String catalogName, String catalogReference) {
        // A null sublevel reference selects the whole-catalog branch of doInBackground.
        this(catalogName, catalogReference, null);
    }

    public RemoveTask(String name, String catalogReference, String sublevelReference) {
        this.catalogName = name;
        this.catalogReference = catalogReference;
        this.sublevelReference = sublevelReference;
    }

    @Override
    public final Boolean doInBackground() {
        state = 2;
        try {
            // Both folders sit under the current picture folder, one per folder name resource,
            // with the catalog reference as the last segment; sublevel folders are subfolders of
            // these.
            String folder = Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/" + catalogReference;
            String persoFolder = Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_perso) + "/" + catalogReference;
            SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
            if (sublevelReference == null) {
                FileUtils.deleteRecursively(new File(folder));
                FileUtils.deleteRecursively(new File(persoFolder));
                String[] args = new String[]{catalogReference};
                // The deletes commit together only if setTransactionSuccessful is reached; an
                // exception skips it, endTransaction in finally rolls them all back, and the outer
                // catch returns false.
                db.beginTransaction();
                try {
                    db.delete("catalog_table", "catalog_reference=?", args);
                    db.delete("sublevel_table", "sublevel_catalog_reference=?", args);
                    db.delete("object_table", "object_catalog_reference=?", args);
                    db.delete("note_table", "note_catalog_reference=?", args);
                    db.delete("collection_table", "collection_catalog_reference=?", args);
                    // Only the whole removal clears this table, matched on its plain reference
                    // column.
                    db.delete("downloaded_catalog_table", "reference=?", args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // The catalog loses the counts of the sublevel, as a sublevel move does
                ArrayList<SublevelRecord> sublevels = SublevelRecord.findBySublevel(sublevelReference);
                ArrayList<Catalog> catalogs = Catalog.findByCatalogReference(catalogReference);
                // When either lookup finds nothing, the counts are left as they are but the
                // sublevel is still removed; only the first match of each list is used.
                if (sublevels.size() > 0 && catalogs.size() > 0) {
                    Catalog catalog = catalogs.get(0);
                    SublevelRecord sublevel = sublevels.get(0);
                    // Counts are stored as text, so each is parsed, subtracted and written back:
                    // nbObject "120" minus objectCountText "30" saves "90". Text that is not a
                    // number throws here, before any folder or row is deleted, and the task
                    // returns false.
                    catalog.nbObject = String.valueOf(Integer.parseInt(catalog.nbObject) - Integer.parseInt(sublevel.objectCountText));
                    catalog.nbPicture = String.valueOf(Integer.parseInt(catalog.nbPicture) - Integer.parseInt(sublevel.pictureCountText));
                    catalog.nbPicturePerso = String.valueOf(Integer.parseInt(catalog.nbPicturePerso) - Integer.parseInt(sublevel.persoPictureCountText));
                    catalog.save();
                }
                FileUtils.deleteRecursively(new File(folder + "/" + sublevelReference));
                FileUtils.deleteRecursively(new File(persoFolder + "/" + sublevelReference));
                String[] args = new String[]{sublevelReference};
                db.beginTransaction();
                try {
                    // Rows are matched on the sublevel reference alone.
                    db.delete("sublevel_table", "sublevel_reference=?", args);
                    db.delete("object_table", "object_sublevel_reference=?", args);
                    db.delete("note_table", "note_sublevel_reference=?", args);
                    db.delete("collection_table", "collection_sublevel_reference=?", args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Reloads the cached note list so readers of Session.noteRecords no longer see notes
            // of the removed rows.
            Session.noteRecords = NoteRecord.findAll();
            return true;
        } catch (Exception e) {
            // Any failure, including a rolled-back transaction, ends as false instead of escaping
            // the background thread.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onPostExecute() {
        state = 3;
        // Nothing is delivered without a listener; a screen attaching later can still read state
        // 3.
        if (listener != null && result != null) {
            listener.onRemoveResult(result);
        }
    }

    @Override
    public final void onCancelled() {
        state = 3;
        // Dropping the listener keeps a cancelled task from reaching a screen through any later
        // callback.
        listener = null;
    }
}
