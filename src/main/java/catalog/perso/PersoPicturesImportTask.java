/*
 * Restores personal pictures for one catalog from a zip archive: doInBackground unzips it into the
 * app's personal-catalog folder, then importWorkbook walks the "Catalogue" sheet of the extracted
 * .xls row by row. For each row, importRow finds existing objects and writes up to five picture
 * names onto them, moving picture files between sublevel folders when the object sits in another
 * sublevel, or inserts a new personal object when nothing matches. updateCounts then recomputes
 * the personal-picture totals per sublevel and for the catalog. The shared fields set the call
 * order: excelFile must be set before importWorkbook and movePicture run, and sheet before
 * readCell.
 */
package catalog.perso;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.calmenia.mbc.gui.CatalogImportCollectionAndPersoPicturesActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import app.catalog.Catalog;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;
import app.files.FileUtils;

import asynctask.BackgroundTask;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellReference;

/**
 * Runs the import off the UI thread and reports the outcome to the listener activity on
 * completion; the Boolean result is false only when an exception or OutOfMemoryError was caught.
 */
public final class PersoPicturesImportTask extends BackgroundTask<Void, Void, Boolean> {
    /**
     * Points to the extracted workbook; its parent directory is also the base folder that
     * movePicture resolves picture paths against.
     */
    public File excelFile;
    /**
     * Set by importWorkbook while the workbook stream is open; readCell reads from it and fails if
     * it is still null.
     */
    public HSSFSheet sheet;
    /**
     * Moves from 1 (created) to 2 when the background work starts and to 3 after completion or
     * cancellation.
     */
    public int state = 1;
    public final String archiveName;
    public final String catalogName;
    public final String catalogReference;
    /**
     * The casts in onPostExecute require this to be a
     * CatalogImportCollectionAndPersoPicturesActivity whenever it is non-null.
     */
    public ImportManager.Listener listener;

    /**
     * Only stores the names; no file or database work happens until doInBackground runs.
     */
    public PersoPicturesImportTask(String catalogReference, String catalogName, String archiveName) {
        this.archiveName = archiveName;
        this.catalogName = catalogName;
        this.catalogReference = catalogReference;
    }

