package parser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.gui.Session;

import app.download.CatalogDownloadTask;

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
 * Everything is written in one transaction: a package that fails to parse leaves no rows.
 */
public final class PackageXmlParser {

    private final HashMap<String, List<String>> columns = new HashMap<>();

    public void parse(InputStream in, Integer nbObjects, CatalogDownloadTask task) throws XmlPullParserException, IOException {
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        ContentValues row = null;
        int objectCount = 0;
        db.beginTransaction();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && Arrays.asList("CATALOG", "SUBLEVEL", "OBJECT").contains(parser.getName())) {
                    row = new ContentValues();
                } else if (event == XmlPullParser.START_TAG && row != null) {
                    row.put(column(parser.getName()), parser.nextText());
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("CATALOG")) {
                    row.put("catalog_nb_object", String.valueOf(nbObjects));
                    row.put("catalog_nb_picture_perso", "0");
                    save(db, "catalog_table", "catalog_reference", row);
                    row = null;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("SUBLEVEL")) {
                    row.put("catalog_nb_picture_perso", "0");
                    save(db, "sublevel_table", "sublevel_reference", row);
                    row = null;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("OBJECT")) {
                    save(db, "object_table", "object_reference", row);
                    row = null;
                    objectCount++;
                    if (task != null && nbObjects != null && nbObjects > 0)
                        task.reportProgress(3, Math.min(100, objectCount * 100 / nbObjects));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String column(String element) {
        if (element.equals("OBJECT_FAVORITE")) return "object_is_object_favorite";
        return element.replaceFirst("^OBJ_", "OBJECT_").replaceFirst("^SUBLEVEL_NB_", "CATALOG_NB_")
                .replaceFirst("_REF$", "_REFERENCE").replaceFirst("_DESC$", "_DESCRIPTION").toLowerCase(Locale.ROOT);
    }

    private void save(SQLiteDatabase db, String table, String key, ContentValues row) {
        List<String> tableColumns = columns.get(table);
        if (tableColumns == null) {
            try (Cursor cursor = db.query(table, null, "0", null, null, null, null)) {
                tableColumns = Arrays.asList(cursor.getColumnNames());
            }
            columns.put(table, tableColumns);
        }
        ContentValues values = new ContentValues();
        for (String name : row.keySet())
            if (tableColumns.contains(name)) values.put(name, row.getAsString(name));
        if (db.update(table, values, key + "=?", new String[] {row.getAsString(key)}) == 0)
            db.insert(table, null, values);
    }
}
