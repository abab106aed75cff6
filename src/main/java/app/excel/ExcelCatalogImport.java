/*
 * Imports a user-made catalog from the sheet named "Catalogue" of an .xls file, with an optional
 * zip of pictures, as a background task. doInBackground downloads the .xls and .zip from the
 * catalog server when the file is not on the device. It copies both into the app's external files
 * folder and then calls importWorkbook. importWorkbook reads the header cells and checks the
 * parameter types, the catalog name and the free-version object limit. In create or update mode it
 * writes a package XML, copies pictures, passes the XML and this task to PackageXmlParser, and
 * saves the counts it gathered while writing. The load methods fill the shared arrays and lists
 * that the write methods read, so they must run first.
 */
package app.excel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import app.catalog.Catalog;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;
import parser.PackageXmlParser;
import asynctask.BackgroundTask;
import app.files.FileUtils;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;
import org.xmlpull.v1.XmlSerializer;

/**
 * Importation de catalogue personnalisé au format Excel
 */
public final class ExcelCatalogImport extends BackgroundTask<Void, Void, Boolean>
{
    /**
     * Only "IMPORT_CREATE" and "IMPORT_UPDATE" make importWorkbook write anything; any other value
     * stops after the checks and returns true. "IMPORT_UPDATE" also removes an existing catalog
     * with the same name first.
     */
    public final String importMode;
    public final String packageName;

    /**
     * Set to true by importWorkbook as soon as it enters a writing mode, even if the import later
     * fails or is cancelled.
     */
    public boolean updated;

    // Fichier Excel
    public File excelFile;
    /**
     * Read from F2; an empty name makes importWorkbook fail with error_import_excel_01.
     */
    public String catalogName;
    /**
     * Read from F3 and replaced by the first entry of Session.iconFiles when no icon file has
     * exactly that name; written for the catalog and for every sublevel.
     */
    public String iconFilename;
    /**
     * readCell takes every value from this sheet, so it must be set before any load method runs.
     */
    public HSSFSheet sheet;
    public CatalogDownloadManager.CatalogImportListener callback;

    // Fichier Zip contenant les photos des objets/articles
    public File zipFile;
    /**
     * Result of unzipping the archive next to the .xls; when false, writeObject copies no pictures
     * and every picture filename it writes stays empty.
     */
    public boolean hasPictureArchive;
    // Répertoire temporaire d'extraction des photos
    public String tempDir;
    public final String packageSize;

    // Contenu d'une ligne d'objet
    public final String[] objectRow;

    /**
     * All four arrays are indexed by parameter number minus one; they are filled from rows 5 to 8
     * of the sheet or from Session, depending on has_edit_param_names.
     */
    public final String[] paramNames;
    public final String[] paramUnits;
    public final String[] paramTypes;
    public final String[] paramShows;

    // Notes du catalogue
    public final String[] catalogNotes;
    // Notes d'un sous-niveau
    public final String[] sublevelNotes;

    /**
     * This list and the three after it are parallel: entry n of each describes the same sublevel.
     * Names are unique because loadSublevels skips any name already present.
     */
    public ArrayList<String> sublevelNames;

    /**
     * Contient les références XML des sous-niveaux du catalogue
     */
    public ArrayList<String> sublevelRefs;
    /**
     * Counts kept as strings, starting at "0". writeObject raises them for each written object and
     * each picture found on disk, and importWorkbook parses them back with Integer.parseInt when
     * saving.
     */
    public ArrayList<String> sublevelObjectCounts;
    public ArrayList<String> sublevelPictureCounts;
    /**
     * "-" plus a seven-digit zero-padded id, set by generateCatalogRef and used as the prefix of
     * every sublevel reference.
     */
    public String catalogRef;

    /**
     * 1 after construction, 2 while doInBackground runs, 3 after onPostExecute or onCancelled.
     */
    public int status;

    /**
     * @param excelFile le fichier .xls
     * @param importMode la mode d'importation de catalogue ; le catalogue n'est écrit que pour IMPORT_CREATE et IMPORT_UPDATE
     * @param packageName le nom du catalogue, gardé pour l'écran qui suit cette importation
     * @param packageSize la taille du catalogue en Mo, gardée pour cet écran (vide pour un fichier local)
     */
    public ExcelCatalogImport(File excelFile, String importMode, String packageName, String packageSize, boolean updated)
    {
        status = 1;

        this.excelFile = excelFile;
        this.importMode = importMode;
        this.packageName = packageName;
        this.packageSize = packageSize;
        this.updated = updated;

        // 39 slots, one per column read by loadObjectRow (indexes 0 to 38).
        this.objectRow = new String[39];

        this.paramNames = new String[10];
        this.paramUnits = new String[10];
        this.paramTypes = new String[10];
        this.paramShows = new String[10];

        this.catalogNotes = new String[5];
        this.sublevelNotes = new String[6];

        // Marks the running import by the file path with its slashes removed, e.g.
        // "/sdcard/x/cinema.xls" becomes "sdcardxcinema.xls"; onPostExecute and onCancelled clear
        // it again.
        Session.runningImportKey = excelFile.getAbsolutePath().replace("/", "");
    }

    @Override
    public final Boolean doInBackground()
    {
        status = 2;
        boolean res;

        try
        {
            if(this.excelFile == null)
            {
                Session.errorMessage = Session.appContext.getString(R.string.import_catalog_as_excel_failed);
                return false;
            }

            File filesDir = Session.appContext.getExternalFilesDir("");
            // requireNonNull throws when no external files folder is available; the catch below
            // then ends the task with false.
            String destFolder = Objects.requireNonNull(filesDir).getAbsolutePath();

            // When the .xls is not on the device, both files named after it are fetched from
            // catalogsUrl + folder_catalog + "/". For example, "cinema.xls" requests
            // ".../cinema.xls" and then ".../cinema.zip"; stripping ".xls" before appending it
            // keeps the extension from appearing twice.
            if (!excelFile.exists())
            {
                // Téléchargement du fichier excel
                downloadFile(
                        Session.appContext.getString(R.string.catalogsUrl)
                                + Session.appContext.getString(R.string.folder_catalog)
                                + '/',
                        this.excelFile.getName().replace(".xls", "") + ".xls",
                        destFolder);
                // Checked after each download so a cancel stops before further network or file
                // work.
                if (cancelled) return false;

                // Téléchargement de l'archive zip
                downloadFile(
                        Session.appContext.getString(R.string.catalogsUrl)
                                + Session.appContext.getString(R.string.folder_catalog)
                                + '/',
                        this.excelFile.getName().replace(".xls", "") + ".zip",
                        destFolder);
                if (cancelled) return false;

                // From here on excelFile points at the downloaded copy in destFolder.
                excelFile = new File(destFolder + '/' + this.excelFile.getName().replace(".xls", "") + ".xls");
            }

            // This local variable shadows the field and names the archive expected beside the .xls
            // at its current location, before any copy.
            File zipFile = new File(excelFile.getAbsolutePath().replace(".xls", ".zip"));
            // Copie de la source Excel et son archive zip dans l'espace applicatif
            if (!Objects.equals(excelFile.getParent(), destFolder))
            {
                // Copie de la source Excel dans l'espace applicatif
                String filename = this.excelFile.getName().replace(".xls", "") + ".xls";
                //noinspection ResultOfMethodCallIgnored
                new File(destFolder, filename).delete();
                FileUtils.copyDirectory(excelFile.getAbsolutePath(), destFolder);
                excelFile = new File(destFolder + '/' + filename);

                // Copie de l'archive zip dans l'espace applicatif
                if (zipFile.exists())
                {
                    filename = zipFile.getName().replace(".zip", "") + ".zip";
                    //noinspection ResultOfMethodCallIgnored
                    new File(destFolder, filename).delete();
                    FileUtils.copyDirectory(zipFile.getAbsolutePath(), destFolder);
                }
            }

            // Catches a download or copy that produced no file, since downloadFile prints and
            // swallows its own IO errors.
            if(!excelFile.exists())
            {
                Session.errorMessage = Session.appContext.getString(R.string.import_catalog_as_excel_failed);
                return false;
            }

            res = importWorkbook();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing external files folder, ends the task with false.
            res = false;
        }

        return res;
    }

