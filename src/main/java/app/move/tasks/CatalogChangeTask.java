package app.move.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.catalog.Catalog;
import app.catalog.Collection;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Applique une modification de catalogue, de niveau ou d'objet en tâche de fond.
 */
public final class CatalogChangeTask extends BackgroundTask<Void, Void, Boolean> {
    // ATTRIBUTES

    // Listeners
    public MoveController.MoveListener listener;

    /**
     * Task status (1 = pending, 2 = running, 3 = done)
     */
    public int status = 1;

    /**
     * Action to execute
     */
    public final String action;

    // Catalog data
    /**
     * C2G catalog identifier of the element to change
     */
    public final String catalogReference;
    /**
     * C2G catalog name of the element to change
     */
    public final String catalogName;
    /**
     * C2G catalog icon filename of the element to change
     */
    public final String catalogIconFilename;

    // Sublevel data
    /**
     * C2G sublevel identifier of the element to change
     */
    public final String sublevelReference;
    /**
     * C2G sublevel name of the element to change
     */
    public final String sublevelName;

    // Object data
    /**
     * C2G source identifier of the element to change
     */
    public final String sourceCatalogReference;

    // Catalog data
    /**
     * New catalog icon index
     */
    public final int iconIndex;
    /**
     * New C2G catalog name of the element to change
     */
    public final String newCatalogName;

    // Sublevel data
    /**
     * New C2G sublevel name of the element to change
     */
    public final String newSublevelName;

    // Object data
    /**
     * New C2G object name of the element to change
     */
    public final String objectName;
    /**
     * New C2G object description of the element to change
     */
    public final String objectDescription;
    /**
     * New C2G object param 01 description of the element to change
     */
    public final String objectParam01;
    /**
     * New C2G object param 02 description of the element to change
     */
    public final String objectParam02;
    /**
     * New C2G object param 03 description of the element to change
     */
    public final String objectParam03;
    /**
     * New C2G object param 04 description of the element to change
     */
    public final String objectParam04;
    /**
     * New C2G object param 05 description of the element to change
     */
    public final String objectParam05;
    /**
     * New C2G object param 06 description of the element to change
     */
    public final String objectParam06;
    /**
     * New C2G object param 07 description of the element to change
     */
    public final String objectParam07;
    /**
     * New C2G object param 08 description of the element to change
     */
    public final String objectParam08;
    /**
     * New C2G object param 09 description of the element to change
     */
    public final String objectParam09;
    /**
     * New C2G object param 10 description of the element to change
     */
    public final String objectParam10;

    //region CONSTRUCTORS

    /**
     * Prepare a change of a catalog, a sublevel or an object.
     */
    public CatalogChangeTask(String paramAction,
                      String paramCatalogReference, String paramCatalogName, String paramCatalogIconFilename,
                      String paramSublevelReference, String paramSublevelName,
                      String paramSourceCatalogReference,
                      int paramCatalogIconIndex, String paramNewCatalogName,
                      String paramNewSublevelName,
                      String paramObjectName,
                      String paramObjectDescription, String paramObjectParam01, String paramObjectParam02,
                      String paramObjectParam03, String paramObjectParam04, String paramObjectParam05,
                      String paramObjectParam06, String paramObjectParam07, String paramObjectParam08,
                      String paramObjectParam09, String paramObjectParam10) {
        action = paramAction;
        catalogReference = paramCatalogReference;
        catalogName = paramCatalogName;
        catalogIconFilename = paramCatalogIconFilename;
        sublevelReference = paramSublevelReference;
        sublevelName = paramSublevelName;
        sourceCatalogReference = paramSourceCatalogReference;
        iconIndex = paramCatalogIconIndex;
        newCatalogName = paramNewCatalogName;
        newSublevelName = paramNewSublevelName;
        objectName = paramObjectName;
        objectDescription = paramObjectDescription;
        objectParam01 = paramObjectParam01;
        objectParam02 = paramObjectParam02;
        objectParam03 = paramObjectParam03;
        objectParam04 = paramObjectParam04;
        objectParam05 = paramObjectParam05;
        objectParam06 = paramObjectParam06;
        objectParam07 = paramObjectParam07;
        objectParam08 = paramObjectParam08;
        objectParam09 = paramObjectParam09;
        objectParam10 = paramObjectParam10;
    }
    //endregion

    //region METHODS

