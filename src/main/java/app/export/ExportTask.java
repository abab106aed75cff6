/*
 * Runs the catalog export as a background task. It writes each collection entry whose counts sum
 * above zero, joined with its catalog object, sublevel and first matching note, plus every note
 * not tied to an object, into one XML archive. It can then copy, zip and upload that archive, and
 * ask a server to share it. doInBackground picks the target path from the two constructor flags,
 * calls writeCatalogXml and then exportAndUpload, and turns any failure into false. Progress
 * travels as (step, percent) pairs through publishProgress to onProgressUpdate, which sets status
 * and forwards the percent to the listener: 0–75 while archiving, then 75, 85 and 100.
 */
package app.export;

import android.util.Log;
import android.widget.Toast;

import app.catalog.Catalog;
import app.catalog.Collection;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import app.files.FileUtils;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import asynctask.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Background task for archiving/exporting the catalog.
 */
public final class ExportTask extends BackgroundTask<Void, Integer, Boolean>
{
    /**
     * When true, doInBackground skips the regular archive and writes and uploads the temporary
     * one, and only after the network check passes.
     */
    public final boolean exportOnly;
    /**
     * Selects the same flag mode as exportOnly. In exportAndUpload it also makes progress report
     * under step 3 and adds the share request after the upload.
     */
    public final boolean shareAfterExport;
    /**
     * May be null. Every callback checks it before use, and onCancelled sets it to null so later
     * callbacks stop reaching it.
     */
    public ArchiveManager.ExportListener listener;
    /**
     * Set from the step code in onProgressUpdate and set to FINISHED by onPostExecute or
     * onCancelled; other code can read it.
     */
    public ArchiveManager.ArchiveState status = ArchiveManager.ArchiveState.PENDING;

    /**
     * Both flags false selects the regular archive; either flag true selects the flag mode
     * described on doInBackground.
     */
    public ExportTask(boolean exportOnly, boolean shareAfterExport)
    {
        this.exportOnly = exportOnly;
        this.shareAfterExport = shareAfterExport;
    }

    /**
     * There are two modes. With neither flag set, the regular archive is written and is uploaded
     * only if the network is available, so an offline device still gets a local archive. With
     * either flag set, the network is checked first, and the temporary archive is written and
     * uploaded. An archive whose write failed is not uploaded. Any exception, including upload
     * failures, turns into false.
     */
    @Override
    public final Boolean doInBackground()
    {
        try
        {
            boolean result = false;

            if(!exportOnly && !shareAfterExport)
            {
                result = writeCatalogXml(FileUtils.archiveFilePath(Session.appContext));
                // A failed write keeps the earlier archive, which is then not uploaded again.
                if(result && FileUtils.isNetworkAvailable()) exportAndUpload(FileUtils.archiveFilePath(Session.appContext));
            };
            // cancelled is inherited from the base class. This only clears the regular-mode
            // result, because in the flag mode the block below assigns result again.
            if(cancelled) result=false;

            if(exportOnly||shareAfterExport)
            {
                // Returns false before anything is written, so no temporary archive is produced
                // when offline.
                // The toast is posted to the main thread: a worker thread has no looper to show it.
                if(!FileUtils.isNetworkAvailable()) { handler.post(() -> Toast.makeText(Session.appContext,Session.appContext.getString(R.string.internet_not_available),Toast.LENGTH_LONG).show()); return false; }
                // The temporary path keeps the regular archive untouched in this mode.
                result = writeCatalogXml(FileUtils.tmpArchiveFilePath(Session.appContext));
                if(result) exportAndUpload(FileUtils.tmpArchiveFilePath(Session.appContext));
            };

            return result;
        }
        catch(Exception e) { return false; }
    }

    /**
     * Lets the listener refresh its view of the state before the background work starts.
     */
    @Override
    public final void onPreExecute()
    { if(listener!=null) listener.onExportStateChanged(); }

