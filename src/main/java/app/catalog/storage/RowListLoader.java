/*
 * Reads the rows of one table that match an optional WHERE clause and order into a list of
 * records. Subclasses name the table, map each cursor row to a record and, as Parcelable creators,
 * rebuild records from parcels.
 */
package app.catalog.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import app.catalog.DbRecord;

import java.util.ArrayList;

abstract public class RowListLoader<T extends DbRecord> implements Parcelable.Creator<T> {

    public abstract String getTableName();

    public abstract T fromCursor(Cursor cursor);

    public final ArrayList getList(
            CatalogDatabaseHelper dbh,
            String selection,
            String orderBy) {
        ArrayList<T> arrayList = new ArrayList<>(10);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            db.beginTransaction();
            try {
                // Passing null for columns fetches every column, and a null selection matches
                // every row.
                cursor = db.query(
                        getTableName(),
                        null,
                        selection,
                        null, null, null, orderBy
                );
                while (cursor.moveToNext()) {
                    arrayList.add(fromCursor(cursor));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // Any failure, including one thrown by fromCursor, is only printed, so callers get
            // whatever rows were mapped before it, possibly none.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

}
