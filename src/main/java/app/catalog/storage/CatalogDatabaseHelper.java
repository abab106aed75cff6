/*
 * Builds and migrates the local SQLite schema for catalogs, their sublevels, objects, pictures,
 * notes, downloaded packages, collection counts and users. The Android helper calls onCreate when
 * no database file exists yet and onUpgrade when the stored schema version is below the one passed
 * up through the base constructor, so both paths must end at the same tables and columns.
 * onUpgrade picks the single branch matching the stored version and replays every later change in
 * order, reusing the four static helpers for steps that several branches share. Every statement is
 * plain DDL run through execSQL, so any failing statement throws and stops the migration.
 */
package app.catalog.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Supplies the schema; the database name and version come from BaseDatabaseHelper, so raising that
 * version is what makes onUpgrade run on existing installs.
 */
public final class CatalogDatabaseHelper extends BaseDatabaseHelper {

    /**
     * Only forwards the context; the file is opened, and then created or migrated, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public CatalogDatabaseHelper(final Context context) {
        super(context);
    }

    /**
     * Creates the full current schema on a fresh database in one pass: eleven tables, each keyed
     * by an integer primary key _id. A new install never goes through the migration steps, so
     * these column lists must match what onUpgrade produces from every older version. Columns that
     * migrations add with a default get the same default here; for example, the perso flags
     * default to an empty string and the collection counters and prices to 0.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {

        //############################# DATABASE FOR CATALOG ###############################
        db.execSQL("create table catalog_table(_id integer primary key, catalog_reference text, catalog_name text, catalog_icon_filename text, catalog_nb_object text, catalog_nb_picture text, catalog_nb_picture_perso text, catalog_is_catalog_perso text DEFAULT '', catalog_param_01_name text DEFAULT NULL, catalog_param_02_name text DEFAULT NULL, catalog_param_03_name text DEFAULT NULL, catalog_param_04_name text DEFAULT NULL, catalog_param_05_name text DEFAULT NULL, catalog_param_06_name text DEFAULT NULL, catalog_param_07_name text DEFAULT NULL, catalog_param_08_name text DEFAULT NULL, catalog_param_09_name text DEFAULT NULL, catalog_param_10_name text DEFAULT NULL, catalog_param_01_unit text DEFAULT NULL, catalog_param_02_unit text DEFAULT NULL, catalog_param_03_unit text DEFAULT NULL, catalog_param_04_unit text DEFAULT NULL, catalog_param_05_unit text DEFAULT NULL, catalog_param_06_unit text DEFAULT NULL, catalog_param_07_unit text DEFAULT NULL, catalog_param_08_unit text DEFAULT NULL, catalog_param_09_unit text DEFAULT NULL, catalog_param_10_unit text DEFAULT NULL, catalog_param_01_type text DEFAULT NULL, catalog_param_02_type text DEFAULT NULL, catalog_param_03_type text DEFAULT NULL, catalog_param_04_type text DEFAULT NULL, catalog_param_05_type text DEFAULT NULL, catalog_param_06_type text DEFAULT NULL, catalog_param_07_type text DEFAULT NULL, catalog_param_08_type text DEFAULT NULL, catalog_param_09_type text DEFAULT NULL, catalog_param_10_type text DEFAULT NULL, catalog_param_01_show text DEFAULT NULL, catalog_param_02_show text DEFAULT NULL, catalog_param_03_show text DEFAULT NULL, catalog_param_04_show text DEFAULT NULL, catalog_param_05_show text DEFAULT NULL, catalog_param_06_show text DEFAULT NULL, catalog_param_07_show text DEFAULT NULL, catalog_param_08_show text DEFAULT NULL, catalog_param_09_show text DEFAULT NULL, catalog_param_10_show text DEFAULT NULL);");
        // The all-users tables copy the catalog, sublevel and object layouts and add
        // nb_object_to_buy, nb_object_to_sold and nb_object_to_exchange counters that start at 0;
        // the same three definitions appear in createAllUsersTables, and the two copies must stay
        // identical.
        db.execSQL("create table catalog_all_users_table(_id integer primary key, catalog_reference text, catalog_name text, catalog_icon_filename text, catalog_nb_object text, catalog_nb_picture text, catalog_nb_picture_perso text, catalog_is_catalog_perso text DEFAULT '', catalog_param_01_name text DEFAULT NULL, catalog_param_02_name text DEFAULT NULL, catalog_param_03_name text DEFAULT NULL, catalog_param_04_name text DEFAULT NULL, catalog_param_05_name text DEFAULT NULL, catalog_param_06_name text DEFAULT NULL, catalog_param_07_name text DEFAULT NULL, catalog_param_08_name text DEFAULT NULL, catalog_param_09_name text DEFAULT NULL, catalog_param_10_name text DEFAULT NULL, catalog_param_01_unit text DEFAULT NULL, catalog_param_02_unit text DEFAULT NULL, catalog_param_03_unit text DEFAULT NULL, catalog_param_04_unit text DEFAULT NULL, catalog_param_05_unit text DEFAULT NULL, catalog_param_06_unit text DEFAULT NULL, catalog_param_07_unit text DEFAULT NULL, catalog_param_08_unit text DEFAULT NULL, catalog_param_09_unit text DEFAULT NULL, catalog_param_10_unit text DEFAULT NULL, catalog_param_01_type text DEFAULT NULL, catalog_param_02_type text DEFAULT NULL, catalog_param_03_type text DEFAULT NULL, catalog_param_04_type text DEFAULT NULL, catalog_param_05_type text DEFAULT NULL, catalog_param_06_type text DEFAULT NULL, catalog_param_07_type text DEFAULT NULL, catalog_param_08_type text DEFAULT NULL, catalog_param_09_type text DEFAULT NULL, catalog_param_10_type text DEFAULT NULL, catalog_param_01_show text DEFAULT NULL, catalog_param_02_show text DEFAULT NULL, catalog_param_03_show text DEFAULT NULL, catalog_param_04_show text DEFAULT NULL, catalog_param_05_show text DEFAULT NULL, catalog_param_06_show text DEFAULT NULL, catalog_param_07_show text DEFAULT NULL, catalog_param_08_show text DEFAULT NULL, catalog_param_09_show text DEFAULT NULL, catalog_param_10_show text DEFAULT NULL, nb_object_to_buy int DEFAULT 0, nb_object_to_sold int DEFAULT 0, nb_object_to_exchange int DEFAULT 0);");
        db.execSQL("create table sublevel_table(_id integer primary key, sublevel_reference text, sublevel_catalog_reference text, sublevel_catalog_name text, sublevel_name text, sublevel_icon_filename text, catalog_nb_object text, catalog_nb_picture text, catalog_nb_picture_perso text, sublevel_is_sublevel_perso text DEFAULT '');");
        db.execSQL("create table sublevel_all_users_table(_id integer primary key, sublevel_reference text, sublevel_catalog_reference text, sublevel_catalog_name text, sublevel_name text, sublevel_icon_filename text, catalog_nb_object text, catalog_nb_picture text, catalog_nb_picture_perso text, sublevel_is_sublevel_perso text DEFAULT '', nb_object_to_buy int DEFAULT 0, nb_object_to_sold int DEFAULT 0, nb_object_to_exchange int DEFAULT 0);");
        // object_table carries twenty free parameter columns, while object_all_users_table below
        // carries ten, plus xml_users and the type_buy, type_sold and type_exchange texts.
        db.execSQL("create table object_table(_id integer primary key, object_reference text , object_sublevel_reference text, object_sublevel_name text, object_catalog_reference text, object_catalog_name text, object_name text, object_picture_filename text, object_description text, object_param_01 text, object_param_02 text, object_param_03 text, object_param_04 text, object_param_05 text, object_param_06 text, object_param_07 text, object_param_08 text, object_param_09 text, object_param_10 text, object_param_11 text, object_param_12 text, object_param_13 text, object_param_14 text, object_param_15 text, object_param_16 text, object_param_17 text, object_param_18 text, object_param_19 text, object_param_20 text, object_picture_filename_2 text, object_picture_filename_3 text, object_picture_filename_4 text, object_picture_filename_5 text, object_is_object_perso text DEFAULT '', object_is_object_favorite text DEFAULT '');");
        db.execSQL("create table object_all_users_table(_id integer primary key, object_reference text , object_sublevel_reference text, object_sublevel_name text, object_catalog_reference text, object_catalog_name text, object_name text, object_picture_filename text, object_description text, object_param_01 text, object_param_02 text, object_param_03 text, object_param_04 text, object_param_05 text, object_param_06 text, object_param_07 text, object_param_08 text, object_param_09 text, object_param_10 text, object_picture_filename_2 text, object_picture_filename_3 text, object_picture_filename_4 text, object_picture_filename_5 text, xml_users text, nb_object_to_buy int DEFAULT 0, nb_object_to_sold int DEFAULT 0, nb_object_to_exchange int DEFAULT 0, type_buy text, type_sold text, type_exchange text, object_is_object_perso text DEFAULT '');");
        db.execSQL("create table picture_table(_id integer primary key, picture_catalog_reference text, picture_sublevel_reference text, picture_object_reference text, picture_filename text);");
        db.execSQL("create table note_table(_id integer primary key, note_title text, note_description text DEFAULT '', note_date text, note_catalog_reference text, note_sublevel_reference text, note_object_reference text, note_description_collection text DEFAULT '', note_description_to_buy text DEFAULT '', note_description_to_sold text DEFAULT '', note_description_to_exchange text DEFAULT '');");
        db.execSQL("create table downloaded_catalog_table(_id integer primary key, package_filename text, version text, reference text, package_name text);");
        // Four count columns per state (collection, to buy, to sold, to exchange) plus three
        // prices; there is no exchange price column.
        db.execSQL("create table collection_table(_id integer primary key, collection_object_reference text, collection_sublevel_reference text, collection_catalog_reference text, collection_nb_t1 int DEFAULT 0, collection_nb_t2 int DEFAULT 0, collection_nb_t3 int DEFAULT 0, collection_nb_t4 int DEFAULT 0, to_buy_nb_t1 int DEFAULT 0, to_buy_nb_t2 int DEFAULT 0, to_buy_nb_t3 int DEFAULT 0, to_buy_nb_t4 int DEFAULT 0, to_sold_nb_t1 int DEFAULT 0, to_sold_nb_t2 int DEFAULT 0, to_sold_nb_t3 int DEFAULT 0, to_sold_nb_t4 int DEFAULT 0, to_exchange_nb_t1 int DEFAULT 0, to_exchange_nb_t2 int DEFAULT 0, to_exchange_nb_t3 int DEFAULT 0, to_exchange_nb_t4 int DEFAULT 0, collection_price double DEFAULT 0, to_buy_price double DEFAULT 0, to_sold_price double DEFAULT 0);");
        // The three text columns of user_table default to an empty string rather than NULL.
        db.execSQL("create table user_table(_id integer primary key, user_pseudo text DEFAULT '', user_email text DEFAULT '', user_avatar text DEFAULT '');");
        //############################# END DATABASE FOR CATALOG ###############################

    }

    /**
     * Runs one migration branch chosen by the stored version. Each branch tests oldVersionSQL for
     * equality, so at most one matches; that is why each branch holds every step from its version
     * up to the current one instead of falling through to the next. newVersionSQL is the version
     * from BaseDatabaseHelper, so the greater-than checks hold for every branch. SQLiteOpenHelper
     * wraps this call in a transaction and records the new version only after it returns, so an
     * exception from any execSQL rolls the schema back, and the same migration runs again on the
     * next open.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersionSQL, final int newVersionSQL) {
        // Version 1 had no collection_table, so it is created here with its count columns only.
        // The three price columns come from addCollectionPriceAndNoteColumns below, which must run
        // after this statement because ALTER TABLE on a missing table throws.
        if ((oldVersionSQL == 1) && (newVersionSQL > 1)) {
            //collection
            db.execSQL("create table collection_table(_id integer primary key, collection_object_reference text, collection_sublevel_reference text, collection_catalog_reference text, collection_nb_t1 int DEFAULT 0, collection_nb_t2 int DEFAULT 0, collection_nb_t3 int DEFAULT 0, collection_nb_t4 int DEFAULT 0, to_buy_nb_t1 int DEFAULT 0, to_buy_nb_t2 int DEFAULT 0, to_buy_nb_t3 int DEFAULT 0, to_buy_nb_t4 int DEFAULT 0, to_sold_nb_t1 int DEFAULT 0, to_sold_nb_t2 int DEFAULT 0, to_sold_nb_t3 int DEFAULT 0, to_sold_nb_t4 int DEFAULT 0, to_exchange_nb_t1 int DEFAULT 0, to_exchange_nb_t2 int DEFAULT 0, to_exchange_nb_t3 int DEFAULT 0, to_exchange_nb_t4 int DEFAULT 0);");
            //add multiple picture
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_2 text;");
            // Picture slots 2 to 5 follow the main picture column. SQLite's ADD COLUMN fails with
            // a duplicate-column error when the name already exists, so only the branches for
            // versions 1 and 2 add them.
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_3 text;");
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_4 text;");
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_5 text;");
            // The sublevel table gets the same column name as the catalog table,
            // catalog_nb_picture_perso, matching the name onCreate gives it.
            db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_nb_picture_perso text;");
            db.execSQL("ALTER TABLE sublevel_table ADD COLUMN  catalog_nb_picture_perso text;");

            // The three helpers touch disjoint columns, so their order among themselves does not
            // matter, but all of them must come after the table creation above.
            addPersoColumns(db);
            addCatalogParamColumns(db);
            addCollectionPriceAndNoteColumns(db);
            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            // Creates the three all-users tables and user_table last; these statements have no IF
            // NOT EXISTS clause, so they throw if any of the four tables is already present.
            createAllUsersTables(db);
        }
        // Version 2 already had collection_table, so this branch is the version 1 branch without
        // the create statement.
        if ((oldVersionSQL == 2) && (newVersionSQL > 2)) {
            //add multiple picture
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_2 text;");
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_3 text;");
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_4 text;");
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_picture_filename_5 text;");
            db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_nb_picture_perso text;");
            db.execSQL("ALTER TABLE sublevel_table ADD COLUMN  catalog_nb_picture_perso text;");

            addPersoColumns(db);
            addCatalogParamColumns(db);
            addCollectionPriceAndNoteColumns(db);
            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            createAllUsersTables(db);
        }
        // Version 3 already had the extra picture slots; only the personal picture counts and the
        // later steps remain.
        if ((oldVersionSQL == 3) && (newVersionSQL > 3)) {
            //add picture perso count
            db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_nb_picture_perso text;");
            db.execSQL("ALTER TABLE sublevel_table ADD COLUMN  catalog_nb_picture_perso text;");

            addPersoColumns(db);
            addCatalogParamColumns(db);
            addCollectionPriceAndNoteColumns(db);
            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            createAllUsersTables(db);
        }
        // Worked example, stored version 4 and target 9: only this branch runs. It adds 3 perso
        // flags, 40 catalog parameter columns, 3 prices, 4 note texts and the favorite flag, which
        // makes 51 ALTER statements, then creates 4 tables.
        if ((oldVersionSQL == 4) && (newVersionSQL > 4)) {

            addPersoColumns(db);
            addCatalogParamColumns(db);
            addCollectionPriceAndNoteColumns(db);
            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            createAllUsersTables(db);
        }
        // Version 5 already had the perso flags.
        if ((oldVersionSQL == 5) && (newVersionSQL > 5)) {

            addCatalogParamColumns(db);
            addCollectionPriceAndNoteColumns(db);
            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            createAllUsersTables(db);
        }
        // Version 6 already had the forty catalog parameter columns.
        if ((oldVersionSQL == 6) && (newVersionSQL > 6)) {

            addCollectionPriceAndNoteColumns(db);
            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            createAllUsersTables(db);
        }
        // Version 7 already had the price and note columns, so only the favorite flag and the new
        // tables are missing.
        if ((oldVersionSQL == 7) && (newVersionSQL > 7)) {

            //add column pour object favorite
            db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_favorite text DEFAULT '';");

            createAllUsersTables(db);
        }
        // Version 8 differs from the current schema only by the three all-users tables and
        // user_table.
        if ((oldVersionSQL == 8) && (newVersionSQL > 8)) {
            createAllUsersTables(db);
        }
    }

    /**
     * Adds one perso flag column to each of catalog_table, sublevel_table and object_table. Each
     * defaults to an empty string, so existing rows read as '' rather than NULL. It can run only
     * once per database, because a second run hits SQLite's duplicate-column error.
     */
    public static void addPersoColumns(final SQLiteDatabase db) {

        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_is_catalog_perso text DEFAULT '';");
        db.execSQL("ALTER TABLE sublevel_table ADD COLUMN  sublevel_is_sublevel_perso text DEFAULT '';");
        db.execSQL("ALTER TABLE object_table ADD COLUMN  object_is_object_perso text DEFAULT '';");

    }

