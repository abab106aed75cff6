/*
 * Holds one row of sublevel_table: a sublevel's reference, its owning catalog, names, icon file,
 * count texts and a perso flag. Rows arrive from a cursor or a Parcel and are saved through
 * DbRecord.save via fillValues. The static finders look rows up after escaping each value with
 * quote. The counts stay text exactly as the columns hold them.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import app.catalog.storage.RowListLoader;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.util.ArrayList;

public final class SublevelRecord extends DbRecord implements Parcelable
{
    public String reference;
    public String catalogReference;
    public String catalogName;
    public String sublevelName;
    public String iconFilename;

    /*
    Object count
     */
    public String objectCountText;

    /*
    Picture count
     */
    public String pictureCountText;

    /*
    Perso picture count
     */
    public String persoPictureCountText;

    /**
     * Kept as text; the code here only copies this flag and never interprets it.
     */
    public String isSublevelPerso;
    /**
     * count1 to count4 and ownedObjectCount are not read from the cursor or parcel and not written
     * by fillValues. They start at 0 and are never saved or carried in a Parcel.
     */
    public int count1;
    public int count2;
    public int count3;
    public int count4;
    public int ownedObjectCount;

    /**
     * Reads columns 0 to 9 by position in field order; the cursor must yield the columns in that
     * order and be positioned on a row.
     */
    public SublevelRecord(Cursor c)
    {
        rowId = c.getLong(0);
        reference = c.getString(1);
        catalogReference = c.getString(2);
        catalogName = c.getString(3);
        sublevelName = c.getString(4);
        iconFilename = c.getString(5);
        objectCountText = c.getString(6);
        pictureCountText = c.getString(7);
        persoPictureCountText = c.getString(8);
        isSublevelPerso = c.getString(9);
    }

    /**
     * The read order matches writeToParcel field for field; the int count fields are not part of
     * the parcel.
     */
    public SublevelRecord(Parcel p)
    {
        rowId = p.readLong();
        reference = p.readString();
        catalogReference = p.readString();
        catalogName = p.readString();
        sublevelName = p.readString();
        iconFilename = p.readString();
        objectCountText = p.readString();
        pictureCountText = p.readString();
        persoPictureCountText = p.readString();
        isSublevelPerso = p.readString();
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(rowId);
        dest.writeString(reference);
        dest.writeString(catalogReference);
        dest.writeString(catalogName);
        dest.writeString(sublevelName);
        dest.writeString(iconFilename);
        dest.writeString(objectCountText);
        dest.writeString(pictureCountText);
        dest.writeString(persoPictureCountText);
        dest.writeString(isSublevelPerso);
    }

    /**
     * Parcel factory and row loader in one; its table name must match getTableName below.
     */
    public static final RowListLoader<SublevelRecord> CREATOR = new RowListLoader()
    {
        @Override
        public final DbRecord fromCursor(Cursor c)
        {
            return new SublevelRecord(c);
        }

        @Override
        public final Object[] newArray(int size)
        {
            return new SublevelRecord[size];
        }

        @Override
        public final Object createFromParcel(Parcel p)
        {
            return new SublevelRecord(p);
        }

        @Override
        public final String getTableName()
        {
            return "sublevel_table";
        }
    };

    @Override
    public final String getTableName()
    {
        return "sublevel_table";
    }

    @Override
    public final void fillValues(ContentValues values)
    {
        // DbRecord.save drops _id for a new row and keeps it for an update; the three count texts
        // go to the catalog_nb columns.
        values.put("_id", rowId);
        values.put("sublevel_reference", reference);
        values.put("sublevel_catalog_reference", catalogReference);
        values.put("sublevel_catalog_name", catalogName);
        values.put("sublevel_name", sublevelName);
        values.put("sublevel_icon_filename", iconFilename);
        values.put("catalog_nb_object", objectCountText);
        values.put("catalog_nb_picture", pictureCountText);
        values.put("catalog_nb_picture_perso", persoPictureCountText);
        values.put("sublevel_is_sublevel_perso", isSublevelPerso);
    }

    /*
    Get common and perso sublevels names
     */
    public static ArrayList<SublevelRecord> findAll()
    {
        // Returns all rows with no filter, passing the sublevel_sort_order resource text as the
        // third argument.
        return SublevelRecord.CREATOR.getList(
                Session.databaseHelper,
                null,
                Session.appContext.getResources().getString(R.string.sublevel_sort_order));
    }

    /*
    Get common and perso sublevels names filtered
     */
    public static ArrayList<SublevelRecord> findByCatalog(String catalogReference)
    {
        String where;

        where = "sublevel_catalog_reference" + "=" + quote(catalogReference);

        // Filters on the catalog reference only, with the same resource text as findAll.
        return SublevelRecord.CREATOR.getList(
                Session.databaseHelper,
                where,
                Session.appContext.getResources().getString(R.string.sublevel_sort_order));
    }

    /*
    Get common and perso sublevels names filtered
     */
    public static ArrayList<SublevelRecord> findBySublevelName(String catalogReference, String sublevelRef)
    {
        String where;

        where = "sublevel_catalog_reference" + "=" + quote(catalogReference) + " AND " + "sublevel_name" + "=" + quote(sublevelRef);

        // The second argument is compared with the sublevel_name column; both values are escaped
        // by quote.
        return SublevelRecord.CREATOR.getList(
                Session.databaseHelper,
                where,
                Session.appContext.getResources().getString(R.string.sublevel_sort_order));
    }

    /*
    Get a matching Sublevel (by reference only) from all catalogs
     */
    public static ArrayList<SublevelRecord> findBySublevel(String sublevelReference)
    {
        String where;

        where = "sublevel_reference" + "=" + quote(sublevelReference);

        // Matches the reference in any catalog, so several rows may come back; null is passed
        // where the other finders pass the sort resource.
        return SublevelRecord.CREATOR.getList(
                Session.databaseHelper,
                where,
                null);
    }

    private static String quote(String value)
    {
        // Uses the same escaping as in NoteRecord: single quotes around the value, inner quotes
        // doubled, and null turned into the text null.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