    /**
     * result is inherited and holds what doInBackground returned. When it is null the listener is
     * not told, but status still becomes FINISHED.
     */
    @Override
    public final void onPostExecute()
    {
        status = ArchiveManager.ArchiveState.FINISHED;
        if(listener!=null && result!=null) listener.onExportFinished(result);
    }

    /**
     * Clearing the listener makes onProgressUpdate and onPostExecute skip their listener calls
     * from here on.
     */
    @Override
    public final void onCancelled()
    {
        status = ArchiveManager.ArchiveState.FINISHED;
        listener = null;
    }

    /**
     * progress[0] is the step code and progress[1] the percent. For example {2, 85} sets status to
     * EXPORTING and calls onProgress(85). Any step other than 1, 2 or 3 maps to PENDING. The
     * two-argument publishProgress below always sends a pair.
     */
    @Override
    public final void onProgressUpdate(Integer... progress)
    {
        if(listener==null || progress==null || progress.length<=0) return;
        status = progress[0]==1? ArchiveManager.ArchiveState.ARCHIVING : (progress[0]==2? ArchiveManager.ArchiveState.EXPORTING : (progress[0]==3? ArchiveManager.ArchiveState.SHARING : ArchiveManager.ArchiveState.PENDING));
        listener.onProgress(progress[1]);
    }

    /**
     * An Integer[] argument does not fit this (int, int) overload, so the call goes to the
     * inherited varargs publishProgress and does not recurse.
     */
    public final void publishProgress(int step, int progress)
    { publishProgress(new Integer[]{step, progress}); }

