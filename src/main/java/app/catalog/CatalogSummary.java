/*
 * Computes collection statistics for each catalog and for all catalogs together: object counts,
 * summed object prices, and, for four statuses (held, to buy, to sell, to exchange), the
 * quantities per type and the quantity-weighted price totals. loadSummary runs a fixed sequence of
 * raw SQLite queries on object_table and collection_table through the database helper in Session.
 * Each query is limited to one catalog reference, or to none when the reference is null, and the
 * results are packed into four CollectionStats objects plus the catalog-level fields. loadAll
 * walks Session.catalogs, may put an all-objects summary first, and then adds one summary per
 * catalog that Collection.existsForCatalog accepts. Four string resources name the price columns
 * and decide which price totals are computed.
 */
package app.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.util.ArrayList;

/**
 * Mutable value holder with public fields; loadSummary builds instances from database totals, and
 * the constructor stores whatever it is given.
 */
public final class CatalogSummary {
    /**
     * Display name of the catalog, or the all-objects resource string for the summary that covers
     * every catalog.
     */
    public String label;
    /**
     * Null for the summary that covers every catalog, otherwise the reference used in every WHERE
     * filter of loadSummary.
     */
    public String catalogReference;
    public String iconFilename;
    /**
     * Number of object_table rows for this catalog, or for all catalogs when catalogReference is
     * null.
     */
    public int objectCount;
    /**
     * Plain sum of the object_table column named by R.string.prix_type1 over the catalog's
     * objects, not weighted by any quantity; stays 0 when that resource is empty, and likewise for
     * price2 to price4.
     */
    public double price1;
    public double price2;
    public double price3;
    public double price4;
    /**
     * Totals for quantities held in the collection; unlike the three status stats below, it also
     * carries the collection_price total.
     */
    public CollectionStats collectionStats;
    public CollectionStats toBuyStats;
    public CollectionStats toSoldStats;
    public CollectionStats toExchangeStats;

    /**
     * Stores every argument as given, with no checks; catalogReference may be null for the
     * all-catalogs summary.
     */
    public CatalogSummary(String label, String catalogReference, String iconFilename, int objectCount, double price1, double price2, double price3, double price4, CollectionStats collectionStats, CollectionStats toBuyStats, CollectionStats toSoldStats, CollectionStats toExchangeStats) {
        this.objectCount = objectCount;
        this.price1 = price1;
        this.price2 = price2;
        this.price3 = price3;
        this.price4 = price4;
        this.label = label;
        this.catalogReference = catalogReference;
        this.iconFilename = iconFilename;
        this.collectionStats = collectionStats;
        this.toBuyStats = toBuyStats;
        this.toSoldStats = toSoldStats;
        this.toExchangeStats = toExchangeStats;
    }