    /**
     * Adds forty columns to catalog_table: a name, unit, type and show field for each parameter
     * slot from 01 to 10, grouped by kind and all defaulting to NULL. The same forty columns
     * appear inline in onCreate's catalog_table and in both catalog_all_users_table definitions,
     * so a new slot has to be added in every one of those places.
     */
    public static void addCatalogParamColumns(final SQLiteDatabase db) {
        //add all param to catalog table
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_01_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_02_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_03_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_04_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_05_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_06_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_07_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_08_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_09_name text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_10_name text DEFAULT NULL;");
        //add all units to catalog table
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_01_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_02_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_03_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_04_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_05_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_06_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_07_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_08_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_09_unit text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_10_unit text DEFAULT NULL;");
        //add all type to catalog table
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_01_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_02_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_03_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_04_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_05_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_06_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_07_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_08_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_09_type text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_10_type text DEFAULT NULL;");
        //add all show to catalog table
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_01_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_02_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_03_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_04_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_05_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_06_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_07_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_08_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_09_show text DEFAULT NULL;");
        db.execSQL("ALTER TABLE catalog_table ADD COLUMN  catalog_param_10_show text DEFAULT NULL;");
    }

    /**
     * Adds three price columns to collection_table with default 0 and four per-state note texts to
     * note_table with default ''. Both tables must already exist, which the version 1 branch
     * ensures by creating collection_table first.
     */
    public static void addCollectionPriceAndNoteColumns(final SQLiteDatabase db) {
        //########## COLLECTION & PRICE
        db.execSQL("ALTER TABLE collection_table ADD COLUMN  collection_price double DEFAULT 0;");
        db.execSQL("ALTER TABLE collection_table ADD COLUMN  to_buy_price double DEFAULT 0;");
        db.execSQL("ALTER TABLE collection_table ADD COLUMN  to_sold_price double DEFAULT 0;");
        //########## NOTE
        db.execSQL("ALTER TABLE note_table ADD COLUMN  note_description_collection text DEFAULT '';");
        db.execSQL("ALTER TABLE note_table ADD COLUMN  note_description_to_buy text DEFAULT '';");
        db.execSQL("ALTER TABLE note_table ADD COLUMN  note_description_to_sold text DEFAULT '';");
        db.execSQL("ALTER TABLE note_table ADD COLUMN  note_description_to_exchange text DEFAULT '';");
    }

