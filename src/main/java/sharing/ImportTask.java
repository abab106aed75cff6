/*
 * Downloads an XML list of shared objects for the current user and collection into a file, then
 * parses it into catalog nodes held in Session.catalogNodes. doInBackground drives the flow on a
 * pool thread. parseCatalogs walks the group elements and hands each CATALOG to parseSublevels,
 * and both lean on readText and skipElement. The parsers share instance fields that keep the
 * latest reference, object and owner values and are read when a node is built. state starts at 1,
 * is 2 while the work runs and becomes 3 in either main-thread callback, which also decides
 * whether the listener hears the result.
 */
package sharing;

import android.util.Xml;

import app.catalog.CatalogNode;
import app.catalog.ObjectNode;
import app.catalog.SublevelNode;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.ShareCollectionActivity;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * doInBackground fills Session.catalogNodes off the main thread, and onPostExecute runs only after
 * it returns, so the listener sees the list as the parse left it.
 */
public final class ImportTask extends BackgroundTask<Void, Void, Boolean> {

    /**
     * Reference of the current catalog
     */
    public String catalogReference = "";

    /**
     * Reference of the current sublevel
     */
    public String sublevelReference = "";

    /**
     * Objects of the current sublevel
     */
    public String objectName = "";

    /**
     * Owner of remote collection
     */
    public String ownerName = "";

    /**
     * Email user of remote collection
     */
    public String ownerEmail = "";

    /**
     * Listener of result task
     */
    public ImportManager.ResultListener listener;

    /**
     * Task state
     */
    public int state = 1;