    /**
     * write catalog archive in XML format
     * @param filePath archive file full path
     * @return true if catalog archive file <filePath> is successfully exported, else false.
     */
    public final boolean writeCatalogXml(String filePath)
    {
        // Step 1 switches status to ARCHIVING before any file work begins.
        publishProgress(1, 0);

        // create archive file
        String tmpFilePath = filePath + ".tmp";
        File archiveFile = new File(filePath);
        File archiveTmpFile = new File(tmpFilePath);
        // mkdirs on the file path creates the parent folders and also an empty directory at the
        // temporary path itself. The delete on the next line removes that directory, or a
        // temporary file left by an earlier run, so FileWriter can create the file.
        archiveTmpFile.mkdirs();
        if(archiveTmpFile.exists()) archiveTmpFile.delete();

        // get all collections, catalogs, sublevels and notes
        ArrayList<Collection> collections = Collection.CREATOR.getList(Session.databaseHelper, null, null);
        // All four lists are loaded into memory up front and then searched linearly for each
        // collection row, so the work grows with catalogs × collections × objects.
        ArrayList<Catalog> catalogs = Catalog.listAll();
        ArrayList<SublevelRecord> sublevels = SublevelRecord.findAll();
        ArrayList<NoteRecord> notes = NoteRecord.findAll();

        // open archive file for writing
        int savedProgress = 0;
        // total counts every collection row and every note, but current only grows for records
        // actually written. With 30 collections and 10 notes, total is 40, and after 8 written
        // records the progress is 8*75/40 = 15. Because skipped rows still count in total, the
        // value can end this phase below 75.
        int total = collections.size() + notes.size(); int current = 0;
        // The false argument truncates any file already at the temporary path. The writer is
        // opened on the temporary file, not the target.
        try(BufferedWriter wr = new BufferedWriter(new FileWriter(archiveTmpFile.getAbsolutePath(),false)))
        {
            wr.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            wr.write("<OBJECTS>\n");
            // The user's email and pseudo and the app name and version form the header. Java
            // string concatenation turns a null value into the text null.
            wr.write("<EMAIL><![CDATA[" + Session.getUserEmail() + "]]></EMAIL>\n");
            wr.write("<PSEUDO><![CDATA[" + Session.getUserPseudo() + "]]></PSEUDO>\n");
            wr.write("<MC><![CDATA[" + Session.getAppContext().getString(R.string.app_name) + "]]></MC>\n");
            wr.write("<VERSION><![CDATA[" + Session.getAppContext().getString(R.string.app_version) + "]]></VERSION>\n");

            // Catalogs are the outer loop, so records come out grouped by catalog in the order
            // that Catalog.listAll returns them.
            for(Catalog catalog : catalogs)
            {
                // Breaking here ends the catalog loop. The inner break only leaves the collection
                // loop, and this check then stops the next catalog.
                if(isCancelled()) break;
                // Catalogs without any collection rows are skipped before their objects are
                // loaded.
                if(!Collection.existsForCatalog(catalog.reference)) continue;
                // Called before this catalog's records are written; the PARAM_xx checks below read
                // Session.paramNames.
                Session.loadCatalogParamsByReference(catalog.reference);
                ArrayList<ObjectRecord> objects = ObjectRecord.getByCatalog(catalog.reference);
                // The full collection list is scanned for each catalog, and only rows whose
                // catalog reference equals this catalog's are kept.
                for(Collection collection : collections)
                {
                    if(isCancelled()) break;
                    if(!collection.catalogReference.equals(catalog.reference)) continue;

                    // find object
                    boolean objectFound = false;
                    // Every field starts empty. If no object matches, catalogName, sublevelName
                    // and objectName stay empty and the name check below skips the record.
                    String sublevelReference = "";
                    String catalogName = "";
                    String catalogPerso = "";
                    String sublevelName = "";
                    String sublevelPerso = "";
                    String objectName = "";
                    String objectDescription = "";
                    String objectPerso = "";
                    String objectFavorite = "";
                    String objectPictureFilename = "";
                    String objectPictureFilename2 = "";
                    String objectPictureFilename3 = "";
                    String objectPictureFilename4 = "";
                    String objectPictureFilename5 = "";
                    String iconFilename = "";
                    String param01 = "";
                    String param02 = "";
                    String param03 = "";
                    String param04 = "";
                    String param05 = "";
                    String param06 = "";
                    String param07 = "";
                    String param08 = "";
                    String param09 = "";
                    String param10 = "";

                    // The first object with the row's object reference wins. Its sublevel
                    // reference is then used for both the sublevel lookup and the note match.
                    for(ObjectRecord object : objects)
                        if(object.reference.equals(collection.objectReference))
                        {
                            objectFound = true;
                            catalogName = object.catalogName;
                            catalogPerso = catalog.isCatalogPerso;
                            sublevelName = object.sublevelName;
                            sublevelReference = object.sublevelReference;
                            objectName = object.name;
                            objectDescription = object.description;
                            objectPerso = object.isObjectPerso;
                            objectFavorite = object.isObjectFavorite;
                            objectPictureFilename = object.pictureFilename;
                            objectPictureFilename2 = object.pictureFilename2;
                            objectPictureFilename3 = object.pictureFilename3;
                            objectPictureFilename4 = object.pictureFilename4;
                            objectPictureFilename5 = object.pictureFilename5;
                            param01 = object.param01;
                            param02 = object.param02;
                            param03 = object.param03;
                            param04 = object.param04;
                            param05 = object.param05;
                            param06 = object.param06;
                            param07 = object.param07;
                            param08 = object.param08;
                            param09 = object.param09;
                            param10 = object.param10;
                            // The first sublevel with a matching reference supplies the sublevel
                            // perso flag and the icon file name. With no match, both stay empty.
                            for(SublevelRecord sublevel : sublevels)
                                if(sublevel.reference.equals(sublevelReference))
                                {
                                    sublevelPerso = sublevel.isSublevelPerso;
                                    iconFilename = sublevel.iconFilename;
                                    break;
                                }
                            break;
                        }

                    // find associated notes
                    String catalogNote = "";
                    String collectionNote = "";
                    String toBuyNote = "";
                    String toSoldNote = "";
                    String toExchangeNote = "";

                    // Notes are matched only for a found object. A note must equal it on catalog,
                    // sublevel and object reference, and the first such note is used.
                    if(objectFound)
                    for(NoteRecord note : notes)
                    {
                        if
                        (
                                note.catalogReference.equals(catalog.reference)
                        )
                            if(note.sublevelReference.equals(sublevelReference))
                                if(note.objectReference.equals(collection.objectReference))
                                {
                                    catalogNote = note.description;
                                    collectionNote = note.collectionDescription;
                                    toBuyNote = note.toBuyDescription;
                                    toSoldNote = note.soldDescription;
                                    toExchangeNote = note.exchangeDescription;
                                    if(catalogNote==null) catalogNote = "";
                                    if(collectionNote==null) collectionNote = "";
                                    if(toBuyNote==null) toBuyNote = "";
                                    if(toSoldNote==null) toSoldNote = "";
                                    if(toExchangeNote==null) toExchangeNote = "";
                                    break;
                                }
                    }

                    // write object record (only if at least one count is set)
                    int classifiedTotal = collection.collectionNbT1 + collection.collectionNbT2 +
                            collection.collectionNbT3 + collection.collectionNbT4 +
                            collection.toBuyNbT1 + collection.toBuyNbT2 +
                            collection.toBuyNbT3 + collection.toBuyNbT4 +
                            collection.toSoldNbT1 + collection.toSoldNbT2 +
                            collection.toSoldNbT3 + collection.toSoldNbT4 +
                            collection.toExchangeNbT1 + collection.toExchangeNbT2 +
                            collection.toExchangeNbT3 + collection.toExchangeNbT4;
                    // The record is kept when the sixteen counts sum above zero. For example,
                    // collectionNbT1 = 2 with all other counts 0 gives 2, so the row is written;
                    // all zeros drops it.
                    if(classifiedTotal > 0)
                    {
                        // A record also needs non-empty catalog, sublevel and object names, which
                        // is false whenever the object lookup failed.
                        if(catalogName.length()>0 && sublevelName.length()>0 && objectName.length()>0)
                        {
                            // Nulls become empty strings here because concatenating a null into
                            // the XML would write the text null.
                            if(catalogPerso==null) catalogPerso = "";
                            if(sublevelPerso==null) sublevelPerso = "";
                            if(objectFavorite==null) objectFavorite = "";
                            if(objectDescription==null) objectDescription = "";
                            if(objectPictureFilename==null) objectPictureFilename = "";
                            if(objectPictureFilename2==null) objectPictureFilename2 = "";
                            if(objectPictureFilename3==null) objectPictureFilename3 = "";
                            if(objectPictureFilename4==null) objectPictureFilename4 = "";
                            if(objectPictureFilename5==null) objectPictureFilename5 = "";
                            if(param01==null) param01 = "";
                            if(objectPerso==null) objectPerso = "";
                            if(param02==null) param02 = "";
                            if(param03==null) param03 = "";
                            if(param04==null) param04 = "";
                            if(param05==null) param05 = "";
                            if(param06==null) param06 = "";
                            if(param07==null) param07 = "";
                            if(param08==null) param08 = "";
                            if(param09==null) param09 = "";
                            if(param10==null) param10 = "";

                            // Each value goes inside CDATA exactly as stored. The counts and
                            // prices are the row's values printed through string concatenation.
                            wr.write("<OBJECT>\n");
                            wr.write("<CATALOG_REF><![CDATA[" + collection.catalogReference + "]]></CATALOG_REF>\n");
                            wr.write("<CATALOG_ICON><![CDATA[" + iconFilename + "]]></CATALOG_ICON>\n");
                            wr.write("<SUBLEVEL_REF><![CDATA[" + collection.sublevelReference + "]]></SUBLEVEL_REF>\n");
                            wr.write("<OBJECT_REF><![CDATA[" + collection.objectReference + "]]></OBJECT_REF>\n");
                            wr.write("<CATALOG_NAME><![CDATA[" + catalogName + "]]></CATALOG_NAME>\n");
                            wr.write("<SUBLEVEL_NAME><![CDATA[" + sublevelName + "]]></SUBLEVEL_NAME>\n");
                            wr.write("<OBJECT_NAME><![CDATA[" + objectName + "]]></OBJECT_NAME>\n");
                            wr.write("<COLLECTION_T1><![CDATA[" + collection.collectionNbT1 + "]]></COLLECTION_T1>\n");
                            wr.write("<COLLECTION_T2><![CDATA[" + collection.collectionNbT2 + "]]></COLLECTION_T2>\n");
                            wr.write("<COLLECTION_T3><![CDATA[" + collection.collectionNbT3 + "]]></COLLECTION_T3>\n");
                            wr.write("<COLLECTION_T4><![CDATA[" + collection.collectionNbT4 + "]]></COLLECTION_T4>\n");
                            wr.write("<TO_BUY_T1><![CDATA[" + collection.toBuyNbT1 + "]]></TO_BUY_T1>\n");
                            wr.write("<TO_BUY_T2><![CDATA[" + collection.toBuyNbT2 + "]]></TO_BUY_T2>\n");
                            wr.write("<TO_BUY_T3><![CDATA[" + collection.toBuyNbT3 + "]]></TO_BUY_T3>\n");
                            wr.write("<TO_BUY_T4><![CDATA[" + collection.toBuyNbT4 + "]]></TO_BUY_T4>\n");
                            wr.write("<TO_SOLD_T1><![CDATA[" + collection.toSoldNbT1 + "]]></TO_SOLD_T1>\n");
                            wr.write("<TO_SOLD_T2><![CDATA[" + collection.toSoldNbT2 + "]]></TO_SOLD_T2>\n");
                            wr.write("<TO_SOLD_T3><![CDATA[" + collection.toSoldNbT3 + "]]></TO_SOLD_T3>\n");
                            wr.write("<TO_SOLD_T4><![CDATA[" + collection.toSoldNbT4 + "]]></TO_SOLD_T4>\n");
                            wr.write("<TO_EXCHANGE_T1><![CDATA[" + collection.toExchangeNbT1 + "]]></TO_EXCHANGE_T1>\n");
                            wr.write("<TO_EXCHANGE_T2><![CDATA[" + collection.toExchangeNbT2 + "]]></TO_EXCHANGE_T2>\n");
                            wr.write("<TO_EXCHANGE_T3><![CDATA[" + collection.toExchangeNbT3 + "]]></TO_EXCHANGE_T3>\n");
                            wr.write("<TO_EXCHANGE_T4><![CDATA[" + collection.toExchangeNbT4 + "]]></TO_EXCHANGE_T4>\n");
                            wr.write("<OBJECT_DESC><![CDATA[" + objectDescription + "]]></OBJECT_DESC>\n");
                            // A PARAM_xx element appears only when the current catalog gives that
                            // parameter a non-empty name.
                            if(Session.paramNames[0] != null && Session.paramNames[0].length() > 0) wr.write("<PARAM_01><![CDATA[" + param01 + "]]></PARAM_01>\n");
                            if(Session.paramNames[1] != null && Session.paramNames[1].length() > 0) wr.write("<PARAM_02><![CDATA[" + param02 + "]]></PARAM_02>\n");
                            if(Session.paramNames[2] != null && Session.paramNames[2].length() > 0) wr.write("<PARAM_03><![CDATA[" + param03 + "]]></PARAM_03>\n");
                            if(Session.paramNames[3] != null && Session.paramNames[3].length() > 0) wr.write("<PARAM_04><![CDATA[" + param04 + "]]></PARAM_04>\n");
                            // PARAM_05, and PARAM_10 below, are also written when the object has a
                            // non-empty value, even if the catalog's name for that parameter is
                            // empty.
                            if((Session.paramNames[4] != null && Session.paramNames[4].length() > 0) || !param05.isEmpty()) wr.write("<PARAM_05><![CDATA[" + param05 + "]]></PARAM_05>\n");
                            if(Session.paramNames[5] != null && Session.paramNames[5].length() > 0) wr.write("<PARAM_06><![CDATA[" + param06 + "]]></PARAM_06>\n");
                            if(Session.paramNames[6] != null && Session.paramNames[6].length() > 0) wr.write("<PARAM_07><![CDATA[" + param07 + "]]></PARAM_07>\n");
                            if(Session.paramNames[7] != null && Session.paramNames[7].length() > 0) wr.write("<PARAM_08><![CDATA[" + param08 + "]]></PARAM_08>\n");
                            if(Session.paramNames[8] != null && Session.paramNames[8].length() > 0) wr.write("<PARAM_09><![CDATA[" + param09 + "]]></PARAM_09>\n");
                            if((Session.paramNames[9] != null && Session.paramNames[9].length() > 0) || !param10.isEmpty()) wr.write("<PARAM_10><![CDATA[" + param10 + "]]></PARAM_10>\n");
                            wr.write("<CATALOG_PERSO><![CDATA[" + catalogPerso + "]]></CATALOG_PERSO>\n");
                            wr.write("<SUBLEVEL_PERSO><![CDATA[" + sublevelPerso + "]]></SUBLEVEL_PERSO>\n");
                            wr.write("<OBJECT_PERSO><![CDATA[" + objectPerso + "]]></OBJECT_PERSO>\n");
                            wr.write("<OBJECT_NOTE_CATALOG><![CDATA[" + catalogNote + "]]></OBJECT_NOTE_CATALOG>\n");
                            wr.write("<OBJECT_NOTE_COLLECTION><![CDATA[" + collectionNote + "]]></OBJECT_NOTE_COLLECTION>\n");
                            wr.write("<OBJECT_NOTE_TO_BUY><![CDATA[" + toBuyNote + "]]></OBJECT_NOTE_TO_BUY>\n");
                            wr.write("<OBJECT_NOTE_TO_SOLD><![CDATA[" + toSoldNote + "]]></OBJECT_NOTE_TO_SOLD>\n");
                            wr.write("<OBJECT_NOTE_TO_EXCHANGE><![CDATA[" + toExchangeNote + "]]></OBJECT_NOTE_TO_EXCHANGE>\n");
                            wr.write("<TO_BUY_PRICE><![CDATA[" + collection.toBuyPrice + "]]></TO_BUY_PRICE>\n");
                            wr.write("<TO_SOLD_PRICE><![CDATA[" + collection.toSoldPrice + "]]></TO_SOLD_PRICE>\n");
                            wr.write("<COLLECTION_PRICE><![CDATA[" + collection.collectionPrice + "]]></COLLECTION_PRICE>\n");
                            wr.write("<OBJECT_FAVORITE><![CDATA[" + objectFavorite + "]]></OBJECT_FAVORITE>\n");
                            wr.write("<OBJ_PICTURE_FILENAME><![CDATA[" + objectPictureFilename + "]]></OBJ_PICTURE_FILENAME>\n");
                            wr.write("<OBJ_PICTURE_FILENAME_2><![CDATA[" + objectPictureFilename2 + "]]></OBJ_PICTURE_FILENAME_2>\n");
                            wr.write("<OBJ_PICTURE_FILENAME_3><![CDATA[" + objectPictureFilename3 + "]]></OBJ_PICTURE_FILENAME_3>\n");
                            wr.write("<OBJ_PICTURE_FILENAME_4><![CDATA[" + objectPictureFilename4 + "]]></OBJ_PICTURE_FILENAME_4>\n");
                            wr.write("<OBJ_PICTURE_FILENAME_5><![CDATA[" + objectPictureFilename5 + "]]></OBJ_PICTURE_FILENAME_5>\n");
                            wr.write("</OBJECT>\n");

                            // progress update (only counted for written objects)
                            current++;
                            // Guards the division, although total cannot be zero once a record has
                            // been written.
                            if(total > 0)
                            {
                                // Multiplying before dividing keeps precision, and the cast
                                // truncates, so 13 of 40 gives 975/40 = 24.375, reported as 24.
                                int progress = (int)((double)(current * 75) / total);
                                // Progress is published only when the whole percent changes, so
                                // the listener gets at most about 75 calls in this phase.
                                if(progress != savedProgress)
                                {
                                    savedProgress = progress;
                                    publishProgress(1, savedProgress);
                                };
                            };
                        };
                    };

                };
            };

            // Only notes with an empty object reference are written here, for example notes
            // attached to a catalog or a sublevel. Notes tied to an object went out inside their
            // OBJECT element. This loop does not check for cancellation.
            for(NoteRecord note : notes)
                if(note.objectReference.length()==0)
                {
                    String description = note.description;
                    String collectionNote = note.collectionDescription;
                    String toBuyNote = note.toBuyDescription;
                    String toSoldNote = note.soldDescription;
                    String toExchangeNote = note.exchangeDescription;
                    if(description==null) description = "";
                    if(collectionNote==null) collectionNote = "";
                    if(toBuyNote==null) toBuyNote = "";
                    if(toSoldNote==null) toSoldNote = "";
                    if(toExchangeNote==null) toExchangeNote = "";

                    // NOTE elements use shorter tag names than the note fields inside OBJECT, and
                    // they carry the three references as stored on the note.
                    wr.write("<NOTE>\n");
                    wr.write("<CATALOG_REF><![CDATA[" + note.catalogReference + "]]></CATALOG_REF>\n");
                    wr.write("<SUBLEVEL_REF><![CDATA[" + note.sublevelReference + "]]></SUBLEVEL_REF>\n");
                    wr.write("<OBJECT_REF><![CDATA[" + note.objectReference + "]]></OBJECT_REF>\n");
                    wr.write("<CATALOG><![CDATA[" + description + "]]></CATALOG>\n");
                    wr.write("<COLLECTION><![CDATA[" + collectionNote + "]]></COLLECTION>\n");
                    wr.write("<TO_BUY><![CDATA[" + toBuyNote + "]]></TO_BUY>\n");
                    wr.write("<TO_SOLD><![CDATA[" + toSoldNote + "]]></TO_SOLD>\n");
                    wr.write("<TO_EXCHANGE><![CDATA[" + toExchangeNote + "]]></TO_EXCHANGE>\n");
                    wr.write("</NOTE>\n");

                    // progress update
                    current++;
                    if(total > 0)
                    {
                        int progress = (int)((double)(current * 75) / total);
                        if(progress != savedProgress)
                        {
                            savedProgress = progress;
                            publishProgress(1, savedProgress);
                        };
                    };
                };

            // The root element is closed after all OBJECT and NOTE elements, so the file is
            // well-formed only when the writing reaches this point.
            wr.write("</OBJECTS>\n");

            // close archive file
            wr.flush();
            // The file must be closed before it is deleted or renamed below. The second close made
            // by try-with-resources has no effect on a closed writer.
            wr.close();

            // A cancelled run removes the partial file and returns false, and the old archive
            // stays.
            if(isCancelled())
            {
                if(archiveTmpFile.exists()) archiveTmpFile.delete();
                return false;
            };
            // The old archive goes only now that the new one is whole. The result of renameTo is
            // ignored, so true is returned even if the rename did not happen.
            if(archiveFile.exists()) archiveFile.delete();
            archiveTmpFile.renameTo(archiveFile);
            return true;
        }
        catch(IOException e) { }
        // Only an IOException ends here, and the temporary file may be left behind. Other
        // exceptions propagate to doInBackground, which returns false.
        return false;
    }