    @Override
    public final Boolean doInBackground() {
        // Marks the task as running before any file work, so state is 2 even if an exception
        // follows.
        state = 2;
        boolean res = true;
        try {
            // getExternalFilesDir can return null when external storage is unavailable;
            // requireNonNull turns that into an exception, which the catch below maps to a false
            // result.
            File externalFilesDir = Session.appContext.getExternalFilesDir("");
            Objects.requireNonNull(externalFilesDir);
            String fullPathAlbums = externalFilesDir.getAbsolutePath() +
                    "/" + Session.appContext.getString(R.string.folder_catalog_perso);
            // The workbook name is derived from the catalog name, so the archive must contain an
            // .xls whose name matches the sanitized catalog name.
            String excelPath = fullPathAlbums + "/" + FileUtils.sanitizeFileName(catalogName) + ".xls";

            excelFile = new File(excelPath);
            // Deleting a leftover workbook first ensures that the existence check after unzipping
            // proves this archive supplied the file.
            if (excelFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                excelFile.delete();
            }
            //Extract zipped files
            FileUtils.unzip(archiveName, fullPathAlbums + "/");
            // A fresh File is built so the check below reflects the disk state after extraction.
            excelFile = new File(excelPath);
            if (excelFile.exists()) {
                res = importWorkbook();
            } else {
                // The toast is posted through the handler because this code runs on the background
                // thread; res stays true here, so onPostExecute still reports success.
                handler.post(() -> Toast.makeText(Session.appContext, R.string.import_perso_picture_excel_not_exists, Toast.LENGTH_LONG).show());
            }
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    @Override
    public final void onPostExecute() {
        // Runs after doInBackground; nothing is shown when the listener was cleared by onCancelled
        // or the result is null.
        state = 3;
        if (listener != null && result != null) {
            boolean res = result;
            if (res) {
                Toast.makeText(((CatalogImportCollectionAndPersoPicturesActivity) listener).getApplicationContext(), R.string.import_perso_pictures_done, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(((CatalogImportCollectionAndPersoPicturesActivity) listener).getApplicationContext(), R.string.import_perso_pictures_failed, Toast.LENGTH_LONG).show();
            }
            ((CatalogImportCollectionAndPersoPicturesActivity) listener).finish();
        }
    }

    @Override
    public final void onCancelled() {
        state = 3;
        // Dropping the listener stops a later onPostExecute from touching an activity that may be
        // gone.
        listener = null;
    }

    /**
     * Returns the text of one cell such as "BC9", or "" when the row, the cell or a supported type
     * is missing; only string and numeric cells are read.
     */
    public final String readCell(String cellCoord) {
        String cellValue = "";
        // CellReference converts the A1-style coordinate to zero-based indexes, so "BC9" reads row
        // index 8, column index 54.
        CellReference ref = new CellReference(cellCoord);
        HSSFRow row = sheet.getRow(ref.getRow());
        if (row != null) {
            HSSFCell cell = row.getCell(ref.getCol());
            if (cell != null) {
                if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                    cellValue = cell.getStringCellValue();
                }
                if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                    cellValue = String.valueOf(cell.getNumericCellValue());
                    // Drops a trailing ".0" so whole numbers read as integers: 12.0 becomes "12"
                    // while 12.5 stays "12.5".
                    if (cellValue.indexOf(".0") == cellValue.length() - 2) {
                        cellValue = cellValue.substring(0, cellValue.length() - 2);
                    }
                }
            }
        }
        return cellValue.trim();
    }

    /**
     * Returns the text after the last "/", for example "cat/sub/pic.jpg" gives "pic.jpg". A path whose only
     * slash is at index 0 is returned unchanged.
     */
    public static String lastSegment(String path) {
        String res = path;
        if (!path.isEmpty() && path.lastIndexOf("/") > 0) {
            res = path.substring(path.lastIndexOf("/") + 1);
        }
        return res;
    }

    /**
     * Processes one sheet row and returns false only when column BC (object reference) is empty,
     * which ends the row loop; every other row returns true, matched or not.
     */
    public final boolean importRow(String rowIndex) {
        boolean match = false;
        String cellCoord = "BC" + rowIndex;
        String objectReference = readCell(cellCoord);
        if (objectReference.trim().length() == 0) {
            return false;
        }
        cellCoord = "BA" + rowIndex;
        String catalogReference = readCell(cellCoord);
        cellCoord = "BB" + rowIndex;
        String sublevelReference = readCell(cellCoord);
        cellCoord = "F" + rowIndex;
        String sublevelName = readCell(cellCoord);
        cellCoord = "G" + rowIndex;
        String objectName = readCell(cellCoord);
        cellCoord = "H" + rowIndex;
        String objectDescription = readCell(cellCoord);
        cellCoord = "A" + rowIndex;
        // Only the last path segment is kept, so a cell holding "cat/sub/pic.jpg" stores
        // "pic.jpg".
        String objectPictureFileName01 = lastSegment(readCell(cellCoord));
        cellCoord = "B" + rowIndex;
        String objectPictureFileName02 = lastSegment(readCell(cellCoord));
        cellCoord = "C" + rowIndex;
        String objectPictureFileName03 = lastSegment(readCell(cellCoord));
        cellCoord = "D" + rowIndex;
        String objectPictureFileName04 = lastSegment(readCell(cellCoord));
        cellCoord = "E" + rowIndex;
        String objectPictureFileName05 = lastSegment(readCell(cellCoord));

        // First pass: objects sharing the row's object reference, limited to those in the row's
        // sublevel; every such object is updated, not just the first.
        ArrayList<ObjectRecord> objecRecords = ObjectRecord.getByObjectReference(objectReference);
        if (objecRecords.size() > 0) {
            for (int i = 0; i < objecRecords.size(); i++) {
                if (objecRecords.get(i).sublevelReference.equals(sublevelReference)) {
                    objecRecords.get(i).pictureFilename = objectPictureFileName01;
                    objecRecords.get(i).pictureFilename2 = objectPictureFileName02;
                    objecRecords.get(i).pictureFilename3 = objectPictureFileName03;
                    objecRecords.get(i).pictureFilename4 = objectPictureFileName04;
                    objecRecords.get(i).pictureFilename5 = objectPictureFileName05;
                    objecRecords.get(i).compactPictureFilenames();
                    match = true;
                }
            }
        }

        // Second pass runs whenever the first found nothing: objects of the row's sublevel with
        // exactly equal name and description.
        if (objecRecords.size() == 0 || !match) {
            ArrayList<ObjectRecord> objecRecordsBis = ObjectRecord.getBySublevelReference(sublevelReference);
            for (int j = 0; j < objecRecordsBis.size(); j++) {
                if (objecRecordsBis.get(j).name.equals(objectName) && objecRecordsBis.get(j).description.equals(objectDescription)) {
                    objecRecordsBis.get(j).pictureFilename = objectPictureFileName01;
                    objecRecordsBis.get(j).pictureFilename2 = objectPictureFileName02;
                    objecRecordsBis.get(j).pictureFilename3 = objectPictureFileName03;
                    objecRecordsBis.get(j).pictureFilename4 = objectPictureFileName04;
                    objecRecordsBis.get(j).pictureFilename5 = objectPictureFileName05;
                    objecRecordsBis.get(j).compactPictureFilenames();
                    match = true;
                }
            }
        }

        // Third pass widens the name and description match to the whole catalog given in column
        // BA; a hit found in another sublevel gets its picture files moved from the row's sublevel
        // folder into its own.
        if (!match) {
            ArrayList<ObjectRecord> objecRecordsTer = ObjectRecord.getByCatalog(catalogReference);
            for (int j = 0; j < objecRecordsTer.size(); j++) {
                if (objecRecordsTer.get(j).name.equals(objectName) && objecRecordsTer.get(j).description.equals(objectDescription)) {
                    objecRecordsTer.get(j).pictureFilename = objectPictureFileName01;
                    objecRecordsTer.get(j).pictureFilename2 = objectPictureFileName02;
                    objecRecordsTer.get(j).pictureFilename3 = objectPictureFileName03;
                    objecRecordsTer.get(j).pictureFilename4 = objectPictureFileName04;
                    objecRecordsTer.get(j).pictureFilename5 = objectPictureFileName05;
                    movePicture(objecRecordsTer.get(j), sublevelReference, objectPictureFileName01);
                    movePicture(objecRecordsTer.get(j), sublevelReference, objectPictureFileName02);
                    movePicture(objecRecordsTer.get(j), sublevelReference, objectPictureFileName03);
                    movePicture(objecRecordsTer.get(j), sublevelReference, objectPictureFileName04);
                    movePicture(objecRecordsTer.get(j), sublevelReference, objectPictureFileName05);
                    objecRecordsTer.get(j).compactPictureFilenames();
                    match = true;
                }
            }
        }

        // No existing object found: the row is inserted as a new personal object
        if (!match) {
            cellCoord = "T" + rowIndex;
            // Column T is read as a yes/no flag: "OUI" maps to "Y" and "NON" to "N"; other text is
            // kept as is.
            String isObjectFav = lastSegment(readCell(cellCoord)).replace("OUI", "Y").replace("NON", "N");
            cellCoord = "U" + rowIndex;
            String objectParam01 = readCell(cellCoord);
            cellCoord = "V" + rowIndex;
            String objectParam02 = readCell(cellCoord);
            cellCoord = "W" + rowIndex;
            String objectParam03 = readCell(cellCoord);
            cellCoord = "Z" + rowIndex;
            String objectParam04 = readCell(cellCoord);
            cellCoord = "AA" + rowIndex;
            String objectParam05 = readCell(cellCoord);
            cellCoord = "AB" + rowIndex;
            String objectParam06 = readCell(cellCoord);
            cellCoord = "AE" + rowIndex;
            String objectParam07 = readCell(cellCoord);
            cellCoord = "AF" + rowIndex;
            String objectParam08 = readCell(cellCoord);
            cellCoord = "AG" + rowIndex;
            String objectParam09 = readCell(cellCoord);
            cellCoord = "AJ" + rowIndex;
            String objectParam10 = readCell(cellCoord);
            cellCoord = "AK" + rowIndex;
            String objectParam11 = readCell(cellCoord);
            cellCoord = "AL" + rowIndex;
            String objectParam12 = readCell(cellCoord);
            cellCoord = "I" + rowIndex;
            String param01 = readCell(cellCoord);
            cellCoord = "J" + rowIndex;
            String param02 = readCell(cellCoord);
            cellCoord = "K" + rowIndex;
            String param03 = readCell(cellCoord);
            cellCoord = "L" + rowIndex;
            String param04 = readCell(cellCoord);
            cellCoord = "M" + rowIndex;
            String param05 = readCell(cellCoord);
            cellCoord = "N" + rowIndex;
            String param06 = readCell(cellCoord);
            cellCoord = "O" + rowIndex;
            String param07 = readCell(cellCoord);
            cellCoord = "P" + rowIndex;
            String param08 = readCell(cellCoord);
            cellCoord = "Q" + rowIndex;
            String param09 = readCell(cellCoord);
            cellCoord = "R" + rowIndex;
            String param10 = readCell(cellCoord);

            // Insertion requires the row's sublevel to exist already; rows naming an unknown
            // sublevel are skipped but still return true.
            if (SublevelRecord.findBySublevel(sublevelReference).size() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(objectParam01);
                builder.append(objectParam02);
                builder.append(objectParam03);
                builder.append(objectParam04);
                builder.append(objectParam05);
                builder.append(objectParam06);
                builder.append(objectParam07);
                builder.append(objectParam08);
                builder.append(objectParam09);
                builder.append(objectParam10);
                builder.append(objectParam11);
                builder.append(objectParam12);

                // The object is inserted only when all twelve columns from U to AL are empty;
                // concatenating them tests that in one check.
                if (builder.toString().isEmpty()) {
                    SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    // The row is inserted under a temporary reference that is looked up again
                    // below and replaced once the row id is known.
                    values.put("object_reference", "p_____");
                    values.put("object_name", objectName);
                    values.put("object_sublevel_reference", sublevelReference);
                    values.put("object_sublevel_name", sublevelName);
                    values.put("object_catalog_reference", catalogReference);
                    values.put("object_catalog_name", catalogName);
                    values.put("object_picture_filename", objectPictureFileName01);
                    values.put("object_description", objectDescription);
                    values.put("object_param_01", param01);
                    values.put("object_param_02", param02);
                    values.put("object_param_03", param03);
                    values.put("object_param_04", param04);
                    values.put("object_param_05", param05);
                    values.put("object_param_06", param06);
                    values.put("object_param_07", param07);
                    values.put("object_param_08", param08);
                    values.put("object_param_09", param09);
                    values.put("object_param_10", param10);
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
                    values.put("object_picture_filename_2", objectPictureFileName02);
                    values.put("object_picture_filename_3", objectPictureFileName03);
                    values.put("object_picture_filename_4", objectPictureFileName04);
                    values.put("object_picture_filename_5", objectPictureFileName05);
                    values.put("object_is_object_perso", "P");
                    values.put("object_is_object_favorite", isObjectFav);
                    long newId;
                    try {
                        // insert returns -1 on failure, which skips the reference rewrite below
                        // but not the count updates.
                        newId = db.insert("object_table", null, values);
                        db.beginTransaction();
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    if (newId != -1) {
                        // Builds the final reference from the row id, zero-padded to seven digits:
                        // id 42 gives "-0000042".
                        String lastId = "-" + String.format(Locale.US, "%07d", newId);
                        ArrayList<ObjectRecord> toBeUpdated = ObjectRecord.getByObjectReference("p_____");
                        if (toBeUpdated.size() > 0) {
                            toBeUpdated.get(0).reference = lastId;
                            toBeUpdated.get(0).save();
                        }
                    }
                    // Recounts the objects of the row's catalog and stores the count as text in
                    // catalog_table; a cursor without rows leaves the count at 0.
                    int nb_object = 0;
                    Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM object_table WHERE object_catalog_reference=?",
                            new String[]{catalogReference});
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                        nb_object = cursor.getInt(0);
                    }
                    cursor.close();
                    values = new ContentValues();
                    values.put("catalog_nb_object", String.valueOf(nb_object));
                    db.update("catalog_table", values, " catalog_reference=?", new String[]{catalogReference});
                    db.beginTransaction();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // Same recount for the row's sublevel, written to that sublevel's
                    // catalog_nb_object column in sublevel_table.
                    nb_object = 0;
                    cursor = db.rawQuery("SELECT COUNT(*) FROM object_table WHERE object_sublevel_reference=?",
                            new String[]{sublevelReference});
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                        nb_object = cursor.getInt(0);
                    }
                    cursor.close();
                    values = new ContentValues();
                    values.put("catalog_nb_object", String.valueOf(nb_object));
                    db.update("sublevel_table", values, " sublevel_reference=?", new String[]{sublevelReference});
                    db.beginTransaction();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        }
        return true;
    }

    /**
     * Moves one picture file from base/catalogReference/sublevelReference to
     * base/catalogReference/object's sublevel, where base is the workbook folder and
     * catalogReference is the task's field, not the row's; an empty name does nothing.
     */
    public final void movePicture(ObjectRecord object, String sublevelReference, String pictFileName) {
        if (pictFileName.length() > 0) {
            String destPath = excelFile.getParent() + "/" + catalogReference + "/" + object.sublevelReference + "/";
            File toDir = new File(destPath);
            String srcPath = excelFile.getParent() + "/" + catalogReference + "/" +
                    sublevelReference + "/" + pictFileName;
            File srcFile = new File(srcPath);
            File destFile = new File(toDir, pictFileName);
            File baseDir = excelFile.getParentFile();
            // Every path is resolved canonically and must stay under the workbook folder, so names
            // containing ".." or absolute segments are not moved.
            if (baseDir == null || !isInsideFolder(baseDir, toDir) || !isInsideFolder(baseDir, srcFile)
                    || !isInsideFolder(baseDir, destFile)) {
                return;
            }
            if (!toDir.exists()) {
                // Creates the object's sublevel folder on first use, since renameTo does not
                // create missing parent directories.
                toDir.mkdirs();
            }
            srcFile.renameTo(destFile);
        }
    }

    /**
     * Returns false when the path cannot be resolved, so the caller skips the move.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator keeps a sibling such as "/data/perso2" from matching the
            // folder "/data/perso".
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * try-with-resources closes the stream and workbook even on failure; any exception, including
     * a missing sheet that leaves sheet null, turns into false.
     */
    public final Boolean importWorkbook() {
        Boolean res = true;
        try (FileInputStream excelInput = new FileInputStream(excelFile);
             HSSFWorkbook workbook = new HSSFWorkbook(excelInput)) {
            // getSheet returns null when no sheet is named "Catalogue", which makes the first
            // readCell throw.
            sheet = workbook.getSheet("Catalogue");
            // Data rows start at row 9 and stop at the first row without object reference
            int rowIndex = 9;
            // Row numbers are passed as strings because importRow builds A1-style coordinates such
            // as "BC9" from them.
            while (importRow(String.valueOf(rowIndex))) {
                rowIndex++;
            }
            // Counts are refreshed only after every row is imported, so they include pictures set
            // and objects inserted by this run.
            updateCounts();
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Recounts, for each sublevel of the catalog, how many picture name slots contain the personal picture prefix.
     * An object with three such pictures adds 3. The catalog total is the sum over its sublevels.
     */
    public final void updateCounts() {
        int catalogNbObjectPerso = 0;
        String prefix = Session.appContext.getString(R.string.prefix_catalog_perso);
        // Only sublevels of the task's catalogReference are counted, not catalogs named in the
        // rows' column BA.
        ArrayList<SublevelRecord> sublevels = SublevelRecord.findByCatalog(catalogReference);
        for (int i = 0; i < sublevels.size(); i++) {
            int nbObjectPerso = 0;
            ArrayList<ObjectRecord> objects = ObjectRecord.getBySublevelReference(sublevels.get(i).reference);
            for (int j = 0; j < objects.size(); j++) {
                // Each of the five slots counts separately, and a name matches when the prefix
                // appears anywhere in it.
                if (objects.get(j).pictureFilename.trim().contains(prefix)) {
                    nbObjectPerso++;
                }
                if (objects.get(j).pictureFilename2.trim().contains(prefix)) {
                    nbObjectPerso++;
                }
                if (objects.get(j).pictureFilename3.trim().contains(prefix)) {
                    nbObjectPerso++;
                }
                if (objects.get(j).pictureFilename4.trim().contains(prefix)) {
                    nbObjectPerso++;
                }
                if (objects.get(j).pictureFilename5.trim().contains(prefix)) {
                    nbObjectPerso++;
                }
            }
            sublevels.get(i).persoPictureCountText = String.valueOf(nbObjectPerso);
            catalogNbObjectPerso += nbObjectPerso;
            sublevels.get(i).save();
        }
        // The catalog total is stored through the Catalog record and again by the direct
        // catalog_table update below, in the same catalog_nb_picture_perso field.
        ArrayList<Catalog> updateCatalog = Catalog.findByCatalogReference(catalogReference);
        if (updateCatalog.size() > 0) {
            updateCatalog.get(0).nbPicturePerso = String.valueOf(catalogNbObjectPerso);
            updateCatalog.get(0).save();
        }

        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("catalog_nb_picture_perso", String.valueOf(catalogNbObjectPerso));
        db.update("catalog_table", values, " catalog_reference=?",
                new String[]{String.valueOf(catalogReference)});
        db.beginTransaction();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