    @Override
    public final Boolean doInBackground() {
        // Init
        status = 2;

        // Any exception thrown by the branch methods, such as a NumberFormatException from a
        // stored count or an out-of-range substring in moveSublevel, is caught here, and the task
        // then reports false.
        try {
            // An action string that matches none of the names below keeps the value -1, so no
            // switch case runs; notes are still reloaded and the task returns true.
            int catalogChange = -1;
            if (action.equals("CREATE_CATALOG")) {
                catalogChange = 0;
            } else if (action.equals("MODIFY_CATALOG")) {
                catalogChange = 1;
            } else if (action.equals("CREATE_SUBLEVEL")) {
                catalogChange = 2;
            } else if (action.equals("MODIFY_SUBLEVEL")) {
                catalogChange = 3;
            } else if (action.equals("MOVE_SUBLEVEL")) {
                catalogChange = 4;
            } else if (action.equals("MOVE_OBJECT")) {
                catalogChange = 5;
            } else if (action.equals("CREATE_OBJECT")) {
                catalogChange = 6;
            } else if (action.equals("DUPLICATE_OBJECT")) {
                catalogChange = 7;
            } else if (action.equals("MODIFY_OBJECT")) {
                catalogChange = 8;
            }

            // Traitement
            switch (catalogChange)
            {
                case 0: //0 = 	CREATE_CATALOG (insert catalog in catalog_table and create its picture folder)
                    insertCatalog();
                    break;
                case 1: //1 = 	MODIFY_CATALOG (update catalog in catalog_table, then its sublevels and objects)
                    modifyCatalog();
                    break;
                case 2: //2 = 	CREATE_SUBLEVEL
                    insertSublevel();
                    break;
                case 3: //3 = 	MODIFY_SUBLEVEL (update the sublevel name and change the sublevel name of its objects)
                    modifySublevel();
                    break;
                case 4: //4 = 	MOVE_SUBLEVEL (move the sublevel to another catalog, update the counts, the objects, collections and notes, then move its folders)
                    moveSublevel();
                    break;
                case 5: //5 = 	MOVE_OBJECT (move the object to another sublevel, update the counts, collections and notes, then move its pictures)
                    moveObject();
                    break;
                case 6: // 6 = 	CREATE_OBJECT
                // Duplicating uses the same insert as creating, because the caller supplies every
                // field value.
                case 7: // 7 = 	DUPLICATE_OBJECT
                    insertObject();
                    break;
                case 8: //8 = 	MODIFY_OBJECT (modify the object and the in-memory object list)
                    modifyObject();
                    break;
            } // END SWITCH

            // The notes list is reloaded after every action, including ones that returned early,
            // so the in-memory notes always reflect the database when the task ends.
            Session.noteRecords = NoteRecord.findAll();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onCancelled() {
        // Cancellation drops the listener, so a late completion never calls back.
        status = 3;
        listener = null;
    }

    @Override
    public final void onPostExecute() {
        status = 3;
        // The listener is notified only when a result exists; it is notified for both true and
        // false results.
        if (listener != null && result != null) {
            listener.onTaskCompleted();
        }
    }

    /**
     * Insère un nouveau catalogue perso et crée son dossier de photos.
     * Recharge ensuite la liste des catalogues.
     */
    private void insertCatalog() {
        // iconIndex must be a valid index into Session.iconFiles, even when the empty-name check
        // below would return early; a bad index throws before that check.
        String vIconFilename = Session.iconFiles[iconIndex].getName();
        String vNewCatalogName = newCatalogName;

        // Do nothing if no new catalog name
        if ((vNewCatalogName.length() <= 0)) {
            return;
        }

        // Insertion du catalogue dans la table des catalogues
        ContentValues vInitialCatalogValues = new ContentValues();
        // The row is inserted with a placeholder reference, and its real reference is derived from
        // the row id once that id is known. The placeholder is then looked up again to find this
        // row. If an earlier row still carries the placeholder, findByCatalogReference may return
        // that one instead.
        String vNewCatalogReference = "p_____";
        vInitialCatalogValues.put("catalog_reference", vNewCatalogReference);
        vInitialCatalogValues.put("catalog_name", vNewCatalogName);
        vInitialCatalogValues.put("catalog_icon_filename", vIconFilename);
        vInitialCatalogValues.put("catalog_nb_object", "0");
        vInitialCatalogValues.put("catalog_nb_picture", "0");
        vInitialCatalogValues.put("catalog_nb_picture_perso", "0");
        vInitialCatalogValues.put("catalog_is_catalog_perso", "P");
        // The parameter arrays in Session must each hold at least ten entries.
        vInitialCatalogValues.put("catalog_param_01_name", Session.paramNames[0]);
        vInitialCatalogValues.put("catalog_param_02_name", Session.paramNames[1]);
        vInitialCatalogValues.put("catalog_param_03_name", Session.paramNames[2]);
        vInitialCatalogValues.put("catalog_param_04_name", Session.paramNames[3]);
        vInitialCatalogValues.put("catalog_param_05_name", Session.paramNames[4]);
        vInitialCatalogValues.put("catalog_param_06_name", Session.paramNames[5]);
        vInitialCatalogValues.put("catalog_param_07_name", Session.paramNames[6]);
        vInitialCatalogValues.put("catalog_param_08_name", Session.paramNames[7]);
        vInitialCatalogValues.put("catalog_param_09_name", Session.paramNames[8]);
        vInitialCatalogValues.put("catalog_param_10_name", Session.paramNames[9]);
        vInitialCatalogValues.put("catalog_param_01_unit", Session.paramUnits[0]);
        vInitialCatalogValues.put("catalog_param_02_unit", Session.paramUnits[1]);
        vInitialCatalogValues.put("catalog_param_03_unit", Session.paramUnits[2]);
        vInitialCatalogValues.put("catalog_param_04_unit", Session.paramUnits[3]);
        vInitialCatalogValues.put("catalog_param_05_unit", Session.paramUnits[4]);
        vInitialCatalogValues.put("catalog_param_06_unit", Session.paramUnits[5]);
        vInitialCatalogValues.put("catalog_param_07_unit", Session.paramUnits[6]);
        vInitialCatalogValues.put("catalog_param_08_unit", Session.paramUnits[7]);
        vInitialCatalogValues.put("catalog_param_09_unit", Session.paramUnits[8]);
        vInitialCatalogValues.put("catalog_param_10_unit", Session.paramUnits[9]);
        vInitialCatalogValues.put("catalog_param_01_type", Session.paramTypes[0]);
        vInitialCatalogValues.put("catalog_param_02_type", Session.paramTypes[1]);
        vInitialCatalogValues.put("catalog_param_03_type", Session.paramTypes[2]);
        vInitialCatalogValues.put("catalog_param_04_type", Session.paramTypes[3]);
        vInitialCatalogValues.put("catalog_param_05_type", Session.paramTypes[4]);
        vInitialCatalogValues.put("catalog_param_06_type", Session.paramTypes[5]);
        vInitialCatalogValues.put("catalog_param_07_type", Session.paramTypes[6]);
        vInitialCatalogValues.put("catalog_param_08_type", Session.paramTypes[7]);
        vInitialCatalogValues.put("catalog_param_09_type", Session.paramTypes[8]);
        vInitialCatalogValues.put("catalog_param_10_type", Session.paramTypes[9]);
        vInitialCatalogValues.put("catalog_param_01_show", Session.paramDisplays[0]);
        vInitialCatalogValues.put("catalog_param_02_show", Session.paramDisplays[1]);
        vInitialCatalogValues.put("catalog_param_03_show", Session.paramDisplays[2]);
        vInitialCatalogValues.put("catalog_param_04_show", Session.paramDisplays[3]);
        vInitialCatalogValues.put("catalog_param_05_show", Session.paramDisplays[4]);
        vInitialCatalogValues.put("catalog_param_06_show", Session.paramDisplays[5]);
        vInitialCatalogValues.put("catalog_param_07_show", Session.paramDisplays[6]);
        vInitialCatalogValues.put("catalog_param_08_show", Session.paramDisplays[7]);
        vInitialCatalogValues.put("catalog_param_09_show", Session.paramDisplays[8]);
        vInitialCatalogValues.put("catalog_param_10_show", Session.paramDisplays[9]);

        SQLiteDatabase vDatabase = Session.databaseHelper.getWritableDatabase();
        long vId;
        try {
            // The insert runs outside the transaction that follows; the begin, mark-successful and
            // end sequence commits nothing from this insert.
            vId = vDatabase.insert("catalog_table", null, vInitialCatalogValues);
            // Database housekeeping
            vDatabase.beginTransaction();
            vDatabase.setTransactionSuccessful();
        } finally {
            vDatabase.endTransaction();
        }

        // Récupération de la référence du catalogue à partir de l'identifiant inséré
        if (vId != -1) {
            // The reference is "-" followed by the row id padded to seven digits, so id 42 gives
            // "-0000042". The digits are ASCII whatever the device's locale.
            vNewCatalogReference = "-" + String.format(Locale.US, "%07d", vId);
            // If the insert failed (id -1), the row keeps no new reference, and the folder below
            // is created under the placeholder name.
            ArrayList<Catalog> vFoundCatalogs = Catalog.findByCatalogReference("p_____");
            if (vFoundCatalogs.size() > 0) {
                vFoundCatalogs.get(0).reference = vNewCatalogReference;
                vFoundCatalogs.get(0).save();
            }
        } // END IF

        // Répertoires des photos, objets ou collections
        File vFolder = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) +
                "/" + vNewCatalogReference);
        if (!vFolder.exists()) {
            vFolder.mkdirs();
        } // END IF

        // Rechargement de la liste des catalogues
        Session.catalogs = Catalog.listAll();
    } // END METHOD INSERT_CATALOG