    /**
     * Starts parse file
     *
     * @return Whether the import succeeded
     */
    @Override
    public final Boolean doInBackground() {

        state = 2;

        // Xml file
        File xmlFile = null;

        // value is true only when download, parse and file removal all finish without an
        // exception; any exception on the way yields false.
        boolean value;
        try {

            // A fresh list is set before any network call, so a failed import leaves an empty or
            // partly filled list rather than the nodes of an earlier import.
            Session.catalogNodes = new ArrayList<>();

            // String.valueOf turns a null email into the text "null" rather than throwing, and the
            // result is URL-encoded as UTF-8.
            String url = Session.appContext.getString(R.string.checkWebCollectionUrl) +
                    "?email=" + URLEncoder.encode(String.valueOf(Session.getUserEmail()), "UTF-8") +
                    "&" +
                    "collection=" + Session.appContext.getString(R.string.folder_catalog);

            URL _url = new URL(url);

            // The cast needs an https URL; any other connection class throws ClassCastException,
            // which the catch turns into a false result.
            HttpsURLConnection urlConnection = (HttpsURLConnection) _url.openConnection();
            urlConnection.setDoInput(true);

            // Read stream
            InputStream inputStream = urlConnection.getInputStream();

            // Create file to store xml
            String pathXmlFile = Session.currentPictureFolder + "/shared_objects_" + Session.appContext.getString(R.string.folder_catalog) + ".xml";
            // The name depends only on the picture folder and collection, and the file is deleted
            // first and opened without append, so each run replaces the previous copy.
            xmlFile = new File(pathXmlFile);

            // Remove file if exist
            if (xmlFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                xmlFile.delete();
            }

            // Write to file: the bytes as they come, so that a letter split between two reads
            // is decoded whole by the parser
            FileOutputStream file = new FileOutputStream(pathXmlFile, false);
            try {
                byte[] buffer = new byte[256];
                while (true) {
                    // read returns up to 256 bytes, or -1 at end of stream; only readBytes are
                    // written because the last read can fill part of the buffer, e.g. a 600-byte
                    // body is written as 256, 256 and 88.
                    int readBytes = inputStream.read(buffer);
                    if (-1 == readBytes) {
                        break;
                    }
                    file.write(buffer, 0, readBytes);
                }

                file.flush();
            } finally {
                // Closing in finally releases the file and the response stream even when a read or
                // write throws.
                file.close();
                inputStream.close();
            }

            InputStream in = new FileInputStream(pathXmlFile);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                // nextTag skips the prolog and whitespace to the root start tag; a root other than
                // CATALOGS makes parseCatalogs throw, so the result is false.
                parser.nextTag();
                parseCatalogs(parser);
            } finally {
                in.close();
            }

            // Remove file if exist
            if (xmlFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                xmlFile.delete();
            }
            value = true;
        } catch (Exception e) {
            // xmlFile is still null if the failure came before the path was built, hence the null
            // check before deleting.
            value = false;
            // Remove file if exist
            if (xmlFile != null && xmlFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                xmlFile.delete();
            }
        }
        return value;
    }

    /**
     * Parses a catalog into its sublevel nodes
     *
     * @param parser Xml parser with catalog
     * @param nSentence Id sentence
     * @param nSentenceNumber Id sentence
     * @param nWhoSentence Id sentence
     * @return Sublevel nodes of the catalog
     * @throws IOException             Io exception
     * @throws XmlPullParserException  Xml pull parser exception
     */
    public final ArrayList<SublevelNode> parseSublevels(XmlPullParser parser,
                                                              final int nSentence,
                                                              final int nSentenceNumber,
                                                              final int nWhoSentence)
            throws IOException, XmlPullParserException {
        // The parser must sit on a CATALOG start tag and leaves on its end tag, which ends the
        // caller's loop iteration cleanly.
        parser.require(XmlPullParser.START_TAG, null, "CATALOG");
        ArrayList<SublevelNode> sublevelNodes = new ArrayList<>();
        // Each pass consumes one child element whole, since readText, the nested loops and
        // skipElement all stop on that child's end tag, so the next END_TAG returned is CATALOG's
        // own; text and whitespace events fall through the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "CATALOG_REFERENCE": {
                    parser.require(XmlPullParser.START_TAG, null, "CATALOG_REFERENCE");
                    // Stored in a field because parseCatalogs reads it after this method returns
                    // to build the CatalogNode; only the last CATALOG_REFERENCE in the element
                    // counts.
                    this.catalogReference = readText(parser);
                    parser.require(XmlPullParser.END_TAG, null, "CATALOG_REFERENCE");
                    break;
                }
                case "SUBLEVEL": {
                    parser.require(XmlPullParser.START_TAG, null, "SUBLEVEL");
                    // Only the object list is new for each SUBLEVEL; sublevelReference and
                    // objectName stay in their fields, so a SUBLEVEL without those tags reuses the
                    // values of an earlier one.
                    ArrayList<ObjectNode> objectNodes = new ArrayList<>();
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String _name = parser.getName();
                        switch (_name) {
                            case "SUBLEVEL_REFERENCE": {
                                parser.require(XmlPullParser.START_TAG, null, "SUBLEVEL_REFERENCE");
                                this.sublevelReference = readText(parser);
                                parser.require(XmlPullParser.END_TAG, null, "SUBLEVEL_REFERENCE");
                                break;
                            }
                            case "OBJECT": {
                                parser.require(XmlPullParser.START_TAG, null, "OBJECT");
                                // OBJECT directly under SUBLEVEL is the object text, while OBJECT
                                // inside WHO is read as the owner's name.
                                this.objectName = readText(parser);
                                parser.require(XmlPullParser.END_TAG, null, "OBJECT");
                                break;
                            }
                            case "WHO": {
                                parser.require(XmlPullParser.START_TAG, null, "WHO");
                                // Each WHO yields one ObjectNode; owner fields persist, so a WHO
                                // lacking EMAIL or OBJECT reuses the previous owner's value.
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    String __name = parser.getName();
                                    switch (__name) {
                                        case "OBJECT": {
                                            parser.require(XmlPullParser.START_TAG, null, "OBJECT");
                                            this.ownerName = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, null, "OBJECT");
                                            break;
                                        }
                                        case "EMAIL": {
                                            parser.require(XmlPullParser.START_TAG, null, "EMAIL");
                                            this.ownerEmail = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, null, "EMAIL");
                                            break;
                                        }
                                        default: {
                                            skipElement(parser);
                                            break;
                                        }
                                    }
                                }
                                // getString with arguments formats the resource with the email as
                                // first argument and the name as second, and the email is also the
                                // node's first constructor argument.
                                ObjectNode node = new ObjectNode(this.ownerEmail, Session.appContext.getString(nWhoSentence, this.ownerEmail, this.ownerName));
                                objectNodes.add(node);
                                break;
                            }
                            default: {
                                skipElement(parser);
                            }
                        }
                    }
                    // With owners the label names the objects, otherwise it gives their count
                    if (objectNodes.size() > 0) {
                        // The label is the nSentence text, one space, then the object text as
                        // read.
                        sublevelNodes.add(new SublevelNode(this.sublevelReference,
                                Session.appContext.getString(nSentence) + " " + this.objectName, objectNodes));
                    } else {
                        // The regex splits on a comma followed by exactly three spaces, so "A,
                        // B,   C" counts 3; an empty objectName still counts 1, since splitting ""
                        // gives one empty element.
                        int count = this.objectName.split(", {3}").length;
                        sublevelNodes.add(new SublevelNode(this.sublevelReference,
                                MessageFormat.format(Session.appContext.getString(nSentenceNumber), count), objectNodes));
                    }
                    break;
                }
                default: {
                    skipElement(parser);
                }
            }
        }
        return sublevelNodes;
    }

    /**
     * Create new catalogs and remote collection of shared objects
     *
     * @param parser Xml parser catalogs
     * @throws IOException            Io exception
     * @throws XmlPullParserException Xml pull parser exception
     */
    public final void parseCatalogs(final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // The root must be CATALOGS; its children TO_BUY, TO_SOLD and TO_EXCHANGE are groups, and
        // any other child is skipped whole.
        parser.require(XmlPullParser.START_TAG, null, "CATALOGS");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            CatalogNode catalogNode;
            String name = parser.getName();
            switch (name) {
                // Each CATALOG in the group becomes one CatalogNode appended in document order, so
                // two CATALOG elements give two nodes with the same label; other children are
                // skipped.
                case "TO_BUY": {
                    parser.require(XmlPullParser.START_TAG, null, "TO_BUY");
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String _name = parser.getName();
                        if (_name.equals("CATALOG")) {
                            // catalogReference is read after this call because parseSublevels sets
                            // it; a CATALOG without CATALOG_REFERENCE takes the previous catalog's
                            // reference, or "" for the first one.
                            ArrayList<SublevelNode> sublevelNodes = this.parseSublevels(parser,
                                    R.string.to_buy_sentence,
                                    R.string.to_buy_sentence_number,
                                    R.string.sentence_sold);
                            String label = Session.appContext.getString(R.string.change_mode_choice_to_buy);
                            catalogNode = new CatalogNode(label, this.catalogReference, sublevelNodes);
                            Session.catalogNodes.add(catalogNode);
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "TO_SOLD": {
                    parser.require(XmlPullParser.START_TAG, null, "TO_SOLD");
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String _name = parser.getName();
                        if (_name.equals("CATALOG")) {
                            // Same handling as TO_BUY, with this group's own sentence resources
                            // and label.
                            ArrayList<SublevelNode> sublevelNodes = this.parseSublevels(parser,
                                    R.string.to_sold_sentence,
                                    R.string.to_sold_sentence_number,
                                    R.string.sentence_buy);
                            String label = Session.appContext.getString(R.string.change_mode_choice_to_sold);
                            catalogNode = new CatalogNode(label, this.catalogReference, sublevelNodes);
                            Session.catalogNodes.add(catalogNode);
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                case "TO_EXCHANGE": {
                    parser.require(XmlPullParser.START_TAG, null, "TO_EXCHANGE");
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String _name = parser.getName();
                        if (_name.equals("CATALOG")) {
                            // Same handling as TO_BUY, with the exchange resources and label.
                            ArrayList<SublevelNode> sublevelNodes = this.parseSublevels(parser,
                                    R.string.to_exchange_sentence,
                                    R.string.to_exchange_sentence_number,
                                    R.string.sentence_exchange);
                            String label = Session.appContext.getString(R.string.change_mode_choice_to_exchange);
                            catalogNode = new CatalogNode(label, this.catalogReference, sublevelNodes);
                            Session.catalogNodes.add(catalogNode);
                        } else {
                            skipElement(parser);
                        }
                    }
                    break;
                }
                default: {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Runs on the main thread in place of onPostExecute when the flag is set; dropping the
     * listener means no result is shown.
     */
    @Override
    public final void onCancelled() {
        this.state = 3;
        this.listener = null;
    }

    @Override
    public final void onPostExecute() {
        this.state = 3;
        if (this.listener != null) {
            // The listener is cast to ShareCollectionActivity, so only that class can serve as a
            // listener here.
            if (this.result != null) {
                boolean success = this.result;
                ((ShareCollectionActivity) this.listener).showImportResult(success);
            }
        }
    }

    /**
     * Extract text from a tag <XX>text</XX>
     *
     * @param parser Xml parser
     * @return Text value
     * @throws IOException            Io exception
     * @throws XmlPullParserException Xml pull parser exception
     */
    public final String readText(final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // For an empty element next() returns END_TAG, leaving the parser on the end tag that
        // callers require, and "" is returned.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves past the text to the end tag; a child element after the text would be
            // returned instead, and the caller's require then throws.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skip current tag node from parser
     *
     * @param parser Xml parser
     * @throws XmlPullParserException Xml pull parser exception
     * @throws IOException            Io exception
     */
    public final void skipElement(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Must start on a START_TAG; the IllegalStateException otherwise ends up as a false result
        // in doInBackground.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements and text events leave it unchanged; for <A><B/></A> it goes
        // 1, 2, 1, 0, leaving the parser on A's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