    /**
     * Builds the summary for one catalog by running several aggregate queries on the shared
     * database. A null catalogReference drops the catalog filter from every query, so the totals cover all
     * catalogs. Every count and price defaults to 0 when a query yields no row.
     */
    public static CatalogSummary loadSummary(String catalogReference, String label, String iconFilename) {
        // These four resource strings are pasted into the SQL text as object_table column names;
        // an empty string disables that price type, so its sums are never read and stay 0.
        String priceTitle1 = Session.appContext.getResources().getString(R.string.prix_type1);
        String priceTitle2 = Session.appContext.getResources().getString(R.string.prix_type2);
        String priceTitle3 = Session.appContext.getResources().getString(R.string.prix_type3);
        String priceTitle4 = Session.appContext.getResources().getString(R.string.prix_type4);

        int obj_count;
        // Every total starts at 0 so that a skipped query or a disabled price type still leaves a
        // defined value in the result.
        double price_1 = 0.0, price_2 = 0.0, price_3 = 0.0, price_4 = 0.0;
        double collection_price = 0.0, coll_price1 = 0.0, coll_price2 = 0.0, coll_price3 = 0.0, coll_price4 = 0.0;
        double to_sold_price1 = 0.0, to_sold_price2 = 0.0, to_sold_price3 = 0.0, to_sold_price4 = 0.0;
        double to_buy_price1 = 0.0, to_buy_price2 = 0.0, to_buy_price3 = 0.0, to_buy_price4 = 0.0;
        double to_exchange_price1 = 0.0, to_exchange_price2 = 0.0, to_exchange_price3 = 0.0, to_exchange_price4 = 0.0;
        int collection_nb_t1 = 0, collection_nb_t2 = 0, collection_nb_t3 = 0, collection_nb_t4 = 0;
        int to_sold_nb_t1 = 0, to_sold_nb_t2 = 0, to_sold_nb_t3 = 0, to_sold_nb_t4 = 0;
        int to_buy_nb_t1 = 0, to_buy_nb_t2 = 0, to_buy_nb_t3 = 0, to_buy_nb_t4 = 0;
        int to_exchange_nb_t1 = 0, to_exchange_nb_t2 = 0, to_exchange_nb_t3 = 0, to_exchange_nb_t4 = 0;

        /* Variables nombre d'objets du catalogue : début */
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        // With a null catalogReference there is no WHERE clause, so every object in object_table is counted.
        String sqlCount = "SELECT COUNT(*) FROM object_table ";
        // The catalog reference is inserted as a single-quoted literal; every later query adds the
        // same filter, on object_catalog_reference or collection_catalog_reference.
        if (catalogReference != null)
            sqlCount += "WHERE object_catalog_reference='" + catalogReference + "'";
        Cursor cursor = db.rawQuery(sqlCount, null);
        // moveToFirst positions the cursor on the single result row, and the count and column
        // checks guard against reading from an empty cursor.
        cursor.moveToFirst();
        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            obj_count = cursor.getInt(0);
        } else {
            obj_count = 0;
        }
        /* Variables nombre d'objets du catalogue : fin */

        /* Variables de la collection : début */
        /* SQL pour le nombre d'objets dans chaque statut */
        String sqlGroup = "SELECT SUM(collection_nb_t1), SUM(collection_nb_t2), SUM(collection_nb_t3), SUM(collection_nb_t4)," +
                " SUM(to_buy_nb_t1), SUM(to_buy_nb_t2), SUM(to_buy_nb_t3), SUM(to_buy_nb_t4)," +
                " SUM(to_sold_nb_t1), SUM(to_sold_nb_t2), SUM(to_sold_nb_t3), SUM(to_sold_nb_t4)," +
                " SUM(to_exchange_nb_t1), SUM(to_exchange_nb_t2), SUM(to_exchange_nb_t3), SUM(to_exchange_nb_t4)" +
                " FROM collection_table";
        // Same catalog filter as the count, applied here to collection_table rows.
        if (catalogReference != null)
            sqlGroup += " WHERE collection_catalog_reference='" + catalogReference + "'";
        Cursor sumsCursor = db.rawQuery(sqlGroup, null);
        sumsCursor.moveToFirst();
        // A SUM aggregate without GROUP BY returns one row even when no rows match, so this branch
        // is the usual path; column indexes 0-3, 4-7, 8-11 and 12-15 follow the SELECT order of
        // held, to-buy, to-sell and to-exchange quantities.
        if (sumsCursor.getCount() > 0 && sumsCursor.getColumnCount() > 0) {
            collection_nb_t1 = sumsCursor.getInt(0);
            collection_nb_t2 = sumsCursor.getInt(1);
            collection_nb_t3 = sumsCursor.getInt(2);
            collection_nb_t4 = sumsCursor.getInt(3);
            to_buy_nb_t1 = sumsCursor.getInt(4);
            to_buy_nb_t2 = sumsCursor.getInt(5);
            to_buy_nb_t3 = sumsCursor.getInt(6);
            to_buy_nb_t4 = sumsCursor.getInt(7);
            to_sold_nb_t1 = sumsCursor.getInt(8);
            to_sold_nb_t2 = sumsCursor.getInt(9);
            to_sold_nb_t3 = sumsCursor.getInt(10);
            to_sold_nb_t4 = sumsCursor.getInt(11);
            to_exchange_nb_t1 = sumsCursor.getInt(12);
            to_exchange_nb_t2 = sumsCursor.getInt(13);
            to_exchange_nb_t3 = sumsCursor.getInt(14);
            to_exchange_nb_t4 = sumsCursor.getInt(15);
        } else {
            collection_nb_t1 = 0;
            collection_nb_t2 = 0;
            collection_nb_t3 = 0;
            collection_nb_t4 = 0;
            to_buy_nb_t1 = 0;
            to_buy_nb_t2 = 0;
            to_buy_nb_t3 = 0;
            to_buy_nb_t4 = 0;
            to_sold_nb_t1 = 0;
            to_sold_nb_t2 = 0;
            to_sold_nb_t3 = 0;
            to_sold_nb_t4 = 0;
            to_exchange_nb_t1 = 0;
            to_exchange_nb_t2 = 0;
            to_exchange_nb_t3 = 0;
            to_exchange_nb_t4 = 0;
        }
        // Closed right after use because this cursor is not reused; the first count cursor stays
        // open until the next count query replaces it.
        sumsCursor.close();

