/*
 * Keeps free-text notes in note_table, each tied to a catalog, sublevel and object reference, with
 * one description column per note kind. Instances come from a cursor or a Parcel and go back out
 * through writeToParcel and fillValues. The static write methods, other than updateNote, reload
 * every row into Session.noteRecords after a change. Mode numbers choose which description column
 * a call touches. The clear methods blank one column and then delete rows whose five description
 * columns are all empty.
 */
package app.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import app.catalog.storage.RowListLoader;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
    Full notes for catalog items
 */
public final class NoteRecord extends DbRecord implements Parcelable
{                       
    /**
     * Each field maps to a note_table column named in fillValues; date holds the yyyy-MM-dd text
     * written by the static insert and update methods.
     */
    public String title;
    public String description;
    public String collectionDescription;			// MBC collection note
    public String toBuyDescription;                 // MBC to buy note
    public String soldDescription;                 // MBC to sell note
    public String exchangeDescription;                 // MBC to exchange note
    public String date;

    /**
     * Together these three locate the note's owner: findNotes matches all three,
     * findNotesBySublevel only the first two.
     */
    public String catalogReference;
    public String sublevelReference;
    public String objectReference;

    /**
     * Reads columns by position: 0 id, 1 title, 2 description, 3 date, 4 to 6 the three
     * references, 7 collection, 8 to buy, 9 sold, 10 exchange. The cursor must be on a row with
     * columns in that order.
     */
    public NoteRecord(Cursor c)
    {
        rowId = c.getLong(0);

        title = c.getString(1);
        description = c.getString(2);
        exchangeDescription = c.getString(10);
        toBuyDescription = c.getString(8);
        soldDescription = c.getString(9);
        collectionDescription = c.getString(7);
        date = c.getString(3);

        catalogReference = c.getString(4);
        sublevelReference = c.getString(5);
        objectReference = c.getString(6);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public NoteRecord(Parcel p)
    {
        rowId = p.readLong();

        title = p.readString();
        description = p.readString();
        collectionDescription = p.readString();
        toBuyDescription = p.readString();
        soldDescription = p.readString();
        exchangeDescription = p.readString();
        date = p.readString();

        catalogReference = p.readString();
        sublevelReference = p.readString();
        objectReference = p.readString();
    }

    @Override
    public final int describeContents()
    {
        // The fields are only a long and strings, so no special content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // rowId goes first, so a note that was never saved arrives on the other side still marked
        // -1.
        dest.writeLong(rowId);

        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(collectionDescription);
        dest.writeString(toBuyDescription);
        dest.writeString(soldDescription);
        dest.writeString(exchangeDescription);
        dest.writeString(date);

            dest.writeString(catalogReference);
            dest.writeString(sublevelReference);
            dest.writeString(objectReference);
    }

    /**
     * Serves as both the Parcelable factory and the row loader that the static finders call
     * through getList; fromCursor builds one note per cursor row.
     */
    public static final RowListLoader<NoteRecord> CREATOR = new RowListLoader()
    {
        @Override
        public final DbRecord fromCursor(Cursor c)
        {
            return new NoteRecord(c);
        }

        @Override
        public final Object[] newArray(int size)
        {
            return new NoteRecord[size];
        }

        @Override
        public final Object createFromParcel(Parcel p)
        {
            return new NoteRecord(p);
        }

        @Override
        public final String getTableName()
        {
            return "note_table";
        }
    };

    /**
     * Must name the same table as CREATOR.getTableName, because save writes here while the finders
     * read through CREATOR.
     */
    @Override
    public final String getTableName()
    {
        return "note_table";
    }

    @Override
    public final void fillValues(ContentValues values)
    {
        // _id is included here; DbRecord.save removes it before an insert and keeps it for an
        // update.
        values.put("_id", rowId);

        values.put("note_title", title);
        values.put("note_description", description);
        values.put("note_description_collection", collectionDescription);
        values.put("note_description_to_buy", toBuyDescription);
        values.put("note_description_to_sold", soldDescription);
        values.put("note_description_to_exchange", exchangeDescription);

        values.put("note_date", date);

        values.put("note_catalog_reference", catalogReference);
        values.put("note_sublevel_reference", sublevelReference);
        values.put("note_object_reference", objectReference);
    }

    /**
     * Every note row, unfiltered and in the order the loader returns them; used to refresh
     * Session.noteRecords after each write.
     */
    public static ArrayList<NoteRecord> findAll()
    {
        return NoteRecord.CREATOR.getList(
                Session.databaseHelper,
                null,
                null);
    }

    /*
         Get notes for one object
         */
    public static ArrayList<NoteRecord> findNotes(String catalogReference, String sublevelReference, String objectReference)
    {
        String where;

        where = "note_catalog_reference" + "=" + quote(catalogReference) + " AND "
                + "note_sublevel_reference" + "=" + quote(sublevelReference) + " AND "
                + "note_object_reference" + "=" + quote(objectReference);

        // Returns every note for that exact object; null is passed where the sublevel finders pass
        // a sort resource.
        return NoteRecord.CREATOR.getList(
                Session.databaseHelper,
                where,
                null);
    }

    /*
     Get notes by sublevel
     */
    public static ArrayList<NoteRecord> findNotesBySublevel(String catalogReference, String sublevelReference)
    {
        String where;

        where = "note_catalog_reference" + "=" + quote(catalogReference) + " AND "
                + "note_sublevel_reference" + "=" + quote(sublevelReference);

        // Same as findNotes without the object condition, so notes for every object in the
        // sublevel come back.
        return NoteRecord.CREATOR.getList(
                Session.databaseHelper,
                where,
                null);
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside, so it's becomes 'it''s'. A
     * null value first becomes the text null through String.valueOf, so it matches that literal
     * text, not SQL NULL.
     */
    private static String quote(String value)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public static void insertTypedNote(String catalogRef,String sublevelRef,String objectRef,String note,int mode)
    {
        ContentValues values = new ContentValues();
        // Notes are stored trimmed; a blank or whitespace-only note inserts nothing and leaves
        // Session.noteRecords untouched.
        String idNote = note.trim();
        boolean isEmpty = idNote.isEmpty();
        if (!isEmpty)
        {
            SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
            String date;
            String currentNote;
            Date getCurrentDate = Calendar.getInstance().getTime();
            // Locale.US keeps the year-month-day digits in ASCII whatever the device locale is.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getCurrentDate);
            currentNote = "";
            // The title is always written as an empty string; only the description columns carry
            // note text.
            values.put("note_title", currentNote);
            // Modes 1 and 2 both fill the main description. A mode outside 1 to 6 still inserts a
            // row, carrying only the empty title, the date and the references.
            if (mode==1) values.put("note_description", idNote);
            if (mode==2) values.put("note_description", idNote);
            if (mode==3) values.put("note_description_collection", idNote);
            if (mode==6) values.put("note_description_to_buy", idNote);
            if (mode==4) values.put("note_description_to_sold", idNote);
            if (mode==5) values.put("note_description_to_exchange", idNote);
            values.put("note_date", date);
            values.put("note_catalog_reference", catalogRef);
            values.put("note_sublevel_reference", sublevelRef);
            values.put("note_object_reference", objectRef);
            db.insert("note_table", null, values);
            db.beginTransaction();
            db.setTransactionSuccessful();
            db.endTransaction();
            // refresh the full list
            Session.noteRecords = findAll();
        }
    }
        
    public static void insertNote(Context c,String catalogRef,String sublevelRef,String objectRef,String noteCatalog,String noteCollection,String noteToBuy,String noteSold,String noteExchange)
    {
        ContentValues values = new ContentValues();
        // Each argument is trimmed, so a null argument throws NullPointerException before any
        // database work.
        String idNote = noteCatalog.trim();
        String idNoteCollection = noteCollection.trim();
        String idNoteToBuy = noteToBuy.trim();
        String idNoteSold = noteSold.trim();
        String idNoteExchange = noteExchange.trim();
        // A row is inserted only when at least one trimmed note is non-blank; otherwise nothing is
        // written and no reload happens.
        if ((!idNote.isEmpty())||(!idNoteCollection.isEmpty())||(!idNoteToBuy.isEmpty())||(!idNoteSold.isEmpty())||(!idNoteExchange.isEmpty()))
        {
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        String date;
        String currentNote;
        Date getCurrentDate = Calendar.getInstance().getTime();
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getCurrentDate);
        currentNote = "";
        values.put("note_title", currentNote);
        // Each column is written only when its matching string resource is non-empty. When it is
        // written, the trimmed value goes in even if blank, so that kind stores an empty string.
        if (c.getString(R.string.change_mode_choice_catalogs).length()>0) values.put("note_description", idNote);
        if (c.getString(R.string.change_mode_choice_collection).length()>0) values.put("note_description_collection", idNoteCollection);
        if (c.getString(R.string.change_mode_choice_to_buy).length()>0) values.put("note_description_to_buy", idNoteToBuy);
        if (c.getString(R.string.change_mode_choice_to_sold).length()>0) values.put("note_description_to_sold", idNoteSold);
        if (c.getString(R.string.change_mode_choice_to_exchange).length()>0) values.put("note_description_to_exchange", idNoteExchange);
        values.put("note_date", date);
        values.put("note_catalog_reference", catalogRef);
        values.put("note_sublevel_reference", sublevelRef);
        values.put("note_object_reference", objectRef);
        db.insert("note_table", null, values);
        db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
        // refresh the full list
        Session.noteRecords = findAll(); 
        }
    }

    // Update a note
    public static void updateNote( Long currentRowId, String catalogRef,String sublevelRef,String objectRef,String note,int mode)
    { 
        // Unlike the insert methods, a blank note is still written, which blanks that one column,
        // and Session.noteRecords is not refreshed here.
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        String idNote = note.trim();
        String date;
        String currentNote; 
        Date getCurrentDate = Calendar.getInstance().getTime();
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getCurrentDate);
        currentNote = "";
        values.put("note_title", currentNote);
        // Same mode mapping as insertTypedNote; any other mode updates only the title, date and
        // references.
        if(mode==1) values.put("note_description", idNote); 
        if(mode==2) values.put("note_description", idNote); 
        if(mode==3) values.put("note_description_collection", idNote);
        if(mode==6) values.put("note_description_to_buy", idNote);
        if(mode==4) values.put("note_description_to_sold", idNote);
        if(mode==5) values.put("note_description_to_exchange", idNote);
        values.put("note_date", date);
        values.put("note_catalog_reference", catalogRef);
        values.put("note_sublevel_reference", sublevelRef);
        values.put("note_object_reference", objectRef);
        // Targets one row by id, embedded in quotes. A null currentRowId becomes the text null and
        // matches no row.
        db.update("note_table",values, " " + BaseColumns._ID + "='" + currentRowId + "'", null);
        db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
    }

