/*
 * Downloads a catalog package over HTTPS into the catalog folder under the session picture folder,
 * unzips it, and passes package.xml to a parser together with the package's object count and this
 * task. It then records the package as downloaded and re-attaches personal pictures found in the
 * personal catalog folder to object, sublevel and catalog records. doInBackground runs these steps
 * in order, sending (phase, percent) pairs through publishProgress to onProgressUpdate, which
 * stores them and forwards them to the listener. Shared state lives in Session: the download
 * queue, the current package filename, the picture folder and the database helper. After each
 * package the finished entry leaves Session.downloadQueue, and if entries remain the task loads
 * the head of the queue into its own fields and calls doInBackground again.
 */
package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.catalog.Catalog;
import app.catalog.CatalogInfo;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import asynctask.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.files.FileUtils;
import app.download.DownloadManager.DownloadListener;
import app.download.DownloadManager.DownloadState;
import parser.PackageXmlParser;

/**
 * The base class is parameterised with Void, Integer and Boolean. Progress arrives as Integer
 * pairs of phase and percent, and the Boolean returned by doInBackground is read later as result
 * in onPostExecute.
 */
public final class CatalogDownloadTask extends BackgroundTask<Void, Integer, Boolean> {

    /**
     * Fetches baseUrl + filename and writes it to
     * Session.currentPictureFolder/folderName/filename. It returns false if that file already
     * exists, if the reported length is 0, if an IOException occurs (including a missing target
     * folder) or if the task is cancelled during the copy. Otherwise it returns true.
     */
    public final Boolean downloadFile(String baseUrl, String filename, String folderName) {

        HttpsURLConnection urlConnection;
        InputStream inputStream;
        int totalSize;
        // A double, so the percentage division keeps its fraction. With int division, 512000 /
        // 1024000 would give 0 instead of 0.5 and the percentage would stay at 0 until the end.
        double downloadedSize = 0.0;
        byte[] buffer;
        int bufferLength;
        FileOutputStream fos;

        try {
            URL url;
            // No separator is added, so baseUrl must end with "/". doInBackground builds it as
            // catalogsUrl + "/" + folder + "/".
            url = new URL(baseUrl + filename);
            urlConnection = (HttpsURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // The folder is not created here. doInBackground makes the catalog folder before
            // calling this method, and without it FileOutputStream throws and the method returns
            // false.
            File file = new File(Session.currentPictureFolder + "/" + folderName);
            File outputFile = new File(file, filename);
            // An existing file is never overwritten; the download is abandoned and reported as a
            // failure.
            if (outputFile.exists()) return false;

            inputStream = urlConnection.getInputStream();
            totalSize = urlConnection.getContentLength();
            // A zero length returns before the output file is created, so no empty file is left
            // behind.
            if (totalSize == 0) return false;
            fos = new FileOutputStream(outputFile);
            buffer = new byte[1024];

            // Each pass copies up to 1024 bytes. The cancel check comes after the write, so a
            // cancelled download leaves a partial file for doInBackground's cleanup to delete.
            while ( (bufferLength = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                if (cancelled) {
                    fos.close();
                    return false;
                }
                // Phase 1 is downloading. For example, 512000 bytes of 1024000 gives (int)(0.5 *
                // 100) = 50.
                reportProgress(1, (int) (downloadedSize / totalSize * 100));
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * May stay null. Every callback checks it before use, and onCancelled sets it to null so later
     * callbacks notify nothing.
     */
    public DownloadListener listener;        // Listener pour notifier de la progression

    /**
     * Moves from PENDING through DOWNLOADING, UNZIPPING and UPDATING_DATABASE to FINISHED. It is
     * set directly in doInBackground, onCancelled and onPostExecute, and in onProgressUpdate only
     * while a listener is present.
     */
    public DownloadState state;
    /**
     * Last percentage received by onProgressUpdate within the current phase.
     */
    public Integer progress;
    /**
     * This field and the descriptive fields below are overwritten when the task moves on to the
     * next queued package. removeFromSessionList uses reference, packageFilename and version to
     * find the queue entry.
     */
    public String packageFilename;

    public String version;
    public String reference;
    public String packageName;
    public String packageSize;
    public Integer nbObjects;
    public Integer nbPictures;

    /**
     * The counts are parsed at construction. The size is kept as text and is neither parsed nor
     * stored in the database by this class.
     */
    public CatalogDownloadTask(String packageFilename, String version, String reference, String packageName, String nbObjects, String nbPictures, String packageSize) {
        super();

        this.state = DownloadState.PENDING;
        this.packageFilename = packageFilename;
        this.version = version;
        this.reference = reference;
        this.packageName = packageName;
        this.packageSize = packageSize;
        // nbObjects and nbPictures arrive as strings. A non-numeric value throws
        // NumberFormatException, both here and when the next queued package is loaded.
        this.nbObjects = Integer.parseInt(nbObjects);
        this.nbPictures = Integer.parseInt(nbPictures);
        this.progress = 0;

        // Session names the package in progress as soon as the task is built, before it runs.
        // onCancelled and onPostExecute reset it to "".
        Session.currentPackageFilename = this.packageFilename;
    }

    @Override
    public final void onPreExecute() {
        // Fires once per task. Packages taken from the queue run inside the same doInBackground,
        // so they do not trigger it again.
        if (listener != null)
            listener.onDownloadStarted();
    }

    @Override
    public final void onCancelled() {
        // Clearing the whole queue stops the remaining packages as well, not just the current one.
        if (Session.downloadQueue != null)
            Session.downloadQueue.clear();
        Session.currentPackageFilename = "";

        state = DownloadState.FINISHED;
        // Dropping the listener silences any progress or finish callbacks that arrive after
        // cancellation.
        listener = null;
    }

    @Override
    public final Boolean doInBackground() {
        state = DownloadState.DOWNLOADING;

        // Any exception in the steps below, including parse errors for the next queued package,
        // ends in the catch. The catch deletes catalog files and returns false.
        try{
            // download the file
            publishProgress(1, 0);

            // Suppression des repertoires si existants. Nothing else makes the catalog folder, and
            // deleteCatalogFiles throws without it, so the first download makes it.
            new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog)).mkdirs();
            // Catalog files are deleted before the fetch, after every failed or cancelled step,
            // and after the parse. Extracted files therefore exist only while one package is being
            // processed.
            FileUtils.deleteCatalogFiles();

            // Telechargement du fichier
            Boolean downloadStatus = downloadFile(Session.appContext.getString(R.string.catalogsUrl) + "/" + Session.appContext.getString(R.string.folder_catalog) + "/", packageFilename, Session.appContext.getString(R.string.folder_catalog));
            // On failure the queue is left alone here. onPostExecute later removes the failed
            // entry, and the packages after it are not started by this task.
            if (cancelled || !downloadStatus)  {
                FileUtils.deleteCatalogFiles();
                return false;
            }

            // unzip the files
            publishProgress(2, 0);

            // The downloaded zip lies in the catalog folder under the package filename, matching
            // the path that downloadFile wrote.
            String zipFilename = Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/" + packageFilename;
            // The trailing "/" matters: unzip appends entry names to this string and checks each
            // canonical entry path against it as a prefix.
            String outputDirectory = Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/";
            // unzip returns false on cancellation, on an I/O error, or when an entry resolves
            // outside this directory.
            downloadStatus = unzip(zipFilename, outputDirectory);
            if (cancelled || !downloadStatus) {
                FileUtils.deleteCatalogFiles();
                return false;
            }

            // update the internal db file with the info here
            publishProgress(3, 1);

            // Deserialisation du fichier package.xml et alimentation des tables
            String packageXmlFilename = outputDirectory + Session.appContext.getString(R.string.packageXMLFilename);
            PackageXmlParser parser = new PackageXmlParser();
            // The parser fills the tables from package.xml and receives nbObjects and this task.
            parser.parse(new FileInputStream(packageXmlFilename), nbObjects, this);

            // Ajout de l'information d'option du catalogue sur le nombre d'objets reconnaissables
            SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
            // An aggregate query yields one row even with no matching sublevels; SUM is then NULL.
            Cursor cursor = db.rawQuery("SELECT SUM(catalog_nb_picture) FROM sublevel_table WHERE sublevel_catalog_reference=?", new String[] { reference });
            cursor.moveToFirst();
            int nbPicture = 0;
            // Keeps nbPicture at 0 unless the cursor actually has a row and a column to read.
            if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) nbPicture = cursor.getInt(0);
            cursor.close();

            ContentValues values = new ContentValues();
            // Stored as text, matching how the other counters in these tables are handled as
            // strings.
            values.put("catalog_nb_picture", String.valueOf(nbPicture));
            db.update("catalog_table", values, " catalog_reference=?", new String[] { reference });

            db.beginTransaction();
            db.setTransactionSuccessful();
            db.endTransaction();

            // The parsed rows and the picture count are already written at this point, so a cancel
            // here removes only files.
            if (cancelled) {
                FileUtils.deleteCatalogFiles();
                return false;
            }

            // Mise a jour de la table des catalogues telecharges
            FileUtils.deleteCatalogFiles();

            // The existing row for this reference is deleted before the insert below, so a
            // re-download leaves a single row per reference instead of a duplicate.
            try {
                db.beginTransaction();
                db.delete("downloaded_catalog_table", "reference=?", new String[] { reference });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Only filename, version, reference and name are recorded; size and counts are not
            // stored in this table.
            ContentValues downloadedValues = new ContentValues();
            downloadedValues.put("package_filename", packageFilename);
            downloadedValues.put("version", version);
            downloadedValues.put("reference", reference);
            downloadedValues.put("package_name", packageName);

            try {
                db.insert("downloaded_catalog_table", null, downloadedValues);
                db.beginTransaction();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Prise en compte des eventuelles images personnelles presentes dans le repertoire des catalogues personnels
            File catalogPersoFolder = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_perso) + "/" + reference);
            // Path of the extracted package pictures for this catalog. It is used below to check
            // whether an object's package image exists on disk.
            File catalogFolder = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/" + reference);
            // Expected layout is folder_catalog_perso/reference/sublevel/picture files. Without
            // that folder no personal pictures are processed.
            if (catalogPersoFolder.exists() && catalogPersoFolder.isDirectory()) {

                // Selection de l'enregistrement correspondant au catalogue
                ArrayList<Catalog> catalogRecord;
                ArrayList<SublevelRecord> sublevelRecord;
                // The first matching catalog record receives the personal picture counter updates
                // below.
                catalogRecord = Catalog.findByCatalogReference(reference);

                // Listage des sous-repertoires dans le repertoire du catalogue
                String[] sublevelPersoFolderList = catalogPersoFolder.list();
                // Only the prefix's length is used; the start of each file name is not compared
                // with it. If the prefix were 3 characters, "xxxREF12_2.jpg" gives
                // lastIndexOf("_") = 8 and substring(3, 8) = "REF12".
                String catalogPersoPrefix = Session.appContext.getString(R.string.prefix_catalog_perso);
                if (sublevelPersoFolderList != null && sublevelPersoFolderList.length > 0) {
                    // Parcours de la liste des sous-repertoires pour le catalogue existant
                    for (String sublevel : sublevelPersoFolderList) {
                        // Selection des sous-repertoires
                        File objectPersoFolder = new File(catalogPersoFolder, sublevel);
                        // Plain files directly under the catalog folder are skipped; only
                        // subfolders name sublevels.
                        if (objectPersoFolder.isDirectory()) {
                            // Selection des enregistrements correspondant au sous-repertoire
                            sublevelRecord = SublevelRecord.findBySublevel(sublevel);
                            // The sublevel is looked up by folder name alone, and the first match
                            // is used.
                            if (sublevelRecord.size() > 0) {
                                String[] objectsPersoFolderList = objectPersoFolder.list();
                                if (objectsPersoFolderList != null) {
                                    // Parcours des fichiers images personnels
                                    for (String objectFilename : objectsPersoFolderList) {
                                        // Extraction de la reference de l'objet depuis le nom du fichier
                                        int separator = objectFilename.lastIndexOf("_");
                                        // Names without an underscore, or no longer than the
                                        // prefix, are skipped. A name whose last underscore falls
                                        // before the end of the prefix makes substring throw, and
                                        // the outer catch turns that into a false result.
                                        if (separator > 0 && objectFilename.length() > catalogPersoPrefix.length()) {
                                            boolean needSave = false;
                                            ArrayList<ObjectRecord> objectVector = ObjectRecord.getByObjectReference(objectFilename.substring((catalogPersoPrefix.length()), separator));
                                            if (objectVector.size() > 0) {
                                                // "P" marks a personal object whose picture file
                                                // name is already stored in one of its five slots.
                                                // It is saved only if this file matches one of them.
                                                if (objectVector.get(0).isObjectPerso.equals("P")) {
                                                    if ((objectVector.get(0).pictureFilename != null && objectVector.get(0).pictureFilename.equals(objectFilename)) ||
                                                            (objectVector.get(0).pictureFilename2 != null && objectVector.get(0).pictureFilename2.equals(objectFilename)) ||
                                                            (objectVector.get(0).pictureFilename3 != null && objectVector.get(0).pictureFilename3.equals(objectFilename)) ||
                                                            (objectVector.get(0).pictureFilename4 != null && objectVector.get(0).pictureFilename4.equals(objectFilename)) ||
                                                            (objectVector.get(0).pictureFilename5 != null && objectVector.get(0).pictureFilename5.equals(objectFilename))) {
                                                        needSave = true;
                                                    }
                                                    if (needSave) {
                                                        objectVector.get(0).save();

                                                        // Incrementation du compteur de photos personnelles dans l'enregistrement du sous-repertoire
                                                        if (!sublevelRecord.get(0).isSublevelPerso.equals("P")) {
                                                            // The counter is kept as text, so it is parsed,
                                                            // incremented and written back, for example "4"
                                                            // becomes "5".
                                                            int nbPersoPicture = Integer.parseInt(sublevelRecord.get(0).persoPictureCountText);
                                                            nbPersoPicture++;
                                                            sublevelRecord.get(0).persoPictureCountText = String.valueOf(nbPersoPicture);
                                                            sublevelRecord.get(0).save();
                                                        }

                                                        // Incrementation du compteur de photos personnelles dans l'enregistrement du catalogue
                                                        if (!catalogRecord.get(0).isCatalogPerso.equals("P")) {
                                                            int nbPersoPicture = Integer.parseInt(catalogRecord.get(0).nbPicturePerso);
                                                            nbPersoPicture++;
                                                            catalogRecord.get(0).nbPicturePerso = String.valueOf(nbPersoPicture);
                                                            catalogRecord.get(0).save();
                                                        }
                                                    }
                                                } else {
                                                    // Recherche d'un emplacement libre pour l'image personnelle (l'image du package est conservee si elle existe)
                                                    File catalogPictureFilename = new File(catalogFolder + "/" + sublevel + "/" + objectVector.get(0).pictureFilename);
                                                    File catalogPersoPictureFilename = new File(catalogPersoFolder + "/" + sublevel + "/" + objectVector.get(0).pictureFilename);
                                                    // For package objects the file goes into slot 1 if
                                                    // that slot is empty, or if its named image exists
                                                    // in neither the package folder nor the personal
                                                    // folder. Otherwise it goes into the first empty
                                                    // slot from 2 to 5. With all slots taken nothing
                                                    // changes and no counter moves.
                                                    if (objectVector.get(0).pictureFilename == null || objectVector.get(0).pictureFilename.length() == 0) {
                                                        objectVector.get(0).pictureFilename = objectFilename;
                                                        needSave = true;
                                                    } else if (objectVector.get(0).pictureFilename.length() > 0 && !catalogPictureFilename.exists() && !catalogPersoPictureFilename.exists()) {
                                                        objectVector.get(0).pictureFilename = objectFilename;
                                                        needSave = true;
                                                    } else if (objectVector.get(0).pictureFilename2 == null || objectVector.get(0).pictureFilename2.length() == 0) {
                                                        objectVector.get(0).pictureFilename2 = objectFilename;
                                                        needSave = true;
                                                    } else if (objectVector.get(0).pictureFilename3 == null || objectVector.get(0).pictureFilename3.length() == 0) {
                                                        objectVector.get(0).pictureFilename3 = objectFilename;
                                                        needSave = true;
                                                    } else if (objectVector.get(0).pictureFilename4 == null || objectVector.get(0).pictureFilename4.length() == 0) {
                                                        objectVector.get(0).pictureFilename4 = objectFilename;
                                                        needSave = true;
                                                    } else if (objectVector.get(0).pictureFilename5 == null || objectVector.get(0).pictureFilename5.length() == 0) {
                                                        objectVector.get(0).pictureFilename5 = objectFilename;
                                                        needSave = true;
                                                    }
                                                    // Unlike the personal branch, both the sublevel and
                                                    // the catalog counters are incremented without
                                                    // checking their "P" flags.
                                                    if (needSave) {
                                                        objectVector.get(0).save();

                                                        // Incrementation du compteur de photos personnelles dans l'enregistrement du sous-repertoire
                                                        int nbPersoPicture = Integer.parseInt(sublevelRecord.get(0).persoPictureCountText);
                                                        nbPersoPicture++;
                                                        sublevelRecord.get(0).persoPictureCountText = String.valueOf(nbPersoPicture);
                                                        sublevelRecord.get(0).save();

                                                        // Incrementation du compteur de photos personnelles dans l'enregistrement du catalogue
                                                        nbPersoPicture = Integer.parseInt(catalogRecord.get(0).nbPicturePerso);
                                                        nbPersoPicture++;
                                                        catalogRecord.get(0).nbPicturePerso = String.valueOf(nbPersoPicture);
                                                        catalogRecord.get(0).save();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Next element of the queue in doInBackground and perform continuously until the queue is empty

            // Mise a jour de la liste de telechargement de la session afin de supprimer l'enregistrement precedent
            removeFromSessionList();
            // The finished entry was removed just before, so index 0 is the next package. For
            // example, while processing A with queue [A, B], removal leaves [B]. B's fields are
            // loaded and the method recurses. When B ends, the queue is empty and true is
            // returned.
            if (Session.downloadQueue.size() > 0) {

                // Lancement du package suivant
                this.packageFilename = Session.downloadQueue.get(0).packageFilename;
                this.version = Session.downloadQueue.get(0).version;
                this.reference = Session.downloadQueue.get(0).reference;
                this.packageName = Session.downloadQueue.get(0).name;
                this.packageSize = Session.downloadQueue.get(0).packageSize;
                this.nbObjects = Integer.parseInt(Session.downloadQueue.get(0).nbObjects);
                this.nbPictures = Integer.parseInt(Session.downloadQueue.get(0).nbPictures);
                // Kept in step with the fields, so Session always names the package currently
                // being processed.
                Session.currentPackageFilename = this.packageFilename;
                // Each queued package adds a stack frame, and only the last package's outcome
                // reaches result. onPostExecute's removal uses that last package's fields.
                return doInBackground();
            }

        } catch (Exception e) {
            // Catches runtime exceptions as well as I/O errors, so a bad record or name ends the
            // whole run with false after cleanup.
            FileUtils.deleteCatalogFiles();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public final void onPostExecute() {

        // Mise a jour de la liste de telechargement de la session afin de supprimer l'enregistrement precedent
        removeFromSessionList();
        state = DownloadState.FINISHED;
        Session.currentPackageFilename = "";

        // Generation de la notification
        if (listener != null && result != null)
            listener.onDownloadFinished(result);
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        // display the progress
        // values[0] selects the phase: 1 is downloading, 2 is unzipping, 3 is updating the
        // database, and anything else resets to pending with 0. values[1] is read without a length
        // check, so a single-element publish throws.
        if (listener != null  && values != null && values.length > 0) {
            // With no listener none of these branches run, so state and progress are not updated
            // from published values either.
            if (values[0] == 1) {
                state = DownloadState.DOWNLOADING;
                progress = values[1];
                listener.onProgressChanged(state, progress);
            } else if (values[0] == 2) {
                state = DownloadState.UNZIPPING;
                progress = values[1];
                listener.onProgressChanged(state, progress);
            } else if (values[0] == 3) {
                state = DownloadState.UPDATING_DATABASE;
                progress = values[1];
                listener.onProgressChanged(state, progress);
            } else {
                state = DownloadState.PENDING;
                progress = 0;
                listener.onProgressChanged(state, progress);
            }
        }
    }

    /**
     * Public wrapper around publishProgress taking a step and a percentage. downloadFile uses it
     * for step 1.
     */
    public final void reportProgress(int step, int progress) {
        publishProgress(step, progress);
    }

    /**
     * Matches on reference, packageFilename and version together. At most one entry is removed per
     * call, namely the last match found.
     */
    public final void removeFromSessionList() {
        boolean found = false;
        // Mise a jour de la liste de telechargement de la session afin de supprimer l'enregistrement precedent
        if (Session.downloadQueue != null) {
            CatalogInfo toRemove = null;
            // The match is only recorded inside the loop and removed afterwards, since removing
            // during a for-each over the list would fail on the next iteration.
            for (CatalogInfo catalog : Session.downloadQueue) {
                if (catalog.reference.equals(reference) && catalog.packageFilename.equals(packageFilename) && catalog.version.equals(version)) {
                    found = true;
                    toRemove = catalog;
                }
            }
            if (found) Session.downloadQueue.remove(toRemove);
        }
    }


    // Unzip a compressed file to a specified directory
    public final Boolean unzip(String zipFilePath, String unzipDestination) {
        // Startup at the unzipping step.
        publishProgress(2, 0);
        try {
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            // nbPictures comes from the queue entry and is used as the expected number of files.
            // Unzip progress counts files, not bytes. If the value is zero, the division gives
            // Infinity or NaN, and the int cast turns that into Integer.MAX_VALUE or 0.
            double expectedFiles = nbPictures;
            // Incremented only for file entries that are actually extracted.
            double filesWritten = 0.0;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Checked once per entry, so a cancel takes effect before the next entry's copy
                // starts, not in the middle of one.
                if (cancelled) {
                    zipIn.close();
                    return false;
                }

                // To avoid Zip Path Traversal Vulnerability (Zip Slip)
                File entryFile = new File( unzipDestination, entry.getName());
                // The canonical path must begin with unzipDestination exactly as it was passed, so
                // that string has to be in canonical form and end with a separator. An entry
                // "../x.jpg" resolves above the folder and makes the whole unzip return false.
                String canonicalPath = entryFile.getCanonicalPath();
                if (!canonicalPath.startsWith(unzipDestination))
                    return false;

                byte[] buffer = new byte[4096];
                String filename = entry.getName();
                // Equal to entryFile when unzipDestination ends with "/", which doInBackground
                // guarantees.
                File destination = new File(unzipDestination + filename);

                // Existing entries are never overwritten. For an existing directory only its
                // direct children are deleted, and File.delete fails on non-empty subdirectories,
                // so those remain.
                if (destination.exists()){              // Entree deja presente : pas d'extraction, vidage du repertoire le cas echeant
                    if (destination.isDirectory()) {
                        // Suppression du contenu du repertoire
                        String[] children = destination.list();
                        if (children != null) {
                            for (String child : children) {
                                if (!child.equals(".") && !child.equals(".."))
                                    new File(destination.getAbsolutePath() + "/" + child).delete();
                            }
                        }
                    }
                } else {
                    // Directory entries must precede the files inside them. A file whose parent
                    // folder does not exist yet makes FileOutputStream throw, and the method
                    // returns false.
                    if (entry.isDirectory()) {
                        destination.mkdirs();
                    } else {
                        // Only file entries are counted, so progress reaches 100 when the file
                        // count equals nbPictures. Directory entries do not move it.
                        filesWritten++;
                        // Counted before copying. With nbPictures = 200, the 50th file reports
                        // (int)(50.0 / 200 * 100) = 25.
                        publishProgress(2, (int)(filesWritten / expectedFiles * 100));
                        int read;

                        FileOutputStream fos = new FileOutputStream(destination);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
                        // zipIn.read returns -1 at the end of the current entry, so this loop
                        // copies exactly one entry's bytes.
                        while ((read = zipIn.read(buffer, 0, 4096)) != -1) {
                            bos.write(buffer, 0, read);
                        }
                        bos.flush();
                        // Closing the buffered stream also closes the underlying FileOutputStream.
                        bos.close();
                    }
                }
            }
            // Reached only after the last entry; the cancel and I/O paths return before this.
            zipIn.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
