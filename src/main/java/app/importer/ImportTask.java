/*
 * Imports an XML collection file into the app's SQLite database as a background task, reading
 * either a downloaded copy or a local file left in place. doInBackground gets the file,
 * importStreams parses it twice with pull parsers, and importObjectsAndNotes sends each OBJECT
 * element to importObject while handling NOTE elements itself. importObject maps each object's
 * catalog, sublevel and object to local rows by reference or by name, creating personal rows when
 * nothing matches, then inserts a collection_table row and updates or adds its note. The
 * lastCatalogReference, lastSublevelReference, catalogFound and sublevelFound fields carry lookup
 * results from one element to the next, so elements are handled strictly in file order. Totals and
 * changed catalogs go to static Session fields, and progress goes to the listener.
 */
package app.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import app.catalog.Catalog;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import app.files.FileUtils;

import asynctask.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Background task with no input, Integer progress pairs and a Boolean result. The state of a run
 * lives in public fields that all the methods below read and write, so an element's handling
 * depends on what the elements before it left there.
 */
public final class ImportTask
        extends BackgroundTask<Void, Integer, Boolean>
      {
      /**
       * Source of the XML. When keepFile is false it is passed to
       * FileUtils.downloadFileWithProgress; otherwise it is opened directly as a local path.
       */
      public final String filePath;
      /**
       * When true, the file at filePath is read in place and never deleted. When false, a copy
       * named import.xml is written into Session.currentPictureFolder and deleted at the end of
       * the run, on success and on an exception alike.
       */
      public final boolean keepFile;
      /**
       * Starts as PENDING and becomes RUNNING when doInBackground starts. While a listener is
       * attached, onProgressUpdate switches it between RUNNING and PENDING. onPostExecute or
       * onCancelled leaves it as FINISHED.
       */
      public CollectionImportState.ImportState status = CollectionImportState.ImportState.PENDING;
      /**
       * Gets the progress percentages and the final result. With no listener nothing is reported,
       * and onCancelled clears it so that a cancelled run reports nothing more.
       */
      public CollectionImportState.ImportListener listener;
      /**
       * True for a restore of the user's own archive (the collection screen), false for an import.
       */
      public boolean restoring;
      /**
       * All local catalogs, loaded at the start of doInBackground and loaded again after
       * importObject creates a catalog. The lookups by reference and by name in both import
       * methods scan this list, not the database.
       */
      public ArrayList<Catalog> catalogs;
      /**
       * Result of the last sublevel lookup. It is kept across objects and notes, so an object
       * whose sublevel reference is empty or equals lastSublevelReference reuses it without a new
       * lookup.
       */
      public boolean sublevelFound;
      /**
       * Whether the catalog being imported matched a local one. It is recomputed only when an
       * object's catalog reference differs from lastCatalogReference, and reused unchanged by the
       * objects that follow.
       */
      public boolean catalogFound;
      /**
       * Set by importObjectsAndNotes when an object is rejected. When the catalog reference next
       * changes, or when importStreams ends, lastCatalogReference and a comma are appended to
       * Session.changedCatalogs, and the flag is cleared at the change.
       */
      public boolean catalogChanged;
      /**
       * Catalog currently being imported. After a match by name or a creation, it holds the local
       * reference instead of the file's. The next object's file reference then differs from it, so
       * the lookup runs again.
       */
      public String lastCatalogReference;
      /**
       * Last sublevel reference seen or resolved. importStreams does not reset it, so it is null
       * on a new task, and equals(null) is false. The first non-empty sublevel reference therefore
       * always triggers a lookup.
       */
      public String lastSublevelReference;
      /**
       * Last percentage published during the import pass, used to skip repeated updates.
       * countObjects sets it to 25.
       */
      public Integer progress;
      /**
       * Number of OBJECT elements found by countObjects, used as the divisor of the progress
       * formula. When it is zero, importObject publishes no progress.
       */
      public Integer objectCount;
      /**
       * Objects handled so far in the import pass. Rejected objects count too, except those
       * stopped by cancellation before this counter is raised.
       */
      public Integer objectIndex;
      /**
       * Runs the whole import off the main thread. It returns true only when the import pass ends
       * without an exception and without cancellation. Any exception from the download, the parser
       * or the database is caught and becomes false, after a downloaded copy is deleted. Rows
       * written to the database before the failure are kept, because each write commits on its
       * own.
       */
      @Override
      public final Boolean doInBackground()
            {
            status = CollectionImportState.ImportState.RUNNING;
            // Catalogs and notes are loaded before any parsing, because the import matches
            // catalogs and notes against these in-memory lists. Sublevels and objects are queried
            // from the database each time.
            catalogs = Catalog.listAll();
            Session.noteRecords = NoteRecord.findAll();
            File file = null;
            try
                  {
                  // Progress pair {1, 1}. The first value 1 keeps the state RUNNING in
                  // onProgressUpdate, and the second value is the percentage passed to the
                  // listener.
                  publishProgress(new Integer[] { 1, 1 });
                  if (!keepFile)
                        {
                        // The download is saved under a fixed name in the current picture folder,
                        // so the File points there and not at filePath.
                        file = new File(Session.currentPictureFolder + "/" + "import.xml");
                        FileUtils.downloadFileWithProgress(filePath, "import.xml", this, 1, 1, 20);
                        }
                  else
                        file = new File(filePath);
                  // {2, 20} marks the end of the download stage. A first value other than 1 makes
                  // onProgressUpdate report PENDING until importStreams publishes {1, 25}.
                  publishProgress(new Integer[] { 2, 20 });
                  // A cancellation during the download stops the run here, before the file is
                  // opened and before any database change, so a restore leaves the collection as
                  // it was.
                  if (cancelled)
                        return false;
                  // Two separate streams over the same file, because the XML is parsed twice. in2
                  // feeds the counting pass and in1 the import pass. importStreams closes both.
                  FileInputStream in1 = new FileInputStream(file.getAbsolutePath());
                  FileInputStream in2 = new FileInputStream(file.getAbsolutePath());
                  importStreams(in1, in2);
                  // Notes inserted during the pass are not added to the in-memory list, so it is
                  // loaded again here to include them.
                  Session.noteRecords = NoteRecord.findAll();
                  // Cancellation during parsing still returns false, but the rows already written
                  // stay in the database.
                  if (cancelled)
                        return false;
                  // Only a downloaded copy is removed. A file given with keepFile set stays where
                  // it is.
                  if (file.exists() && !keepFile)
                        file.delete();
                  return true;
                  }
            catch (Exception e)
                  {
                  // file is still null when the exception came before it was assigned. In that
                  // case there is nothing to delete.
                  if (file != null)
                        if (file.exists() && !keepFile)
                              file.delete();
                  return false;
                  }
            }
      /**
       * Marks the task FINISHED and passes the Boolean result to the listener. With no listener,
       * or with a null result, nothing is reported.
       */
      @Override
      public final void onPostExecute()
            {
            status = CollectionImportState.ImportState.FINISHED;
            if (listener != null)
                  if (result != null)
                        listener.onImportFinished(result);
            }
      /**
       * Ends the task as FINISHED and detaches the listener. Any progress or finish callback that
       * arrives later is then dropped by the null checks on listener.
       */
      @Override
      public final void onCancelled()
            {
            status = CollectionImportState.ImportState.FINISHED;
            listener = null;
            }
      /**
       * Each progress call carries a pair. Index 0 selects the state (1 gives RUNNING, any other
       * value PENDING), and index 1 is the percentage handed to the listener. The state changes
       * only while a listener is attached.
       */
      @Override
      public final void onProgressUpdate(Integer... params)
            {
            if (listener != null && params != null && params.length > 0)
                  {
                  status = (params[0] == 1) ? CollectionImportState.ImportState.RUNNING: CollectionImportState.ImportState.PENDING;
                  listener.onImportProgress(params[1]);
                  }
            }
      /**
       * Counts the objects on stream2, then imports from stream1. Both streams must start at the
       * same XML document whose root element is OBJECTS. Parse errors and database exceptions
       * propagate to doInBackground, which turns them into a false result.
       */
      public final void importStreams(FileInputStream stream1, FileInputStream stream2)
            throws IOException, XmlPullParserException
            {
            try
                  {
                  // Resets the catalog tracking and the Session totals for this run. The totals
                  // then accumulate over the whole pass and are never cleared between objects.
                  lastCatalogReference = "";
                  catalogChanged = false;
                  Session.changedCatalogs = "";
                  Session.rejectedObjectCount = 0;
                  Session.importedObjectCount = 0;
                  Session.importedItemCount = 0;
                  // {1, 25}: the import stage starts at 25 percent, and importObject spreads the
                  // remaining 75 over the counted objects.
                  publishProgress(new Integer[] { 1, 25 });
                  // first pass only counts the objects for the progress, the second one imports them
                  XmlPullParser parser1 = Xml.newPullParser();
                  // With namespace processing off, tags are compared by their plain names such as
                  // OBJECTS and OBJECT.
                  parser1.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                  parser1.setInput(stream2, null);
                  // nextTag moves to the root element, and countObjects then requires it to be
                  // OBJECTS. Any other root throws before the restore deletion below.
                  parser1.nextTag();
                  countObjects(parser1);
                  // The counting stream is closed here. stream1 is closed in the finally block,
                  // whatever happens during the import pass.
                  stream2.close();
                  // A restore replaces the whole collection, and only with a file that reads as one.
                  if (restoring)
                        Session.databaseHelper.getWritableDatabase().execSQL("DELETE FROM collection_table");
                  XmlPullParser parser2 = Xml.newPullParser();
                  parser2.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                  parser2.setInput(stream1, null);
                  parser2.nextTag();
                  importObjectsAndNotes(parser2);
                  // The last catalog of the file is never followed by a change of reference, so
                  // its pending flag is recorded here. For example, if the last catalog x9 had a
                  // rejected object, the run adds "x9," to Session.changedCatalogs.
                  if (catalogChanged)
                        Session.changedCatalogs = Session.changedCatalogs + lastCatalogReference + ",";
                  }
            finally
                  {
                  stream1.close();
                  }
            }
      /**
       * Counts the direct OBJECT children of the OBJECTS root without reading their content, and
       * resets objectIndex, objectCount and progress for the import pass. Each child of an OBJECT,
       * and every other element under the root such as NOTE, is skipped whole. The method returns
       * with the parser on the root's end tag.
       */
      public final void countObjects(XmlPullParser parser) throws IOException, XmlPullParserException
            {
            objectIndex = objectCount = 0;
            progress = 25;
            parser.require(XmlPullParser.START_TAG, null, "OBJECTS");
            // The loop ends on the first END_TAG at this level, which is the root's closing tag,
            // because every child element is consumed completely inside the loop.
            while (parser.next() != XmlPullParser.END_TAG)
                  { 
                  // Text, whitespace and any other event that is not a start tag are passed over.
                  if (parser.getEventType() != XmlPullParser.START_TAG)
                        { 
                        continue;
                        }
                  String sTag = parser.getName();
                  if ("OBJECT".equals(sTag))
                        { 
                        parser.require(XmlPullParser.START_TAG, null, "OBJECT");
                        // Each child of the OBJECT is skipped with all its nested content, so only
                        // the OBJECT's own end tag ends this inner loop.
                        while (parser.next() != XmlPullParser.END_TAG)
                              { 
                              if (parser.getEventType() != XmlPullParser.START_TAG)
                                    { 
                                    continue;
                                    }
                              skipElement(parser);
                              }
                        // An OBJECT with no children still counts as one object.
                        objectCount++;
                        }
                  else 
                        {
                        skipElement(parser);
                        }
                  }
            Log.v ("MBC", "nMaxObject = " + objectCount);
            }
      /**
       * Reads one OBJECT element, maps it onto local catalog, sublevel and object rows, inserts
       * its collection_table row and writes its note. Returns true when an object row was found or
       * created, and false when the object is rejected. The parser enters on the OBJECT start tag
       * and leaves on its end tag, except on cancellation. Matching depends on the
       * lastCatalogReference, lastSublevelReference, catalogFound and sublevelFound values left by
       * the elements before it.
       */
      public final boolean importObject(XmlPullParser parser)
            throws IOException, XmlPullParserException
            {
            boolean objectFound = false;
            parser.require(XmlPullParser.START_TAG, null, "OBJECT");
            // On cancellation the OBJECT element is not consumed. importObjectsAndNotes then exits its loop
            // before reading further.
            if (isCancelled())
                  return false;
            // One writable handle serves every insert, update and delete made for this object.
            SQLiteDatabase myDatabase = Session.databaseHelper.getWritableDatabase();
            // Every value starts at zero, an empty string or 0.0. A child element absent from the
            // OBJECT therefore keeps that default in the rows written below.
            int collectionT1 = 0;
            int collectionT2 = 0;
            int collectionT3 = 0;
            int collectionT4 = 0;
            int toBuyT1 = 0;
            int toBuyT2 = 0;
            int toBuyT3 = 0;
            int toBuyT4 = 0;
            int toSoldT1 = 0;
            int toSoldT2 = 0;
            int toSoldT3 = 0;
            int toSoldT4 = 0;
            int toExchangeT1 = 0;
            int toExchangeT2 = 0;
            int toExchangeT3 = 0;
            int toExchangeT4 = 0;
            String reference_sublevel = "";
            String reference_object = "";
            String reference_catalog = "";
            String name_catalog = "";
            String name_object = "";
            String description = "";
            String param_01 = "";
            String param_02 = "";
            String param_03 = "";
            String param_04 = "";
            String param_05 = "";
            String param_06 = "";
            String param_07 = "";
            String param_08 = "";
            String param_09 = "";
            String param_10 = "";
            String name_sublevel = "";
            String noteCatalog = "";
            String noteCollection = "";
            String noteToBuy = "";
            String noteToSold = "";
            String noteToExchange = "";
            String isObjectFavorite = "";
            double collectionPrice = 0.0;
            double toBuyPrice = 0.0;
            double toSoldPrice = 0.0;
            // Walks the OBJECT's children in whatever order the file gives them. A repeated child
            // overwrites the value read earlier.
            while (parser.next() != XmlPullParser.END_TAG)
                  { 
                  if (parser.getEventType() != XmlPullParser.START_TAG)
                        { 
                        continue;
                        }
                  // Each case below reads the child's text, which also moves the parser to the
                  // child's end tag, and the require confirms that position. An element with
                  // nested tags instead of text fails that require and throws.
                  String sTag = parser.getName();
                  switch (sTag)
                        {
                        case "CATALOG_REF":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "CATALOG_REF");
                              // An empty element such as <CATALOG_REF/> yields an empty string.
                              // The catalog lookup below then can only match by name.
                              reference_catalog = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "CATALOG_REF");
                              break;
                              }
                        case "CATALOG_NAME":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "CATALOG_NAME");
                              name_catalog = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "CATALOG_NAME");
                              break;
                              }
                        case "SUBLEVEL_REF":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "SUBLEVEL_REF");
                              reference_sublevel = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "SUBLEVEL_REF");
                              break;
                              }
                        case "SUBLEVEL_NAME":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "SUBLEVEL_NAME");
                              name_sublevel = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "SUBLEVEL_NAME");
                              break;
                              }
                        case "OBJECT_REF":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_REF");
                              reference_object = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_REF");
                              break;
                              }
                        case "OBJECT_NAME":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_NAME");
                              name_object = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_NAME");
                              break;
                              }
                        case "OBJECT_DESC":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_DESC");
                              description = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_DESC");
                              break;
                              }
                        case "OBJECT_FAVORITE":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_FAVORITE");
                              isObjectFavorite = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_FAVORITE");
                              break;
                              }
                        case "PARAM_01":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_01");
                              param_01 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_01");
                              break;
                              }
                        case "PARAM_02":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_02");
                              param_02 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_02");
                              break;
                              }
                        case "PARAM_03":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_03");
                              param_03 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_03");
                              break;
                              }
                        case "PARAM_04":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_04");
                              param_04 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_04");
                              break;
                              }
                        case "PARAM_05":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_05");
                              param_05 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_05");
                              break;
                              }
                        case "PARAM_06":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_06");
                              param_06 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_06");
                              break;
                              }
                        case "PARAM_07":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_07");
                              param_07 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_07");
                              break;
                              }
                        case "PARAM_08":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_08");
                              param_08 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_08");
                              break;
                              }
                        case "PARAM_09":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_09");
                              param_09 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_09");
                              break;
                              }
                        case "PARAM_10":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "PARAM_10");
                              param_10 = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "PARAM_10");
                              break;
                              }
                        case "COLLECTION_T1":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "COLLECTION_T1");
                              // readInt gives 0 for an empty element or for text that is not a
                              // plain integer, such as "two" or "1.5". A bad count therefore adds
                              // nothing to the totals.
                              collectionT1 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "COLLECTION_T1");
                              break;
                              }
                        case "COLLECTION_T2":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "COLLECTION_T2");
                              collectionT2 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "COLLECTION_T2");
                              break;
                              }
                        case "COLLECTION_T3":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "COLLECTION_T3");
                              collectionT3 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "COLLECTION_T3");
                              break;
                              }
                        case "COLLECTION_T4":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "COLLECTION_T4");
                              collectionT4 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "COLLECTION_T4");
                              break;
                              }
                        case "TO_BUY_T1":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_BUY_T1");
                              toBuyT1 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_BUY_T1");
                              break;
                              }
                        case "TO_BUY_T2":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_BUY_T2");
                              toBuyT2 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_BUY_T2");
                              break;
                              }
                        case "TO_BUY_T3":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_BUY_T3");
                              toBuyT3 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_BUY_T3");
                              break;
                              }
                        case "TO_BUY_T4":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_BUY_T4");
                              toBuyT4 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_BUY_T4");
                              break;
                              }
                        case "TO_SOLD_T1":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_SOLD_T1");
                              toSoldT1 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_SOLD_T1");
                              break;
                              }
                        case "TO_SOLD_T2":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_SOLD_T2");
                              toSoldT2 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_SOLD_T2");
                              break;
                              }
                        case "TO_SOLD_T3":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_SOLD_T3");
                              toSoldT3 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_SOLD_T3");
                              break;
                              }
                        case "TO_SOLD_T4":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_SOLD_T4");
                              toSoldT4 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_SOLD_T4");
                              break;
                              }
                        case "TO_EXCHANGE_T1":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_EXCHANGE_T1");
                              toExchangeT1 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_EXCHANGE_T1");
                              break;
                              }
                        case "TO_EXCHANGE_T2":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_EXCHANGE_T2");
                              toExchangeT2 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_EXCHANGE_T2");
                              break;
                              }
                        case "TO_EXCHANGE_T3":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_EXCHANGE_T3");
                              toExchangeT3 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_EXCHANGE_T3");
                              break;
                              }
                        case "TO_EXCHANGE_T4":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_EXCHANGE_T4");
                              toExchangeT4 = readInt(parser);
                              parser.require(XmlPullParser.END_TAG, null, "TO_EXCHANGE_T4");
                              break;
                              }
                        case "COLLECTION_PRICE":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "COLLECTION_PRICE");
                              // Decimal commas are accepted by turning them into points, so
                              // "12,50" becomes "12.50" and parses to 12.5. Text that
                              // FileUtils.isNumeric rejects leaves the price at 0.0.
                              String priceText = readText(parser).replace(",", ".");
                              if (FileUtils.isNumeric(priceText))
                                    collectionPrice = Double.parseDouble(priceText);
                              parser.require(XmlPullParser.END_TAG, null, "COLLECTION_PRICE");
                              break;
                              }
                        case "TO_BUY_PRICE":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_BUY_PRICE");
                              // The buying price follows the same comma handling and falls back to
                              // 0.0 when the text is not numeric.
                              String priceText = readText(parser).replace(",", ".");
                              if (FileUtils.isNumeric(priceText))
                                    toBuyPrice = Double.parseDouble(priceText);
                              parser.require(XmlPullParser.END_TAG, null, "TO_BUY_PRICE");
                              break;
                              }
                        case "TO_SOLD_PRICE":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "TO_SOLD_PRICE");
                              // The selling price follows the same comma handling and falls back
                              // to 0.0 when the text is not numeric.
                              String priceText = readText(parser).replace(",", ".");
                              if (FileUtils.isNumeric(priceText))
                                    toSoldPrice = Double.parseDouble(priceText);
                              parser.require(XmlPullParser.END_TAG, null, "TO_SOLD_PRICE");
                              break;
                              }
                        // The five note texts are stored only after the object has been resolved.
                        // They are then written against its local references, not the file's.
                        case "OBJECT_NOTE_CATALOG":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_NOTE_CATALOG");
                              noteCatalog = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_NOTE_CATALOG");
                              break;
                              }
                        case "OBJECT_NOTE_COLLECTION":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_NOTE_COLLECTION");
                              noteCollection = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_NOTE_COLLECTION");
                              break;
                              }
                        case "OBJECT_NOTE_TO_SOLD":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_NOTE_TO_SOLD");
                              noteToSold = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_NOTE_TO_SOLD");
                              break;
                              }
                        case "OBJECT_NOTE_TO_BUY":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_NOTE_TO_BUY");
                              noteToBuy = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_NOTE_TO_BUY");
                              break;
                              }
                        case "OBJECT_NOTE_TO_EXCHANGE":
                              {
                              parser.require(XmlPullParser.START_TAG, null, "OBJECT_NOTE_TO_EXCHANGE");
                              noteToExchange = readText(parser);
                              parser.require(XmlPullParser.END_TAG, null, "OBJECT_NOTE_TO_EXCHANGE");
                              break;
                              }
                        // Unknown children, with everything nested in them, are consumed whole, so
                        // the loop stays at this OBJECT's level.
                        default:
                              {
                              skipElement(parser);
                              break;
                              }
                        }
                  }
            // Progress advances for every object that gets this far, whether it is imported or
            // rejected later. With 200 objects, the third gives 25 + 3*75/200 = 25 + 1 = 26 in
            // integer arithmetic, and the last gives 100.
            objectIndex++;
            if (objectCount > 0)
                  {
                  int newProgress = 25 + objectIndex * 75 / objectCount;
                  // Progress is published only when the percentage changes. With 1000 objects,
                  // about thirteen objects in a row map to the same percentage, and only the first
                  // of them publishes.
                  if (newProgress != progress)
                        {
                        publishProgress(new Integer[] { 1, newProgress });
                        progress = newProgress;
                        }
                  }

            // Extra log lines for one fixed object reference only. They change no data.
            if (reference_object.equals("perso00644"))
                  {
                  Log.v ("MBC", "-----------------------------------------");
                  Log.v ("MBC", "Object : " + reference_catalog + " / " + reference_sublevel + " / " + reference_object);
                  Log.v ("MBC", "Name   : " + name_catalog + " / " + name_sublevel + " / " + name_object);
                  }

            // The catalog lookup runs only when the file's catalog reference differs from
            // lastCatalogReference. When they are equal, the lookup is skipped, catalogFound is
            // reused and reference_catalog keeps the file's value.
            if (!reference_catalog.equals(lastCatalogReference))
                  {
                  // The catalog being left had a rejected object, so it is recorded before
                  // lastCatalogReference moves on.
                  if (catalogChanged)
                        Session.changedCatalogs = Session.changedCatalogs + lastCatalogReference + ",";
                  // previousCatalogReference keeps the old value, so the check below can tell
                  // whether this catalog's collection rows were already cleared.
                  String previousCatalogReference = lastCatalogReference;
                  lastCatalogReference = reference_catalog;
                  catalogChanged = false;
                  catalogFound = false;
                  CATALOG_LOOP:
                  for (Catalog catalog : catalogs)
                        {
                        if (catalog.reference.equals (reference_catalog))
                              {
                              reference_catalog = catalog.reference;
                              catalogFound = true;
                              break CATALOG_LOOP;
                              }
                        else
                              {
                              if (catalog.name.equals(name_catalog))
                                    {
                                    reference_catalog = catalog.reference;
                                    catalogFound = true;
                                    lastCatalogReference = reference_catalog;
                                    break CATALOG_LOOP;
                                    }
                              }
                        }
                  // The rows are deleted under the local reference once it is resolved, and not
                  // again when a name match brings the following objects back to the same catalog.
                  if (!reference_catalog.equals(previousCatalogReference))
                        {
                        try
                              {
                              // The catalog's existing collection rows are deleted in their own
                              // transaction, so the imported rows replace them instead of adding
                              // to them. A catalog with no local match is cleared under the file's
                              // reference.
                              myDatabase.beginTransaction();
                              String sQuery="collection_catalog_reference=?";
                              String[] params={ reference_catalog };
                              myDatabase.delete("collection_table",sQuery,params);
                              myDatabase.setTransactionSuccessful();
                              }
                        finally
                              {
                              myDatabase.endTransaction();
                              }
                        }
                  }
            // an unknown catalog with a 4-character reference starting with 'c' is not created
            if (!catalogFound && reference_catalog.startsWith("c") && reference_catalog.length() == 4)
                  {
                  Log.v ("MBC", "CATALOG NOT FOUND AND NOT PERSO");
                  // The object is rejected. Because catalogFound stays false and
                  // lastCatalogReference now equals this reference, every following object of the
                  // same catalog is rejected here as well, and none of their notes is written.
                  return objectFound;
                  }
            // Any other unmatched catalog, for example reference x9 or an empty reference, becomes
            // a new personal catalog named after name_catalog.
            if (!catalogFound)
                  {
                  // Catalog not found we must create it!
                  Log.v("MBC"," CREATE "+ reference_catalog+" - "+name_catalog);
                  // Session.loadCatalogParams(null) is called before the param name, unit, type
                  // and show arrays are read. Each array is read at indexes 0 to 9.
                  Session.loadCatalogParams(null);
                  ContentValues values = new ContentValues();
                  // The new row is inserted under the reference p_____. The code then looks it up
                  // by that reference and gives it its final reference.
                  values.put("catalog_reference", "p_____");
                  values.put("catalog_name", name_catalog);
                  values.put("catalog_icon_filename", "no.png");
                  values.put("catalog_nb_object", "0");
                  values.put("catalog_nb_picture", "0");
                  values.put("catalog_nb_picture_perso", "0");
                  values.put("catalog_is_catalog_perso", "P");
                  values.put("catalog_param_01_name", Session.paramNames[0]);
                  values.put("catalog_param_02_name", Session.paramNames[1]);
                  values.put("catalog_param_03_name", Session.paramNames[2]);
                  values.put("catalog_param_04_name", Session.paramNames[3]);
                  values.put("catalog_param_05_name", Session.paramNames[4]);
                  values.put("catalog_param_06_name", Session.paramNames[5]);
                  values.put("catalog_param_07_name", Session.paramNames[6]);
                  values.put("catalog_param_08_name", Session.paramNames[7]);
                  values.put("catalog_param_09_name", Session.paramNames[8]);
                  values.put("catalog_param_10_name", Session.paramNames[9]);
                  values.put("catalog_param_01_unit", Session.paramUnits[0]);
                  values.put("catalog_param_02_unit", Session.paramUnits[1]);
                  values.put("catalog_param_03_unit", Session.paramUnits[2]);
                  values.put("catalog_param_04_unit", Session.paramUnits[3]);
                  values.put("catalog_param_05_unit", Session.paramUnits[4]);
                  values.put("catalog_param_06_unit", Session.paramUnits[5]);
                  values.put("catalog_param_07_unit", Session.paramUnits[6]);
                  values.put("catalog_param_08_unit", Session.paramUnits[7]);
                  values.put("catalog_param_09_unit", Session.paramUnits[8]);
                  values.put("catalog_param_10_unit", Session.paramUnits[9]);
                  values.put("catalog_param_01_type", Session.paramTypes[0]);
                  values.put("catalog_param_02_type", Session.paramTypes[1]);
                  values.put("catalog_param_03_type", Session.paramTypes[2]);
                  values.put("catalog_param_04_type", Session.paramTypes[3]);
                  values.put("catalog_param_05_type", Session.paramTypes[4]);
                  values.put("catalog_param_06_type", Session.paramTypes[5]);
                  values.put("catalog_param_07_type", Session.paramTypes[6]);
                  values.put("catalog_param_08_type", Session.paramTypes[7]);
                  values.put("catalog_param_09_type", Session.paramTypes[8]);
                  values.put("catalog_param_10_type", Session.paramTypes[9]);
                  values.put("catalog_param_01_show", Session.paramDisplays[0]);
                  values.put("catalog_param_02_show", Session.paramDisplays[1]);
                  values.put("catalog_param_03_show", Session.paramDisplays[2]);
                  values.put("catalog_param_04_show", Session.paramDisplays[3]);
                  values.put("catalog_param_05_show", Session.paramDisplays[4]);
                  values.put("catalog_param_06_show", Session.paramDisplays[5]);
                  values.put("catalog_param_07_show", Session.paramDisplays[6]);
                  values.put("catalog_param_08_show", Session.paramDisplays[7]);
                  values.put("catalog_param_09_show", Session.paramDisplays[8]);
                  values.put("catalog_param_10_show", Session.paramDisplays[9]);
                  long id = 0;
                  try
                        {
                        // insert returns the new row id, or -1 when the insert fails.
                        id = myDatabase.insert("catalog_table", null, values);
                        myDatabase.beginTransaction();
                        myDatabase.setTransactionSuccessful();
                        }
                  finally
                        {
                        myDatabase.endTransaction();
                        }
                  if (id != -1)
                        {
                        // The final reference is a minus sign followed by the row id padded to
                        // seven digits, so id 42 gives -0000042. Formatting with Locale.US keeps
                        // the digits ASCII on any device locale.
                        reference_catalog = "-"+String.format(Locale.US,"%07d", id);
                        // The first row that still holds p_____ receives the new reference and is
                        // saved.
                        ArrayList<Catalog> alCatalog = Catalog.findByCatalogReference("p_____");
                        if (alCatalog.size()>0)
                              {
                              alCatalog.get(0).reference = reference_catalog;
                              alCatalog.get(0).save();
                              }
                        }
                  else
                        reference_catalog = "p_____";
                  // Each catalog gets a folder named after its reference under the catalog
                  // directory of the picture folder, for example <picture folder>/<catalog
                  // folder>/-0000042.
                  String pictureFolder = Session.getPictureFolder();
                  String catalogFolder = Session.getAppContext().getString(R.string.folder_catalog);
                  File dir = new File(pictureFolder + "/" + catalogFolder + "/" + reference_catalog);
                  if (!dir.exists())
                        {
                        dir.mkdirs();
                        }
                  // The new reference becomes lastCatalogReference. The next object of the same
                  // file catalog then repeats the lookup, finds the new catalog by name in the
                  // reloaded list and, because it equals previousCatalogReference, skips the
                  // deletion.
                  lastCatalogReference = reference_catalog;
                  // Both this task's list and Session.catalogs are loaded again, so the lookups
                  // that follow can see the new catalog.
                  catalogs = Catalog.listAll();
                  Session.catalogs = Catalog.listAll();
                  }
            // The lookup by reference runs only for a non-empty sublevel reference that differs
            // from the last one. A reference match counts only when its name equals the file's
            // name. A reference that exists under another name leaves sublevelFound false and goes
            // on to the catalog search below.
            if ((!reference_sublevel.equals(lastSublevelReference)) && (reference_sublevel.length()>0))
                  {
                  lastSublevelReference = reference_sublevel;
                  sublevelFound = false;
                  ArrayList<SublevelRecord> alSub = SublevelRecord.findBySublevel(reference_sublevel);
                  if (alSub.size()>0)
                        {
                        if (alSub.get(0).sublevelName.equals(name_sublevel))
                              {
                              sublevelFound = true;
                              }
                        }
                  else
                        {
                        // When the reference is unknown, the sublevel is searched by name within
                        // lastCatalogReference, the catalog resolved for this object. The search
                        // quotes the name itself.
                        alSub = SublevelRecord.findBySublevelName(lastCatalogReference,name_sublevel);
                        if (alSub.size()>0)
                              {
                              if (alSub.get(0).sublevelName.equals(name_sublevel))
                                    {
                                    sublevelFound = true;
                                    reference_sublevel = alSub.get(0).reference;
                                    lastSublevelReference = reference_sublevel;
                                    }
                              }
                        }
                  }
            // Fallback for an object whose sublevel is still unresolved but has a name: the
            // sublevels of the resolved catalog are scanned by name. The loop has no break, so
            // when several sublevels share that name, the last one in the list is used.
            if (!sublevelFound && (name_sublevel.length()>0))
                  {
                  ArrayList<SublevelRecord> alSub = SublevelRecord.findByCatalog(reference_catalog);
                  if (alSub.size()>0)
                        {
                        for (SublevelRecord record : alSub)
                              {
                              if (record.sublevelName.equals(name_sublevel))
                                    {
                                    sublevelFound = true;
                                    reference_sublevel = record.reference;
                                    lastSublevelReference = reference_sublevel;
                                    }
                              }
                        }
                  // To create a sublevel, the code needs the catalog's name and icon from the
                  // catalogs list. An exact reference match supplies both. A name match supplies
                  // the icon and replaces reference_catalog.
                  if (!sublevelFound)
                        {
                        Log.v("MBC", "Sublevel is still not found");
                        String sCatalogIconFilename = "";
                        AL_CATALOG:
                        for (Catalog record : catalogs)
                              {
                              if (reference_catalog.equals(record.reference))
                                    {
                                    name_catalog = record.name;
                                    sCatalogIconFilename = record.iconFilename;
                                    break AL_CATALOG;
                                    }
                              else
                                    {
                                    if (record.name.equals(name_catalog))
                                          {
                                          sCatalogIconFilename = record.iconFilename;
                                          reference_catalog = record.reference;
                                          break AL_CATALOG;
                                          }
                                    }
                              }
                        Log.v("MBC", "Must create " + name_catalog + " / " + name_sublevel + " with sCatalogIconFilename = " + sCatalogIconFilename);
                        Log.v("MBC", "Must create " + reference_catalog + " / " + reference_sublevel + " with sCatalogIconFilename = " + sCatalogIconFilename);
                        // Without a known catalog name and a non-empty icon file name, no sublevel
                        // is created. The object is then rejected below, although its note may
                        // still be written.
                        if ((name_catalog.length() > 0) && (sCatalogIconFilename.length() > 0))
                              {
                              Log.v("MBC", "CREATE : " + name_sublevel);
                              ContentValues values = new ContentValues();
                              // The sublevel is inserted under p_____ and renamed after the
                              // insert. The count columns are written as 0 on the new row.
                              values.put("sublevel_reference", "p_____");
                              values.put("sublevel_catalog_reference", reference_catalog);
                              values.put("sublevel_catalog_name", name_catalog);
                              values.put("sublevel_name", name_sublevel);
                              values.put("sublevel_icon_filename", sCatalogIconFilename);
                              values.put("catalog_nb_object", "0");
                              values.put("catalog_nb_picture", "0");
                              values.put("catalog_nb_picture_perso", "0");
                              values.put("sublevel_is_sublevel_perso", "P");
                              long id = 0;
                              try
                                    {
                                    id = myDatabase.insert("sublevel_table", null, values);
                                    myDatabase.beginTransaction();
                                    myDatabase.setTransactionSuccessful();
                                    }
                              finally
                                    {
                                    myDatabase.endTransaction();
                                    }
                              if (id != -1)
                                    {
                                    // With catalog -0000007 and row id 42, the saved sublevel
                                    // reference becomes -0000007_-0000042.
                                    reference_sublevel = "-"+String.format(Locale.US,"%07d", id);
                                    ArrayList<SublevelRecord> alSublevel = SublevelRecord.findBySublevel("p_____");
                                    if (alSublevel.size()>0)
                                          {
                                          alSublevel.get(0).reference = reference_catalog+"_"+reference_sublevel;
                                          alSublevel.get(0).save();
                                          }
                                    }
                              else
                                    reference_sublevel = "p_____";
                              String pictureFolder = Session.getPictureFolder();
                              String catalogFolder = Session.getAppContext().getString(R.string.folder_catalog);
                              // The sublevel folder sits inside its catalog's folder and is named
                              // with the full combined reference.
                              File dir = new File(pictureFolder + "/" + catalogFolder + "/" + reference_catalog + "/" + reference_catalog+"_"+reference_sublevel);
                              if (!dir.exists())
                                    {
                                    dir.mkdirs();
                                    }
                              // reference_sublevel now holds the combined form, which matches the
                              // saved row, for the object and collection rows below. After a
                              // failed insert it is the catalog reference followed by _p_____.
                              reference_sublevel = reference_catalog+"_"+reference_sublevel;
                              sublevelFound = true;
                              lastSublevelReference = reference_sublevel;
                              }
                        }
                  }
            // Without a resolved sublevel, no object is matched or created and the object is
            // rejected. Its note may still be written below.
            if (sublevelFound)
                  {
                  // When the object's reference already exists in this sublevel, only personal
                  // rows (isObjectPerso equal to P) receive the file's name, description, params
                  // and favorite flag. Other rows stay as they are, but the object still counts as
                  // found.
                  if (ObjectRecord.existsInSublevel (reference_sublevel, reference_object))
                        {
                        ArrayList<ObjectRecord> alObject = ObjectRecord.getBySublevelReference(reference_sublevel);
                        for (ObjectRecord record : alObject)
                              {
                              if (record.reference.equals(reference_object))
                                    {
                                    if (record.isObjectPerso.equals("P"))
                                          {
                                          record.name = name_object;
                                          record.description = description;
                                          record.param01 = param_01;
                                          record.param02 = param_02;
                                          record.param03 = param_03;
                                          record.param04 = param_04;
                                          record.param05 = param_05;
                                          record.param06 = param_06;
                                          record.param07 = param_07;
                                          record.param08 = param_08;
                                          record.param09 = param_09;
                                          record.param10 = param_10;
                                          record.isObjectFavorite = isObjectFavorite;
                                          record.save();
                                          }
                                    }
                              }
                        objectFound = true;
                        }
                  else
                        {
                        // For an unknown reference, an object with a non-empty name is matched by
                        // name among the sublevel's objects and takes that row's reference. An
                        // object with an empty name is rejected.
                        if (name_object.length() > 0)
                              {
                              ArrayList<ObjectRecord> alObject = ObjectRecord.getBySublevelReference(reference_sublevel);
                              boolean bFound = false;
                              ALOBJECT:
                              for (ObjectRecord record1 : alObject)
                                    {
                                    // Only the first personal object with the same name is
                                    // updated. Objects with the same name that are not personal
                                    // are passed over.
                                    if (record1.name.equals(name_object))
                                          {
                                          if (record1.isObjectPerso.equals("P"))
                                                {
                                                bFound = true;
                                                objectFound = true;
                                                reference_object = record1.reference;
                                                record1.name = name_object;
                                                record1.description = description;
                                                record1.param01 = param_01;
                                                record1.param02 = param_02;
                                                record1.param03 = param_03;
                                                record1.param04 = param_04;
                                                record1.param05 = param_05;
                                                record1.param06 = param_06;
                                                record1.param07 = param_07;
                                                record1.param08 = param_08;
                                                record1.param09 = param_09;
                                                record1.param10 = param_10;
                                                record1.isObjectFavorite = isObjectFavorite;
                                                record1.save();
                                                break ALOBJECT;
                                                }
                                          }
                                    }
                              // With no personal match, a new personal object is inserted with the
                              // file's name, description, ten params and favorite flag. The extra
                              // params and picture names are empty.
                              if (!bFound && (name_object.length() > 0))
                                    {
                                    ContentValues values = new ContentValues();
                                    values.put("object_reference", "p_____");
                                    values.put("object_name", name_object);
                                    values.put("object_sublevel_reference", reference_sublevel);
                                    values.put("object_sublevel_name", name_sublevel);
                                    values.put("object_catalog_reference", reference_catalog);
                                    values.put("object_catalog_name", name_catalog);
                                    values.put("object_picture_filename", "");
                                    values.put("object_description", description);
                                    values.put("object_param_01", param_01);
                                    values.put("object_param_02", param_02);
                                    values.put("object_param_03", param_03);
                                    values.put("object_param_04", param_04);
                                    values.put("object_param_05", param_05);
                                    values.put("object_param_06", param_06);
                                    values.put("object_param_07", param_07);
                                    values.put("object_param_08", param_08);
                                    values.put("object_param_09", param_09);
                                    values.put("object_param_10", param_10);
                                    values.put("object_param_11", "");
                                    values.put("object_param_12", "");
                                    values.put("object_param_13", "");
                                    values.put("object_param_14", "");
                                    values.put("object_param_15", "");
                                    values.put("object_param_16", "");
                                    values.put("object_param_17", "");
                                    values.put("object_param_18", "");
                                    values.put("object_param_19", "");
                                    values.put("object_param_20", "");
                                    values.put("object_picture_filename_2", "");
                                    values.put("object_picture_filename_3", "");
                                    values.put("object_picture_filename_4", "");
                                    values.put("object_picture_filename_5", "");
                                    values.put("object_is_object_perso", "P");
                                    values.put("object_is_object_favorite", isObjectFavorite);
                                    long id = 0;
                                    try
                                          {
                                          id = myDatabase.insert("object_table", null, values);
                                          myDatabase.beginTransaction();
                                          myDatabase.setTransactionSuccessful();
                                          }
                                    finally
                                          {
                                          myDatabase.endTransaction();
                                          }
                                    if (id != -1)
                                          {
                                          // Row id 42 gives the object reference -0000042. A
                                          // failed insert leaves p_____, and the object still
                                          // counts as found.
                                          reference_object = "-"+String.format(Locale.US,"%07d", id);
                                          ArrayList<ObjectRecord> alObjectID = ObjectRecord.getByObjectReference("p_____");
                                          if (alObjectID.size()>0)
                                                {
                                                alObjectID.get(0).reference = reference_object;
                                                alObjectID.get(0).save();
                                                }
                                          }
                                    else
                                          reference_object = "p_____";
                                    objectFound = true;

                                    // After a new object, the catalog's catalog_nb_object is
                                    // recomputed as a full COUNT of its objects instead of being
                                    // incremented. For example, 14 existing objects plus this one
                                    // store 15.
                                    String sQuery = "SELECT COUNT(*) FROM object_table WHERE " + "object_catalog_reference=?";
                                    Cursor cursor = myDatabase.rawQuery(sQuery, new String[] { reference_catalog });
                                    cursor.moveToFirst();
                                    int ncount = 0;
                                    if (cursor.getCount() > 0 && cursor.getColumnCount() > 0)
                                          {
                                          ncount = cursor.getInt(0);
                                          }
                                    cursor.close();
                                    ContentValues cv = new ContentValues();
                                    cv.put("catalog_nb_object", String.valueOf(ncount));
                                    myDatabase.update("catalog_table", cv, " catalog_reference=?", new String[] { reference_catalog });

                                    myDatabase.beginTransaction();
                                    myDatabase.setTransactionSuccessful();
                                    myDatabase.endTransaction();

                                    // The same recount runs for the sublevel, and the result goes
                                    // into the sublevel row's catalog_nb_object column.
                                    sQuery = "SELECT COUNT(*) FROM object_table WHERE " + "object_sublevel_reference=?";
                                    cursor = myDatabase.rawQuery(sQuery, new String[] { reference_sublevel });
                                    cursor.moveToFirst();
                                    ncount = 0;
                                    if (cursor.getCount() > 0 && cursor.getColumnCount() > 0)
                                          {
                                          ncount = cursor.getInt(0);
                                          }
                                    cursor.close();
                                    cv = new ContentValues();
                                    cv.put("catalog_nb_object", String.valueOf(ncount));
                                    myDatabase.update("sublevel_table", cv, " sublevel_reference=?", new String[] { reference_sublevel });

                                    myDatabase.beginTransaction();
                                    myDatabase.setTransactionSuccessful();
                                    myDatabase.endTransaction();

                                    String pictureFolder = Session.getPictureFolder();
                                    String catalogFolder = Session.getAppContext().getString(R.string.folder_catalog);
                                    // A folder for the object's sublevel is created inside the
                                    // catalog folder if it does not exist yet.
                                    File dir = new File(pictureFolder + "/" + catalogFolder + "/" + reference_catalog + "/" + reference_sublevel);
                                    if (!dir.exists())
                                          {
                                          dir.mkdirs();
                                          }
                                    }
                              }
                        }
                  }
            // A found object gets one new collection_table row with its resolved references, the
            // sixteen counts and the three prices. The rows this replaces were deleted when its
            // catalog was first resolved in this pass.
            if (objectFound)
                  {
                  ContentValues values = new ContentValues();
                  values.put("collection_catalog_reference", reference_catalog);
                  values.put("collection_sublevel_reference", reference_sublevel);
                  values.put("collection_object_reference", reference_object);
                  values.put("collection_nb_t1", collectionT1);
                  values.put("collection_nb_t2", collectionT2);
                  values.put("collection_nb_t3", collectionT3);
                  values.put("collection_nb_t4", collectionT4);
                  values.put("to_buy_nb_t1", toBuyT1);
                  values.put("to_buy_nb_t2", toBuyT2);
                  values.put("to_buy_nb_t3", toBuyT3);
                  values.put("to_buy_nb_t4", toBuyT4);
                  values.put("to_sold_nb_t1", toSoldT1);
                  values.put("to_sold_nb_t2", toSoldT2);
                  values.put("to_sold_nb_t3", toSoldT3);
                  values.put("to_sold_nb_t4", toSoldT4);
                  values.put("to_exchange_nb_t1", toExchangeT1);
                  values.put("to_exchange_nb_t2", toExchangeT2);
                  values.put("to_exchange_nb_t3", toExchangeT3);
                  values.put("to_exchange_nb_t4", toExchangeT4);
                  values.put("collection_price", collectionPrice);
                  values.put("to_buy_price", toBuyPrice);
                  values.put("to_sold_price", toSoldPrice);
                  // importedItemCount adds all sixteen counts of each imported object. For
                  // example, COLLECTION_T1 of 2 and TO_BUY_T2 of 1 add 3.
                  Session.importedItemCount = Session.importedItemCount + collectionT1 + collectionT2 + collectionT3 + collectionT4 + toBuyT1 + toBuyT2 + toBuyT3 + toBuyT4 + toSoldT1 + toSoldT2 + toSoldT3 + toSoldT4 + toExchangeT1 + toExchangeT2 + toExchangeT3 + toExchangeT4;
                  try
                        {
                        // Each object's collection row is committed in its own transaction.
                        myDatabase.beginTransaction();
                        myDatabase.insert("collection_table", null, values);
                        myDatabase.setTransactionSuccessful();
                        }
                  finally
                        {
                        myDatabase.endTransaction();
                        }
                  }

            // The note of the object is matched in Session.noteRecords by the catalog, sublevel and
            // object references resolved above. Only the first match is updated.
            boolean bFound = false;
            ALNOTE:
            for (NoteRecord record1 : Session.noteRecords)
                  {
                  if (record1.catalogReference.equals(reference_catalog)
                        && (record1.sublevelReference.equals(reference_sublevel))
                        && (record1.objectReference.equals(reference_object)))
                        {
                        record1.description = noteCatalog;
                        record1.collectionDescription = noteCollection;
                        record1.toBuyDescription = noteToBuy;
                        record1.soldDescription = noteToSold;
                        record1.exchangeDescription = noteToExchange;
                        record1.save();
                        bFound = true;
                        break ALNOTE;
                        }
                  }
            // A note is inserted only when no existing note matched, all three resolved references
            // are non-empty and at least one of the five texts is non-empty. The new note is not
            // added to Session.noteRecords; doInBackground reloads that list after the pass.
            String noteTexts = noteCatalog + noteCollection + noteToBuy + noteToSold + noteToExchange;
            if (!bFound && (reference_catalog.length()>0) && (reference_sublevel.length()>0) && (reference_object.length()>0) && (noteTexts.length()>0))
                  {
                  NoteRecord.insertNote(Session.getAppContext(),reference_catalog,reference_sublevel,reference_object,noteCatalog,noteCollection,noteToBuy,noteToSold,noteToExchange);
                  }

            // False here means the sublevel could not be resolved or the object had an empty name.
            // The caller counts it as rejected.
            return objectFound;
            }
      /**
       * Walks the children of the OBJECTS root. OBJECT elements go to importObject and update the
       * Session imported and rejected counts, NOTE elements are read and stored here, and anything
       * else is skipped. The loop also stops when the cancelled flag is set, which leaves the
       * parser inside the document.
       */
      public final void importObjectsAndNotes(XmlPullParser parser)
            throws IOException, XmlPullParserException
            {
            String sCatalogReference;
            parser.require(XmlPullParser.START_TAG, null, "OBJECTS");
            // The cancelled check runs after next(), so one more event is read before the loop
            // stops.
            while ((parser.next() != XmlPullParser.END_TAG) && (!cancelled))
                  { 
                  if (parser.getEventType() != XmlPullParser.START_TAG)
                        { 
                        continue;
                        }
                  String sTag1 = parser.getName();
                  switch (sTag1)
                        {
                        case "OBJECT":
                              if (!importObject(parser))
                                    {
                                    // A rejection marks the current catalog as changed.
                                    // importObject records it in Session.changedCatalogs when the
                                    // catalog reference next changes, and importStreams records it
                                    // at the end. Rejections caused by cancellation count here
                                    // too.
                                    Session.rejectedObjectCount++;
                                    catalogChanged = true;
                                    }
                              else
                                    Session.importedObjectCount++;
                              break;
                        case "NOTE":
                              // NOTE children can come in any order, and any that are absent stay
                              // empty. Unlike objects, notes keep the file's references and are
                              // never mapped to local ones.
                              parser.require(XmlPullParser.START_TAG, null, "NOTE");
                              sCatalogReference = "";
                              String sSublevelReference = "";
                              String sObjectReference = "";
                              String sCatalogName = "";
                              String sCollectionDescription = "";
                              String sToBuyDescription = "";
                              String sToSoldDescription = "";
                              String sToExchangeDescription = "";
                              while (parser.next() != XmlPullParser.END_TAG)
                                    { 
                                    if (parser.getEventType() != XmlPullParser.START_TAG)
                                          { 
                                          continue;
                                          }
                                    String sTag = parser.getName();
                                    switch (sTag)
                                          {
                                          case "CATALOG_REF":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "CATALOG_REF");
                                                sCatalogReference = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "CATALOG_REF");
                                                break;
                                                }
                                          case "SUBLEVEL_REF":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "SUBLEVEL_REF");
                                                sSublevelReference = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "SUBLEVEL_REF");
                                                break;
                                                }
                                          case "OBJECT_REF":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "OBJECT_REF");
                                                sObjectReference = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "OBJECT_REF");
                                                break;
                                                }
                                          case "CATALOG":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "CATALOG");
                                                sCatalogName = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "CATALOG");
                                                break;
                                                }
                                          case "COLLECTION":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "COLLECTION");
                                                sCollectionDescription = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "COLLECTION");
                                                break;
                                                }
                                          case "TO_BUY":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "TO_BUY");
                                                sToBuyDescription = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "TO_BUY");
                                                break;
                                                }
                                          case "TO_SOLD":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "TO_SOLD");
                                                sToSoldDescription = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "TO_SOLD");
                                                break;
                                                }
                                          case "TO_EXCHANGE":
                                                {
                                                parser.require(XmlPullParser.START_TAG, null, "TO_EXCHANGE");
                                                sToExchangeDescription = readText(parser);
                                                parser.require(XmlPullParser.END_TAG, null, "TO_EXCHANGE");
                                                break;
                                                }
                                          default:
                                                skipElement(parser);
                                          }
                                    }

                                    if (!sCatalogReference.equals(lastCatalogReference))
                                          {
                                          // A local flag: the objects that follow keep the
                                          // catalogFound of lastCatalogReference.
                                          boolean catalogFound = false;
                                          CI:
                                          for (Catalog catalog : catalogs)
                                                {
                                                if (catalog.reference.equals(sCatalogReference))
                                                      {
                                                      catalogFound = true;
                                                      break CI;
                                                      }
                                                }
                                          }
                                    boolean found = false;
                                    // A note's sublevel reference is checked only for existence in
                                    // the sublevel table, without comparing names. The check
                                    // updates lastSublevelReference and sublevelFound, which the
                                    // next object with the same sublevel reference reuses instead
                                    // of running its own name check.
                                    if (sSublevelReference.length()>0)
                                          {
                                          // When the reference equals lastSublevelReference,
                                          // sublevelFound keeps whatever the previous object or
                                          // note left, possibly a result of importObject's name
                                          // checks.
                                          if (!sSublevelReference.equals(lastSublevelReference))
                                                {
                                                lastSublevelReference = sSublevelReference;
                                                sublevelFound = false;
                                                ArrayList<SublevelRecord> alSub = SublevelRecord.findBySublevel(sSublevelReference);
                                                if (alSub.size()>0)
                                                      {
                                                      sublevelFound = true;
                                                      }
                                                }
                                          }
                                    // The first stored note with the same three file references is
                                    // overwritten with the five texts and saved.
                                    AL_NOTE:
                                          for (NoteRecord record : Session.noteRecords)
                                                {
                                                if ((record.catalogReference.equals(sCatalogReference))
                                                      && (record.sublevelReference.equals(sSublevelReference))
                                                      && (record.objectReference.equals(sObjectReference)))
                                                      {
                                                      found = true;
                                                      record.description = sCatalogName;
                                                      record.collectionDescription = sCollectionDescription;
                                                      record.toBuyDescription = sToBuyDescription;
                                                      record.soldDescription = sToSoldDescription;
                                                      record.exchangeDescription = sToExchangeDescription;
                                                      record.save();
                                                      break AL_NOTE;
                                                      }
                                                }
                                          // bNotNull is true when at least one of the five texts
                                          // is non-empty.
                                          boolean bNotNull = (sCatalogName + sCollectionDescription + sToBuyDescription+sToSoldDescription+sToExchangeDescription).length()>0;
                                          // A catalog-level note, with no sublevel reference, is
                                          // inserted for any non-empty catalog reference, without
                                          // checking that the catalog exists.
                                          if (!found && (sCatalogReference.length()>0) && (sSublevelReference.length()==0) && bNotNull)
                                                {
                                                NoteRecord.insertNote(Session.appContext,sCatalogReference,sSublevelReference,sObjectReference,sCatalogName,sCollectionDescription,sToBuyDescription,sToSoldDescription,sToExchangeDescription);
                                                }
                                          // A sublevel or object note is inserted only while
                                          // sublevelFound is true for its sublevel.
                                          if (!found && (sCatalogReference.length()>0) && (sSublevelReference.length()>0) && sublevelFound && bNotNull)
                                                {
                                                NoteRecord.insertNote(Session.appContext,sCatalogReference,sSublevelReference,sObjectReference,sCatalogName,sCollectionDescription,sToBuyDescription,sToSoldDescription,sToExchangeDescription);
                                                }
                              break;
                        default:
                              // Elements under the root other than OBJECT and NOTE are consumed
                              // whole.
                              skipElement(parser);
                              break;
                        }
                  }
            }
      /**
       * Reads an element's integer text and leaves the parser on the element's end tag. An empty
       * element returns 0 with the parser already on that end tag. Text that Integer.parseInt
       * rejects, such as "3.0" or " 3", prints a stack trace and also returns 0.
       */
      public static int readInt(
            XmlPullParser parser)
            throws IOException, XmlPullParserException
            {
            int result=0;
            if (parser.next() == XmlPullParser.TEXT)
                  {
                  try
                        {
                        result = Integer.parseInt(parser.getText());
                        }
                  catch (Exception e)
                        {
                        e.printStackTrace();
                        }
                  // nextTag moves past the text to the end tag that the caller then requires.
                  parser.nextTag();
                  }
            return result;
            }
      /**
       * Returns the element's text as the parser reports it, without trimming, or an empty string
       * for an empty element. Either way the parser is left on the element's end tag.
       */
      public final String readText(
            XmlPullParser parser)
            throws IOException, XmlPullParserException
            {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT)
                  {
                  result = parser.getText();
                  parser.nextTag();
                  }
            return result;
            }
      /**
       * Consumes the element the parser is on, with everything nested in it, and stops on its
       * matching end tag. Calling it when the parser is not on a start tag throws
       * IllegalStateException.
       */
      public final void skipElement(XmlPullParser parser)
            throws IOException, XmlPullParserException
            {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                  {
                  throw new IllegalStateException();
                  }
            // depth counts the open elements. For <A><B/></A>, it goes from 1 to 2 on B's start,
            // back to 1 on B's end, and to 0 on A's end, where the loop stops.
            int depth = 1;
            while (depth != 0)
                  {
                  switch (parser.next())
                        {
                        case XmlPullParser.END_TAG:
                              depth--;
                              break;
                        case XmlPullParser.START_TAG:
                              depth++;
                              break;
                        }
                  }
            }
      /**
       * Only the source path and keepFile are set here. listener and restoring are public fields
       * that are read during the run, so they take effect only when they are assigned before the
       * task executes.
       */
      public ImportTask(String filePath, boolean keepFile)
            { 
            this.filePath = filePath;
            this.keepFile = keepFile;
            } 
      }
