/*
 * Holds the app-wide state as static fields, plus the helpers that read and write it. onCreate
 * stores the application context and the database helper; most other methods reach them through
 * getAppContext and databaseHelper, so they work only after it has run. Settings such as drawer
 * visibility, thumbnail zoom, management mode, the premium flag and the code validity date live in
 * the SharedPreferences file named after the package. Some of them are also mirrored in static
 * fields. loadCatalogParams turns a catalog's ten parameter slots into parallel name, unit, type
 * and display arrays and derives the up to four price types that formatPriceCounts uses. readNews
 * and readWarning pull the localized warning text out of a news XML feed.
 */
package com.calmenia.mbc.gui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.calmenia.mbc_collection.R;

import app.catalog.Catalog;
import app.catalog.CatalogInfo;
import app.catalog.CatalogNode;
import app.catalog.CatalogSummary;
import app.catalog.DownloadedCatalog;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import app.dialogs.CatalogFileFilter;

import app.files.FileUtils;

import app.catalog.storage.CatalogDatabaseHelper;

import utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The statics outlive every activity but not the process. After a restart, values not kept in
 * SharedPreferences or the database start again as null, zero or false.
 */
public class Session extends Application {
    //
    //------------------------------------------------------------------------------------------------------
    //                                      SERVICES INSTANCES
    //------------------------------------------------------------------------------------------------------
    //
    public static Context appContext;
    /**
     * Created in onCreate; getUserEmail and isCatalogDownloaded read through it.
     */
    public static CatalogDatabaseHelper databaseHelper;
    public static Catalog currentCatalog;
    public static SublevelRecord currentSublevel;
    public static ObjectRecord currentObject;
    //
    //------------------------------------------------------------------------------------------------------
    //                               TYPES DE PRIX DU CATALOG COURANT
    //------------------------------------------------------------------------------------------------------
    //
    public static String[] priceNames;
    /**
     * loadCatalogParams rebuilds both arrays with four slots each. A slot with no PRICE parameter
     * holds "", which formatPriceCounts treats as absent.
     */
    public static String[] priceUnits;
    //
    //------------------------------------------------------------------------------------------------------
    //               VARIABLES POUR MEMORISER LES SOUS-MENUS DU DRAWER QUI DOIVENT ETRE VISIBLES
    //------------------------------------------------------------------------------------------------------
    //
    public static boolean drawerHelpVisible;
    /**
     * Each drawer flag mirrors a SharedPreferences boolean written by its setter.
     * getVisibleDrawerKeys turns the true ones back into those preference keys.
     */
    public static boolean drawerDownloadVisible;
    public static boolean drawerSynthesisVisible;
    public static boolean drawerImportExportVisible;
    public static boolean drawerManageCollectionVisible;
    public static boolean drawerExportExcelVisible;
    public static boolean drawerImportExcelVisible;
    //
    //------------------------------------------------------------------------------------------------------
    //                              CATALOG DE RÉFÉRENCE OU CATALOG OUVERTS
    //------------------------------------------------------------------------------------------------------
    //
    public static ArrayList<CatalogInfo> catalogInfos;
    /**
     * Replaced from the database on each isCatalogDownloaded call.
     */
    public static ArrayList<DownloadedCatalog> downloadedCatalogs;
    /**
     * PdfExportActivity reloads it with Catalog.listAll before starting an export.
     */
    public static ArrayList<Catalog> catalogs;
    /**
     * Reference of the catalog whose parameters are loaded, or "" for the resource defaults.
     * loadCatalogParams and loadCatalogParamsByReference skip reloading when it matches.
     */
    public static String currentCatalogReference = "";
    public static String[] paramNames;						// Nom des params du catalog courant
    public static String[] paramUnits;						// Unité des params du catalog courant
    public static String[] paramTypes;						// Type des params du catalog courant
    public static String[] paramDisplays;					// Affichage des params du catalog courant ("YES" ou non)
    public static boolean[] paramDisplayed;					// Les mêmes que paramDisplays mais en boolean
    public static String[] paramTitles;						// Affichage des params titre ("YES" ou non)
    public static boolean[] paramTitleDisplayed;			// Les mêmes que paramTitles mais en boolean
	//
    //------------------------------------------------------------------------------------------------------
    //            		FICHIERS D'ICONES DES CATALOGS AGREGES DANS UN TABLEAU
    //------------------------------------------------------------------------------------------------------
    //
    public static File[] iconFiles;
    //
    //------------------------------------------------------------------------------------------------------
    // 						LISTES D'ELEMENTS
    //------------------------------------------------------------------------------------------------------
    //
    public static ArrayList<CatalogNode> catalogNodes;
    public static ArrayList<CatalogSummary> catalogSummaries;
    public static ArrayList<CatalogInfo> downloadQueue;
    public static ArrayList<SublevelRecord> sublevels;
    public static ArrayList<ObjectRecord> objectRecords;
    public static ArrayList<NoteRecord> noteRecords;
    public static ArrayList batchObjects;
    public static ArrayList<CatalogInfo> catalogsToUpdate;
    public static ArrayList<ObjectRecord> searchResults;
    public static ArrayList importedCollection;
    public static ArrayList<ObjectRecord> objectRecordList;
    //
    public static String changedCatalogs;
    public static String user;
    public static boolean isLegalsAccepted;
    public static boolean hasWriteAccess;
    public static int importedObjectCount;
    public static int importedItemCount;
    public static int rejectedObjectCount;
    public static int currentMode;
    //
    public static String currentPictureFolder;		//  Folder of the pictures
    public static String warningMessage = "";
    public static String descriptionText;
    public static String currentPackageFilename;
    public static String errorMessage;
    public static String replacedCatalog;
    public static boolean synopticMode;
    public static boolean displayTwoPictures;
    public static boolean permissionsGranted;
    //
    public static boolean manageCollectionMode;
    /**
     * Thumbnail zoom step, kept between 1 and 7 by the two zoom methods. loadZoomThumbnail reads
     * it back with a default of 4.
     */
    public static int zoomThumbnail;
    //
    public static boolean managePictureToolbarVisible;
    //
    //------------------------------------------------------------------------------------------------------
    // 								NAVIGATION GLOBALE DANS OBJETS
    //------------------------------------------------------------------------------------------------------
    //
    public static int managementMode;
    // The workbook of the Excel import under way, without its slashes ("" when none runs)
    public static String runningImportKey;
    // The user's e-mail, kept in user_table (empty while no user is registered)
    public static String getUserEmail() {
        // Returns the first row's user_email, or "" when the table is empty. Try-with-resources
        // closes the cursor on both paths, and databaseHelper must already exist.
        try (android.database.Cursor c = databaseHelper.getReadableDatabase().rawQuery("SELECT user_email FROM user_table", null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }
    //
    // Reads the downloaded news (root element holding <warn> elements): the descriptions in the
    // current language, joined with "|", become the warning message.
    public static void readNews(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Cleared first, so each feed replaces the previous message instead of adding to it.
        warningMessage = "";
        // Expects the parser on the root's start tag. Each next() walks the root's children, and
        // the first END_TAG seen here is the root's own, because readWarning consumes each warn
        // element through its end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Reset for each warning, so a warning with no description in the current language
            // adds an empty entry instead of repeating the previous text. For example, the texts
            // A, none and B give "A||B".
            descriptionText = "";
            // A child element other than warn makes parser.require throw XmlPullParserException,
            // which ends the whole read.
            readWarning(parser);
            // The separator goes only between entries, so "A" followed by "B" yields "A|B".
            warningMessage += (warningMessage.isEmpty() ? "" : "|") + descriptionText;
        }
    }
    // The date (yyyy-MM-dd) of the user's archive on the server ("" when there is none)
    public static String cloudArchiveDate = "";
    // Initial text of the search box
    public static String currentSearch = "";
    // Start-up: the dashboard checks the server's catalog list once after start-up
    public static boolean autoCheckCatalogs;
    public static void checkForUpdate() { autoCheckCatalogs = true; }
    // The picture folder is set (external storage present)
    public static boolean isSdCardAvailable() { return currentPictureFolder != null; }
    // Sets the picture folder and whether it can be written
    public static void initialize() {
        initPictureFolder();
        // mkdirs returns false when the folder already exists, so canWrite decides in that case.
        // With no picture folder, access stays false. initPictureFolder must run first, as it does
        // here, because it sets the folder.
        hasWriteAccess = currentPictureFolder != null && (new File(currentPictureFolder).mkdirs() || new File(currentPictureFolder).canWrite());
    }
    public static void loadZoomThumbnail() {
        // Uses step 4 when nothing has been stored yet.
        zoomThumbnail = appContext.getSharedPreferences(appContext.getPackageName(), MODE_PRIVATE).getInt("_CurrentZoomThumbnail", 4);
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                                   INITIALISATIONS
    //------------------------------------------------------------------------------------------------------
    //
    @Override
    public final void onCreate() {
    	super.onCreate();
        // Both statics are set here, so every caller of getAppContext or databaseHelper must run
        // after the Application has been created.
        databaseHelper = new CatalogDatabaseHelper(this);
        appContext = getApplicationContext();
    }
    
    /**
     * Returns the element's text and moves to its end tag. For an empty element, next() is already
     * that end tag, so "" comes back with the parser left there, which the callers' END_TAG check
     * relies on. If the first content is a child tag, the parser stays on that tag and the
     * caller's END_TAG check throws.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Reads a "warn" element and keeps the description in the current language
    public static void readWarning(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser sits on a warn start tag.
        parser.require(XmlPullParser.START_TAG, null, "warn");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            Locale locale = FileUtils.getCurrentLocale();
            // The id value is read and discarded. A French locale keeps description and skips
            // description_en, and every other language does the reverse, so only one kind of
            // description sets descriptionText. A repeated one overwrites the earlier value.
            if (name.equals("id")) {
                parser.require(XmlPullParser.START_TAG, null, "id");
                readText(parser);
            } else if (name.equals("description") && locale.getLanguage().equals("fr")
                              || name.equals("description_en") && !locale.getLanguage().equals("fr")) {
                parser.require(XmlPullParser.START_TAG, null, name);
                descriptionText = readText(parser);
            } else {
                // skip the element and its children
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    throw new IllegalStateException();
                }
                // Skips an unwanted element together with all its descendants. depth starts at 1
                // for the open tag, rises on each nested start tag and falls on each end tag, so
                // the loop stops on the skipped element's own end tag. For <a><b/></a>: b start
                // gives 2, b end gives 1, and a end gives 0.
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
                // Skips the END_TAG check below, because the loop above has already consumed that
                // tag.
                continue;
            }
            // After the id or description branch, readText has left the parser on the element's
            // end tag, and this confirms it.
            parser.require(XmlPullParser.END_TAG, null, name);
        }
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                      CLASSE APPLICATION : LISTE DES SOUS-MENUS VISIBLES DU DRAWER
    //------------------------------------------------------------------------------------------------------
    //
    public static String[] getVisibleDrawerKeys() {
        //
        final Context uContext = Session.getAppContext();
        final Resources resources = uContext.getResources();
        // Always eleven slots. Visible drawers fill them from index 0 in the fixed order below,
        // and unused slots stay "". For example, with only help and synthesis visible, their two
        // keys land in slots 0 and 1 and the other nine slots are empty strings.
        String[] masqueTitres = {"", "", "", "", "", "", "", "", "", "", ""};
        int i = 0;
        //
        if (drawerHelpVisible)	  { masqueTitres[i] = "_bDrawerHelpIsVisible"; ++i; }
        if (drawerDownloadVisible)  { masqueTitres[i] = "_bDrawerDownloadIsVisible"; ++i; }
        if (drawerSynthesisVisible)  { masqueTitres[i] = "_bDrawerSynthesisIsVisible"; ++i; }
        if (drawerImportExportVisible) { masqueTitres[i] = "_bDrawerImportExportIsVisible"; ++i; }
        if (drawerManageCollectionVisible) {masqueTitres[i] = "_bDrawerManageCollectionIsVisible"; ++i; }
        if (drawerImportExcelVisible) {
            // The Excel entries also need their string resource to read exactly "yes". Otherwise
            // they are left out even when the flag is true.
            if (resources.getString(R.string.has_import_catalog_as_excel).equals("yes")) {
                masqueTitres[i] = "_bDrawerImportExcelIsVisible"; ++i;
            }
        }
        if (drawerExportExcelVisible) {
            if (resources.getString(R.string.has_export_collection_as_excel).equals("yes")) {
                masqueTitres[i] = "_bDrawerExportExcelIsVisible"; }
        }
        return masqueTitres;
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                      CLASSE APPLICATION : ENREGISTRER LA VISIBILITE DES SOUS-MENUS DU DRAWER
    //------------------------------------------------------------------------------------------------------
    //
    public static void setDrawerDownloadVisible(boolean visible) {
        // Each drawer setter stores its value under the same key that getVisibleDrawerKeys returns
        // for that drawer, and updates the static flag. apply writes to disk asynchronously, so
        // the flag changes at once and the file later.
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerDownloadIsVisible", visible);
        uEditor.apply();
        drawerDownloadVisible = visible;
    }

    /**
     * getVisibleDrawerKeys lists this entry only when has_export_collection_as_excel is also
     * "yes".
     */
    public static void setDrawerExportExcelVisible(boolean visible) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerExportExcelIsVisible", visible);
        uEditor.apply();
        drawerExportExcelVisible = visible;
    }

    public static void setDrawerHelpVisible(boolean visible) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerHelpIsVisible", visible);
        uEditor.apply();
        drawerHelpVisible = visible;
    }

