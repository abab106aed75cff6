package parser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.gui.Session;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.catalog.NoteRecord;
import app.excel.ExcelCatalogImport;

/**
 * Reads a catalog package XML (MBC > CATALOG, SUBLEVELS > SUBLEVEL, OBJECTS > OBJECT, every value
 * a CDATA text) and writes its rows: catalog_table, sublevel_table and object_table, the counts
 * and prices of each object in collection_table and the notes in note_table.
 */
public final class PackageXmlParser {

    static final Map<String, String> RENAMED = Map.of(
            "SUBLEVEL_NB_OBJECT", "catalog_nb_object",
            "SUBLEVEL_NB_PICTURE", "catalog_nb_picture",
            "OBJECT_FAVORITE", "object_is_object_favorite");
    static final String[] MODES = {"", "_COLLECTION", "_TO_BUY", "_TO_SOLD", "_TO_EXCHANGE"};

    public void parse(InputStream in, ExcelCatalogImport task) throws Exception {
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        Map<String, String> element = null;
        String catalogRef = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (tag.equals("CATALOG") || tag.equals("SUBLEVEL") || tag.equals("OBJECT")) {
                    element = new HashMap<>();
                } else if (element != null) {
                    // A sublevel may repeat its note tags: the first set is kept
                    element.putIfAbsent(tag, parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && element != null) {
                if (tag.equals("CATALOG")) {
                    catalogRef = get(element, "CATALOG_REF");
                    insert(db, "catalog_table", element);
                    note(element, "CATALOG_NOTE", "CATALOG_NOTE", catalogRef, "", "");
                } else if (tag.equals("SUBLEVEL")) {
                    insert(db, "sublevel_table", element);
                    note(element, "SUBLEVEL_NOTE", "SUBLEVEL_NOTE", catalogRef, get(element, "SUBLEVEL_REF"), "");
                } else if (tag.equals("OBJECT")) {
                    insert(db, "object_table", element);
                    insertCounts(db, element);
                    note(element, "OBJECT_NOTE_CATALOG", "OBJECT_NOTE", get(element, "OBJ_CATALOG_REF"), get(element, "OBJ_SUBLEVEL_REF"), get(element, "OBJ_REF"));
                } else {
                    continue;
                }
                element = null;
            }
        }
    }

    static String get(Map<String, String> element, String tag) {
        String value = element.get(tag);
        return value == null ? "" : value;
    }

    /** The column of a tag: its name in lower case, OBJ_ read as object_, _REF as _reference, _DESC as _description. */
    static String column(String tag) {
        String renamed = RENAMED.get(tag);
        if (renamed != null) return renamed;
        return tag.toLowerCase().replaceFirst("^obj_", "object_").replaceAll("_ref$", "_reference")
                .replaceAll("_desc$", "_description").replaceAll("_t(\\d)$", "_nb_t$1");
    }

    /** Inserts the element's values whose column exists in the table; the other tags are skipped. */
    static void insert(SQLiteDatabase db, String table, Map<String, String> element) {
        List<String> columns;
        try (Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            columns = Arrays.asList(c.getColumnNames());
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> e : element.entrySet()) {
            if (columns.contains(column(e.getKey()))) {
                values.put(column(e.getKey()), e.getValue());
            }
        }
        db.insert(table, null, values);
    }

    /** One collection_table row for an object that has a count or a price in any list. */
    static void insertCounts(SQLiteDatabase db, Map<String, String> element) {
        ContentValues values = new ContentValues();
        boolean any = false;
        for (String list : new String[] {"COLLECTION_T", "TO_BUY_T", "TO_SOLD_T", "TO_EXCHANGE_T"}) {
            for (int t = 1; t <= 4; t++) {
                int n = toInt(get(element, list + t));
                values.put(column(list + t), n);
                any |= n > 0;
            }
        }
        for (String price : new String[] {"COLLECTION_PRICE", "TO_BUY_PRICE", "TO_SOLD_PRICE"}) {
            double p = toDouble(get(element, price));
            values.put(column(price), p);
            any |= p > 0;
        }
        if (!any) return;
        values.put("collection_object_reference", get(element, "OBJ_REF"));
        values.put("collection_sublevel_reference", get(element, "OBJ_SUBLEVEL_REF"));
        values.put("collection_catalog_reference", get(element, "OBJ_CATALOG_REF"));
        db.insert("collection_table", null, values);
    }

    /** The catalog note is under the first tag, the four list notes under the second plus _COLLECTION, _TO_BUY... */
    static void note(Map<String, String> element, String catalogTag, String listTag, String catalogRef, String sublevelRef, String objectRef) {
        String[] notes = new String[5];
        for (int i = 0; i < 5; i++) {
            notes[i] = get(element, i == 0 ? catalogTag : listTag + MODES[i]);
        }
        NoteRecord.insertNote(Session.appContext, catalogRef, sublevelRef, objectRef, notes[0], notes[1], notes[2], notes[3], notes[4]);
    }

    static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double toDouble(String s) {
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return 0; }
    }
}