    /**
     * Copies sourceFile to the uploads path with a ".xml" suffix, zips that copy, and uploads the
     * ZIP. When sharing, it then requests the share URL. Progress goes to 75, 85 and then 100
     * under step 2, or step 3 when sharing. Copy, zip, upload and share errors propagate.
     */
    public final void exportAndUpload(String sourceFile) throws IOException
    {
        // upload and/or share
        int maxStep = shareAfterExport ? 3 : 2;
        // maxStep is 3 when sharing, else 2. For example, an export without sharing reports (2,
        // 75), (2, 85) and (2, 100).
        publishProgress(maxStep, 75);
        // The uploads folder path is used as a base name with ".zip" and ".xml" appended. Copies
        // from an earlier run are deleted first.
        File zipfile = new File(FileUtils.uploadsFolderPath(Session.appContext) + ".zip");
        if(zipfile.exists()) zipfile.delete();
        File xmlFile = new File(FileUtils.uploadsFolderPath(Session.appContext) + ".xml");
        if (xmlFile.exists()) xmlFile.delete();
        // Both streams close automatically. The loop stops when read returns 0 or -1.
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(FileUtils.uploadsFolderPath(Session.appContext) + ".xml"))
        {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
        // The 85 mark means the XML copy exists and zipping comes next.
        publishProgress(maxStep, 85);
        Log.v("MBC","Fichier = '" + sourceFile + "' copié dans '" + xmlFile.getAbsolutePath() + "'");

        // archive to upload
        String[] input = new String[1];
        // The array holds one path, so the ZIP gets exactly one entry, the copied XML.
        input[0] = FileUtils.uploadsFolderPath(Session.appContext) + ".xml";
        String zipFilePath = FileUtils.uploadsFolderPath(Session.appContext) + ".zip";
        // delete any older archive
        File zipFile = new File(zipFilePath);
        if(zipFile.exists()) zipFile.delete();
        // create the ZIP file
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
        // The finally block closes the ZIP stream, which also writes the ZIP's closing records,
        // even when reading an input fails.
        try
        {
            // Create a buffer for reading the files
            byte[] buffer = new byte[4096];
            // iterate through the array of files, adding each to the zip file
            for (String file : input)
            {
                // associate a file input stream for the current file
                FileInputStream fileIn = new FileInputStream(file);
                // add file to zip file
                BufferedInputStream origin = new BufferedInputStream(fileIn, 4096);
                // The entry name is the part after the last slash, so a/b/c.xml becomes c.xml, and
                // the archive holds no folders.
                try { ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1)); zipOut.putNextEntry(entry); int count; while ((count = origin.read(buffer, 0, 4096)) != -1) { zipOut.write(buffer, 0, count); } }
                finally { origin.close(); }
            }
        }
        finally { zipOut.close(); }
        // This is the same path the ZIP was just written to.
        String uploadFilePath = FileUtils.uploadsFolderPath(Session.appContext) + ".zip";
        Log.v("MBC","Fichier = '" + input[0] + "' zippé dans '" + uploadFilePath + "'");

        // upload file
        Log.v("MBC","Fichier uploadé = '" + uploadFilePath + "'");
        // uploadFile reports failure as false. Turning that into an IOException makes
        // doInBackground return false and skips the share step.
        if(!FileUtils.uploadFile(Session.appContext.getString(R.string.url_uploads), uploadFilePath)) throw new IOException("Error while uploading");
        publishProgress(maxStep, 100);

        // share online
        try
        {
            // The catch below wraps every failure in this block, including its own "Error while
            // sharing" IOException, in a new IOException with the original as cause.
            if(shareAfterExport)
            {
                String xmlFilePath = FileUtils.uploadsFolderPath(Session.appContext) + ".xml";
                File fxml = new File(xmlFilePath);
                Log.v("MBC","Fichier uploadé = '" + xmlFilePath + "'");
                // The query names the copied XML's file name under the server's public catalog
                // folder. Only the email is URL-encoded, and String.valueOf turns a null email
                // into the text null.
                String url = Session.appContext.getString(R.string.shareUrl) + "?xml_file=../public/" + Session.appContext.getString(R.string.folder_catalog) + "/" + fxml.getName() + "&collection=" + Session.appContext.getString(R.string.folder_catalog) + "&email=" + URLEncoder.encode(String.valueOf(Session.getUserEmail()), "UTF-8");
                URL u = new URL(url);
                // The cast needs an https URL. Any other scheme throws ClassCastException, which
                // the catch turns into an IOException.
                HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
                c.setDoOutput(true);
                c.setDoInput(true);
                // The whole response is read and joined without line breaks before the check for
                // "OK".
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line; StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) { sb.append(line); }
                reader.close();
                // Any response containing "OK" counts as success. Otherwise the IOException thrown
                // here, like a failed request, goes to the caller, which reports the export failed.
                if(sb.toString().contains("OK")) return;
                throw new IOException("Error while sharing");
            }
        }
        catch(Exception e) { throw new IOException("Error while sharing", e); }

    }

}