    /**
     * Insère un nouvel objet perso, met à jour le nombre d'objets du catalogue et du niveau
     * et crée le dossier de photos du niveau.
     */
    private void insertObject() {
        String vObjectName = objectName;
        // Ne rien faire si pas de nom d'objet
        if ((vObjectName.length() <= 0)) {
            return;
        }

        // Insertion de l'objet dans la table des objets
        ContentValues vInitialObjectValues = new ContentValues();
        // This uses the same placeholder-then-id scheme as catalogs. An object reference such as
        // "-0000042" is not prefixed with its sublevel.
        String vNewObjectReference = "p_____";
        vInitialObjectValues.put("object_reference", vNewObjectReference);
        vInitialObjectValues.put("object_name", vObjectName);
        vInitialObjectValues.put("object_sublevel_reference", sublevelReference);
        vInitialObjectValues.put("object_sublevel_name", sublevelName);
        vInitialObjectValues.put("object_catalog_reference", catalogReference);
        vInitialObjectValues.put("object_catalog_name", catalogName);
        vInitialObjectValues.put("object_picture_filename", "");
        vInitialObjectValues.put("object_description", objectDescription);
        vInitialObjectValues.put("object_param_01", objectParam01);
        vInitialObjectValues.put("object_param_02", objectParam02);
        vInitialObjectValues.put("object_param_03", objectParam03);
        vInitialObjectValues.put("object_param_04", objectParam04);
        vInitialObjectValues.put("object_param_05", objectParam05);
        vInitialObjectValues.put("object_param_06", objectParam06);
        vInitialObjectValues.put("object_param_07", objectParam07);
        vInitialObjectValues.put("object_param_08", objectParam08);
        vInitialObjectValues.put("object_param_09", objectParam09);
        vInitialObjectValues.put("object_param_10", objectParam10);
        vInitialObjectValues.put("object_param_11", "");
        vInitialObjectValues.put("object_param_12", "");
        vInitialObjectValues.put("object_param_13", "");
        vInitialObjectValues.put("object_param_14", "");
        vInitialObjectValues.put("object_param_15", "");
        vInitialObjectValues.put("object_param_16", "");
        vInitialObjectValues.put("object_param_17", "");
        vInitialObjectValues.put("object_param_18", "");
        vInitialObjectValues.put("object_param_19", "");
        vInitialObjectValues.put("object_param_20", "");
        vInitialObjectValues.put("object_picture_filename_2", "");
        vInitialObjectValues.put("object_picture_filename_3", "");
        vInitialObjectValues.put("object_picture_filename_4", "");
        vInitialObjectValues.put("object_picture_filename_5", "");
        vInitialObjectValues.put("object_is_object_perso", "P");

        SQLiteDatabase vDatabase = Session.databaseHelper.getWritableDatabase();
        long vId;
        try {
            vId = vDatabase.insert("object_table", null, vInitialObjectValues);
            // Database housekeeping
            vDatabase.beginTransaction();
            vDatabase.setTransactionSuccessful();
        } finally {
            vDatabase.endTransaction();
        }

        // Récupération de la référence de l'objet à partir de l'identifiant inséré
        if (vId != -1) {
            vNewObjectReference = "-" + String.format(Locale.US, "%07d", vId);
            ArrayList<ObjectRecord> vFoundObjects = ObjectRecord.getByObjectReference("p_____");
            if (vFoundObjects.size() > 0) {
                vFoundObjects.get(0).reference = vNewObjectReference;
                vFoundObjects.get(0).save();
            }
        } // END IF

        // Update du comptage des objets pour ce catalogue dans la table des catalogues
        int vObjectCount = 0;
        Cursor vCursor = vDatabase.rawQuery("SELECT COUNT(*) FROM object_table WHERE object_catalog_reference=?",
                new String[]{String.valueOf(catalogReference)});
        vCursor.moveToFirst();
        // COUNT(*) always returns one row, so the guard only protects against an empty cursor.
        if (vCursor.getCount() > 0 && vCursor.getColumnCount() > 0) {
            vObjectCount = vCursor.getInt(0);
        } // END IF
        vCursor.close();

        ContentValues vObjectValues = new ContentValues();
        vObjectValues.put("catalog_nb_object", String.valueOf(vObjectCount));
        vDatabase.update("catalog_table", vObjectValues, " catalog_reference=?",
                new String[]{String.valueOf(catalogReference)});
        // Database housekeeping
        vDatabase.beginTransaction();
        vDatabase.setTransactionSuccessful();
        vDatabase.endTransaction();

        // Update du comptage des objets pour ce niveau dans la table des niveaux
        vObjectCount = 0;
        vCursor = vDatabase.rawQuery("SELECT COUNT(*) FROM object_table WHERE object_sublevel_reference=?",
                new String[]{String.valueOf(sublevelReference)});
        vCursor.moveToFirst();
        if (vCursor.getCount() > 0 && vCursor.getColumnCount() > 0) {
            vObjectCount = vCursor.getInt(0);
        } // END IF
        vCursor.close();

        vObjectValues = new ContentValues();
        // The sublevel table stores its object count in a column named catalog_nb_object, matching
        // the insert in insertSublevel.
        vObjectValues.put("catalog_nb_object", String.valueOf(vObjectCount));
        vDatabase.update("sublevel_table", vObjectValues, " sublevel_reference=?",
                new String[]{String.valueOf(sublevelReference)});
        // Database housekeeping
        vDatabase.beginTransaction();
        vDatabase.setTransactionSuccessful();
        vDatabase.endTransaction();

        // Création des répertoires de photos
        File vFolder = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/" + catalogReference + "/" + sublevelReference);
        if (!vFolder.exists()) {
            vFolder.mkdirs();
        } // END IF
    } // END METHOD INSERT_OBJECT