        // Adds one SUM per enabled price title, in order 1 to 4; with all four titles set, result
        // columns 0 to 3 carry price types 1 to 4.
        String sqlSum = "SELECT ";
        if (!priceTitle1.isEmpty()) {
            sqlSum += "SUM(" + priceTitle1 + ")";
        }
        if (!priceTitle2.isEmpty()) {
            sqlSum += ", SUM(" + priceTitle2 + ")";
        }
        if (!priceTitle3.isEmpty()) {
            sqlSum += ", SUM(" + priceTitle3 + ")";
        }
        if (!priceTitle4.isEmpty()) {
            sqlSum += ", SUM(" + priceTitle4 + ")";
        }
        // Appends the table and the optional catalog filter to the price columns built above.
        sqlSum += "FROM object_table" + (catalogReference != null ? " WHERE object_catalog_reference='" + catalogReference + "'" : "");

        /* Réalise la requete total pour chaque type de prix (uniquement ceux définis) */
        Cursor forSums = db.rawQuery(sqlSum, null);
        forSums.moveToFirst();
        // Column i is read only when title i+1 is enabled, so the price for a disabled type keeps
        // its initial 0.
        if (forSums.getCount() > 0 && forSums.getColumnCount() > 0) {
            if (!priceTitle1.isEmpty())
                price_1 = forSums.getDouble(0);
            if (!priceTitle2.isEmpty())
                price_2 = forSums.getDouble(1);
            if (!priceTitle3.isEmpty())
                price_3 = forSums.getDouble(2);
            if (!priceTitle4.isEmpty())
                price_4 = forSums.getDouble(3);
        }
        forSums.close();

        /* Variable pour le nombre d'enregistrement dans la collection */
        cursor.close();
        // Counts collection rows where at least one of the four held quantities is positive; a row
        // with nb_t1 = 0 and nb_t2 = 2 is counted, while a row with all four at 0 is not.
        cursor = db.rawQuery("SELECT COUNT(*) FROM collection_table"
                + " WHERE (collection_nb_t1+collection_nb_t2+collection_nb_t3+collection_nb_t4) > 0"
                + (catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : ""), null);
        cursor.moveToFirst();