    // Clear the whole note for one catalog
    public static void clearCatalogNotes(int mode,String catalogReference)
	{
		
		// clear both the data and the sqlite data
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        // Stays 0 for any mode other than 2 to 6, in which case nothing is changed and no
        // refresh happens.
        int send = 0;
                
        // Modes use the same numbering as in updateNote: 2 catalog, 3 collection, 6 to buy, 4
        // to sell, 5 to exchange.
        if (mode==2)
		{
		// Blanks that column in every note of the catalog, across all its sublevels and objects;
		// the reference is bound as a parameter rather than concatenated.
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description" + "=''" + " WHERE "+"note_catalog_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{catalogReference});
		send = 1;
        }
        if (mode==3)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_collection" + "=''" + " WHERE "+"note_catalog_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{catalogReference});
		send = 1;
        }
        if (mode==6)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_buy" + "=''" + " WHERE "+"note_catalog_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{catalogReference});
		send = 1;
        }
        if (mode==4)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_sold" + "=''" + " WHERE "+"note_catalog_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{catalogReference});
		send = 1;
        }
        if (mode==5) {
            String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_exchange" + "=''" + " WHERE " + "note_catalog_reference" + "=?;";
            db.execSQL(sqlDescription, new Object[]{catalogReference});
            send = 1;
        }
                
        if (send==1)
        {
        
	    db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
 	 	// clear both the data and the sqlite blank data
 	 	StringBuilder sbClear = new StringBuilder();
		sbClear.append("DELETE");
		sbClear.append(" FROM " + "note_table"); 
		// Deletes only rows left with all five description columns equal to ''. A column holding
		// NULL is not equal to '' in SQL, so such a row is kept. For example, a row with
		// collection text x and the rest '' survives a mode 2 clear.
		sbClear.append(" WHERE " + "note_catalog_reference" + "=?" ); 
		sbClear.append(" AND " + "note_description" );
		sbClear.append("='' AND " + "note_description_collection");
		sbClear.append("='' AND " + "note_description_to_buy");
		sbClear.append("='' AND " + "note_description_to_sold");
		sbClear.append("='' AND " + "note_description_to_exchange");
		sbClear.append("='';"); 
		String sqlClear = sbClear.toString();
        db.execSQL(sqlClear, new Object[]{catalogReference});
	    db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
	
        // refresh the full list
        Session.noteRecords = findAll(); 
        } 
    }
    
    // Clear the whole note for one active sublevel
    public static void clearSublevelNotes(int mode,String sublevelReference)
	{
		
		// clear both the data and the sqlite data
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        // Stays 0 for an unknown mode, which skips both the delete and the refresh.
        int send = 0;
                
        if (mode==2)
		{
		// Works like clearCatalogNotes but is keyed on the sublevel reference alone, so equal
		// sublevel references under different catalogs are all cleared.
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description" + "=''" + " WHERE "+"note_sublevel_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{sublevelReference});
		send = 1;
        }
        if (mode==3)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_collection" + "=''" + " WHERE "+"note_sublevel_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{sublevelReference});
		send = 1;
        }
        if (mode==6)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_buy" + "=''" + " WHERE "+"note_sublevel_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{sublevelReference});
		send = 1;
        }
        if (mode==4)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_sold" + "=''" + " WHERE "+"note_sublevel_reference"+"=?;";
		db.execSQL(sqlDescription, new Object[]{sublevelReference});
		send = 1;
        }
        if (mode==5) {
            String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_exchange" + "=''" + " WHERE " + "note_sublevel_reference" + "=?;";
            db.execSQL(sqlDescription, new Object[]{sublevelReference});
            send = 1;
        }
                
        if (send==1)
        {
        
	    db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
 	 	// clear both the data and the sqlite blank data
 	 	StringBuilder sbClear = new StringBuilder();
		sbClear.append("DELETE");
		sbClear.append(" FROM " + "note_table"); 
		// The cleanup delete is likewise limited by sublevel reference only.
		sbClear.append(" WHERE " + "note_sublevel_reference" + "=?" );
		sbClear.append(" AND " + "note_description" );
		sbClear.append("='' AND " + "note_description_collection");
		sbClear.append("='' AND " + "note_description_to_buy");
		sbClear.append("='' AND " + "note_description_to_sold");
		sbClear.append("='' AND " + "note_description_to_exchange");
		sbClear.append("='';");
		String sqlClear = sbClear.toString();
        db.execSQL(sqlClear, new Object[]{sublevelReference});
	    db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
	
        // refresh the full list
        Session.noteRecords = findAll(); 
        } 
    }
    
    // Clear the whole note for one row
    public static void clearNoteById( Long currentRowId,int mode)
	{
		
		// clear both the data and the sqlite data
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        // Unknown modes leave the row untouched and skip the refresh.
        int send = 0;
                
        if (mode==2)
		{
		// Here the id is concatenated into the SQL in quotes instead of bound. A null currentRowId
		// gives _id='null', which matches no row, yet send still becomes 1 and the reload runs.
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description" + "=''" + " WHERE "+BaseColumns._ID+"='"+currentRowId+"';";
		db.execSQL(sqlDescription);
		send = 1;
        }
        if (mode==3)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_collection" + "=''" + " WHERE "+BaseColumns._ID+"='"+currentRowId+"';";
		db.execSQL(sqlDescription);
		send = 1;
        }
        if (mode==6)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_buy" + "=''" + " WHERE "+BaseColumns._ID+"='"+currentRowId+"';";
		db.execSQL(sqlDescription);
		send = 1;
        }
        if (mode==4)
		{
		String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_sold" + "=''" + " WHERE "+BaseColumns._ID+"='"+currentRowId+"';";
		db.execSQL(sqlDescription);
		send = 1;
        }
        if (mode==5) {
            String sqlDescription = "UPDATE " + "note_table" + " SET " + "note_description_to_exchange" + "=''" + " WHERE " + BaseColumns._ID + "='" + currentRowId + "';";
            db.execSQL(sqlDescription);
            send = 1;
        }
                
        if (send==1)
        {
        
	    db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
 	 	// clear both the data and the sqlite blank data
 	 	StringBuilder sbClear = new StringBuilder();
		sbClear.append("DELETE");
		sbClear.append(" FROM " + "note_table"); 
		// Limited to this one row, which is removed only if the cleared column was its last
		// description not equal to ''.
		sbClear.append(" WHERE " + BaseColumns._ID + "='" + currentRowId + "'" ); 
		sbClear.append(" AND " + "note_description" );
		sbClear.append("='' AND " + "note_description_collection"); 
		sbClear.append("='' AND " + "note_description_to_buy"); 
		sbClear.append("='' AND " + "note_description_to_sold"); 
		sbClear.append("='' AND " + "note_description_to_exchange");
		sbClear.append("='';");  
		String sqlClear = sbClear.toString();
        db.execSQL(sqlClear);
	    db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction(); 
	 	 // refresh the full list
        Session.noteRecords = findAll(); 
        } 
    }	 
}