    /**
     * getVisibleDrawerKeys lists this entry only when has_import_catalog_as_excel is also "yes".
     */
    public static void setDrawerImportExcelVisible(boolean visible) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerImportExcelIsVisible", visible);
        uEditor.apply();
        drawerImportExcelVisible = visible;
    }

    public static void setDrawerImportExportVisible(boolean visible) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerImportExportIsVisible", visible);
        uEditor.apply();
        drawerImportExportVisible = visible;
    }

    public static void setDrawerManageCollectionVisible(boolean visible) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerManageCollectionIsVisible", visible);
        uEditor.apply();
        drawerManageCollectionVisible = visible;
    }

    public static void setDrawerSynthesisVisible(boolean visible) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("_bDrawerSynthesisIsVisible", visible);
        uEditor.apply();
        drawerSynthesisVisible = visible;
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                      CLASSE APPLICATION : LIRE LA DATE DE VALIDITE DU CODE d'UTILISATEUR
    //------------------------------------------------------------------------------------------------------
    //
    public static Date getCodeDateValidity () {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        String stringDate = new Date().toString();
        // When no date has been stored, the current time's Date.toString text goes to
        // DateUtils.parseDate in place of a stored value.
        stringDate = uSharedPrefs.getString("dCodeDateValidity", stringDate);
        return DateUtils.parseDate(stringDate);
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                      CLASSE APPLICATION : ENREGISTRER UNE NOUVELLE DATE DE FIN DE VALIDITE
    //------------------------------------------------------------------------------------------------------
    //
    public static void setCodeDateValidity (Date dNewCodeDateValidity) {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        // Stored as yyyy-MM-dd text, so only the day survives. getCodeDateValidity parses it back
        // through DateUtils.parseDate.
        uEditor.putString("dCodeDateValidity", DateFormat.format("yyyy-MM-dd", dNewCodeDateValidity).toString());
        uEditor.apply();
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                      CLASSE APPLICATION : LIRE L'INDICATEUR BOOLEEN PREMIUM
    //------------------------------------------------------------------------------------------------------
    //
    public static boolean isPremium () {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        // False until setPremium has run; no method here sets it back to false.
        boolean uPremiumValue = uSharedPrefs.getBoolean("premium", false);
        return uPremiumValue;
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                CLASSE APPLICATION : ASSIGNER TRUE A L'INDICATEUR BOOLEEN PREMIUM
    //------------------------------------------------------------------------------------------------------
    //
    public static void setPremium() {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putBoolean("premium", true);
        uEditor.apply();
    }
    //
    //------------------------------------------------------------------------------------------------------
    //          CLASSE APPLICATION : ZOOM DES VIGNETTES (ENTRE 1 ET 7)
    //------------------------------------------------------------------------------------------------------
    //
    public static void decreaseThumbnailZoom() {
        // Clamped at 1: a decrease from 1 stays at 1, but the value is still written.
        if (--zoomThumbnail < 1) { zoomThumbnail = 1; }
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putInt("_CurrentZoomThumbnail", zoomThumbnail);
        uEditor.apply();
    }

    public static void increaseThumbnailZoom() {
        // Clamped at 7: from 6, one increase gives 7, and a further increase keeps 7.
        if (++zoomThumbnail > 7) { zoomThumbnail = 7; }
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        uEditor.putInt("_CurrentZoomThumbnail", zoomThumbnail);
        uEditor.apply();
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                       CLASSE APPLICATION : CREER INSTANCE FICHIER AVATAR
    //------------------------------------------------------------------------------------------------------
    //
    public static File getAvatarFile() {
        //
        // AVATAR FILE IN THE PICTURE FOLDER
        //
        File theFile = new File(Session.getPictureFolder());
        // getPictureFolder is null when no external folder was found. new File(null) then throws
        // NullPointerException, which getExistingAvatarFile catches.
        String avatarLocalFileName = Session.getAppContext().getString(R.string.avatarLocalFileName);
        return new File(theFile, avatarLocalFileName);
    }
    //
    //------------------------------------------------------------------------------------------------------
    //                       CLASSE APPLICATION : RETOURNER FICHIER AVATAR
    //------------------------------------------------------------------------------------------------------
    //
    public static File getExistingAvatarFile() {
        //
        // RETURN THE AVATAR FILE IF IT EXISTS
        //
        File theFile = null;
        try {
            // Builds the File twice, once to test it and once to return it. Any exception, such as
            // a missing picture folder, is printed and yields null, as does a file that does not
            // exist.
            if (getAvatarFile().exists()) { theFile = getAvatarFile(); }
        } catch (Exception e) { e.printStackTrace(); }
        return theFile;
    }
	//
	//------------------------------------------------------------------------------------------------------
	//                                  APPLICATION CONTEXT
	//----------------------------------------------------------------------------------------
	//
	public static Context getAppContext() {
		// Null until onCreate has run, and every SharedPreferences helper here dereferences it.
		return appContext;
	}
	//
	//------------------------------------------------------------------------------------------------------
	//          TEXTE DU NOMBRE D'OBJETS PAR TYPE DE PRIX
	//------------------------------------------------------------------------------------------------------
	//
	public static String formatPriceCounts(Context appContext, int titreIndex, int valeurNombre1, int valeurNombre2, int valeurNombre3, int valeurNombre4) {
		// titreIndex is a string resource id for the title. The four counts pair in order with
		// priceNames[0] to priceNames[3].
		String listSpecification;
		int longueurTexte;
		StringBuilder stringBuilder;
		listSpecification = "";
		// Returns "" without the title when the four counts add up to zero.
		if ((valeurNombre1 + valeurNombre2 + valeurNombre3 + valeurNombre4) == 0) { return listSpecification; }
		stringBuilder = new StringBuilder(listSpecification);
		stringBuilder.append(appContext.getString(titreIndex));
		stringBuilder.append(" ");
		// Premier type de prix
		if ((priceNames[0].length() != 0) && (valeurNombre1 > 0)) {
			stringBuilder.append(valeurNombre1);	// Nombre d'objets
			stringBuilder.append(" ");
			stringBuilder.append(priceNames[0]);
			stringBuilder.append(", ");
		}
		// A part is added only when its price name is non-empty and its count is positive.
		// priceNames must already have been filled by loadCatalogParams, or indexing it throws.
		if ((priceNames[1].length() != 0) && (valeurNombre2 > 0)) {
			// Second type de prix
			stringBuilder.append(valeurNombre2);	// Nombre d'objets
			stringBuilder.append(" ");
			stringBuilder.append(priceNames[1]);
			stringBuilder.append(", ");
		}
		if ((priceNames[2].length() != 0) && (valeurNombre3 > 0)) {
			// Troisieme type de prix
			stringBuilder.append(valeurNombre3);    // Nombre d'objets
			stringBuilder.append(" ");
			stringBuilder.append(priceNames[2]);
			stringBuilder.append(", ");
		}
		if ((priceNames[3].length() != 0) && (valeurNombre4 > 0)) {
			// Quatrieme type de prix
			stringBuilder.append(valeurNombre4);    // Nombre d'objets
			stringBuilder.append(" ");
			stringBuilder.append(priceNames[3]);
			stringBuilder.append(", ");
		}
		// Enlever les deux derniers caractères (virgule et espace, ou espace du titre)
		longueurTexte = stringBuilder.length();
		// Worked case: title "Stock" and counts 2 and 3 for names "A" and "B" give "Stock 2 A, 3
		// B, ", which is trimmed to "Stock 2 A, 3 B". If every positive count belongs to an empty
		// name, only "Stock " is present and the trim leaves "Stoc".
		if (longueurTexte > 1) {
			stringBuilder.delete((longueurTexte - 2), (longueurTexte));
		}
		listSpecification = stringBuilder.toString();
		return listSpecification;
	}
    //
    //--------------------------
    // REINITIALISER LE CATALOGUE DE REFERENCE
    //--------------------------
    //
    public static void loadCatalogParamsByReference(String sKey_GetCatalogReference) {
        // null or "" loads the resource defaults. A reference equal to the loaded one returns at
        // once. Otherwise the first catalog found with that reference is loaded, and if none is
        // found the current parameters stay.
        if(sKey_GetCatalogReference == null) { loadCatalogParams(null); return; }
		if (sKey_GetCatalogReference.length() == 0) { loadCatalogParams(null); return; }
		if (currentCatalogReference.equals(sKey_GetCatalogReference)) { return; }
		ArrayList<Catalog> catalogs = Catalog.findByCatalogReference(sKey_GetCatalogReference);
		if(catalogs.size() > 0) {
			loadCatalogParams(catalogs.get(0));
        }
    }
    //
    //--------------------------
    // REINITIALISER LE CATALOGUE DE REFERENCE
    //--------------------------
    //
    public static void loadCatalogParams (Catalog catalogReference) {
        //
        if ((catalogReference != null) && currentCatalogReference.equals(catalogReference.reference)) {
            // Already loaded, so nothing is rebuilt. A null catalog never returns here, so the
            // resource defaults are reloaded on every null call.
            return;
        }
        if (catalogReference == null) {
            // No catalog: the parameter arrays come straight from resources and the reference
            // becomes "", so any later catalog counts as a change.
            paramNames = Session.getAppContext().getResources().getStringArray(R.array.param);
            paramUnits = Session.getAppContext().getResources().getStringArray(R.array.unit_param);
            paramTypes = Session.getAppContext().getResources().getStringArray(R.array.type_param);
            paramDisplays = Session.getAppContext().getResources().getStringArray(R.array.display_param_in_object_list);

            currentCatalogReference = "";
        } else if (catalogReference.param01Name == null) {
            // Catalog has no parameters yet: use values from resources as a default and save them

            currentCatalogReference = catalogReference.reference;

            // First use of this catalog: its ten slots are filled from the same resource defaults
            // and saved, so its next load takes the else branch. Each resource array needs at
            // least ten entries.
            paramNames = Session.getAppContext().getResources().getStringArray(R.array.param);
            paramUnits = Session.getAppContext().getResources().getStringArray(R.array.unit_param);
            paramTypes = Session.getAppContext().getResources().getStringArray(R.array.type_param);
            paramDisplays = Session.getAppContext().getResources().getStringArray(R.array.display_param_in_object_list);

            catalogReference.param01Name = paramNames[0];
            catalogReference.param02Name = paramNames[1];
            catalogReference.param03Name = paramNames[2];
            catalogReference.param04Name = paramNames[3];
            catalogReference.param05Name = paramNames[4];
            catalogReference.param06Name = paramNames[5];
            catalogReference.param07Name = paramNames[6];
            catalogReference.param08Name = paramNames[7];
            catalogReference.param09Name = paramNames[8];
            catalogReference.param10Name = paramNames[9];

            catalogReference.param01Unit = paramUnits[0];
            catalogReference.param02Unit = paramUnits[1];
            catalogReference.param03Unit = paramUnits[2];
            catalogReference.param04Unit = paramUnits[3];
            catalogReference.param05Unit = paramUnits[4];
            catalogReference.param06Unit = paramUnits[5];
            catalogReference.param07Unit = paramUnits[6];
            catalogReference.param08Unit = paramUnits[7];
            catalogReference.param09Unit = paramUnits[8];
            catalogReference.param10Unit = paramUnits[9];

            catalogReference.param01Type = paramTypes[0];
            catalogReference.param02Type = paramTypes[1];
            catalogReference.param03Type = paramTypes[2];
            catalogReference.param04Type = paramTypes[3];
            catalogReference.param05Type = paramTypes[4];
            catalogReference.param06Type = paramTypes[5];
            catalogReference.param07Type = paramTypes[6];
            catalogReference.param08Type = paramTypes[7];
            catalogReference.param09Type = paramTypes[8];
            catalogReference.param10Type = paramTypes[9];

            catalogReference.param01Show = paramDisplays[0];
            catalogReference.param02Show = paramDisplays[1];
            catalogReference.param03Show = paramDisplays[2];
            catalogReference.param04Show = paramDisplays[3];
            catalogReference.param05Show = paramDisplays[4];
            catalogReference.param06Show = paramDisplays[5];
            catalogReference.param07Show = paramDisplays[6];
            catalogReference.param08Show = paramDisplays[7];
            catalogReference.param09Show = paramDisplays[8];
            catalogReference.param10Show = paramDisplays[9];

            catalogReference.save();
        } else {
            currentCatalogReference = catalogReference.reference;

            // Copies the ten stored slots into fresh arrays. Each display and type slot must be
            // non-null, because the loop below calls equals on them.
            paramNames = new String[10];
            paramNames[0] = catalogReference.param01Name;
            paramNames[1] = catalogReference.param02Name;
            paramNames[2] = catalogReference.param03Name;
            paramNames[3] = catalogReference.param04Name;
            paramNames[4] = catalogReference.param05Name;
            paramNames[5] = catalogReference.param06Name;
            paramNames[6] = catalogReference.param07Name;
            paramNames[7] = catalogReference.param08Name;
            paramNames[8] = catalogReference.param09Name;
            paramNames[9] = catalogReference.param10Name;

            paramUnits = new String[10];
            paramUnits[0] = catalogReference.param01Unit;
            paramUnits[1] = catalogReference.param02Unit;
            paramUnits[2] = catalogReference.param03Unit;
            paramUnits[3] = catalogReference.param04Unit;
            paramUnits[4] = catalogReference.param05Unit;
            paramUnits[5] = catalogReference.param06Unit;
            paramUnits[6] = catalogReference.param07Unit;
            paramUnits[7] = catalogReference.param08Unit;
            paramUnits[8] = catalogReference.param09Unit;
            paramUnits[9] = catalogReference.param10Unit;

            paramTypes = new String[10];
            paramTypes[0] = catalogReference.param01Type;
            paramTypes[1] = catalogReference.param02Type;
            paramTypes[2] = catalogReference.param03Type;
            paramTypes[3] = catalogReference.param04Type;
            paramTypes[4] = catalogReference.param05Type;
            paramTypes[5] = catalogReference.param06Type;
            paramTypes[6] = catalogReference.param07Type;
            paramTypes[7] = catalogReference.param08Type;
            paramTypes[8] = catalogReference.param09Type;
            paramTypes[9] = catalogReference.param10Type;

            paramDisplays = new String[10];
            paramDisplays[0] = catalogReference.param01Show;
            paramDisplays[1] = catalogReference.param02Show;
            paramDisplays[2] = catalogReference.param03Show;
            paramDisplays[3] = catalogReference.param04Show;
            paramDisplays[4] = catalogReference.param05Show;
            paramDisplays[5] = catalogReference.param06Show;
            paramDisplays[6] = catalogReference.param07Show;
            paramDisplays[7] = catalogReference.param08Show;
            paramDisplays[8] = catalogReference.param09Show;
            paramDisplays[9] = catalogReference.param10Show;
        }

        // The price arrays are rebuilt for every load, so price types from the previous catalog
        // never remain; "" marks an unused slot.
        priceNames = new String[4];
        priceUnits = new String[4];
        priceNames[0] = "";
        priceNames[1] = "";
        priceNames[2] = "";
        priceNames[3] = "";
        priceUnits[0] = "";
        priceUnits[1] = "";
        priceUnits[2] = "";
        priceUnits[3] = "";

        paramDisplayed = new boolean[10];
        paramTitleDisplayed = new boolean[10];
        // The title display flags always come from resources, whichever catalog is loaded.
        paramTitles = Session.getAppContext().getResources().getStringArray(R.array.display_paramtitle_in_object_list);

        // priceIndex packs PRICE parameters in order. If slots 3 and 7 are PRICE, they become
        // price types 0 and 1, and types 2 and 3 stay "". A fifth PRICE parameter would index past
        // the four slots.
        int priceIndex=0;
        for(int i=0; i < 10; i++) {
            paramDisplayed[i] = paramDisplays[i].equals("YES");
            paramTitleDisplayed[i] = paramTitles[i].equals("YES");
            if(paramTypes[i].equals("PRICE")) {
                priceNames[priceIndex] = paramNames[i];
                priceUnits[priceIndex] = paramUnits[i];
                priceIndex++;
            }
        }
    }
    //
    //------------------------------------------------------
    // TRANSFORMER LA VALEUR DES PREFS EN MANAGEMMENT MODE
    //------------------------------------------------------
    //
    public static int fromPrefValue(int mManagementMode) {
        // Maps a stored value back to a mode: 1 gives 3, 2 gives 6, 3 gives 4, 4 gives 5, and
        // anything else, including 0, gives 2. toPrefValue is its inverse for modes 3, 4, 5 and 6.
        if(mManagementMode == 1) return 3;
        if(mManagementMode == 2) return 6;
        if(mManagementMode == 3) return 4;
        if(mManagementMode == 4) return 5;
        return 2;
    }
    //
    //------------------------------------------------------
    // LIRE LE MODE DE GESTION DES OBJETS
    //------------------------------------------------------
    //
    public static int getManagementMode() {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        // With nothing stored, the default is toPrefValue(3), which is 1, and fromPrefValue turns
        // that back into mode 3.
        int uManagementMode = uSharedPrefs.getInt("ManagemmentMode", toPrefValue(3));
        return fromPrefValue(uManagementMode);
    }
    //
    //------------------------------------------------------
    // RETURN LAST MANAGEMMENT MODE OPERATED BY USER
    //------------------------------------------------------
    //
    public static int getLastManagementMode() {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        // Same default as getManagementMode, read under its own key.
        int uManagementMode = uSharedPrefs.getInt("LastManagemmentMode", toPrefValue(3));
        return fromPrefValue(uManagementMode);
    }
    //
    //------------------------------------------------------
    // SAVE A NEW MANAGEMMENT MODE
    //------------------------------------------------------
    //
    public static void setManagementMode(int managementMode) {
        //
        //----------------------------------------------------------------------
        // LA CLASSE CONTRACTE DE RETENIR UNE NOUVELLE VALEUR "MANAGEMMENT MODE"
        // Prise en compte du nouveau paramètre : Record in SharedPreferences
        //----------------------------------------------------------------------
        //
        Context uContext = Session.getAppContext(); SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = uSharedPrefs.edit();
        // Stored in the compact form while the static field keeps the mode exactly as given. For
        // example, mode 1 is stored as 0, so the field holds 1 but getManagementMode later returns
        // 2.
        uEditor.putInt("ManagemmentMode", toPrefValue(managementMode));
        uEditor.apply();
        Session.managementMode = managementMode;
    }
    //
    //------------------------------------------------------
    // SAVE THE LAST MANAGEMMENT MODE
    //------------------------------------------------------
    //
    public static void setLastManagementMode(int managementMode) {
        //
        //----------------------------------------------------------------------
        // Prise en compte du nouveau paramètre : Record in SharedPreferences
        //----------------------------------------------------------------------
        //
        Context context = Session.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = sharedPreferences.edit();
        // Unlike setManagementMode, no static field changes; only getLastManagementMode reads this
        // value back.
        uEditor.putInt("LastManagemmentMode", toPrefValue(managementMode));
        uEditor.apply();
    }
    //
    //------------------------------------------------------------------------------------------------------
    //  TRANSFORMER UN MANAGEMMENT MODE EN VALEUR DES PREFS
    //------------------------------------------------------------------------------------------------------
    //
    public static int toPrefValue (int iModeNavigationFromActivity) {
        int iModeNavigation;
        // Modes 3, 6, 4 and 5 map to 1 to 4, and every other mode maps to 0. Once stored, modes
        // such as 1 and 2 can no longer be told apart.
        switch (iModeNavigationFromActivity) {
            case 3:
                iModeNavigation = 1;
                break;
            case 6:
                iModeNavigation = 2;
                break;
            case 4:
                iModeNavigation = 3;
                break;
            case 5:
                iModeNavigation = 4;
                break;
            default:
                iModeNavigation = 0;
        }
        return iModeNavigation;
    }
    //
    //------------------------------------------------------------------------------------------------------
    //  TRANSFORMER UNE POSITION (1 A 5) EN MANAGEMMENT MODE
    //------------------------------------------------------------------------------------------------------
    //
    public static int modeFromPosition(int position) {
        // List positions 1 to 5 give modes 2, 3, 6, 4 and 5. Any other position, such as 0, gives
        // mode 1.
        if(position == 1) return 2;
        if(position == 2) return 3;
        if(position == 3) return 6;
        if(position == 4) return 4;
        if(position == 5) return 5;
        return 1;
    }
    //
    //------------------------------------------------------------------------------------------------------
    // 	  INITIALISER LE DOSSIER DES IMAGES (PAR DEFAUT LE DOSSIER EXTERNE DE L'APPLICATION)
    //------------------------------------------------------------------------------------------------------
    //
    public static boolean initPictureFolder() {
        SharedPreferences sharedPreferences;
        // Reset first, so the folder stays null when no external files directory is available.
        currentPictureFolder = null;
        try {
            Context appContext = Session.getAppContext();
            sharedPreferences = appContext.getSharedPreferences(appContext.getPackageName(), MODE_PRIVATE);
            File externalFilesDir = Session.getAppContext().getExternalFilesDir("");
            if (externalFilesDir != null && externalFilesDir.exists()) {
                String prefsValue = externalFilesDir.getAbsolutePath();
                // A folder saved under CurrentPictureFolder takes priority; the app's external
                // files directory is only the default.
                currentPictureFolder = sharedPreferences.getString("CurrentPictureFolder", prefsValue);
            }
            // Returns true even when no folder was found. It returns false only when a
            // NullPointerException is raised, for example by a missing application context before
            // onCreate.
            return true;
        } catch (NullPointerException nullPointerException) {
            return false;
        }
    }
    //
    //------------------------------------------------------------------------------------------------------
    //	         REFRESHER LA LISTE DES CATALOGUES TELECHARGES ET CHERCHER UN CATALOGUE
    //------------------------------------------------------------------------------------------------------
    //
    public static boolean isCatalogDownloaded (String searchedCatalogDownloadDate, String searchedCatalogVersion, String searchedCatalogReference) {
        // Get the list of Downloaded Catalogs
        Session.downloadedCatalogs = DownloadedCatalog.CREATOR.getList(Session.databaseHelper,null,null);

        // look for a downloaded catalog matching the three values
        for (DownloadedCatalog downloadedCatalog : Session.downloadedCatalogs) {
            // Each call reloads Session.downloadedCatalogs from the database as a side effect. The
            // first argument is compared with packageFilename, and all three values must match
            // exactly.
            if (downloadedCatalog.packageFilename.equals(searchedCatalogDownloadDate) &&
                    downloadedCatalog.reference.equals(searchedCatalogReference) &&
                    downloadedCatalog.version.equals(searchedCatalogVersion)) return true;
        }
        return false;
    }
	//
	//------------------------------------------------------
	//         RETOURNER LE DOSSIER DES IMAGES
	//------------------------------------------------------
	//
	public static String getPictureFolder() {
		return currentPictureFolder;
	}
	//
	//------------------------------------------------------
	//              CHARGER LES FICHIERS D'ICONES DES CATALOGUES
	//------------------------------------------------------
	//
	public static void loadIconFiles() {
		// listFiles returns null when the folder is missing or unreadable, which leaves iconFiles
		// null. Otherwise CatalogFileFilter picks the files and Arrays.sort orders them by path
		// name.
		File rootFile = new File(Session.getPictureFolder() + "/" + Session.getAppContext().getString(R.string.folder_catalog_icons));
		iconFiles = rootFile.listFiles(new CatalogFileFilter());
		if (iconFiles != null) { Arrays.sort(iconFiles); }
	}
    //
    //------------------------------------------------------
    // RETURN USER'S PSEUDO FROM PREFS
    //------------------------------------------------------
    //
    public static String getUserPseudo () {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        // Both user getters return "" when nothing has been stored.
        String uPseudoRegistered = uSharedPrefs.getString("pseudoUser", "");
        return uPseudoRegistered;
    }
    //
    //------------------------------------------------------
    // RETURN USER'S ID FROM PREFS
    //------------------------------------------------------
    //
    public static String getIdUser () {
        Context uContext = Session.getAppContext();
        SharedPreferences uSharedPrefs = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        String uIdUser = uSharedPrefs.getString("idUser", "");
        return uIdUser;
    }
    //
    //------------------------------------------------------
    // UPDATE SHARED DATE OF LAST RECORDED ARCHIVE FILE
    //------------------------------------------------------
    //
    public static void updateLastArchiveDate () {
        Context uContext = Session.getAppContext();
        SharedPreferences sharedPreferences = uContext.getSharedPreferences(uContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor uEditor = sharedPreferences.edit();
        //------------------------------------------------------
        // CALCULATE LAST ARCHIVE DAY
        //------------------------------------------------------
        String archiveFilePath = FileUtils.archiveFilePath(uContext);
        String sLastArchiveDay = "";
        File archiveFile = new File(archiveFilePath);
        // The archive file's modification day is used when the file exists. Otherwise the saved
        // date is kept, or DateUtils.todayText when none was ever saved. In every case the result
        // is written back.
        if (archiveFile.exists()) {									// if file exists
            Date theDate = new Date (archiveFile.lastModified());
            // Formatted as year, month and day with the device's default locale.
            sLastArchiveDay = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(theDate);
        } else {													// otherwise keep the saved date
            sLastArchiveDay = sharedPreferences.getString("last_archive_date", DateUtils.todayText());
        }
        uEditor.putString("last_archive_date", sLastArchiveDay);
        uEditor.apply();
    }
}
