package parser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.gui.Session;

import app.catalog.NoteRecord;
import app.download.CatalogDownloadTask;
import app.excel.ExcelCatalogImport;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads a package.xml as ExcelCatalogImport writes it (root MBC: CATALOG, SUBLEVELS/SUBLEVEL,
 * OBJECTS/OBJECT, values in CDATA) into catalog_table, sublevel_table and object_table. An element
 * name gives its column (OBJ_REF is object_reference, SUBLEVEL_NB_OBJECT is the sublevel's
 * catalog_nb_object); elements with no column of their table (counts, notes, prices) are left out.
 * A row whose reference is already there is updated, so a newer version replaces the older one.
 * Everything is written in one transaction. A package cut inside a tag or inside a value element
 * fails to parse and leaves no rows; one cut anywhere else reads as a complete document (the pull
 * parser reports its end), so the catalog, sublevels and objects closed before the cut are
 * committed and the one cut off is left out.
 * The Excel import's package also carries each object's counts and prices (collection_table) and
 * the notes of the catalog, its sublevels and objects (note_table): that parse writes them too.
 */
public final class PackageXmlParser {

    /**
     * Column names per table, queried on the first save into that table and reused for every later
     * row.
     */
    private final HashMap<String, List<String>> columns = new HashMap<>();
    /**
     * Set only by the Excel import overload and never reset, so it stays on for later parses with
     * the same object.
     */
    private boolean withCountsAndNotes;

    public void parse(InputStream in, ExcelCatalogImport task) throws XmlPullParserException, IOException {
        withCountsAndNotes = true;
        parse(in, null, null);
    }

