package app.catalog.storage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Fixes the file name and schema version shared by every helper subclass.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    /** The database name for the application database. */
    public static final String DATABASE_NAME = "mbc";
    /** The database version number. */
    private static final int DATABASE_VERSION = 9;

    public BaseDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

}
