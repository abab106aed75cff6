/*
 * DownloadedCatalog maps one row of downloaded_catalog_table, holding a package file name,
 * version, reference and package name, to an object that can also travel in a Parcel. The cursor
 * constructor and fillValues cover the same five columns, by position and by name respectively.
 * writeToParcel and the Parcel constructor share one fixed order.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.catalog.storage.RowListLoader;

public final class DownloadedCatalog extends DbRecord implements Parcelable {
    public String packageFilename;
    public String version;
    public String reference;
    public String packageName;

    /**
     * Reads by position: the id at 0, then packageFilename, version, reference and packageName at
     * 1 to 4. The version is kept as text, not as a number.
     */
    public DownloadedCatalog(Cursor cursor) {
        this.rowId = cursor.getLong(0);
        this.packageFilename = cursor.getString(1);
        this.version = cursor.getString(2);
        this.reference = cursor.getString(3);
        this.packageName = cursor.getString(4);
    }

    public DownloadedCatalog(Parcel parcel) {
        this.rowId = parcel.readLong();
        this.packageFilename = parcel.readString();
        this.version = parcel.readString();
        this.reference = parcel.readString();
        this.packageName = parcel.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String getTableName() {
        return "downloaded_catalog_table";
    }

    @Override
    public final void fillValues(ContentValues values) {
        values.put("_id", this.rowId);
        values.put("package_filename", this.packageFilename);
        values.put("version", this.version);
        values.put("reference", this.reference);
        values.put("package_name", this.packageName);
    }

    @Override
    public final void writeToParcel(Parcel out, int flag) {
        // The order must match the Parcel constructor: one long, then four strings.
        out.writeLong(this.rowId);
        out.writeString(this.packageFilename);
        out.writeString(this.version);
        out.writeString(this.reference);
        out.writeString(this.packageName);
    }

    /**
     * Acts as both the Parcelable CREATOR and the row loader. Its table name must equal the one
     * getTableName returns.
     */
    public static final RowListLoader<DownloadedCatalog> CREATOR = new RowListLoader() {
        @Override
        public DbRecord fromCursor(Cursor rs) {
            return new DownloadedCatalog(rs);
        }

        @Override
        public String getTableName() {
            return "downloaded_catalog_table";
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return new DownloadedCatalog(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new DownloadedCatalog[size];
        }
    };
}
