/*
 * Fetches an XML catalog list over HTTPS on a background thread, turns each catalog element into a
 * CatalogInfo and, only when the whole read succeeds, replaces Session.catalogInfos with the new
 * list. The status field moves from 1 to 2 when the work starts and to 3 when it ends or is
 * cancelled. On a normal end the listener is told on the main thread; on cancel the listener is
 * dropped so no one is told.
 */
package app.catalog;

import android.util.Xml;

import com.calmenia.mbc.gui.Session;

import asynctask.BackgroundTask;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the server's catalog list (catalogs/catalog elements, one child element per field)
 * into Session.catalogInfos. The list stays as it was when the server cannot be read.
 */
public final class CatalogUpdateTask extends BackgroundTask<Void, Void, Boolean> {

    public CatalogUpdateChecker.CatalogUpdateListener listener;

    /** 1 created, 2 running, 3 finished or cancelled. */
    public int status = 1;

    public final String fileUrl;

    public CatalogUpdateTask(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @Override
    public final Boolean doInBackground() {
        status = 2;
        ArrayList<CatalogInfo> catalogs = readCatalogList(fileUrl);
        // A null list means the download or parse failed; Session.catalogInfos is then left
        // untouched and the task reports false.
        if (catalogs == null) return false;
        Session.catalogInfos = catalogs;
        return true;
    }

    @Override
    public final void onPostExecute() {
        status = 3;
        if (listener != null) listener.updateActivationCodeVisibility();
    }

    @Override
    public final void onCancelled() {
        status = 3;
        // Dropping the listener means a cancelled task never calls back into a screen that may be
        // gone.
        listener = null;
    }

    /** The catalogs of the list at this URL, or null when it cannot be downloaded or read. */
    public static ArrayList<CatalogInfo> readCatalogList(String fileUrl) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(fileUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Catalogs are added only when their closing tag is met, so a document cut off inside
            // a catalog loses that entry.
            ArrayList<CatalogInfo> catalogs = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                HashMap<String, String> fields = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Only a catalog start tag opens a field map; elements met while no map is
                    // open, such as the root element, are skipped.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("catalog")) {
                        fields = new HashMap<>();
                    } else if (event == XmlPullParser.START_TAG && fields != null) {
                        // Each child element of a catalog becomes one entry, keyed by its tag
                        // name. nextText throws if the child holds a nested element, which makes
                        // the whole read return null. A repeated tag keeps its last value.
                        fields.put(parser.getName(), parser.nextText().trim());
                    } else if (event == XmlPullParser.END_TAG && parser.getName().equals("catalog")) {
                        catalogs.add(catalogInfo(fields));
                        fields = null;
                    }
                }
            }
            return catalogs;
        } catch (Exception e) {
            // Any failure, from the connection to the parser, ends up here and yields null rather
            // than a partial list.
            e.printStackTrace();
            return null;
        }
    }

    private static CatalogInfo catalogInfo(HashMap<String, String> fields) {
        CatalogInfo info = new CatalogInfo(value(fields, "id"), value(fields, "name"), value(fields, "reference"), value(fields, "description"),
                value(fields, "iconFilename"), value(fields, "nbObjects"), value(fields, "nbPictures"), value(fields, "packageFilename"),
                value(fields, "version"), value(fields, "packageSize"), value(fields, "language"), value(fields, "updateDate"),
                value(fields, "price"), value(fields, "folder"));
        // type is read like the other fields but set on the object, because the constructor does
        // not take it.
        info.type = value(fields, "type");
        return info;
    }

    private static String value(HashMap<String, String> fields, String name) {
        String value = fields.get(name);
        // A field missing from the XML becomes "" rather than null, so every field built from the
        // list is non-null.
        return value == null ? "" : value;
    }
}