    /**
     * Creates catalog_all_users_table, sublevel_all_users_table, object_all_users_table and
     * user_table with the same definitions as onCreate. Every migration branch ends with this
     * call, so after any upgrade these four tables exist with the layout of a fresh install.
     */
    public static void createAllUsersTables(final SQLiteDatabase db) {
        //for all users
        db.execSQL("create table catalog_all_users_table(_id integer primary key, catalog_reference text, catalog_name text, catalog_icon_filename text, catalog_nb_object text, catalog_nb_picture text, catalog_nb_picture_perso text, catalog_is_catalog_perso text DEFAULT '', catalog_param_01_name text DEFAULT NULL, catalog_param_02_name text DEFAULT NULL, catalog_param_03_name text DEFAULT NULL, catalog_param_04_name text DEFAULT NULL, catalog_param_05_name text DEFAULT NULL, catalog_param_06_name text DEFAULT NULL, catalog_param_07_name text DEFAULT NULL, catalog_param_08_name text DEFAULT NULL, catalog_param_09_name text DEFAULT NULL, catalog_param_10_name text DEFAULT NULL, catalog_param_01_unit text DEFAULT NULL, catalog_param_02_unit text DEFAULT NULL, catalog_param_03_unit text DEFAULT NULL, catalog_param_04_unit text DEFAULT NULL, catalog_param_05_unit text DEFAULT NULL, catalog_param_06_unit text DEFAULT NULL, catalog_param_07_unit text DEFAULT NULL, catalog_param_08_unit text DEFAULT NULL, catalog_param_09_unit text DEFAULT NULL, catalog_param_10_unit text DEFAULT NULL, catalog_param_01_type text DEFAULT NULL, catalog_param_02_type text DEFAULT NULL, catalog_param_03_type text DEFAULT NULL, catalog_param_04_type text DEFAULT NULL, catalog_param_05_type text DEFAULT NULL, catalog_param_06_type text DEFAULT NULL, catalog_param_07_type text DEFAULT NULL, catalog_param_08_type text DEFAULT NULL, catalog_param_09_type text DEFAULT NULL, catalog_param_10_type text DEFAULT NULL, catalog_param_01_show text DEFAULT NULL, catalog_param_02_show text DEFAULT NULL, catalog_param_03_show text DEFAULT NULL, catalog_param_04_show text DEFAULT NULL, catalog_param_05_show text DEFAULT NULL, catalog_param_06_show text DEFAULT NULL, catalog_param_07_show text DEFAULT NULL, catalog_param_08_show text DEFAULT NULL, catalog_param_09_show text DEFAULT NULL, catalog_param_10_show text DEFAULT NULL, nb_object_to_buy int DEFAULT 0, nb_object_to_sold int DEFAULT 0, nb_object_to_exchange int DEFAULT 0);");
        // Sublevel rows keep the catalog_ prefix on their object and picture count columns, as in
        // sublevel_table.
        db.execSQL("create table sublevel_all_users_table(_id integer primary key, sublevel_reference text, sublevel_catalog_reference text, sublevel_catalog_name text, sublevel_name text, sublevel_icon_filename text, catalog_nb_object text, catalog_nb_picture text, catalog_nb_picture_perso text, sublevel_is_sublevel_perso text DEFAULT '', nb_object_to_buy int DEFAULT 0, nb_object_to_sold int DEFAULT 0, nb_object_to_exchange int DEFAULT 0);");
        db.execSQL("create table object_all_users_table(_id integer primary key, object_reference text , object_sublevel_reference text, object_sublevel_name text, object_catalog_reference text, object_catalog_name text, object_name text, object_picture_filename text, object_description text, object_param_01 text, object_param_02 text, object_param_03 text, object_param_04 text, object_param_05 text, object_param_06 text, object_param_07 text, object_param_08 text, object_param_09 text, object_param_10 text, object_picture_filename_2 text, object_picture_filename_3 text, object_picture_filename_4 text, object_picture_filename_5 text, xml_users text, nb_object_to_buy int DEFAULT 0, nb_object_to_sold int DEFAULT 0, nb_object_to_exchange int DEFAULT 0, type_buy text, type_sold text, type_exchange text, object_is_object_perso text DEFAULT '');");
        //user
        db.execSQL("create table user_table(_id integer primary key, user_pseudo text DEFAULT '', user_email text DEFAULT '', user_avatar text DEFAULT '');");
    }
}