    @Override
    public final void onPostExecute()
    {
        Session.runningImportKey = "";
        status = 3;
        // The callback receives only a non-null result.
        if (callback != null && result != null)
            callback.onImportFinished(result);
    }

    @Override
    public final void onCancelled()
    {
        Session.runningImportKey = "";
        status = 3;
        // Dropping the callback means onImportFinished is not called for a cancelled import.
        callback = null;
    }

    /**
     * Importe les données concernant le catalogue et écrit la totalité du fichier XML.
     * @return true si l'opération a abouti sans erreur
     */
    public final boolean importWorkbook()
    {
        // Both Session strings are reset so text from an earlier import does not carry over; the
        // error messages below are appended with +=.
        Session.errorMessage = "";
        Session.replacedCatalog = "";

        InputStream file;
        HSSFWorkbook workbook;
        String zipPath;

        try
        {
            file = new FileInputStream(excelFile);
            workbook = new HSSFWorkbook(file);

            // POI returns null when no sheet has this name; readCell then throws, and the generic
            // catch below adds error_import_excel_04.
            sheet = workbook.getSheet("Catalogue");

            // The archive is expected beside the .xls under the same base name.
            zipPath             = excelFile.getAbsolutePath().replace(".xls", ".zip");
            zipFile             = new File(zipPath);

            loadCatalogHeaders();
        }
        catch (ExceptionInInitializerError e)
        {
            e.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Session.errorMessage += Session.appContext.getString(R.string.error_import_excel_04);
            return false;
        }
        if (cancelled) return false;

        try
        {
            loadParamNames();
            if (cancelled) return false;

            loadParamUnits();
            if (cancelled) return false;

            loadParamTypes();
            if (cancelled) return false;

            loadParamShows();
            if (cancelled) return false;

            // The type comparison is only made when parameter names are not editable; otherwise it
            // always passes.
            boolean allParamDefined = checkParamHeaders();

            if(!allParamDefined)
                return false;

            if(catalogName.length() == 0)
            {
                Session.errorMessage += Session.appContext.getString(R.string.error_import_excel_01);
                return false;
            }

            String existingCatalogRef = "";
            ArrayList<Catalog> catalogs = Catalog.listAll();

            // There is no break, so when several catalogs share this name the last one sets both
            // existingCatalogRef and Session.replacedCatalog, stored as "reference#####name".
            for(Catalog catalog : catalogs)
            {
                if(catalog.name.equals(catalogName))
                {
                    existingCatalogRef = catalog.reference;

                    Session.replacedCatalog = catalog.reference + "#####" + catalog.name;
                }
            }

            // Parameters 5 and 6 (indexes 4 and 5) must be filled in order. An empty paramNames[4]
            // followed by a non-empty paramNames[5] fails with error_import_excel_03, while both
            // empty, or only [5] empty, pass.
            boolean empty = false;
            for(int i=4; i<6; i++)
            {
                if(paramNames[i].length() == 0 && !empty) empty = true;
                if(empty && paramNames[i].length() > 0)
                {
                    Session.errorMessage += Session.appContext.getString(R.string.error_import_excel_03);
                    return false;
                }
            }

            // Recherche le nombre total d'objets persos déjà en bd
            String oName            = readCell("F9");
            int nbCatalogObjects    = ObjectRecord.CREATOR.getList(Session.databaseHelper, "object_is_object_perso='P'", null).size();
            int initialRow = 9;
            while(oName.length() > 0)
            {
                nbCatalogObjects++;
                initialRow++;
                oName = readCell("F" + initialRow);
            }

            // Free version: for example, 20 existing objects plus 5 new rows give 25, which is
            // over 24, so the import is refused; the message quotes 25 as the allowed count.
            if(!Session.isPremium())
            {
                if(nbCatalogObjects > 24)
                {
                    // Limite d'objets persos de la version gratuite dépassée
                    Session.errorMessage += Session.appContext.getString(R.string.error_import_excel_07) + Session.appContext.getString(R.string.create_catalog_permitted_only_for_premium, 25);
                    return false;
                }
            }
            if (cancelled) return false;

            if(importMode.equals("IMPORT_CREATE") || importMode.equals("IMPORT_UPDATE"))
            {
                updated = true;

                SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();

                // For an update over a same-name catalog, the old reference's picture folders
                // under folder_catalog and folder_catalog_perso are deleted. Its rows in six
                // tables are then deleted in one transaction, so either all go or none do. The new
                // catalog still gets a fresh reference from generateCatalogRef.
                if(importMode.equals("IMPORT_UPDATE") && existingCatalogRef.length() > 0)
                {
                    String path = Session.appContext.getString(R.string.folder_catalog)+"/"+existingCatalogRef;
                    FileUtils.deleteRecursively(new File(Session.currentPictureFolder +"/"+ path));
                    path = Session.appContext.getString(R.string.folder_catalog_perso)+"/"+existingCatalogRef;
                    FileUtils.deleteRecursively(new File(Session.currentPictureFolder +"/"+ path));

                    try
                    {
                        db.beginTransaction();

                        String[] args = {existingCatalogRef};

                        db.delete("catalog_table", "catalog_reference=?", args);
                        db.delete("sublevel_table", "sublevel_catalog_reference=?", args);
                        db.delete("object_table", "object_catalog_reference=?", args);
                        db.delete("note_table", "note_catalog_reference=?", args);
                        db.delete("collection_table", "collection_catalog_reference=?", args);
                        db.delete("downloaded_catalog_table", "reference=?", args);

                        db.setTransactionSuccessful();
                    }
                    finally { db.endTransaction(); }
                }
                if (cancelled) return false;

                // Unzips into the folder holding the archive; writeObject resolves picture paths
                // relative to that folder.
                hasPictureArchive = FileUtils.unzip(zipPath, zipFile.getParent() + "/");
                tempDir = "";

                // The XML goes to folder_catalog under currentPictureFolder as packageXMLFilename
                // and is deleted at the end of a successful run.
                File xmlFile = new File(Session.currentPictureFolder +"/"+ Session.appContext.getString(R.string.folder_catalog), Session.appContext.getString(R.string.packageXMLFilename));
                // On a fresh install no catalog was downloaded yet, so the folder may be missing
                //noinspection ResultOfMethodCallIgnored
                xmlFile.getParentFile().mkdirs();
                FileOutputStream xmlStream = new FileOutputStream(xmlFile);

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(xmlStream, "utf-8");
                serializer.startDocument("utf-8", Boolean.valueOf(true));
                serializer.startTag(null, "MBC");

                // Order matters here. generateCatalogRef must precede loadSublevels, because every
                // sublevel reference starts with catalogRef. loadSublevels must precede
                // writeSublevels and the object loop, which look up names and counts in its lists.
                // loadCatalogNotes must precede writeCatalogHeader.
                generateCatalogRef();
                loadCatalogNotes();
                writeCatalogHeader(serializer);
                loadSublevels();
                writeSublevels(serializer);

                serializer.startTag(null, "OBJECTS");

                // Prochain identifiant libre de la table des objets
                SQLiteDatabase objectDb = Session.databaseHelper.getWritableDatabase();
                // Next free object id as MAX(_id)+1; each object then takes "-" plus a seven-digit
                // id, e.g. a maximum of 41 gives the first object "-0000042". It stays -1 if the
                // query throws.
                int oid = -1;
                try
                {
                    Cursor cursor = objectDb.rawQuery("SELECT MAX(_id) as maxvalue from object_table", null);
                    cursor.moveToFirst();
                    int maxIndex = cursor.getColumnIndex("maxvalue");
                    if (maxIndex >= 0) oid = cursor.getInt(maxIndex) + 1;
                    cursor.close();
                }
                catch (Exception e) { e.printStackTrace(); }

                // Object rows run from 9 until column F is empty, the same stopping rule as the
                // counting loop, so the rows written match the rows checked against the limit.
                initialRow = 9;
                oName = String.valueOf(initialRow);
                loadObjectRow(oName);
                while(objectRow[0].length() > 0)
                {
                    writeObject(serializer, oid);

                    // oid advances even when writeObject skips a row with no object name, so
                    // object references can leave gaps.
                    oid++;
                    initialRow++;
                    oName = String.valueOf(initialRow);
                    loadObjectRow(oName);
                }
                serializer.endTag(null, "OBJECTS");

                serializer.endTag(null, "MBC");
                serializer.endDocument();
                serializer.flush();
                // The stream is closed before the parser reopens the same file below.
                xmlStream.close();

                // Discards changes and closes the workbook.
                workbook.close();
                file.close();

                // Only the last subfolder recorded by writeObject is removed.
                if(hasPictureArchive && tempDir.length() > 0)
                {
                    File dir = new File(tempDir);
                    FileUtils.deleteRecursively(dir);
                }

                PackageXmlParser xmlNode = new PackageXmlParser();
                // Given this task, the parser also writes the collection counts and notes. The
                // database rows are written from the XML, and the counts computed here are saved
                // over them afterwards.
                xmlNode.parse(new FileInputStream(xmlFile.getAbsolutePath()), this);

                // Each sublevel row of the new catalog is matched by name to the counts gathered
                // by writeObject. Its collection counters and pictureCountText are reset to 0,
                // because perso pictures are counted separately in persoPictureCountText.
                ArrayList<SublevelRecord> subLevels = SublevelRecord.findByCatalog(catalogRef);
                int nb;
                for(SublevelRecord sublevel : subLevels)
                {
                    for(nb=0; nb<sublevelNames.size(); nb++)
                    {
                        if(sublevel.sublevelName.equals(sublevelNames.get(nb)))
                        {
                            sublevel.objectCountText = sublevelObjectCounts.get(nb);
                            sublevel.persoPictureCountText = sublevelPictureCounts.get(nb);

                            sublevel.ownedObjectCount = 0;
                            sublevel.count1 = 0;
                            sublevel.count2 = 0;
                            sublevel.count3 = 0;
                            sublevel.count4 = 0;
                            sublevel.pictureCountText = "0";
                            sublevel.save();
                        }
                    }
                }

                int nbObjects = 0;
                int nbPictures = 0;

                // Totals over all sublevels: e.g. two sublevels with 3 and 4 objects and 1 and 2
                // pictures give nbObjects 7 and nbPictures 3.
                for(nb=0; nb<sublevelNames.size(); nb++)
                {
                    nbPictures += Integer.parseInt(sublevelPictureCounts.get(nb));
                    nbObjects += Integer.parseInt(sublevelObjectCounts.get(nb));
                }

                ArrayList<Catalog> dbCatalogs = Catalog.findByCatalogReference(catalogRef);

                // Only the first catalog record with the new reference is updated, and nothing is
                // saved if the parser created none.
                if(dbCatalogs.size() > 0)
                {
                    dbCatalogs.get(0).nbPicturePerso = String.valueOf(nbPictures);
                    dbCatalogs.get(0).nbObject = String.valueOf(nbObjects);
                    dbCatalogs.get(0).nbPicture = "0";

                    dbCatalogs.get(0).ownedObjectCount = 0;
                    dbCatalogs.get(0).count1 = 0;
                    dbCatalogs.get(0).count2 = 0;
                    dbCatalogs.get(0).count3 = 0;
                    dbCatalogs.get(0).count4 = 0;
                    dbCatalogs.get(0).iconFilename = iconFilename;

                    dbCatalogs.get(0).save();
                }

                ContentValues cVars = new ContentValues();
                cVars.put("catalog_nb_picture_perso", String.valueOf(nbPictures));
                // The perso picture total is written a second time straight to catalog_table for
                // the new reference.
                db.update("catalog_table", cVars, " catalog_reference='" + catalogRef + "'", null);

                db.beginTransaction();
                db.setTransactionSuccessful();
                db.endTransaction();

                // Supprime le fichier xml généré car l'importation est terminée
                if(xmlFile.exists()) //noinspection ResultOfMethodCallIgnored
                    xmlFile.delete();

                // A cancel during these final steps still returns false, although the database
                // rows are already written.
                return !cancelled;
            }

            // Reached only for modes other than create or update, after all checks have passed.
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the CATALOG element: the reference, name, icon and "P" perso flag, then the ten
     * parameter names, units, types and display flags, then the five catalog notes. Every value
     * goes into a CDATA section, so sheet text containing markup characters is kept as is. Finally
     * it creates the catalog's folder under folder_catalog if it is missing.
     */
    public final void writeCatalogHeader(XmlSerializer serializer) throws IOException
    {
        serializer.startTag(null, "CATALOG");

        serializer.startTag(null, "CATALOG_REF");
        serializer.cdsect(catalogRef);
        serializer.endTag(null, "CATALOG_REF");

        serializer.startTag(null, "CATALOG_NAME");
        serializer.cdsect(catalogName);
        serializer.endTag(null, "CATALOG_NAME");

        serializer.startTag(null, "CATALOG_ICON_FILENAME");
        serializer.cdsect(iconFilename);
        serializer.endTag(null, "CATALOG_ICON_FILENAME");

        serializer.startTag(null, "CATALOG_IS_CATALOG_PERSO");
        serializer.cdsect("P");
        serializer.endTag(null, "CATALOG_IS_CATALOG_PERSO");

        serializer.startTag(null, "CATALOG_PARAM_01_NAME");
        serializer.cdsect(paramNames[0]);
        serializer.endTag(null, "CATALOG_PARAM_01_NAME");
        serializer.startTag(null, "CATALOG_PARAM_02_NAME");
        serializer.cdsect(paramNames[1]);
        serializer.endTag(null, "CATALOG_PARAM_02_NAME");
        serializer.startTag(null, "CATALOG_PARAM_03_NAME");
        serializer.cdsect(paramNames[2]);
        serializer.endTag(null, "CATALOG_PARAM_03_NAME");
        serializer.startTag(null, "CATALOG_PARAM_04_NAME");
        serializer.cdsect(paramNames[3]);
        serializer.endTag(null, "CATALOG_PARAM_04_NAME");
        serializer.startTag(null, "CATALOG_PARAM_05_NAME");
        serializer.cdsect(paramNames[4]);
        serializer.endTag(null, "CATALOG_PARAM_05_NAME");
        serializer.startTag(null, "CATALOG_PARAM_06_NAME");
        serializer.cdsect(paramNames[5]);
        serializer.endTag(null, "CATALOG_PARAM_06_NAME");
        serializer.startTag(null, "CATALOG_PARAM_07_NAME");
        serializer.cdsect(paramNames[6]);
        serializer.endTag(null, "CATALOG_PARAM_07_NAME");
        serializer.startTag(null, "CATALOG_PARAM_08_NAME");
        serializer.cdsect(paramNames[7]);
        serializer.endTag(null, "CATALOG_PARAM_08_NAME");
        serializer.startTag(null, "CATALOG_PARAM_09_NAME");
        serializer.cdsect(paramNames[8]);
        serializer.endTag(null, "CATALOG_PARAM_09_NAME");
        serializer.startTag(null, "CATALOG_PARAM_10_NAME");
        serializer.cdsect(paramNames[9]);
        serializer.endTag(null, "CATALOG_PARAM_10_NAME");


        serializer.startTag(null, "CATALOG_PARAM_01_UNIT");
        serializer.cdsect(paramUnits[0]);
        serializer.endTag(null, "CATALOG_PARAM_01_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_02_UNIT");
        serializer.cdsect(paramUnits[1]);
        serializer.endTag(null, "CATALOG_PARAM_02_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_03_UNIT");
        serializer.cdsect(paramUnits[2]);
        serializer.endTag(null, "CATALOG_PARAM_03_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_04_UNIT");
        serializer.cdsect(paramUnits[3]);
        serializer.endTag(null, "CATALOG_PARAM_04_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_05_UNIT");
        serializer.cdsect(paramUnits[4]);
        serializer.endTag(null, "CATALOG_PARAM_05_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_06_UNIT");
        serializer.cdsect(paramUnits[5]);
        serializer.endTag(null, "CATALOG_PARAM_06_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_07_UNIT");
        serializer.cdsect(paramUnits[6]);
        serializer.endTag(null, "CATALOG_PARAM_07_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_08_UNIT");
        serializer.cdsect(paramUnits[7]);
        serializer.endTag(null, "CATALOG_PARAM_08_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_09_UNIT");
        serializer.cdsect(paramUnits[8]);
        serializer.endTag(null, "CATALOG_PARAM_09_UNIT");
        serializer.startTag(null, "CATALOG_PARAM_10_UNIT");
        serializer.cdsect(paramUnits[9]);
        serializer.endTag(null, "CATALOG_PARAM_10_UNIT");

        serializer.startTag(null, "CATALOG_PARAM_01_TYPE");
        serializer.cdsect(paramTypes[0]);
        serializer.endTag(null, "CATALOG_PARAM_01_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_02_TYPE");
        serializer.cdsect(paramTypes[1]);
        serializer.endTag(null, "CATALOG_PARAM_02_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_03_TYPE");
        serializer.cdsect(paramTypes[2]);
        serializer.endTag(null, "CATALOG_PARAM_03_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_04_TYPE");
        serializer.cdsect(paramTypes[3]);
        serializer.endTag(null, "CATALOG_PARAM_04_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_05_TYPE");
        serializer.cdsect(paramTypes[4]);
        serializer.endTag(null, "CATALOG_PARAM_05_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_06_TYPE");
        serializer.cdsect(paramTypes[5]);
        serializer.endTag(null, "CATALOG_PARAM_06_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_07_TYPE");
        serializer.cdsect(paramTypes[6]);
        serializer.endTag(null, "CATALOG_PARAM_07_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_08_TYPE");
        serializer.cdsect(paramTypes[7]);
        serializer.endTag(null, "CATALOG_PARAM_08_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_09_TYPE");
        serializer.cdsect(paramTypes[8]);
        serializer.endTag(null, "CATALOG_PARAM_09_TYPE");
        serializer.startTag(null, "CATALOG_PARAM_10_TYPE");
        serializer.cdsect(paramTypes[9]);
        serializer.endTag(null, "CATALOG_PARAM_10_TYPE");

        serializer.startTag(null, "CATALOG_PARAM_01_SHOW");
        serializer.cdsect(paramShows[0]);
        serializer.endTag(null, "CATALOG_PARAM_01_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_02_SHOW");
        serializer.cdsect(paramShows[1]);
        serializer.endTag(null, "CATALOG_PARAM_02_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_03_SHOW");
        serializer.cdsect(paramShows[2]);
        serializer.endTag(null, "CATALOG_PARAM_03_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_04_SHOW");
        serializer.cdsect(paramShows[3]);
        serializer.endTag(null, "CATALOG_PARAM_04_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_05_SHOW");
        serializer.cdsect(paramShows[4]);
        serializer.endTag(null, "CATALOG_PARAM_05_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_06_SHOW");
        serializer.cdsect(paramShows[5]);
        serializer.endTag(null, "CATALOG_PARAM_06_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_07_SHOW");
        serializer.cdsect(paramShows[6]);
        serializer.endTag(null, "CATALOG_PARAM_07_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_08_SHOW");
        serializer.cdsect(paramShows[7]);
        serializer.endTag(null, "CATALOG_PARAM_08_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_09_SHOW");
        serializer.cdsect(paramShows[8]);
        serializer.endTag(null, "CATALOG_PARAM_09_SHOW");
        serializer.startTag(null, "CATALOG_PARAM_10_SHOW");
        serializer.cdsect(paramShows[9]);
        serializer.endTag(null, "CATALOG_PARAM_10_SHOW");

        serializer.startTag(null, "CATALOG_NOTE");
        serializer.cdsect(catalogNotes[0]);
        serializer.endTag(null, "CATALOG_NOTE");

        serializer.startTag(null, "CATALOG_NOTE_COLLECTION");
        serializer.cdsect(catalogNotes[1]);
        serializer.endTag(null, "CATALOG_NOTE_COLLECTION");

        serializer.startTag(null, "CATALOG_NOTE_TO_BUY");
        serializer.cdsect(catalogNotes[2]);
        serializer.endTag(null, "CATALOG_NOTE_TO_BUY");

        serializer.startTag(null, "CATALOG_NOTE_TO_SOLD");
        serializer.cdsect(catalogNotes[3]);
        serializer.endTag(null, "CATALOG_NOTE_TO_SOLD");

        serializer.startTag(null, "CATALOG_NOTE_TO_EXCHANGE");
        serializer.cdsect(catalogNotes[4]);
        serializer.endTag(null, "CATALOG_NOTE_TO_EXCHANGE");

        serializer.endTag(null, "CATALOG");

        File catalogFolder = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/" + catalogRef);
        if(!catalogFolder.exists())
            //noinspection ResultOfMethodCallIgnored
            catalogFolder.mkdirs();
    }

    /**
     * Writes one OBJECT element for the row now held in objectRow, copies its pictures into the
     * perso folder, and raises the matching sublevel's object and picture counts. It relies on
     * loadSublevels having filled the parallel lists.
     */
    public final void writeObject(XmlSerializer serializer, int oid) throws IOException
    {
        // A row with no object name (column G) produces no element and leaves the counts
        // unchanged.
        if(objectRow[1].length() == 0)
            return;

        serializer.startTag(null, "OBJECT");

        // Same format as catalog and sublevel ids, e.g. oid 42 gives "-0000042".
        String oRef = "-"+ String.format(Locale.US, "%07d",oid);
        serializer.startTag(null, "OBJ_REF");
        serializer.cdsect(oRef);
        serializer.endTag(null, "OBJ_REF");

        serializer.startTag(null, "OBJ_IS_OBJECT_PERSO");
        serializer.cdsect("P");
        serializer.endTag(null, "OBJ_IS_OBJECT_PERSO");

        String oSublevelRef = "";
        int nb;
        int subLevelIndex = 0;
        // Every F name was collected by loadSublevels and names are unique, so exactly one entry
        // matches. Its object count rises by one and subLevelIndex points at it.
        for(nb=0; nb<sublevelNames.size(); nb++)
        {
            if(sublevelNames.get(nb).equals(objectRow[0]))
            {
                oSublevelRef = sublevelRefs.get(nb);
                int objectCount = Integer.parseInt(sublevelObjectCounts.get(nb));

                objectCount++;
                sublevelObjectCounts.set(nb, String.valueOf(objectCount));
                subLevelIndex = nb;
            }
        }
        serializer.startTag(null, "OBJ_SUBLEVEL_REF");
        serializer.cdsect(oSublevelRef);
        serializer.endTag(null, "OBJ_SUBLEVEL_REF");

        serializer.startTag(null, "OBJ_SUBLEVEL_NAME");
        serializer.cdsect(objectRow[0]);
        serializer.endTag(null, "OBJ_SUBLEVEL_NAME");

        serializer.startTag(null, "OBJ_CATALOG_REF");
        serializer.cdsect(catalogRef);
        serializer.endTag(null, "OBJ_CATALOG_REF");

        serializer.startTag(null, "OBJ_CATALOG_NAME");
        serializer.cdsect(catalogName);
        serializer.endTag(null, "OBJ_CATALOG_NAME");

        serializer.startTag(null, "OBJ_NAME");
        serializer.cdsect(objectRow[1]);
        serializer.endTag(null, "OBJ_NAME");

        String f1 = "";
        String f2 = "";
        String f3 = "";
        String f4 = "";
        String f5 = "";

        if(hasPictureArchive)
        {
            // Chemin du fichier photo, ex: cristal/photo.jpg
            String f;
            int sepIndex;
            // index 1 to 5 reads objectRow[34] to [38], the paths from columns A to E.
            for(int index=1; index<6; index++)
            {
                if(objectRow[index+33].length() > 0)
                {
                    // The path is relative to the folder where the archive was unzipped, e.g.
                    // "cristal/photo.jpg" becomes "<zip folder>/cristal/photo.jpg".
                    f = zipFile.getParent()+"/"+objectRow[index + 33];

                    File zipFileChild = new File(f);
                    // The path looks like "folder/file.jpg", or "file.jpg" for a file at the root of
                    // the archive, which has no extract folder of its own.
                    sepIndex = objectRow[index + 33].indexOf("/");
                    // A picture is copied only if it is an existing regular file whose canonical
                    // path stays inside the archive's folder; paths with ".." leading elsewhere
                    // are skipped.
                    if(zipFileChild.exists() && zipFileChild.isFile() && isInsideFolder(zipFile.getParentFile(), zipFileChild))
                    {
                        // Répertoire d'extraction temporaire de l'image contenue dans l'archive zip;
                        // ce répertoire est supprimé à la fin du traitement d'importation Excel
                        if(sepIndex >= 0)
                        {
                            String extractDir = zipFile.getParent() + "/" + objectRow[index+33].substring(0, sepIndex);
                            // The subfolder must also lie inside the archive's folder, since
                            // tempDir is later deleted recursively; otherwise this picture is
                            // skipped.
                            if(!isInsideFolder(zipFile.getParentFile(), new File(extractDir)))
                                continue;
                            tempDir = extractDir;
                        }

                        // Pictures land in folder_catalog_perso/catalogRef/sublevelRef and are
                        // renamed whatever their original extension: for oRef "-0000042", the
                        // second picture becomes prefix + "-0000042_2.jpg".
                        String dirPath = Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_perso) + "/" + catalogRef + "/" + oSublevelRef;
                        String fName = Session.appContext.getString(R.string.prefix_catalog_perso) + oRef + "_" + index + ".jpg";

                        FileUtils.copyFileToDirectory(zipFileChild, dirPath, fName);

                        if(index == 1) f1 = fName;
                        if(index == 2) f2 = fName;
                        if(index == 3) f3 = fName;
                        if(index == 4) f4 = fName;
                        if(index == 5) f5 = fName;
                    }
                }
            }
        }

        // The first picture tag is always written, empty when there is no picture; tags 2 to 5 are
        // written only when the copied file is found.
        serializer.startTag(null, "OBJ_PICTURE_FILENAME");
        serializer.cdsect(f1);
        serializer.endTag(null, "OBJ_PICTURE_FILENAME");

        // Starts from the sublevel's current picture count and adds one for each picture found in
        // the default or perso folder; the result is stored back after picture 5.
        int picNb = Integer.parseInt(sublevelPictureCounts.get(subLevelIndex));
        if(f1.length() > 0 && pictureExists(catalogRef, oSublevelRef, f1))
            picNb++;


        if(f2.length() > 0 && pictureExists(catalogRef, oSublevelRef, f2))
        {
            serializer.startTag(null, "OBJ_PICTURE_FILENAME_2");
            serializer.cdsect(f2);
            serializer.endTag(null, "OBJ_PICTURE_FILENAME_2");
            picNb++;
        }

        if(f3.length() > 0 && pictureExists(catalogRef, oSublevelRef, f3))
        {
            serializer.startTag(null, "OBJ_PICTURE_FILENAME_3");
            serializer.cdsect(f3);
            serializer.endTag(null, "OBJ_PICTURE_FILENAME_3");
            picNb++;
        }

        if(f4.length() > 0 && pictureExists(catalogRef, oSublevelRef, f4))
        {
            serializer.startTag(null, "OBJ_PICTURE_FILENAME_4");
            serializer.cdsect(f4);
            serializer.endTag(null, "OBJ_PICTURE_FILENAME_4");
            picNb++;
        }

        if(f5.length() > 0 && pictureExists(catalogRef, oSublevelRef, f5))
        {
            serializer.startTag(null, "OBJ_PICTURE_FILENAME_5");
            serializer.cdsect(f5);
            serializer.endTag(null, "OBJ_PICTURE_FILENAME_5");
            picNb++;
        }

        sublevelPictureCounts.set(subLevelIndex, String.valueOf(picNb));

        //<DESCRIPTION>
        serializer.startTag(null, "OBJ_DESC");
        serializer.cdsect(objectRow[2]);
        serializer.endTag(null, "OBJ_DESC");

        //<PARAMETERS>
        serializer.startTag(null, "OBJ_PARAM_01");
        serializer.cdsect(objectRow[3]);
        serializer.endTag(null, "OBJ_PARAM_01");

        serializer.startTag(null, "OBJ_PARAM_02");
        serializer.cdsect(objectRow[4]);
        serializer.endTag(null, "OBJ_PARAM_02");

        serializer.startTag(null, "OBJ_PARAM_03");
        serializer.cdsect(objectRow[5]);
        serializer.endTag(null, "OBJ_PARAM_03");

        serializer.startTag(null, "OBJ_PARAM_04");
        serializer.cdsect(objectRow[6]);
        serializer.endTag(null, "OBJ_PARAM_04");

        serializer.startTag(null, "OBJ_PARAM_05");
        serializer.cdsect(objectRow[7]);
        serializer.endTag(null, "OBJ_PARAM_05");

        serializer.startTag(null, "OBJ_PARAM_06");
        serializer.cdsect(objectRow[8]);
        serializer.endTag(null, "OBJ_PARAM_06");

        serializer.startTag(null, "OBJ_PARAM_07");
        serializer.cdsect(objectRow[9]);
        serializer.endTag(null, "OBJ_PARAM_07");

        serializer.startTag(null, "OBJ_PARAM_08");
        serializer.cdsect(objectRow[10]);
        serializer.endTag(null, "OBJ_PARAM_08");

        serializer.startTag(null, "OBJ_PARAM_09");
        serializer.cdsect(objectRow[11]);
        serializer.endTag(null, "OBJ_PARAM_09");

        serializer.startTag(null, "OBJ_PARAM_10");
        serializer.cdsect(objectRow[12]);
        serializer.endTag(null, "OBJ_PARAM_10");

        //<COLLCETION>
        serializer.startTag(null, "COLLECTION_T1");
        serializer.cdsect(objectRow[15]);
        serializer.endTag(null, "COLLECTION_T1");

        serializer.startTag(null, "COLLECTION_T2");
        serializer.cdsect(objectRow[16]);
        serializer.endTag(null, "COLLECTION_T2");

        serializer.startTag(null, "COLLECTION_T3");
        serializer.cdsect(objectRow[17]);
        serializer.endTag(null, "COLLECTION_T3");

        serializer.startTag(null, "COLLECTION_T4");
        serializer.cdsect("0");
        serializer.endTag(null, "COLLECTION_T4");

        //<TO_BUY>
        serializer.startTag(null, "TO_BUY_T1");
        serializer.cdsect(objectRow[20]);
        serializer.endTag(null, "TO_BUY_T1");

        serializer.startTag(null, "TO_BUY_T2");
        serializer.cdsect(objectRow[21]);
        serializer.endTag(null, "TO_BUY_T2");

        serializer.startTag(null, "TO_BUY_T3");
        serializer.cdsect(objectRow[22]);
        serializer.endTag(null, "TO_BUY_T3");

        serializer.startTag(null, "TO_BUY_T4");
        serializer.cdsect("0");
        serializer.endTag(null, "TO_BUY_T4");

        //<TO_SOLD>
        serializer.startTag(null, "TO_SOLD_T1");
        serializer.cdsect(objectRow[25]);
        serializer.endTag(null, "TO_SOLD_T1");

        serializer.startTag(null, "TO_SOLD_T2");
        serializer.cdsect(objectRow[26]);
        serializer.endTag(null, "TO_SOLD_T2");

        serializer.startTag(null, "TO_SOLD_T3");
        serializer.cdsect(objectRow[27]);
        serializer.endTag(null, "TO_SOLD_T3");

        serializer.startTag(null, "TO_SOLD_T4");
        serializer.cdsect("0");
        serializer.endTag(null, "TO_SOLD_T4");

        //<TO_EXCHANGE>
        serializer.startTag(null, "TO_EXCHANGE_T1");
        serializer.cdsect(objectRow[30]);
        serializer.endTag(null, "TO_EXCHANGE_T1");

        serializer.startTag(null, "TO_EXCHANGE_T2");
        serializer.cdsect(objectRow[31]);
        serializer.endTag(null, "TO_EXCHANGE_T2");

        serializer.startTag(null, "TO_EXCHANGE_T3");
        serializer.cdsect(objectRow[32]);
        serializer.endTag(null, "TO_EXCHANGE_T3");

        serializer.startTag(null, "TO_EXCHANGE_T4");
        serializer.cdsect("0");
        serializer.endTag(null, "TO_EXCHANGE_T4");

        //<NOTES>
        //Catalogue
        serializer.startTag(null, "OBJECT_NOTE_CATALOG");
        serializer.cdsect(objectRow[13]);
        serializer.endTag(null, "OBJECT_NOTE_CATALOG");
        //Collection
        serializer.startTag(null, "OBJECT_NOTE_COLLECTION");
        serializer.cdsect(objectRow[19]);
        serializer.endTag(null, "OBJECT_NOTE_COLLECTION");
        //To buy
        serializer.startTag(null, "OBJECT_NOTE_TO_BUY");
        serializer.cdsect(objectRow[24]);
        serializer.endTag(null, "OBJECT_NOTE_TO_BUY");
        //To sold
        serializer.startTag(null, "OBJECT_NOTE_TO_SOLD");
        serializer.cdsect(objectRow[29]);
        serializer.endTag(null, "OBJECT_NOTE_TO_SOLD");
        //Exchange
        serializer.startTag(null, "OBJECT_NOTE_TO_EXCHANGE");
        serializer.cdsect(objectRow[33]);
        serializer.endTag(null, "OBJECT_NOTE_TO_EXCHANGE");

        //<PRICE>
        //Collection
        serializer.startTag(null, "COLLECTION_PRICE");
        serializer.cdsect(objectRow[18]);
        serializer.endTag(null, "COLLECTION_PRICE");
        //To buy
        serializer.startTag(null, "TO_BUY_PRICE");
        serializer.cdsect(objectRow[23]);
        serializer.endTag(null, "TO_BUY_PRICE");
        //To sold
        serializer.startTag(null, "TO_SOLD_PRICE");
        serializer.cdsect(objectRow[28]);
        serializer.endTag(null, "TO_SOLD_PRICE");

        //<FAVORITE>
        serializer.startTag(null, "OBJECT_FAVORITE");
        // Holds "Y" for a sheet value of "OUI" or "YES", converted in loadObjectRow.
        serializer.cdsect(objectRow[14]);
        serializer.endTag(null, "OBJECT_FAVORITE");

        serializer.endTag(null, "OBJECT");
    }

    /**
     * Writes one SUBLEVEL element per entry of sublevelNames, in list order. Object and picture
     * counts are written as "0", because the real counts are known only after the objects are
     * written; importWorkbook saves them after the parse.
     */
    public final void writeSublevels(XmlSerializer serializer) throws IOException
    {
        int nb;

        serializer.startTag(null, "SUBLEVELS");
        for(nb=0; nb<sublevelNames.size(); nb++)
        {
            serializer.startTag(null, "SUBLEVEL");

            serializer.startTag(null, "SUBLEVEL_REF");
            serializer.cdsect(sublevelRefs.get(nb));
            serializer.endTag(null, "SUBLEVEL_REF");

            serializer.startTag(null, "SUBLEVEL_IS_SUBLEVEL_PERSO");
            serializer.cdsect("P");
            serializer.endTag(null, "SUBLEVEL_IS_SUBLEVEL_PERSO");

            serializer.startTag(null, "SUBLEVEL_CATALOG_REF");
            serializer.cdsect(catalogRef);
            serializer.endTag(null, "SUBLEVEL_CATALOG_REF");

            serializer.startTag(null, "SUBLEVEL_CATALOG_NAME");
            serializer.cdsect(catalogName);
            serializer.endTag(null, "SUBLEVEL_CATALOG_NAME");

            serializer.startTag(null, "SUBLEVEL_NAME");
            serializer.cdsect(sublevelNames.get(nb));
            serializer.endTag(null, "SUBLEVEL_NAME");

            serializer.startTag(null, "SUBLEVEL_ICON_FILENAME");
            serializer.cdsect(iconFilename);
            serializer.endTag(null, "SUBLEVEL_ICON_FILENAME");

            serializer.startTag(null, "SUBLEVEL_NB_OBJECT");
            serializer.cdsect("0");
            serializer.endTag(null, "SUBLEVEL_NB_OBJECT");

            serializer.startTag(null, "SUBLEVEL_NB_PICTURE");
            serializer.cdsect("0");
            serializer.endTag(null, "SUBLEVEL_NB_PICTURE");

            ////////////////////////////////////////////////
            // Notes des sous-niveaux
            ////////////////////////////////////////////////
            int index = 9;
            String indexText = String.valueOf(index);
            loadSublevelNotes(indexText);
            while(sublevelNotes[0].length() > 0)
            {
                if(sublevelNotes[0].equals(sublevelNames.get(nb)))
                {
                    serializer.startTag(null, "SUBLEVEL_NOTE");
                    serializer.cdsect(sublevelNotes[1]);
                    serializer.endTag(null, "SUBLEVEL_NOTE");

                    serializer.startTag(null, "SUBLEVEL_NOTE_COLLECTION");
                    serializer.cdsect(sublevelNotes[2]);
                    serializer.endTag(null, "SUBLEVEL_NOTE_COLLECTION");

                    serializer.startTag(null, "SUBLEVEL_NOTE_TO_BUY");
                    serializer.cdsect(sublevelNotes[3]);
                    serializer.endTag(null, "SUBLEVEL_NOTE_TO_BUY");

                    serializer.startTag(null, "SUBLEVEL_NOTE_TO_SOLD");
                    serializer.cdsect(sublevelNotes[4]);
                    serializer.endTag(null, "SUBLEVEL_NOTE_TO_SOLD");

                    serializer.startTag(null, "SUBLEVEL_NOTE_TO_EXCHANGE");
                    serializer.cdsect(sublevelNotes[5]);
                    serializer.endTag(null, "SUBLEVEL_NOTE_TO_EXCHANGE");
                }

                index++;
                indexText = String.valueOf(index);
                loadSublevelNotes(indexText);
            }
            serializer.endTag(null, "SUBLEVEL");
        }

        serializer.endTag(null, "SUBLEVELS");
    }

    /**
     * Vérifie que les types des 10 paramètres correspondent à ceux de l'application.
     * @return false si au moins un type diffère
     */
    public final boolean checkParamHeaders()
    {
        boolean allParamDefined = true;

        // Each type cell is normalized before comparison: "PRIX" becomes "PRICE", "NOMBRE" becomes
        // "NUMBER", and "TEXTE" or "TEXT" becomes "". "TEXTE" is replaced before "TEXT", so no
        // stray "E" is left. All ten types are compared, and one mismatch is enough to fail, with
        // the error added once.
        if(!Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
        {
            if(!Session.paramTypes[0].equals(readCell("I6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[1].equals(readCell("J6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[2].equals(readCell("K6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[3].equals(readCell("L6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[4].equals(readCell("M6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[5].equals(readCell("N6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[6].equals(readCell("O6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[7].equals(readCell("P6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[8].equals(readCell("Q6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
            if(!Session.paramTypes[9].equals(readCell("R6").replace("PRIX", "PRICE").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", ""))) allParamDefined = false;
        }

        if(!allParamDefined)
            Session.errorMessage += Session.appContext.getString(R.string.error_import_excel_04);

        return allParamDefined;
    }

    /**
     * Télécharge un fichier depuis le serveur de catalogues
     * @param serverPath URL du répertoire distant
     * @param fileName nom du fichier, ex: "cinema.xls"
     * @param destPath répertoire de destination du fichier téléchargé
     */
    public final void downloadFile(String serverPath, String fileName, String destPath)
    {
        try
        {
            URL u = new URL(serverPath + fileName);

            // The cast requires an HTTPS URL; a ClassCastException is not an IOException, so it
            // reaches the catch in doInBackground.
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();

            File dir = new File(destPath);
            File f = new File(dir, fileName);
            // Si déjà téléchargé
            if (f.exists()) return;

            InputStream inputStream = c.getInputStream();
            // getContentLength returns -1 when the length is unknown, so only an explicit zero
            // length skips the download.
            if(c.getContentLength() == 0) return; // Contenu vide

            FileOutputStream outputStream = new FileOutputStream(f);

            int bufferLength;
            byte[] packet = new byte[1024];

            // A cancel or a failed read deletes the partial file, which a later run would
            // otherwise skip as already downloaded.
            boolean complete = false;
            try
            {
                // read returns -1 at the end of the stream, so the loop stops there; data moves in
                // chunks of up to 1024 bytes.
                while ((bufferLength = inputStream.read(packet)) > 0)
                {
                    outputStream.write(packet, 0, bufferLength);
                    // Cancellation is checked after each chunk; the return still runs the finally
                    // block, which deletes the partial file.
                    if (cancelled)
                        return;
                }
                complete = true;
            }
            finally
            {
                outputStream.close();
                if (!complete)
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
            }
        }
        catch (IOException e) { e.printStackTrace(); }
    }

    /////////////////////////////////////////////////////////////////
    ////////////////////////// EXCEL ////////////////////////////////
    /////////////////////////////////////////////////////////////////

    public final void loadParamNames()
    {
        if(Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
        {
            paramNames[0] = readCell("I5");
            paramNames[1] = readCell("J5");
            paramNames[2] = readCell("K5");
            paramNames[3] = readCell("L5");

            paramNames[7] = readCell("M5");
            paramNames[8] = readCell("N5");
            paramNames[9] = readCell("O5");

            paramNames[4] = readCell("P5");
            paramNames[5] = readCell("Q5");
            paramNames[6] = readCell("R5");
        }
        else
        {
            // The only call to Session.loadCatalogParams; loadParamNames runs first of the four
            // loaders, so the other else branches copy Session values after this call.
            Session.loadCatalogParams(null);
            paramNames[0] = Session.paramNames[0];
            paramNames[1] = Session.paramNames[1];
            paramNames[2] = Session.paramNames[2];
            paramNames[3] = Session.paramNames[3];
            paramNames[4] = Session.paramNames[4];
            paramNames[5] = Session.paramNames[5];
            paramNames[6] = Session.paramNames[6];
            paramNames[7] = Session.paramNames[7];
            paramNames[8] = Session.paramNames[8];
            paramNames[9] = Session.paramNames[9];
        }
    }

    public final void loadParamUnits()
    {
        if(Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
        {
            paramUnits[0] = readCell("I7");
            paramUnits[1] = readCell("J7");
            paramUnits[2] = readCell("K7");
            paramUnits[3] = readCell("L7");

            paramUnits[7] = readCell("M7");
            paramUnits[8] = readCell("N7");
            paramUnits[9] = readCell("O7");

            paramUnits[4] = readCell("P7");
            paramUnits[5] = readCell("Q7");
            paramUnits[6] = readCell("R7");
        }
        else
        {
            paramUnits[0] = Session.paramUnits[0];
            paramUnits[1] = Session.paramUnits[1];
            paramUnits[2] = Session.paramUnits[2];
            paramUnits[3] = Session.paramUnits[3];
            paramUnits[4] = Session.paramUnits[4];
            paramUnits[5] = Session.paramUnits[5];
            paramUnits[6] = Session.paramUnits[6];
            paramUnits[7] = Session.paramUnits[7];
            paramUnits[8] = Session.paramUnits[8];
            paramUnits[9] = Session.paramUnits[9];
        }
    }

    public final void loadParamTypes()
    {
        if(Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
        {
            // Price labels and text labels become "", and "NOMBRE" becomes "NUMBER", e.g. "TEXTE"
            // gives "" and "NOMBRE" gives "NUMBER". Unlike checkParamHeaders, a price label is
            // emptied here.
            paramTypes[0] = readCell("I6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");
            paramTypes[1] = readCell("J6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");
            paramTypes[2] = readCell("K6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");
            paramTypes[3] = readCell("L6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");

            paramTypes[7] = readCell("M6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");
            paramTypes[8] = readCell("N6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");
            paramTypes[9] = readCell("O6").replace("PRIX", "").replace("PRICE", "").replace("NOMBRE", "NUMBER").replace("TEXTE", "").replace("TEXT", "");

            // Columns P to R (parameters 5 to 7) are always typed PRICE in editable mode, whatever
            // their row 6 holds.
            paramTypes[4] = "PRICE";
            paramTypes[5] = "PRICE";
            paramTypes[6] = "PRICE";
        }
        else
        {
            paramTypes[0] = Session.paramTypes[0];
            paramTypes[1] = Session.paramTypes[1];
            paramTypes[2] = Session.paramTypes[2];
            paramTypes[3] = Session.paramTypes[3];

            paramTypes[4] = Session.paramTypes[4];
            paramTypes[5] = Session.paramTypes[5];
            paramTypes[6] = Session.paramTypes[6];
            paramTypes[7] = Session.paramTypes[7];
            paramTypes[8] = Session.paramTypes[8];
            paramTypes[9] = Session.paramTypes[9];
        }
    }

    public final void loadParamShows()
    {
        if(Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
        {
            // Only "OUI" is translated to "YES"; any other value is kept as written.
            paramShows[0] = readCell("I8").replace("OUI", "YES");
            paramShows[1] = readCell("J8").replace("OUI", "YES");
            paramShows[2] = readCell("K8").replace("OUI", "YES");
            paramShows[3] = readCell("L8").replace("OUI", "YES");

            paramShows[7] = readCell("M8").replace("OUI", "YES");
            paramShows[8] = readCell("N8").replace("OUI", "YES");
            paramShows[9] = readCell("O8").replace("OUI", "YES");

            paramShows[4] = readCell("P8").replace("OUI", "YES");
            paramShows[5] = readCell("Q8").replace("OUI", "YES");
            paramShows[6] = readCell("R8").replace("OUI", "YES");
        }
        else
        {
            paramShows[0] = Session.paramDisplays[0];
            paramShows[1] = Session.paramDisplays[1];
            paramShows[2] = Session.paramDisplays[2];
            paramShows[3] = Session.paramDisplays[3];
            paramShows[4] = Session.paramDisplays[4];
            paramShows[5] = Session.paramDisplays[5];
            paramShows[6] = Session.paramDisplays[6];
            paramShows[7] = Session.paramDisplays[7];
            paramShows[8] = Session.paramDisplays[8];
            paramShows[9] = Session.paramDisplays[9];
        }
    }

    public final void loadCatalogHeaders()
    {
        catalogName             = readCell("F2");
        iconFilename            = readCell("F3");

        boolean validIcon = false;
        // The icon name must match a file name exactly. With no match the first icon is used,
        // which needs Session.iconFiles to hold at least one file.
        for(File file : Session.iconFiles)
        {
            if(file.getName().equals(iconFilename))
            {
                validIcon = true;
                break;
            }
        }
        if(!validIcon)
            iconFilename = Session.iconFiles[0].getName();
    }

    public final void loadCatalogNotes()
    {
        catalogNotes[0] = readCell("AO9");
        catalogNotes[1] = readCell("AP9");
        catalogNotes[2] = readCell("AQ9");
        catalogNotes[3] = readCell("AR9");
        catalogNotes[4] = readCell("AS9");
    }

    /**
     * Builds catalogRef from MAX(_id)+1 of catalog_table, e.g. a maximum of 41 gives "-0000042".
     */
    public final void generateCatalogRef()
    {
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();

        int id = -1;
        try
        {
            String maxIdColName = "maxvalue";
            Cursor cursor = db.rawQuery("SELECT MAX(_id) as " + maxIdColName + " from catalog_table", null);
            cursor.moveToFirst();
            int maxIndex = cursor.getColumnIndex(maxIdColName);
            if(maxIndex >= 0) id = cursor.getInt(maxIndex) + 1;
            id = cursor.getInt(maxIndex) + 1;
            cursor.close();
        }
        catch (Exception e) { e.printStackTrace(); }

        catalogRef = "-"+ String.format(Locale.US, "%07d",id);
    }

    /**
     * Rebuilds all four sublevel lists from scratch. Names come first from the object rows in
     * column F, then from the note rows in column AU, so a sublevel with notes but no objects is
     * still created. Each new name takes the next id after MAX(_id) of sublevel_table, e.g.
     * catalogRef "-0000042" and a maximum of 7 give "-0000042_-0000008".
     */
    public final void loadSublevels()
    {
        sublevelNames           = new ArrayList<>();
        sublevelRefs            = new ArrayList<>();
        sublevelObjectCounts    = new ArrayList<>();
        sublevelPictureCounts   = new ArrayList<>();

        int id = -1;
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        try
        {
            Cursor cursor = db.rawQuery("SELECT MAX(_id) as maxvalue from sublevel_table", null);
            cursor.moveToFirst();
            int maxIndex = cursor.getColumnIndex("maxvalue");
            if (maxIndex >= 0) id = cursor.getInt(maxIndex) + 1;
            cursor.close();
        }
        catch (Exception e) { e.printStackTrace(); }

        String oName            = readCell("F9");
        String oSublevelRef     = "";
        int initialRow          = 9;

        while(oName.length() > 0)
        {
            if(!sublevelNames.contains(oName))
            {
                sublevelNames.add(oName);

                oSublevelRef = "-"+ String.format(Locale.US, "%07d",id);
                oSublevelRef = catalogRef+"_"+oSublevelRef;

                sublevelRefs.add(oSublevelRef);
                sublevelObjectCounts.add("0");
                sublevelPictureCounts.add("0");

                id++;
            }
            initialRow++;
            oName = readCell("F"+String.valueOf(initialRow));
        }

        initialRow  = 9;
        oName       = readCell("AU"+String.valueOf(initialRow));
        while(oName.length() > 0)
        {
            if(!sublevelNames.contains(oName))
            {
                sublevelNames.add(oName);

                oSublevelRef = "-"+ String.format(Locale.US, "%07d",id);
                oSublevelRef = catalogRef+"_"+oSublevelRef;

                sublevelRefs.add(oSublevelRef);
                sublevelObjectCounts.add("0");
                sublevelPictureCounts.add("0");

                id++;
            }
            initialRow++;
            oName = readCell("AU"+String.valueOf(initialRow));
        }
    }

    public final void loadObjectRow(String index)
    {
        objectRow[0] = readCell("F" + index);
        objectRow[1] = readCell("G" + index);
        objectRow[2] = readCell("H" + index);
        objectRow[3] = readCell("I" + index);
        objectRow[4] = readCell("J" + index);
        objectRow[5] = readCell("K" + index);
        objectRow[6] = readCell("L" + index);

        // In editable mode M to O go to slots 10 to 12 (parameters 8 to 10) and P to R to slots 7
        // to 9 (parameters 5 to 7); otherwise the columns keep their order. Both ways
        // objectRow[3+i] holds parameter i.
        if(Session.appContext.getString(R.string.has_edit_param_names).equals("yes"))
        {
            objectRow[10] = readCell("M" + index);
            objectRow[11] = readCell("N" + index);
            objectRow[12] = readCell("O" + index);
            objectRow[7] = readCell("P" + index);
            objectRow[8] = readCell("Q" + index);
            objectRow[9] = readCell("R" + index);
        }
        else
        {
            objectRow[7] = readCell("M" + index);
            objectRow[8] = readCell("N" + index);
            objectRow[9] = readCell("O" + index);
            objectRow[10] = readCell("P" + index);
            objectRow[11] = readCell("Q" + index);
            objectRow[12] = readCell("R" + index);
        }

        objectRow[13] = readCell("S" + index);
        // "OUI" becomes "YES" and then "Y", and "YES" becomes "Y"; other values pass unchanged.
        objectRow[14] = readCell("T" + index).replace("OUI", "YES").replace("YES", "Y");

        objectRow[15] = readCell("U" + index);
        objectRow[16] = readCell("V" + index);
        objectRow[17] = readCell("W" + index);
        objectRow[18] = readCell("X" + index);
        objectRow[19] = readCell("Y" + index);

        objectRow[20] = readCell("Z" + index);
        objectRow[21] = readCell("AA" + index);
        objectRow[22] = readCell("AB" + index);
        objectRow[23] = readCell("AC" + index);
        objectRow[24] = readCell("AD" + index);

        objectRow[25] = readCell("AE" + index);
        objectRow[26] = readCell("AF" + index);
        objectRow[27] = readCell("AG" + index);
        objectRow[28] = readCell("AH" + index);
        objectRow[29] = readCell("AI" + index);

        objectRow[30] = readCell("AJ" + index);
        objectRow[31] = readCell("AK" + index);
        objectRow[32] = readCell("AL" + index);
        objectRow[33] = readCell("AM" + index);

        objectRow[34] = readCell("A" + index);
        objectRow[35] = readCell("B" + index);
        objectRow[36] = readCell("C" + index);
        objectRow[37] = readCell("D" + index);
        objectRow[38] = readCell("E" + index);
    }

    public final void loadSublevelNotes(String index)
    {
        // Row index as text, e.g. "9" reads AU9 to AZ9.
        sublevelNotes[0] = readCell("AU" + index);
        sublevelNotes[1] = readCell("AV" + index);
        sublevelNotes[2] = readCell("AW" + index);
        sublevelNotes[3] = readCell("AX" + index);
        sublevelNotes[4] = readCell("AY" + index);
        sublevelNotes[5] = readCell("AZ" + index);
    }

    ///////////

    /**
     * Read the Cell's content. Null-safe version of HSSFSheet.getRow().getCell().getContent()
     * @param cellRef ex: "AP9"
     * @return une chaîne de caractères tronquée par la méthode trim()
     */
    public final String readCell(String cellRef)
    {
        String result = "";
        // CellReference turns "AP9" into zero-based row 8 and column 41.
        CellReference cell = new CellReference(cellRef);

        // A missing row or cell gives "". Only string and numeric cells are read, so other types
        // such as formula or boolean cells also give "".
        HSSFRow row = sheet.getRow(cell.getRow());
        if (row != null)
        {
            HSSFCell hssfCell = row.getCell((int) cell.getCol());
            if (hssfCell !=null)
            {
                if(hssfCell.getCellType() == Cell.CELL_TYPE_STRING)
                {
                    result = hssfCell.getStringCellValue();
                }
                if(hssfCell.getCellType() == Cell.CELL_TYPE_NUMERIC)
                {
                    // Retire le suffixe ".0" des valeurs numériques entières
                    String origin_value = String.valueOf(hssfCell.getNumericCellValue());
                    result = origin_value;
                    // Drops a trailing ".0": 12.0 prints as "12.0" and becomes "12", while "12.5"
                    // and an exponent form such as "1.0E7" are kept.
                    if(origin_value.indexOf(".0") == origin_value.length() - 2)
                    {
                        result = origin_value.substring(0, origin_value.length() - 2);
                    }
                }
            }
        }

        // Trimming makes a cell of only spaces count as empty, which ends the row loops that stop
        // on an empty cell.
        return result.trim();
    }

    /**
     * Vérifie que le chemin désigné reste à l'intérieur du répertoire donné
     * @return true si le chemin est contenu dans le répertoire
     */
    private static boolean isInsideFolder(File base, File child) throws IOException
    {
        // Canonical paths resolve ".." and links. The trailing separator keeps "/data/zip2" from
        // counting as inside "/data/zip".
        String basePath = base.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Test si le fichier photo existe sur le répertoire du périphérique
     * @return true si le fichier existe
     */
    public static boolean pictureExists(String catalogRef, String subLevelRef, String fileName)
    {
        boolean fileExists;

        // Looks in folder_catalog_default first, then in folder_catalog_perso, where writeObject
        // copies imported pictures.
        File dir = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_default)+"/"+catalogRef+"/"+subLevelRef);
        File file = new File(dir+"/"+fileName);
        fileExists = file.exists();

        if(!fileExists)
        {
            dir = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_perso)+"/"+catalogRef+"/"+subLevelRef);
            file = new File(dir+"/"+fileName);
            fileExists = file.exists();
        }

        return fileExists;
    }
}