        int collectionCount;
        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            collectionCount = cursor.getInt(0);
        } else {
            collectionCount = 0;
        }

        /* Ne lance la requete que s'il y a au moins une occurence */
        if (collectionCount > 0) {
            /* Total de collection_price : collection */
            StringBuilder sqlTotal = new StringBuilder("SELECT ");
            // Sums collection_price over collection rows joined to object_table on both object
            // reference and sublevel reference, so a collection row with no matching object row
            // adds nothing.
            sqlTotal.append(" SUM(collection_table.collection_price)")
                    .append(" FROM ")
                    .append("object_table")
                    .append(", ").append("collection_table")
                    .append(" WHERE ")
                    .append("collection_table").append(".")
                    .append("collection_object_reference")
                    .append("=")
                    .append("object_table").append(".")
                    .append("object_reference")
                    .append(" AND collection_table.collection_sublevel_reference=object_table.object_sublevel_reference");
            sqlTotal.append(catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : "");

            Cursor totalCursor = db.rawQuery(sqlTotal.toString(), null);
            totalCursor.moveToFirst();

            // A failure while reading this sum is swallowed, so collection_price keeps its 0.0
            // default and the per-type totals below are still computed.
            if (totalCursor.getCount() > 0 && totalCursor.getColumnCount() > 0) {
                try {
                    collection_price = totalCursor.getDouble(0);
                } catch (Exception ignored) {
                }
            }

            /* Construire la requete prix_1 - prix_4 */
            String priceWhat = "";
            // REPLACE turns a comma decimal separator in the stored price into a dot before the
            // multiplication; a stored price of "12,50" with collection_nb_t1 = 3 adds 37.5 to the
            // first total.
            if (priceTitle1.length() > 0) {
                priceWhat += " SUM(REPLACE(object_table." + priceTitle1 + ", ',', '.') * collection_table.collection_nb_t1)";
            }
            if (priceTitle2.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle2 + ", ',', '.') * collection_table.collection_nb_t2)";
            }
            if (priceTitle3.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle3 + ", ',', '.') * collection_table.collection_nb_t3)";
            }
            if (priceTitle4.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle4 + ", ',', '.') * collection_table.collection_nb_t4)";
            }

            /* Total chaque type de prix : collection */
            sqlTotal = new StringBuilder("SELECT ");
            // Joins each collection row to its object by object and sublevel reference, so every price is weighted by
            // the quantity held for that same type (t1 with price 1, t2 with price 2 and so on).
            sqlTotal.append(priceWhat).append(" FROM ")
                    .append("object_table")
                    .append(", ").append("collection_table")
                    .append(" WHERE ")
                    .append("collection_table").append(".")
                    .append("collection_object_reference")
                    .append("=")
                    .append("object_table").append(".")
                    .append("object_reference")
                    .append(" AND collection_table.collection_sublevel_reference=object_table.object_sublevel_reference");
            sqlTotal.append(catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : "");

            // The first total cursor is closed before the variable is reused for the per-type
            // query, so no cursor is left open.
            totalCursor.close();
            totalCursor = db.rawQuery(sqlTotal.toString(), null);
            totalCursor.moveToFirst();

            if (totalCursor.getCount() > 0 && totalCursor.getColumnCount() > 0) {
                // Uses the same index-to-title mapping as the plain object price sums, and again
                // reads only enabled types.
                if (priceTitle1.length() > 0)
                    coll_price1 = totalCursor.getDouble(0);

                if (priceTitle2.length() > 0)
                    coll_price2 = totalCursor.getDouble(1);

                if (priceTitle3.length() > 0)
                    coll_price3 = totalCursor.getDouble(2);

                if (priceTitle4.length() > 0)
                    coll_price4 = totalCursor.getDouble(3);
            }
            totalCursor.close();
        } else {
            // Reached when no collection row holds any quantity; the join queries are skipped and
            // all collection prices stay 0.
            collection_price = 0;
            coll_price1 = 0;
            coll_price2 = 0;
            coll_price3 = 0;
            coll_price4 = 0;
        }
        /* Variables de la collection : fin */

        /* Variables objets recherchés : début */
        cursor.close();
        // Counts rows with any positive to-buy quantity; the count becomes the CollectionStats
        // count for this status and decides whether the price query runs.
        cursor = db.rawQuery("SELECT COUNT(*) FROM collection_table WHERE (to_buy_nb_t1+to_buy_nb_t2+to_buy_nb_t3+to_buy_nb_t4) > 0"
                + (catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : ""), null);
        cursor.moveToFirst();

        int toBuyCount;
        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            toBuyCount = cursor.getInt(0);
        } else {
            toBuyCount = 0;
        }
        /* Ne lance la requete que s'il y a au moins une occurence */
        if (toBuyCount > 0) {
            /* Construire la requete prix_1 - prix_4 */
            String priceWhat = "";
            if (priceTitle1.length() > 0) {
                // Weights each price by the to-buy quantity of the same type, with the same
                // comma-to-dot conversion as the held totals.
                priceWhat += " SUM(REPLACE(object_table." + priceTitle1 + ", ',', '.') * collection_table.to_buy_nb_t1)";
            }
            if (priceTitle2.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle2 + ", ',', '.') * collection_table.to_buy_nb_t2)";
            }
            if (priceTitle3.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle3 + ", ',', '.') * collection_table.to_buy_nb_t3)";
            }
            if (priceTitle4.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle4 + ", ',', '.') * collection_table.to_buy_nb_t4)";
            }

            /* Total chaque type de prix : recherché */
            StringBuilder sqlTotal = new StringBuilder("SELECT ");
            sqlTotal.append(priceWhat).append(" FROM ")
                    .append("object_table")
                    .append(", ").append("collection_table")
                    .append(" WHERE ")
                    .append("collection_table").append(".")
                    .append("collection_object_reference")
                    .append("=")
                    .append("object_table").append(".")
                    .append("object_reference")
                    .append(" AND collection_table.collection_sublevel_reference=object_table.object_sublevel_reference");
            sqlTotal.append(catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : "");

            // A local cursor separate from the count cursor, closed right after its values are
            // read.
            Cursor totalCursor = db.rawQuery(sqlTotal.toString(), null);
            totalCursor.moveToFirst();
            if (totalCursor.getCount() > 0 && totalCursor.getColumnCount() > 0) {
                if (priceTitle1.length() > 0)
                    to_buy_price1 = totalCursor.getDouble(0);

                if (priceTitle2.length() > 0)
                    to_buy_price2 = totalCursor.getDouble(1);

                if (priceTitle3.length() > 0)
                    to_buy_price3 = totalCursor.getDouble(2);

                if (priceTitle4.length() > 0)
                    to_buy_price4 = totalCursor.getDouble(3);
            }
            totalCursor.close();
        } else {
            // With no row to buy, all to-buy price totals stay 0.
            to_buy_price1 = 0;
            to_buy_price2 = 0;
            to_buy_price3 = 0;
            to_buy_price4 = 0;
        }

        cursor.close();
        // Same counting rule as above, applied to the to-sell quantities and the same catalog
        // filter.
        cursor = db.rawQuery("SELECT COUNT(*) FROM collection_table WHERE (to_sold_nb_t1+to_sold_nb_t2+to_sold_nb_t3+to_sold_nb_t4) > 0"
                + (catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : ""), null);
        cursor.moveToFirst();
        int toSoldCount;
        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            toSoldCount = cursor.getInt(0);
        } else {
            toSoldCount = 0;
        }

        /* Ne lance la requete que s'il y a au moins une occurence */
        if (toSoldCount > 0) {
            /* Construire la requete prix_1 - prix_4 */
            String priceWhat = "";
            if (priceTitle1.length() > 0) {
                // Weights each price by the to-sell quantity of the matching type.
                priceWhat += " SUM(REPLACE(object_table." + priceTitle1 + ", ',', '.') * collection_table.to_sold_nb_t1)";
            }
            if (priceTitle2.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle2 + ", ',', '.') * collection_table.to_sold_nb_t2)";
            }
            if (priceTitle3.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle3 + ", ',', '.') * collection_table.to_sold_nb_t3)";
            }
            if (priceTitle4.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle4 + ", ',', '.') * collection_table.to_sold_nb_t4)";
            }

            /* Total prix : à vendre */
            StringBuilder sqlTotal = new StringBuilder("SELECT ");
            sqlTotal.append(priceWhat).append(" FROM ")
                    .append("object_table")
                    .append(", ").append("collection_table")
                    .append(" WHERE ")
                    .append("collection_table").append(".")
                    .append("collection_object_reference")
                    .append("=")
                    .append("object_table").append(".")
                    .append("object_reference")
                    .append(" AND collection_table.collection_sublevel_reference=object_table.object_sublevel_reference");
            sqlTotal.append(catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : "");

            // Read with the same column layout as the to-buy query, one column per enabled price
            // title.
            Cursor totalCursor = db.rawQuery(sqlTotal.toString(), null);
            totalCursor.moveToFirst();
            if (totalCursor.getCount() > 0 && totalCursor.getColumnCount() > 0) {
                if (priceTitle1.length() > 0) {
                    to_sold_price1 = totalCursor.getDouble(0);
                }
                if (priceTitle2.length() > 0) {
                    to_sold_price2 = totalCursor.getDouble(1);
                }
                if (priceTitle3.length() > 0) {
                    to_sold_price3 = totalCursor.getDouble(2);
                }
                if (priceTitle4.length() > 0) {
                    to_sold_price4 = totalCursor.getDouble(3);
                }
            }
            totalCursor.close();

        } else {
            // With no row to sell, all to-sell price totals stay 0.
            to_sold_price1 = 0;
            to_sold_price2 = 0;
            to_sold_price3 = 0;
            to_sold_price4 = 0;
        }

        cursor.close();
        // Counts collection rows with any positive to-exchange quantity, limited to the catalog
        // when a reference is given.
        cursor = db.rawQuery("SELECT COUNT(*) FROM collection_table WHERE (to_exchange_nb_t1+to_exchange_nb_t2+to_exchange_nb_t3+to_exchange_nb_t4) > 0"
                + (catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : ""), null);
        cursor.moveToFirst();

        int toExchangeCount;
        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            toExchangeCount = cursor.getInt(0);
        } else {
            toExchangeCount = 0;
        }

        /* Ne lance la requete que s'il y a au moins une occurence */
        if (toExchangeCount > 0) {
            /* Construire la requete prix_1 - prix_4 */
            String priceWhat = "";
            if (priceTitle1.length() > 0) {
                // Weights each price by the to-exchange quantity of the matching type.
                priceWhat += " SUM(REPLACE(object_table." + priceTitle1 + ", ',', '.') * collection_table.to_exchange_nb_t1)";
            }
            if (priceTitle2.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle2 + ", ',', '.') * collection_table.to_exchange_nb_t2)";
            }
            if (priceTitle3.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle3 + ", ',', '.') * collection_table.to_exchange_nb_t3)";
            }
            if (priceTitle4.length() > 0) {
                priceWhat += ", SUM(REPLACE(object_table." + priceTitle4 + ", ',', '.') * collection_table.to_exchange_nb_t4)";
            }

            /* Total prix : à échanger */
            StringBuilder sqlTotal = new StringBuilder("SELECT ");
            sqlTotal.append(priceWhat).append(" FROM ")
                    .append("object_table")
                    .append(", ").append("collection_table")
                    .append(" WHERE ")
                    .append("collection_table").append(".")
                    .append("collection_object_reference")
                    .append("=")
                    .append("object_table").append(".")
                    .append("object_reference")
                    .append(" AND collection_table.collection_sublevel_reference=object_table.object_sublevel_reference");
            sqlTotal.append(catalogReference != null ? " AND collection_table.collection_catalog_reference='" + catalogReference + "'" : "");

            // Here the shared cursor is closed and reused for the price totals, so the single
            // close after this block releases either the count cursor or this totals cursor.
            cursor.close();
            cursor = db.rawQuery(sqlTotal.toString(), null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                if (priceTitle1.length() > 0)
                    to_exchange_price1 = cursor.getDouble(0);

                if (priceTitle2.length() > 0)
                    to_exchange_price2 = cursor.getDouble(1);

                if (priceTitle3.length() > 0)
                    to_exchange_price3 = cursor.getDouble(2);

                if (priceTitle4.length() > 0)
                    to_exchange_price4 = cursor.getDouble(3);
            }

        } else {
            // With no row to exchange, all to-exchange price totals stay 0.
            to_exchange_price1 = 0;
            to_exchange_price2 = 0;
            to_exchange_price3 = 0;
            to_exchange_price4 = 0;
        }

        /* Variables objets recherchés : fin */
        cursor.close();

        // The held stats get the count of rows with a positive held quantity, the summed
        // quantities per type, the weighted price totals and, last, the collection_price sum.
        CollectionStats collectionStats = new CollectionStats(collectionCount,
                collection_nb_t1,
                collection_nb_t2,
                collection_nb_t3,
                collection_nb_t4,
                coll_price1,
                coll_price2,
                coll_price3,
                coll_price4,
                collection_price);

        // The status stats pass 0.0 as the last argument because no collection_price total is
        // computed for to-buy, to-sell or to-exchange.
        CollectionStats toBuyStats = new CollectionStats(toBuyCount,
                to_buy_nb_t1,
                to_buy_nb_t2,
                to_buy_nb_t3,
                to_buy_nb_t4,
                to_buy_price1,
                to_buy_price2,
                to_buy_price3,
                to_buy_price4,
                0.0);

        // Built from the to-sell count, the to-sell quantities and the weighted to-sell price
        // totals.
        CollectionStats toSoldStats = new CollectionStats(toSoldCount,
                to_sold_nb_t1,
                to_sold_nb_t2,
                to_sold_nb_t3,
                to_sold_nb_t4,
                to_sold_price1,
                to_sold_price2,
                to_sold_price3,
                to_sold_price4,
                0.0);

        // Built from the to-exchange count, the to-exchange quantities and the weighted
        // to-exchange price totals.
        CollectionStats toExchangeStats = new CollectionStats(toExchangeCount,
                to_exchange_nb_t1,
                to_exchange_nb_t2,
                to_exchange_nb_t3,
                to_exchange_nb_t4,
                to_exchange_price1,
                to_exchange_price2,
                to_exchange_price3,
                to_exchange_price4,
                0.0);

        // The virtual catalog keeps its null catalogReference.
        return new CatalogSummary(label, catalogReference, iconFilename, obj_count, price_1, price_2, price_3, price_4, collectionStats, toBuyStats, toSoldStats, toExchangeStats);
    }

    /**
     * Returns the summaries in display order: the optional all-catalogs summary first, then one
     * per qualifying catalog in Session.catalogs order; each call runs every query again.
     */
    public static ArrayList<CatalogSummary> loadAll() {
        // Capacity equals the catalog count; adding the all-objects summary only makes the list
        // grow past it.
        ArrayList<CatalogSummary> summaryList = new ArrayList<>(Session.catalogs.size());
        // With no catalogs the list is returned empty, and the all-objects summary is not built
        // either.
        if (!Session.catalogs.isEmpty()) {
            // Cataloge virtuel contenant tous les objets
            if (!Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                // A null reference removes every catalog filter, so this summary totals all
                // catalogs; it has an empty icon filename and is added only when the
                // has_edit_param_names resource is not "yes".
                CatalogSummary mainSummary = loadSummary(null, Session.appContext.getString(R.string.all_objects), "");
                summaryList.add(mainSummary);
            }
            // Les catalogues associés à la collection
            for (Catalog catalog : Session.catalogs) {
                // Each catalog is prepared before its collection is checked, so loadCatalogParams
                // runs even for catalogs that end up skipped.
                Session.loadCatalogParams(catalog);
                // Only catalogs that Collection.existsForCatalog accepts get a summary, with the
                // catalog's reference, name and icon filename passed through.
                if (Collection.existsForCatalog(catalog.reference)) {
                    summaryList.add(loadSummary(catalog.reference, catalog.name, catalog.iconFilename));
                }
            }
        }
        // May be empty, but is never null.
        return summaryList;
    }
}
