/*
 * Catalog maps one row of catalog_table to an object that can also be passed between Android
 * components as a Parcelable. The cursor constructor reads a row by column position, fillValues
 * writes it back by column name, and writeToParcel and the Parcel constructor flatten it in one
 * fixed field order. The static finders pass Session.databaseHelper plus a WHERE fragment or ORDER
 * BY text to the shared CREATOR loader. Each of the ten parameter slots has a name, unit, type and
 * show string, and every mapping groups these by attribute rather than by slot.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import app.catalog.storage.RowListLoader;

import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

public final class Catalog extends DbRecord implements Parcelable {
    public int count1;
    public int count2;
    public int count3;
    public int count4;
    public int ownedObjectCount;
    /**
     * Holds the catalog_reference column, the value findByCatalogReference matches on.
     */
    public String reference;
    public String name;
    public String iconFilename;
    /**
     * nbObject, nbPicture and nbPicturePerso are read with getString and kept as text, so any
     * numeric use needs a conversion by the caller.
     */
    public String nbObject;
    public String nbPicture;
    public String nbPicturePerso;
    public String isCatalogPerso;
    /**
     * Slot names param01Name to param10Name come from cursor columns 8 to 17. Units, types and
     * show values follow in blocks of ten that start at columns 18, 28 and 38.
     */
    public String param01Name;
    public String param02Name;
    public String param03Name;
    public String param04Name;
    public String param05Name;
    public String param06Name;
    public String param07Name;
    public String param08Name;
    public String param09Name;
    public String param10Name;
    public String param01Unit;
    public String param02Unit;
    public String param03Unit;
    public String param04Unit;
    public String param05Unit;
    public String param06Unit;
    public String param07Unit;
    public String param08Unit;
    public String param09Unit;
    public String param10Unit;
    public String param01Type;
    public String param02Type;
    public String param03Type;
    public String param04Type;
    public String param05Type;
    public String param06Type;
    public String param07Type;
    public String param08Type;
    public String param09Type;
    public String param10Type;
    public String param01Show;
    public String param02Show;
    public String param03Show;
    public String param04Show;
    public String param05Show;
    public String param06Show;
    public String param07Show;
    public String param08Show;
    public String param09Show;
    public String param10Show;

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so the
     * reference AB'1 becomes catalog_reference='AB''1'. String.valueOf turns a null reference into
     * the text null, so a null argument searches for that literal word, not for SQL NULL. No ORDER
     * BY text is passed.
     */
    public static ArrayList<Catalog> findByCatalogReference(String reference) {
        String whereClause = "catalog_reference=" + DatabaseUtils.sqlEscapeString(String.valueOf(reference));
        return CREATOR.getList(Session.databaseHelper, whereClause, null);
    }

    /**
     * Reads strictly by column position. Index 0 is the row id and 1 to 47 are the string columns
     * in table order. A cursor whose columns come in another order silently fills the wrong
     * fields, and adding or moving a column means shifting every later index here.
     */
    public Catalog(Cursor cursor) {
        this.rowId = cursor.getLong(0);
        this.reference = cursor.getString(1);
        this.name = cursor.getString(2);
        this.iconFilename = cursor.getString(3);
        this.nbObject = cursor.getString(4);
        this.nbPicture = cursor.getString(5);
        this.nbPicturePerso = cursor.getString(6);
        this.isCatalogPerso = cursor.getString(7);
        this.param01Name = cursor.getString(8);
        this.param02Name = cursor.getString(9);
        this.param03Name = cursor.getString(10);
        this.param04Name = cursor.getString(11);
        this.param05Name = cursor.getString(12);
        this.param06Name = cursor.getString(13);
        this.param07Name = cursor.getString(14);
        this.param08Name = cursor.getString(15);
        this.param09Name = cursor.getString(16);
        this.param10Name = cursor.getString(17);
        this.param01Unit = cursor.getString(18);
        this.param02Unit = cursor.getString(19);
        this.param03Unit = cursor.getString(20);
        this.param04Unit = cursor.getString(21);
        this.param05Unit = cursor.getString(22);
        this.param06Unit = cursor.getString(23);
        this.param07Unit = cursor.getString(24);
        this.param08Unit = cursor.getString(25);
        this.param09Unit = cursor.getString(26);
        this.param10Unit = cursor.getString(27);
        this.param01Type = cursor.getString(28);
        this.param02Type = cursor.getString(29);
        this.param03Type = cursor.getString(30);
        this.param04Type = cursor.getString(31);
        this.param05Type = cursor.getString(32);
        this.param06Type = cursor.getString(33);
        this.param07Type = cursor.getString(34);
        this.param08Type = cursor.getString(35);
        this.param09Type = cursor.getString(36);
        this.param10Type = cursor.getString(37);
        this.param01Show = cursor.getString(38);
        this.param02Show = cursor.getString(39);
        this.param03Show = cursor.getString(40);
        this.param04Show = cursor.getString(41);
        this.param05Show = cursor.getString(42);
        this.param06Show = cursor.getString(43);
        this.param07Show = cursor.getString(44);
        this.param08Show = cursor.getString(45);
        this.param09Show = cursor.getString(46);
        this.param10Show = cursor.getString(47);
    }

    /**
     * Must read in exactly the order writeToParcel writes: the row id as a long, then 47 strings.
     * Parcel values carry no names, so one field read out of place shifts every field after it.
     * Null strings come back as null.
     */
    public Catalog(Parcel parcel) {
        this.rowId = parcel.readLong();
        this.reference = parcel.readString();
        this.name = parcel.readString();
        this.iconFilename = parcel.readString();
        this.nbObject = parcel.readString();
        this.nbPicture = parcel.readString();
        this.nbPicturePerso = parcel.readString();
        this.isCatalogPerso = parcel.readString();
        this.param01Name = parcel.readString();
        this.param02Name = parcel.readString();
        this.param03Name = parcel.readString();
        this.param04Name = parcel.readString();
        this.param05Name = parcel.readString();
        this.param06Name = parcel.readString();
        this.param07Name = parcel.readString();
        this.param08Name = parcel.readString();
        this.param09Name = parcel.readString();
        this.param10Name = parcel.readString();
        this.param01Unit = parcel.readString();
        this.param02Unit = parcel.readString();
        this.param03Unit = parcel.readString();
        this.param04Unit = parcel.readString();
        this.param05Unit = parcel.readString();
        this.param06Unit = parcel.readString();
        this.param07Unit = parcel.readString();
        this.param08Unit = parcel.readString();
        this.param09Unit = parcel.readString();
        this.param10Unit = parcel.readString();
        this.param01Type = parcel.readString();
        this.param02Type = parcel.readString();
        this.param03Type = parcel.readString();
        this.param04Type = parcel.readString();
        this.param05Type = parcel.readString();
        this.param06Type = parcel.readString();
        this.param07Type = parcel.readString();
        this.param08Type = parcel.readString();
        this.param09Type = parcel.readString();
        this.param10Type = parcel.readString();
        this.param01Show = parcel.readString();
        this.param02Show = parcel.readString();
        this.param03Show = parcel.readString();
        this.param04Show = parcel.readString();
        this.param05Show = parcel.readString();
        this.param06Show = parcel.readString();
        this.param07Show = parcel.readString();
        this.param08Show = parcel.readString();
        this.param09Show = parcel.readString();
        this.param10Show = parcel.readString();
    }

    /**
     * Passes no WHERE clause, so every row is returned, sorted by name without regard to case
     * through SQLite's lower(). For example, Zoo, apple and Bird come back as apple, Bird, Zoo.
     * SQLite's built-in lower() folds only ASCII letters, so accented capitals can still sort
     * apart from their lowercase forms.
     */
    public static ArrayList<Catalog> listAll() {
        return CREATOR.getList(Session.databaseHelper, null, "lower(catalog_name) ASC");
    }

    @Override
    public final int describeContents() {
        // Zero tells Android that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public final String getTableName() {
        // Must stay equal to the name that CREATOR.getTableName returns, since both describe the
        // same table.
        return "catalog_table";
    }

    @Override
    public final void fillValues(ContentValues values) {
        // Puts _id from rowId alongside every data column. Values are keyed by column name rather
        // than position, so this mapping does not depend on the column order that the cursor
        // constructor relies on.
        values.put("_id", this.rowId);
        values.put("catalog_reference", this.reference);
        values.put("catalog_name", this.name);
        values.put("catalog_icon_filename", this.iconFilename);
        values.put("catalog_nb_object", this.nbObject);
        values.put("catalog_nb_picture", this.nbPicture);
        values.put("catalog_nb_picture_perso", this.nbPicturePerso);
        values.put("catalog_is_catalog_perso", this.isCatalogPerso);
        values.put("catalog_param_01_name", this.param01Name);
        values.put("catalog_param_02_name", this.param02Name);
        values.put("catalog_param_03_name", this.param03Name);
        values.put("catalog_param_04_name", this.param04Name);
        values.put("catalog_param_05_name", this.param05Name);
        values.put("catalog_param_06_name", this.param06Name);
        values.put("catalog_param_07_name", this.param07Name);
        values.put("catalog_param_08_name", this.param08Name);
        values.put("catalog_param_09_name", this.param09Name);
        values.put("catalog_param_10_name", this.param10Name);
        values.put("catalog_param_01_unit", this.param01Unit);
        values.put("catalog_param_02_unit", this.param02Unit);
        values.put("catalog_param_03_unit", this.param03Unit);
        values.put("catalog_param_04_unit", this.param04Unit);
        values.put("catalog_param_05_unit", this.param05Unit);
        values.put("catalog_param_06_unit", this.param06Unit);
        values.put("catalog_param_07_unit", this.param07Unit);
        values.put("catalog_param_08_unit", this.param08Unit);
        values.put("catalog_param_09_unit", this.param09Unit);
        values.put("catalog_param_10_unit", this.param10Unit);
        values.put("catalog_param_01_type", this.param01Type);
        values.put("catalog_param_02_type", this.param02Type);
        values.put("catalog_param_03_type", this.param03Type);
        values.put("catalog_param_04_type", this.param04Type);
        values.put("catalog_param_05_type", this.param05Type);
        values.put("catalog_param_06_type", this.param06Type);
        values.put("catalog_param_07_type", this.param07Type);
        values.put("catalog_param_08_type", this.param08Type);
        values.put("catalog_param_09_type", this.param09Type);
        values.put("catalog_param_10_type", this.param10Type);
        values.put("catalog_param_01_show", this.param01Show);
        values.put("catalog_param_02_show", this.param02Show);
        values.put("catalog_param_03_show", this.param03Show);
        values.put("catalog_param_04_show", this.param04Show);
        values.put("catalog_param_05_show", this.param05Show);
        values.put("catalog_param_06_show", this.param06Show);
        values.put("catalog_param_07_show", this.param07Show);
        values.put("catalog_param_08_show", this.param08Show);
        values.put("catalog_param_09_show", this.param09Show);
        values.put("catalog_param_10_show", this.param10Show);
    }

    @Override
    public final void writeToParcel(Parcel out, int flag) {
        // This order is the Parcel layout that the Parcel constructor reads back, so keep the two
        // lists in step when a field is added. The flag argument is not consulted.
        out.writeLong(this.rowId);
        out.writeString(this.reference);
        out.writeString(this.name);
        out.writeString(this.iconFilename);
        out.writeString(this.nbObject);
        out.writeString(this.nbPicture);
        out.writeString(this.nbPicturePerso);
        out.writeString(this.isCatalogPerso);
        out.writeString(this.param01Name);
        out.writeString(this.param02Name);
        out.writeString(this.param03Name);
        out.writeString(this.param04Name);
        out.writeString(this.param05Name);
        out.writeString(this.param06Name);
        out.writeString(this.param07Name);
        out.writeString(this.param08Name);
        out.writeString(this.param09Name);
        out.writeString(this.param10Name);
        out.writeString(this.param01Unit);
        out.writeString(this.param02Unit);
        out.writeString(this.param03Unit);
        out.writeString(this.param04Unit);
        out.writeString(this.param05Unit);
        out.writeString(this.param06Unit);
        out.writeString(this.param07Unit);
        out.writeString(this.param08Unit);
        out.writeString(this.param09Unit);
        out.writeString(this.param10Unit);
        out.writeString(this.param01Type);
        out.writeString(this.param02Type);
        out.writeString(this.param03Type);
        out.writeString(this.param04Type);
        out.writeString(this.param05Type);
        out.writeString(this.param06Type);
        out.writeString(this.param07Type);
        out.writeString(this.param08Type);
        out.writeString(this.param09Type);
        out.writeString(this.param10Type);
        out.writeString(this.param01Show);
        out.writeString(this.param02Show);
        out.writeString(this.param03Show);
        out.writeString(this.param04Show);
        out.writeString(this.param05Show);
        out.writeString(this.param06Show);
        out.writeString(this.param07Show);
        out.writeString(this.param08Show);
        out.writeString(this.param09Show);
        out.writeString(this.param10Show);
    }

    /**
     * Named CREATOR so Android's Parcelable machinery can find it by reflection. The same instance
     * is the loader behind findByCatalogReference and listAll, and its fromCursor hands each
     * cursor row to the cursor constructor.
     */
    public static final RowListLoader<Catalog> CREATOR = new RowListLoader() {
        @Override
        public DbRecord fromCursor(Cursor rs) {
            return new Catalog(rs);
        }

        @Override
        public String getTableName() {
            return "catalog_table";
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return new Catalog(in);
        }

        @Override
        public Object[] newArray(int size) {
            // Supplies typed Catalog arrays of the requested size, which Parcel needs when
            // unpacking arrays of this type.
            return new Catalog[size];
        }
    };
}