    private void insertSublevel() {
        String vNewSublevelName = newSublevelName;
        // Ne rien faire si pas de nom de niveau
        if ((vNewSublevelName.length() <= 0)) {
            return;
        }

        // Insertion du niveau dans la table des niveaux
        ContentValues vInitialSublevelValues = new ContentValues();
        // Sublevel references are built as the catalog reference, "_", then the padded row id. For
        // example, catalog "-0000003" and id 42 give "-0000003_-0000042". moveSublevel relies on
        // this shape when it strips the prefix.
        String vNewSublevelReference = "p_____";
        vInitialSublevelValues.put("sublevel_reference", vNewSublevelReference);
        vInitialSublevelValues.put("sublevel_catalog_reference", catalogReference);
        vInitialSublevelValues.put("sublevel_catalog_name", catalogName);
        vInitialSublevelValues.put("sublevel_name", vNewSublevelName);
        // A new sublevel takes the icon filename passed for its catalog.
        vInitialSublevelValues.put("sublevel_icon_filename", catalogIconFilename);
        vInitialSublevelValues.put("catalog_nb_object", "0");
        vInitialSublevelValues.put("catalog_nb_picture", "0");
        vInitialSublevelValues.put("catalog_nb_picture_perso", "0");
        vInitialSublevelValues.put("sublevel_is_sublevel_perso", "P");

        SQLiteDatabase vDatabase = Session.databaseHelper.getWritableDatabase();
        long vId;
        try {
            vId = vDatabase.insert("sublevel_table", null, vInitialSublevelValues);
            // Database housekeeping
            vDatabase.beginTransaction();
            vDatabase.setTransactionSuccessful();
        } finally {
            vDatabase.endTransaction();
        }

        // Récupération de la référence du niveau à partir de l'identifiant inséré
        if (vId != -1) {
            vNewSublevelReference = "-" + String.format(Locale.US, "%07d", vId);
            ArrayList<SublevelRecord> vFoundSublevels = SublevelRecord.findBySublevel("p_____");
            if (vFoundSublevels.size() > 0) {
                vFoundSublevels.get(0).reference = catalogReference + "_" + vNewSublevelReference;
                vFoundSublevels.get(0).save();
            }
        } // END IF

        // Répertoires des photos, objets ou collections
        File vFolder = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) +
                "/" + catalogReference + "/" +
                catalogReference + "_" + vNewSublevelReference);
        if (!vFolder.exists()) {
            vFolder.mkdirs();
        } // END IF
    } // END METHOD INSERT_SUBLEVEL

    /**
     * Modifie et enregistre le catalog passé en paramètre
     * Boucle sur la liste des niveaux du catalogue pour les update car le nom du catalogue a changé
     */
    private void modifyCatalog() {
        String vIconFilename = Session.iconFiles[iconIndex].getName();
        String vNewCatalogName = newCatalogName;

        // Do nothing if no new catalog name and current catalog reference
        if ((vNewCatalogName.length() <= 0) || (catalogReference.length() <= 0)) {
            return;
        } // END IF

        // Update du catalogue
        ArrayList<Catalog> vFoundCatalogs = Catalog.findByCatalogReference(catalogReference);
        if (vFoundCatalogs.size() > 0) {
            vFoundCatalogs.get(0).name = vNewCatalogName;
            vFoundCatalogs.get(0).iconFilename = vIconFilename;
            vFoundCatalogs.get(0).param01Name = Session.paramNames[0];
            vFoundCatalogs.get(0).param02Name = Session.paramNames[1];
            vFoundCatalogs.get(0).param03Name = Session.paramNames[2];
            vFoundCatalogs.get(0).param04Name = Session.paramNames[3];
            vFoundCatalogs.get(0).param05Name = Session.paramNames[4];
            vFoundCatalogs.get(0).param06Name = Session.paramNames[5];
            vFoundCatalogs.get(0).param07Name = Session.paramNames[6];
            vFoundCatalogs.get(0).param08Name = Session.paramNames[7];
            vFoundCatalogs.get(0).param09Name = Session.paramNames[8];
            vFoundCatalogs.get(0).param10Name = Session.paramNames[9];
            vFoundCatalogs.get(0).param01Unit = Session.paramUnits[0];
            vFoundCatalogs.get(0).param02Unit = Session.paramUnits[1];
            vFoundCatalogs.get(0).param03Unit = Session.paramUnits[2];
            vFoundCatalogs.get(0).param04Unit = Session.paramUnits[3];
            vFoundCatalogs.get(0).param05Unit = Session.paramUnits[4];
            vFoundCatalogs.get(0).param06Unit = Session.paramUnits[5];
            vFoundCatalogs.get(0).param07Unit = Session.paramUnits[6];
            vFoundCatalogs.get(0).param08Unit = Session.paramUnits[7];
            vFoundCatalogs.get(0).param09Unit = Session.paramUnits[8];
            vFoundCatalogs.get(0).param10Unit = Session.paramUnits[9];
            vFoundCatalogs.get(0).param01Type = Session.paramTypes[0];
            vFoundCatalogs.get(0).param02Type = Session.paramTypes[1];
            vFoundCatalogs.get(0).param03Type = Session.paramTypes[2];
            vFoundCatalogs.get(0).param04Type = Session.paramTypes[3];
            vFoundCatalogs.get(0).param05Type = Session.paramTypes[4];
            vFoundCatalogs.get(0).param06Type = Session.paramTypes[5];
            vFoundCatalogs.get(0).param07Type = Session.paramTypes[6];
            vFoundCatalogs.get(0).param08Type = Session.paramTypes[7];
            vFoundCatalogs.get(0).param09Type = Session.paramTypes[8];
            vFoundCatalogs.get(0).param10Type = Session.paramTypes[9];
            vFoundCatalogs.get(0).param01Show = Session.paramDisplays[0];
            vFoundCatalogs.get(0).param02Show = Session.paramDisplays[1];
            vFoundCatalogs.get(0).param03Show = Session.paramDisplays[2];
            vFoundCatalogs.get(0).param04Show = Session.paramDisplays[3];
            vFoundCatalogs.get(0).param05Show = Session.paramDisplays[4];
            vFoundCatalogs.get(0).param06Show = Session.paramDisplays[5];
            vFoundCatalogs.get(0).param07Show = Session.paramDisplays[6];
            vFoundCatalogs.get(0).param08Show = Session.paramDisplays[7];
            vFoundCatalogs.get(0).param09Show = Session.paramDisplays[8];
            vFoundCatalogs.get(0).param10Show = Session.paramDisplays[9];
            vFoundCatalogs.get(0).save();

            // Mise à jour de la matrice des affichages des champs pour l'objet variable globale
            int vIndex = 0;
            // paramDisplayed is refilled for all ten slots. Price parameters are packed to the front
            // of priceNames and priceUnits. For example, price types in slots 2 and 5
            // land at indexes 0 and 1, and any later entries in those arrays are left unchanged.
            for (int vIndex01 = 0; vIndex01 < 10; vIndex01++) {
                Session.paramDisplayed[vIndex01] = Session.paramDisplays[vIndex01].equals("YES");
                if (Session.paramTypes[vIndex01].equals("PRICE")) {
                    Session.priceNames[vIndex] = Session.paramNames[vIndex01];
                    Session.priceUnits[vIndex] = Session.paramUnits[vIndex01];
                    vIndex++;
                } // END IF
            } // END FOR
        } // END IF

        // Update la liste des niveaux
        ArrayList<SublevelRecord> vFoundSublevels = SublevelRecord.findByCatalog(catalogReference);
        // The sublevels and objects store copies of the catalog name, and sublevels store the
        // icon, so they are rewritten to stay consistent. This runs even if the catalog row was
        // not found.
        for (SublevelRecord vCurrentRecord : vFoundSublevels) {
            vCurrentRecord.iconFilename = vIconFilename;
            vCurrentRecord.catalogName = vNewCatalogName;
            vCurrentRecord.save();
        } // END FOR

        // Update la liste des objets
        ArrayList<ObjectRecord> vFoundObjects = ObjectRecord.getByCatalog(catalogReference);
        for (ObjectRecord vCurrentRecord : vFoundObjects) {
            vCurrentRecord.catalogName = vNewCatalogName;
            vCurrentRecord.save();
        } // END FOR
    } // END METHOD MODIFY_CATALOG

    private void modifyObject() {
        String vObjectName = objectName;
        // Ne rien faire si pas de nom d'objet ou de référence d'objet
        if ((vObjectName.length() <= 0) || (sourceCatalogReference.length() <= 0)) {
            return;
        }

        // Update de l'objet dans la table des objets
        ArrayList<ObjectRecord> vFoundObjects = ObjectRecord.getByObjectReference(sourceCatalogReference);
        if (vFoundObjects.size() != 0) {
            vFoundObjects.get(0).name = vObjectName;
            vFoundObjects.get(0).description = objectDescription;
            vFoundObjects.get(0).param01 = objectParam01;
            vFoundObjects.get(0).param02 = objectParam02;
            vFoundObjects.get(0).param03 = objectParam03;
            vFoundObjects.get(0).param04 = objectParam04;
            vFoundObjects.get(0).param05 = objectParam05;
            vFoundObjects.get(0).param06 = objectParam06;
            vFoundObjects.get(0).param07 = objectParam07;
            vFoundObjects.get(0).param08 = objectParam08;
            vFoundObjects.get(0).param09 = objectParam09;
            vFoundObjects.get(0).param10 = objectParam10;
            vFoundObjects.get(0).save();

            // Update l'objet dans la liste des objets en mémoire
            ArrayList<ObjectRecord> vObjects = Session.objectRecords;
            if (vObjects != null) {
                for (ObjectRecord vCurrentObject : vObjects) {
                    // Only the first in-memory object with a matching reference is updated, so the
                    // list reflects the change without a reload.
                    if (vCurrentObject.reference.equals(vFoundObjects.get(0).reference)) {
                        vCurrentObject.name = vObjectName;
                        vCurrentObject.description = objectDescription;
                        vCurrentObject.param01 = objectParam01;
                        vCurrentObject.param02 = objectParam02;
                        vCurrentObject.param03 = objectParam03;
                        vCurrentObject.param04 = objectParam04;
                        vCurrentObject.param05 = objectParam05;
                        vCurrentObject.param06 = objectParam06;
                        vCurrentObject.param07 = objectParam07;
                        vCurrentObject.param08 = objectParam08;
                        vCurrentObject.param09 = objectParam09;
                        vCurrentObject.param10 = objectParam10;
                        break;
                    } // END IF
                } // END FOR
            } // END IF
        } // END IF
    } // END METHOD MODIFY_OBJECT

    /**
     * Update le nom du niveau.
     * Boucle sur la liste des objets du niveau pour les update car le nom du niveau a changé.
     */
    private void modifySublevel() {
        String vNewSublevelName = newSublevelName;
        // Ne rien faire si pas de nom de niveau ou de référence de niveau
        if ((vNewSublevelName.length() <= 0) || (sublevelReference.length() <= 0)) {
            return;
        } // END IF

        // Update le nom du niveau
        ArrayList<SublevelRecord> vFoundSublevels = SublevelRecord.findBySublevel(sublevelReference);
        if (vFoundSublevels.size() > 0) {
            vFoundSublevels.get(0).sublevelName = vNewSublevelName;
            vFoundSublevels.get(0).save();
        } // END IF

        // Update la liste des objets
        ArrayList<ObjectRecord> vFoundObjects = ObjectRecord.getBySublevelReference(sublevelReference);
        for (ObjectRecord vCurrentRecord : vFoundObjects) {
            vCurrentRecord.sublevelName = vNewSublevelName;
            vCurrentRecord.save();
        } // END FOR
    } // END METHOD MODIFY_SUBLEVEL

    /**
     * Update le nombre de photos dans le niveau source et le niveau cible.
     * Déplace les photos de l'objet sur le disque
     */
    private void moveObject() {
        String vCatalogReference = catalogReference;
        String vSublevelReference = sublevelReference;
        String vSourceCatalogReference = sourceCatalogReference;
        // Ne rien faire si le niveau source et le niveau cible sont identiques
        if (vCatalogReference.equals(vSourceCatalogReference)) {
            return;
        }

        // Get sublevel matching reference from database
        ArrayList<SublevelRecord> vSourceSublevels = SublevelRecord.findBySublevel(vSourceCatalogReference);
        ArrayList<SublevelRecord> vTargetSublevels = SublevelRecord.findBySublevel(vCatalogReference);
        if ((vSourceSublevels.size() == 0) || (vTargetSublevels.size() == 0)) {
            return;
        }

        // Update le nom et la référence du niveau pour l'objet déplacé
        if ((vSourceCatalogReference.length() > 0) && (vSublevelReference.length() > 0)) {
            // Update la référence et le nom du niveau de l'objet
            ArrayList<ObjectRecord> vFoundObjects = ObjectRecord.getByObjectReference(vSublevelReference);
            if (vFoundObjects.size() > 0) {
                // In this method, catalogReference holds the target sublevel reference,
                // sourceCatalogReference the source sublevel reference, and sublevelReference the
                // reference of the moved object. catalogName is written as the object's new
                // sublevel name.
                vFoundObjects.get(0).sublevelReference = vCatalogReference;
                vFoundObjects.get(0).sublevelName = catalogName;
                vFoundObjects.get(0).save();

                // Comptage des photos perso de l'objet (jusqu'au premier emplacement vide)
                int vNbPhotos = 5;
                if ((vFoundObjects.get(0).pictureFilename5 == null) || (vFoundObjects.get(0).pictureFilename5.length() == 0)) {
                    vNbPhotos = 4;
                }
                if ((vFoundObjects.get(0).pictureFilename4 == null) || (vFoundObjects.get(0).pictureFilename4.length() == 0)) {
                    vNbPhotos = 3;
                }
                if ((vFoundObjects.get(0).pictureFilename3 == null) || (vFoundObjects.get(0).pictureFilename3.length() == 0)) {
                    vNbPhotos = 2;
                }
                if ((vFoundObjects.get(0).pictureFilename2 == null) || (vFoundObjects.get(0).pictureFilename2.length() == 0)) {
                    vNbPhotos = 1;
                }
                if ((vFoundObjects.get(0).pictureFilename == null) || (vFoundObjects.get(0).pictureFilename.length() == 0)) {
                    vNbPhotos = 0;
                }

                // Update le nombre de photos perso des anciens et nouveaux niveaux
                vSourceSublevels.get(0).persoPictureCountText = String.valueOf(Integer.parseInt(vSourceSublevels.get(0).persoPictureCountText) - vNbPhotos);
                vSourceSublevels.get(0).objectCountText = String.valueOf(Integer.parseInt(vSourceSublevels.get(0).objectCountText) - 1);
                vSourceSublevels.get(0).save();

                vTargetSublevels.get(0).persoPictureCountText = String.valueOf(Integer.parseInt(vTargetSublevels.get(0).persoPictureCountText) + vNbPhotos);
                vTargetSublevels.get(0).objectCountText = String.valueOf(Integer.parseInt(vTargetSublevels.get(0).objectCountText) + 1);
                vTargetSublevels.get(0).save();

                // Déplacement des photos sur disque
                moveCatalogPictures(vSourceSublevels.get(0).catalogReference, vSourceCatalogReference, vCatalogReference, vFoundObjects.get(0).pictureFilename5);
                moveCatalogPictures(vSourceSublevels.get(0).catalogReference, vSourceCatalogReference, vCatalogReference, vFoundObjects.get(0).pictureFilename4);
                moveCatalogPictures(vSourceSublevels.get(0).catalogReference, vSourceCatalogReference, vCatalogReference, vFoundObjects.get(0).pictureFilename3);
                moveCatalogPictures(vSourceSublevels.get(0).catalogReference, vSourceCatalogReference, vCatalogReference, vFoundObjects.get(0).pictureFilename2);
                moveCatalogPictures(vSourceSublevels.get(0).catalogReference, vSourceCatalogReference, vCatalogReference, vFoundObjects.get(0).pictureFilename);
            } // END IF
        } // END IF

        // Update la référence du niveau pour la ou les collections liées à cet objet
        ArrayList<Collection> vFoundCollections = Collection.findByObjectReference(vSublevelReference);
        for (Collection vCurrentRecord : vFoundCollections) {
            vCurrentRecord.sublevelReference = vCatalogReference;
            vCurrentRecord.save();
        } // END FOR

        // Update la référence du niveau pour la ou les notes liées à cet objet
        ArrayList<NoteRecord> vFoundNotes = NoteRecord.findNotes(vSourceSublevels.get(0).catalogReference, vSourceCatalogReference, vSublevelReference);
        for (NoteRecord vCurrentRecord : vFoundNotes) {
            vCurrentRecord.sublevelReference = vCatalogReference;
            vCurrentRecord.save();
        } // END FOR
    } // END METHOD MOVE_OBJECT

    //endregion

    /**
     * Déplace une photo de l'objet sur le disque de 'pSourceCatalogFolderName' à 'pTargetCatalogFolderName'.
     */
    public static void moveCatalogPictures(String pSourceCatalogReference, String pSourceCatalogFolderName, String pTargetCatalogFolderName, String pFilename) {
        // Source folder
        File vSourceFolder;
        // Destination folder
        File vTargetFolder;
        // Data folder
        File vDataFolder;

        // Nothing to move without a filename
        if (pFilename == null) {
            return;
        }
        if (pFilename.length() == 0) {
            return;
        }

        // Folder management
        vSourceFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog) + "/" +
                pSourceCatalogReference + "/" + pSourceCatalogFolderName);
        // Both folders sit under the same catalog reference; only the sublevel folder name differs
        // between source and target.
        vTargetFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog) + "/" +
                pSourceCatalogReference + "/" + pTargetCatalogFolderName);
        if (!vTargetFolder.exists()) {
            vTargetFolder.mkdirs();
        } // END IF

        // File management
        File vSourceFile = new File(vSourceFolder, pFilename);
        File vDestinationFile = new File(vTargetFolder, pFilename);
        // A missing source file is skipped silently, so a picture that exists only in the personal
        // folder is still moved by the second block.
        if (vSourceFile.exists()) {
            vSourceFile.renameTo(vDestinationFile);
        } // END IF

        // Déplacement des photos dans le dossier photos perso
        // Folder management
        vDataFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog_perso) + "/" +
                pSourceCatalogReference + "/" + pSourceCatalogFolderName);
        vTargetFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog_perso) + "/" +
                pSourceCatalogReference + "/" + pTargetCatalogFolderName);
        if (!vTargetFolder.exists()) {
            vTargetFolder.mkdirs();
        } // END IF

        // File management
        File vDataFile = new File(vDataFolder, pFilename);
        File vDestinationDataFile = new File(vTargetFolder, pFilename);
        if (vDataFile.exists()) {
            vDataFile.renameTo(vDestinationDataFile);
        } // END IF
    } // END METHOD MOVE_CATALOG_PICTURES

    /**
     * Déplace le niveau source et tous les objets liés dans le catalogue cible.
     * Déplace les dossiers de photos du niveau sur le disque
     */
    private void moveSublevel() {
        String vCatalogReference = catalogReference;
        String vCatalogName = catalogName;
        String vSublevelReference = sublevelReference;
        // Source catalog
        String vSourceCatalogReference = sourceCatalogReference;
        // Generate reference of the sublevel from the one source
        String vNewSublevelReference = vCatalogReference + "_" + vSublevelReference.substring(vSourceCatalogReference.length() + 1);

        // Ne rien faire si le catalogue source et le catalogue cible sont identiques
        if (vCatalogReference.equals(vSourceCatalogReference)) {
            return;
        } // END IF

        // Get catalogs matching reference from database
        ArrayList<Catalog> vSourceCatalogs = Catalog.findByCatalogReference(vSourceCatalogReference);
        ArrayList<Catalog> vTargetCatalogs = Catalog.findByCatalogReference(vCatalogReference);
        if ((vSourceCatalogs.size() == 0) || (vTargetCatalogs.size() == 0)) {
            return;
        }

        // Update la liste des niveaux déplacés et corriger les comptages liés à ce niveau au niveau catalogue
        if (vSublevelReference.length() > 0) {
            // Comptage des objets et photos du niveau à déplacer
            ArrayList<SublevelRecord> vFoundSublevels = SublevelRecord.findBySublevel(vSublevelReference);
            if (vFoundSublevels.size() > 0) {
                // The sublevel row is rewritten with its new reference here. Objects, collections
                // and notes below are still looked up by the old reference held in
                // vSublevelReference, so that local must not be replaced by the new value.
                vFoundSublevels.get(0).catalogReference = vCatalogReference;
                vFoundSublevels.get(0).catalogName = vCatalogName;
                vFoundSublevels.get(0).iconFilename = catalogIconFilename;
                vFoundSublevels.get(0).reference = vNewSublevelReference;
                vFoundSublevels.get(0).save();

                // The source catalog counts go down by the stored counts of the moved sublevel,
                // and the target counts go up by the same amounts. All of these are text fields
                // parsed with Integer.parseInt, so a non-numeric stored value throws.
                vSourceCatalogs.get(0).nbPicturePerso = String.valueOf(Integer.parseInt(vSourceCatalogs.get(0).nbPicturePerso) - Integer.parseInt(vFoundSublevels.get(0).persoPictureCountText));
                vSourceCatalogs.get(0).nbObject = String.valueOf(Integer.parseInt(vSourceCatalogs.get(0).nbObject) - Integer.parseInt(vFoundSublevels.get(0).objectCountText));
                vSourceCatalogs.get(0).nbPicture = String.valueOf(Integer.parseInt(vSourceCatalogs.get(0).nbPicture) - Integer.parseInt(vFoundSublevels.get(0).pictureCountText));
                vSourceCatalogs.get(0).save();

                vTargetCatalogs.get(0).nbPicturePerso = String.valueOf(Integer.parseInt(vTargetCatalogs.get(0).nbPicturePerso) + Integer.parseInt(vFoundSublevels.get(0).persoPictureCountText));
                vTargetCatalogs.get(0).nbObject = String.valueOf(Integer.parseInt(vTargetCatalogs.get(0).nbObject) + Integer.parseInt(vFoundSublevels.get(0).objectCountText));
                vTargetCatalogs.get(0).nbPicture = String.valueOf(Integer.parseInt(vTargetCatalogs.get(0).nbPicture) + Integer.parseInt(vFoundSublevels.get(0).pictureCountText));
                vTargetCatalogs.get(0).save();
            } // END IF
        } // END IF

        // Update la liste des objets du niveau déplacé pour le nom et la référence du niveau
        ArrayList<ObjectRecord> vFoundObjects = ObjectRecord.getBySublevelReference(vSublevelReference);
        for (ObjectRecord vCurrentRecord : vFoundObjects) {
            vCurrentRecord.catalogReference = vCatalogReference;
            vCurrentRecord.sublevelReference = vNewSublevelReference;
            vCurrentRecord.catalogName = vCatalogName;
            vCurrentRecord.save();
        } // END FOR

        // Update la référence du niveau pour la ou les collections liées à ce niveau
        ArrayList<Collection> vFoundCollections = Collection.findBySublevelReference(vSublevelReference);
        for (Collection vCurrentRecord : vFoundCollections) {
            vCurrentRecord.catalogReference = vCatalogReference;
            vCurrentRecord.sublevelReference = vNewSublevelReference;
            vCurrentRecord.save();
        } // END FOR

        // Update la référence du niveau pour la ou les notes liées à ce niveau
        ArrayList<NoteRecord> vFoundNotes = NoteRecord.findNotesBySublevel(vSourceCatalogReference, vSublevelReference);
        for (NoteRecord vCurrentRecord : vFoundNotes) {
            vCurrentRecord.catalogReference = vCatalogReference;
            vCurrentRecord.sublevelReference = vNewSublevelReference;
            vCurrentRecord.save();
        } // END FOR

        // Source Folder
        File vSourceFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog) + "/" +
                vSourceCatalogReference + "/" + vSublevelReference);
        // Target Folder
        File vTargetFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog) + "/" +
                vCatalogReference + "/" + vNewSublevelReference);
        // Target Folder creation
        if (!vTargetFolder.exists()) {
            // The target folder is created before the rename. File.renameTo then gets an existing
            // destination, and its outcome is not checked here.
            vTargetFolder.mkdirs();
        }
        // Target Folder renaming
        vSourceFolder.renameTo(vTargetFolder);

        // Déplacement des photos dans le dossier photos perso
        // Source Folder
        File vDataSourceFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog_perso) + "/" +
                vSourceCatalogReference + "/" + vSublevelReference);
        // Target Folder
        File vDataTargetFolder = new File(Session.currentPictureFolder + "/" +
                Session.appContext.getString(R.string.folder_catalog_perso) + "/" +
                vCatalogReference + "/" + vNewSublevelReference);
        // Target Folder creation
        if (!vDataTargetFolder.exists()) {
            vDataTargetFolder.mkdirs();
        }
        // Target Folder renaming
        vDataSourceFolder.renameTo(vDataTargetFolder);

    }

} // END_CLASS CatalogChangeTask
