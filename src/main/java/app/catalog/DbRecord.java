/*
 * Base for rows saved to SQLite: a subclass supplies its table name and column values, and save()
 * inserts the row while rowId is -1, storing the returned id, or otherwise updates the row with
 * that id.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.calmenia.mbc.gui.Session;

public abstract class DbRecord
{
    public long rowId = -1;

    public abstract void fillValues(ContentValues values);
	public abstract String getTableName();

    public final void save()
    {
    	SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
    	
    	db.beginTransaction();
    	try
    	{
	    	ContentValues values = new ContentValues();
	    	fillValues(values);
	    	if(rowId == -1)
	    	{
		    	// The new row takes the id that the database gives it, not the -1 marker.
		    	values.remove(BaseColumns._ID);
		    	rowId = db.insert(getTableName(), null, values);
		    	if(rowId == -1)
		    	{
		    		throw new AssertionError();
		    	}
	    	}
	    	else
	    	{
	    		int ret = db.update(getTableName(), values, BaseColumns._ID + "=" + rowId, null);
	    		if(ret != 1)
	    		{
	    			throw new AssertionError();
	    		}
	    	}

	    	// Reached only when no AssertionError was thrown, so a failed insert or an update
	    	// touching other than one row ends the transaction uncommitted.
	    	db.setTransactionSuccessful();
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    }
}
