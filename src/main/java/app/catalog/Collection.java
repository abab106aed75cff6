/*
 * Collection stores, as one row of collection_table, four counters in each of the collection,
 * toBuy, toSold and toExchange groups, with a price for the first three groups. Rows are found by
 * object, sublevel or catalog reference through the shared CREATOR loader, or checked per catalog
 * with a direct query. adjustCount changes one counter in memory and clamps it at zero. It clears
 * the group's price when that group sums to zero, then inserts the row when rowId is -1 or
 * otherwise updates only the touched columns. The cursor and Parcel forms use fixed field orders
 * that readers and writers must share.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import app.catalog.storage.RowListLoader;

import com.calmenia.mbc.gui.Session;

import java.util.ArrayList;

public final class Collection extends DbRecord implements Parcelable {
    public String objectReference; //object reference
    public String sublevelReference;
    public String catalogReference;// catalog id
    /**
     * The sixteen counters sit at cursor columns 4 to 19 in the order collection, toBuy, toSold,
     * toExchange, T1 to T4 within each group. These positions are the same numbers adjustCount
     * accepts as countType.
     */
    public int collectionNbT1;
    public int collectionNbT2;
    public int collectionNbT3;
    public int collectionNbT4;
    public int toBuyNbT1;
    public int toBuyNbT2;
    public int toBuyNbT3;
    public int toBuyNbT4;
    public int toSoldNbT1;
    public int toSoldNbT2;
    public int toSoldNbT3;
    public int toSoldNbT4;
    public int toExchangeNbT1;
    public int toExchangeNbT2;
    public int toExchangeNbT3;
    public int toExchangeNbT4;
    /**
     * A price exists only for the collection, toBuy and toSold groups. adjustCount resets a price
     * to 0.0 once its group's four counters sum to zero or less.
     */
    public double collectionPrice;
    public double toBuyPrice;
    public double toSoldPrice;

    /**
     * Uses the same escaping as the other finders: the value is single-quoted with inner quotes
     * doubled, and a null reference becomes the literal text null.
     */
    public static ArrayList<Collection> findByCatalogReference(String catalogReference) {
        String whereClause = "collection_catalog_reference=" + DatabaseUtils.sqlEscapeString(String.valueOf(catalogReference));
        return CREATOR.getList(Session.databaseHelper, whereClause, null);
    }

    /**
     * Matches on the object reference alone, so the list can hold rows from different sublevels
     * and catalogs.
     */
    public static ArrayList<Collection> findByObjectReference(String objectReference) {
        String whereClause = "collection_object_reference=" + DatabaseUtils.sqlEscapeString(String.valueOf(objectReference));
        return CREATOR.getList(Session.databaseHelper, whereClause, null);
    }

    /**
     * Returns rows unordered, like the other finders, since no ORDER BY text is passed.
     */
    public static ArrayList<Collection> findBySublevelReference(String sublevelReference) {
        String whereClause = "collection_sublevel_reference=" + DatabaseUtils.sqlEscapeString(String.valueOf(sublevelReference));
        return CREATOR.getList(Session.databaseHelper, whereClause, null);
    }

    // countType selects the counter to change: 4-7 owned, 8-11 to buy, 12-15 to sell, 16-19 to exchange
    public final void adjustCount(String objectReference, String sublevelReference, String catalogReference, int adjustCount, int countType) {
        // Only the changed counter column, and the group's price when it is reset, go into values.
        // An update therefore leaves every other column of the row as it is.
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each case adds adjustCount and then clamps a negative result to 0. For example,
        // collectionNbT2 = 1 with adjustCount -3 gives -2, which is stored as 0. Values outside 4
        // to 19 match no case and change no counter or price.
        switch (countType) {
            case 4:
                this.collectionNbT1 += adjustCount;
                if (this.collectionNbT1 < 0) {
                    this.collectionNbT1 = 0;
                }
                values.put("collection_nb_t1", this.collectionNbT1);
                // Checks the sum of all four collection counters after the clamp. With T1..T4 =
                // 2,0,0,0 and adjustCount -2, the sum is 0, so collection_price is written as 0.0
                // and the field is cleared. With 2,1,0,0 the price is kept.
                if ((this.collectionNbT1 + this.collectionNbT2 + this.collectionNbT3 + this.collectionNbT4) <= 0) {
                    values.put("collection_price", 0.0d);
                    this.collectionPrice = 0.0d;
                }
                break;
            case 5:
                this.collectionNbT2 += adjustCount;
                if (this.collectionNbT2 < 0) {
                    this.collectionNbT2 = 0;
                }
                values.put("collection_nb_t2", this.collectionNbT2);
                if ((this.collectionNbT1 + this.collectionNbT2 + this.collectionNbT3 + this.collectionNbT4) <= 0) {
                    values.put("collection_price", 0.0d);
                    this.collectionPrice = 0.0d;
                }
                break;
            case 6:
                this.collectionNbT3 += adjustCount;
                if (this.collectionNbT3 < 0) {
                    this.collectionNbT3 = 0;
                }
                values.put("collection_nb_t3", this.collectionNbT3);
                if ((this.collectionNbT1 + this.collectionNbT2 + this.collectionNbT3 + this.collectionNbT4) <= 0) {
                    values.put("collection_price", 0.0d);
                    this.collectionPrice = 0.0d;
                }
                break;
            case 7:
                this.collectionNbT4 += adjustCount;
                if (this.collectionNbT4 < 0) {
                    this.collectionNbT4 = 0;
                }
                values.put("collection_nb_t4", this.collectionNbT4);
                if ((this.collectionNbT1 + this.collectionNbT2 + this.collectionNbT3 + this.collectionNbT4) <= 0) {
                    values.put("collection_price", 0.0d);
                    this.collectionPrice = 0.0d;
                }
                break;
            case 8:
                this.toBuyNbT1 += adjustCount;
                if (this.toBuyNbT1 < 0) {
                    this.toBuyNbT1 = 0;
                }
                values.put("to_buy_nb_t1", this.toBuyNbT1);
                // Applies the same reset rule to the toBuy group, using only the toBuy counters
                // and to_buy_price.
                if ((this.toBuyNbT1 + this.toBuyNbT2 + this.toBuyNbT3 + this.toBuyNbT4) <= 0) {
                    values.put("to_buy_price", 0.0d);
                    this.toBuyPrice = 0.0d;
                }
                break;
            case 9:
                this.toBuyNbT2 += adjustCount;
                if (this.toBuyNbT2 < 0) {
                    this.toBuyNbT2 = 0;
                }
                values.put("to_buy_nb_t2", this.toBuyNbT2);
                if ((this.toBuyNbT1 + this.toBuyNbT2 + this.toBuyNbT3 + this.toBuyNbT4) <= 0) {
                    values.put("to_buy_price", 0.0d);
                    this.toBuyPrice = 0.0d;
                }
                break;
            case 10:
                this.toBuyNbT3 += adjustCount;
                if (this.toBuyNbT3 < 0) {
                    this.toBuyNbT3 = 0;
                }
                values.put("to_buy_nb_t3", this.toBuyNbT3);
                if ((this.toBuyNbT1 + this.toBuyNbT2 + this.toBuyNbT3 + this.toBuyNbT4) <= 0) {
                    values.put("to_buy_price", 0.0d);
                    this.toBuyPrice = 0.0d;
                }
                break;
            case 11:
                this.toBuyNbT4 += adjustCount;
                if (this.toBuyNbT4 < 0) {
                    this.toBuyNbT4 = 0;
                }
                values.put("to_buy_nb_t4", this.toBuyNbT4);
                if ((this.toBuyNbT1 + this.toBuyNbT2 + this.toBuyNbT3 + this.toBuyNbT4) <= 0) {
                    values.put("to_buy_price", 0.0d);
                    this.toBuyPrice = 0.0d;
                }
                break;
            case 12:
                this.toSoldNbT1 += adjustCount;
                if (this.toSoldNbT1 < 0) {
                    this.toSoldNbT1 = 0;
                }
                values.put("to_sold_nb_t1", this.toSoldNbT1);
                // Applies the same reset rule to the toSold group, with to_sold_price.
                if ((this.toSoldNbT1 + this.toSoldNbT2 + this.toSoldNbT3 + this.toSoldNbT4) <= 0) {
                    values.put("to_sold_price", 0.0d);
                    this.toSoldPrice = 0.0d;
                }
                break;
            case 13:
                this.toSoldNbT2 += adjustCount;
                if (this.toSoldNbT2 < 0) {
                    this.toSoldNbT2 = 0;
                }
                values.put("to_sold_nb_t2", this.toSoldNbT2);
                if ((this.toSoldNbT1 + this.toSoldNbT2 + this.toSoldNbT3 + this.toSoldNbT4) <= 0) {
                    values.put("to_sold_price", 0.0d);
                    this.toSoldPrice = 0.0d;
                }
                break;
            case 14:
                this.toSoldNbT3 += adjustCount;
                if (this.toSoldNbT3 < 0) {
                    this.toSoldNbT3 = 0;
                }
                values.put("to_sold_nb_t3", this.toSoldNbT3);
                if ((this.toSoldNbT1 + this.toSoldNbT2 + this.toSoldNbT3 + this.toSoldNbT4) <= 0) {
                    values.put("to_sold_price", 0.0d);
                    this.toSoldPrice = 0.0d;
                }
                break;
            case 15:
                this.toSoldNbT4 += adjustCount;
                if (this.toSoldNbT4 < 0) {
                    this.toSoldNbT4 = 0;
                }
                values.put("to_sold_nb_t4", this.toSoldNbT4);
                if ((this.toSoldNbT1 + this.toSoldNbT2 + this.toSoldNbT3 + this.toSoldNbT4) <= 0) {
                    values.put("to_sold_price", 0.0d);
                    this.toSoldPrice = 0.0d;
                }
                break;
            case 16:
                // The exchange group has no price, so these cases only clamp the counter and write
                // it.
                this.toExchangeNbT1 += adjustCount;
                if (this.toExchangeNbT1 < 0) {
                    this.toExchangeNbT1 = 0;
                }
                values.put("to_exchange_nb_t1", this.toExchangeNbT1);
                break;
            case 17:
                this.toExchangeNbT2 += adjustCount;
                if (this.toExchangeNbT2 < 0) {
                    this.toExchangeNbT2 = 0;
                }
                values.put("to_exchange_nb_t2", this.toExchangeNbT2);
                break;
            case 18:
                this.toExchangeNbT3 += adjustCount;
                if (this.toExchangeNbT3 < 0) {
                    this.toExchangeNbT3 = 0;
                }
                values.put("to_exchange_nb_t3", this.toExchangeNbT3);
                break;
            case 19:
                this.toExchangeNbT4 += adjustCount;
                if (this.toExchangeNbT4 < 0) {
                    this.toExchangeNbT4 = 0;
                }
                values.put("to_exchange_nb_t4", this.toExchangeNbT4);
                break;
        }
        // A rowId of -1 marks a row not yet stored. The insert uses the three references passed to
        // this method, not this object's reference fields, which stay as they are. db.insert
        // returns the new id, or -1 on failure, in which case the next call tries to insert again.
        if (this.rowId == -1) {
            values.put("collection_object_reference", objectReference);
            values.put("collection_sublevel_reference", sublevelReference);
            values.put("collection_catalog_reference", catalogReference);
            this.rowId = db.insert("collection_table", null, values);
            return;
        }
        // The update is matched on rowId, so only this row changes, not the object's rows in
        // other sublevels or catalogs.
        db.update("collection_table", values, "_id=?",
                new String[]{String.valueOf(this.rowId)});
    }

    /**
     * Reads by position: the id at 0, the three references at 1 to 3, the sixteen counters at 4 to
     * 19 with getInt, and the prices at 20 to 22 with getDouble. The cursor must present its
     * columns in this order.
     */
    public Collection(Cursor cursor) {
        this.rowId = cursor.getLong(0);
        this.objectReference = cursor.getString(1);
        this.sublevelReference = cursor.getString(2);
        this.catalogReference = cursor.getString(3);
        this.collectionNbT1 = cursor.getInt(4);
        this.collectionNbT2 = cursor.getInt(5);
        this.collectionNbT3 = cursor.getInt(6);
        this.collectionNbT4 = cursor.getInt(7);
        this.toBuyNbT1 = cursor.getInt(8);
        this.toBuyNbT2 = cursor.getInt(9);
        this.toBuyNbT3 = cursor.getInt(10);
        this.toBuyNbT4 = cursor.getInt(11);
        this.toSoldNbT1 = cursor.getInt(12);
        this.toSoldNbT2 = cursor.getInt(13);
        this.toSoldNbT3 = cursor.getInt(14);
        this.toSoldNbT4 = cursor.getInt(15);
        this.toExchangeNbT1 = cursor.getInt(16);
        this.toExchangeNbT2 = cursor.getInt(17);
        this.toExchangeNbT3 = cursor.getInt(18);
        this.toExchangeNbT4 = cursor.getInt(19);
        this.collectionPrice = cursor.getDouble(20);
        this.toBuyPrice = cursor.getDouble(21);
        this.toSoldPrice = cursor.getDouble(22);
    }

    /**
     * Must mirror writeToParcel exactly: one long, three strings, sixteen ints, then three
     * doubles.
     */
    public Collection(Parcel parcel) {
        this.rowId = parcel.readLong();
        this.objectReference = parcel.readString();
        this.sublevelReference = parcel.readString();
        this.catalogReference = parcel.readString();
        this.collectionNbT1 = parcel.readInt();
        this.collectionNbT2 = parcel.readInt();
        this.collectionNbT3 = parcel.readInt();
        this.collectionNbT4 = parcel.readInt();
        this.toBuyNbT1 = parcel.readInt();
        this.toBuyNbT2 = parcel.readInt();
        this.toBuyNbT3 = parcel.readInt();
        this.toBuyNbT4 = parcel.readInt();
        this.toSoldNbT1 = parcel.readInt();
        this.toSoldNbT2 = parcel.readInt();
        this.toSoldNbT3 = parcel.readInt();
        this.toSoldNbT4 = parcel.readInt();
        this.toExchangeNbT1 = parcel.readInt();
        this.toExchangeNbT2 = parcel.readInt();
        this.toExchangeNbT3 = parcel.readInt();
        this.toExchangeNbT4 = parcel.readInt();
        this.collectionPrice = parcel.readDouble();
        this.toBuyPrice = parcel.readDouble();
        this.toSoldPrice = parcel.readDouble();
    }

    /**
     * Starts every counter and price at zero. rowId is not assigned here.
     */
    public Collection(String objectReference, String sublevelReference, String catalogReference) {
        this.objectReference = objectReference;
        this.sublevelReference = sublevelReference;
        this.catalogReference = catalogReference;
        this.collectionNbT1 = 0;
        this.collectionNbT2 = 0;
        this.collectionNbT3 = 0;
        this.collectionNbT4 = 0;
        this.toBuyNbT1 = 0;
        this.toBuyNbT2 = 0;
        this.toBuyNbT3 = 0;
        this.toBuyNbT4 = 0;
        this.toSoldNbT1 = 0;
        this.toSoldNbT2 = 0;
        this.toSoldNbT3 = 0;
        this.toSoldNbT4 = 0;
        this.toExchangeNbT1 = 0;
        this.toExchangeNbT2 = 0;
        this.toExchangeNbT3 = 0;
        this.toExchangeNbT4 = 0;
        this.collectionPrice = 0.0d;
        this.toBuyPrice = 0.0d;
        this.toSoldPrice = 0.0d;
    }

    /**
     * Binds the reference as a query argument, so no escaping is needed, and a null reference is
     * bound as the text null. Any Exception is printed and the result stays false, so a failing
     * query reads the same as a catalog with no rows.
     */
    public static boolean existsForCatalog(String reference) {
        Cursor cursor = null;
        boolean result = false;
        try {
            SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT DISTINCT collection_catalog_reference FROM collection_table WHERE collection_catalog_reference=?",
                    new String[]{String.valueOf(reference)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String getTableName() {
        return "collection_table";
    }

    @Override
    public final void fillValues(ContentValues values) {
        // Writes _id and all 22 data columns keyed by name, unlike adjustCount, which writes only
        // the columns it changed.
        values.put("_id", this.rowId);
        values.put("collection_object_reference", this.objectReference);
        values.put("collection_sublevel_reference", this.sublevelReference);
        values.put("collection_catalog_reference", this.catalogReference);
        values.put("collection_nb_t1", this.collectionNbT1);
        values.put("collection_nb_t2", this.collectionNbT2);
        values.put("collection_nb_t3", this.collectionNbT3);
        values.put("collection_nb_t4", this.collectionNbT4);
        values.put("to_buy_nb_t1", this.toBuyNbT1);
        values.put("to_buy_nb_t2", this.toBuyNbT2);
        values.put("to_buy_nb_t3", this.toBuyNbT3);
        values.put("to_buy_nb_t4", this.toBuyNbT4);
        values.put("to_sold_nb_t1", this.toSoldNbT1);
        values.put("to_sold_nb_t2", this.toSoldNbT2);
        values.put("to_sold_nb_t3", this.toSoldNbT3);
        values.put("to_sold_nb_t4", this.toSoldNbT4);
        values.put("to_exchange_nb_t1", this.toExchangeNbT1);
        values.put("to_exchange_nb_t2", this.toExchangeNbT2);
        values.put("to_exchange_nb_t3", this.toExchangeNbT3);
        values.put("to_exchange_nb_t4", this.toExchangeNbT4);
        values.put("collection_price", this.collectionPrice);
        values.put("to_buy_price", this.toBuyPrice);
        values.put("to_sold_price", this.toSoldPrice);
    }

    @Override
    public final void writeToParcel(Parcel out, int flag) {
        // This order defines the Parcel layout that the Parcel constructor reads back, so a change
        // here must be made there too.
        out.writeLong(this.rowId);
        out.writeString(this.objectReference);
        out.writeString(this.sublevelReference);
        out.writeString(this.catalogReference);
        out.writeInt(this.collectionNbT1);
        out.writeInt(this.collectionNbT2);
        out.writeInt(this.collectionNbT3);
        out.writeInt(this.collectionNbT4);
        out.writeInt(this.toBuyNbT1);
        out.writeInt(this.toBuyNbT2);
        out.writeInt(this.toBuyNbT3);
        out.writeInt(this.toBuyNbT4);
        out.writeInt(this.toSoldNbT1);
        out.writeInt(this.toSoldNbT2);
        out.writeInt(this.toSoldNbT3);
        out.writeInt(this.toSoldNbT4);
        out.writeInt(this.toExchangeNbT1);
        out.writeInt(this.toExchangeNbT2);
        out.writeInt(this.toExchangeNbT3);
        out.writeInt(this.toExchangeNbT4);
        out.writeDouble(this.collectionPrice);
        out.writeDouble(this.toBuyPrice);
        out.writeDouble(this.toSoldPrice);
    }

    /**
     * Serves as the static Parcelable CREATOR and as the loader behind the three finders.
     * fromCursor delegates to the cursor constructor, so that constructor's column-order rules
     * apply to every loaded row.
     */
    public static final RowListLoader<Collection> CREATOR = new RowListLoader() {
        @Override
        public DbRecord fromCursor(Cursor rs) {
            return new Collection(rs);
        }

        @Override
        public String getTableName() {
            return "collection_table";
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return new Collection(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new Collection[size];
        }

    };
}