    public void parse(InputStream in, Integer nbObjects, CatalogDownloadTask task) throws XmlPullParserException, IOException {
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        ContentValues row = null;
        int objectCount = 0;
        // One transaction for the whole package: an exception from the parser or the database
        // skips setTransactionSuccessful, so no row of this package is kept.
        db.beginTransaction();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A CATALOG, SUBLEVEL or OBJECT start opens a new row; the value elements that
                // follow fill it until the matching end tag saves it.
                if (event == XmlPullParser.START_TAG && Arrays.asList("CATALOG", "SUBLEVEL", "OBJECT").contains(parser.getName())) {
                    row = new ContentValues();
                } else if (event == XmlPullParser.START_TAG && row != null) {
                    // nextText() reads the value and moves to its end tag; a value element holding
                    // child tags throws and ends the parse.
                    row.put(column(parser.getName()), parser.nextText());
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("CATALOG")) {
                    row.put("catalog_nb_object", String.valueOf(nbObjects));
                    // The count of personal pictures is set to "0" on every save, so an update
                    // also replaces an earlier count.
                    row.put("catalog_nb_picture_perso", "0");
                    save(db, "catalog_table", "catalog_reference", row);
                    if (withCountsAndNotes) note(row, "catalog_note", "catalog_note", "catalog_reference", null, null);
                    row = null;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("SUBLEVEL")) {
                    row.put("catalog_nb_picture_perso", "0");
                    save(db, "sublevel_table", "sublevel_reference", row);
                    if (withCountsAndNotes) note(row, "sublevel_note", "sublevel_note", "sublevel_catalog_reference", "sublevel_reference", null);
                    row = null;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("OBJECT")) {
                    // Saved before counts and note, which read object_reference and the parent
                    // references from the same row.
                    save(db, "object_table", "object_reference", row);
                    if (withCountsAndNotes) {
                        counts(db, row);
                        note(row, "object_note_catalog", "object_note", "object_catalog_reference", "object_sublevel_reference", "object_reference");
                    }
                    row = null;
                    objectCount++;
                    // Capped at 100 when the package holds more objects than announced;
                    // multiplying first keeps small shares, e.g. 7 of 20 objects gives 7 * 100 /
                    // 20 = 35.
                    if (task != null && nbObjects != null && nbObjects > 0)
                        task.reportProgress(3, Math.min(100, objectCount * 100 / nbObjects));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * E.g. OBJ_NAME gives object_name, OBJ_DESC object_description, OBJ_SUBLEVEL_REF
     * object_sublevel_reference, SUBLEVEL_NB_OBJECT catalog_nb_object.
     */
    private static String column(String element) {
        // The general rules would give object_favorite, which is not the column's name.
        if (element.equals("OBJECT_FAVORITE")) return "object_is_object_favorite";
        return element.replaceFirst("^OBJ_", "OBJECT_").replaceFirst("^SUBLEVEL_NB_", "CATALOG_NB_")
                .replaceFirst("_REF$", "_REFERENCE").replaceFirst("_DESC$", "_DESCRIPTION").toLowerCase(Locale.ROOT);
    }

    private void save(SQLiteDatabase db, String table, String key, ContentValues row) {
        List<String> tableColumns = columns.get(table);
        if (tableColumns == null) {
            // The selection "0" matches no row, so the query returns only the column names.
            try (Cursor cursor = db.query(table, null, "0", null, null, null, null)) {
                tableColumns = Arrays.asList(cursor.getColumnNames());
            }
            columns.put(table, tableColumns);
        }
        ContentValues values = new ContentValues();
        // Keys with no column in this table are left out here but stay in row, where counts() and
        // note() still read them.
        for (String name : row.keySet())
            if (tableColumns.contains(name)) values.put(name, row.getAsString(name));
        // Update first, keyed on the reference; when no row changed the reference is new and the
        // row is inserted.
        if (db.update(table, values, key + "=?", new String[] {row.getAsString(key)}) == 0)
            db.insert(table, null, values);
    }

    /** One collection_table row for an object with a count or a price in any list. */
    private static void counts(SQLiteDatabase db, ContentValues row) {
        // Each list's _t1 to _t4 counts become _nb_t1 to _nb_t4, and every list but to_exchange
        // has a price; e.g. collection_t2 "3" gives collection_nb_t2 = 3.
        ContentValues values = new ContentValues();
        boolean any = false;
        for (String list : new String[] {"collection", "to_buy", "to_sold", "to_exchange"}) {
            for (int t = 1; t <= 4; t++) {
                // The cast truncates, so a count written "2,7" is stored as 2.
                int n = (int) number(row.getAsString(list + "_t" + t));
                values.put(list + "_nb_t" + t, n);
                any |= n > 0;
            }
            if (!list.equals("to_exchange")) {
                double price = number(row.getAsString(list + "_price"));
                values.put(list + "_price", price);
                any |= price > 0;
            }
        }
        // An object with every count and price at zero gets no collection_table row.
        if (!any) return;
        values.put("collection_object_reference", row.getAsString("object_reference"));
        values.put("collection_sublevel_reference", row.getAsString("object_sublevel_reference"));
        values.put("collection_catalog_reference", row.getAsString("object_catalog_reference"));
        // Always an insert, unlike save(), so each parse of the package adds its own row.
        db.insert("collection_table", null, values);
    }

    /** The catalog note is under the first name, the four list notes under the second plus _collection, _to_buy... */
    private static void note(ContentValues row, String catalogNote, String listNote, String catalogRef, String sublevelRef, String objectRef) {
        // notes[0] is the level's own note and 1 to 4 the list notes; for an object these are
        // object_note_catalog, then object_note_collection to object_note_to_exchange. Missing
        // ones become empty strings.
        String[] notes = new String[5];
        String[] lists = {"", "_collection", "_to_buy", "_to_sold", "_to_exchange"};
        for (int i = 0; i < 5; i++) {
            String value = row.getAsString(i == 0 ? catalogNote : listNote + lists[i]);
            notes[i] = value == null ? "" : value;
        }
        // Empty references mark a catalog's note (no sublevel, no object) or a sublevel's note (no
        // object).
        NoteRecord.insertNote(Session.appContext, row.getAsString(catalogRef), sublevelRef == null ? "" : row.getAsString(sublevelRef),
                objectRef == null ? "" : row.getAsString(objectRef), notes[0], notes[1], notes[2], notes[3], notes[4]);
    }

    private static double number(String text) {
        try {
            // A decimal comma is accepted, so "2,5" reads as 2.5; null or non-numeric text such as
            // "1.234,5", which becomes "1.234.5", reads as 0.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
