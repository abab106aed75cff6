/*
 * ObjectRecord holds one row of object_table plus a progress Collection that is not stored,
 * parcelled or read from the cursor. Static finders build escaped WHERE clauses and load rows
 * through CREATOR.getList. Each finder then gives every record either its matching Collection or a
 * new one built from the record's references. The increment, decrement and clear methods read
 * Session.managementMode to choose one of sixteen counter codes, 4 to 19, and pass that code with
 * a delta to progress.adjustCount. Records made directly by a constructor have a null progress, so
 * those counter methods need a record from a finder or a progress set by the caller.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.catalog.storage.RowListLoader;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Class containing data of a Object Item.
 */
public final class ObjectRecord extends DbRecord implements Parcelable {
	
	/**
	 * Together with reference, identifies an object: finders pair the two when matching
	 * collections and notes, and existsInSublevel tests both.
	 */
	public String sublevelReference;
	public String sublevelName;
	public String catalogReference;
	public String catalogName;
	public String reference;
	public String name;
	public String pictureFilename;
	public String description;
	public String param01;
	public String param02;
	public String param03;
	public String param04;
	public String param05;
	public String param06;
	public String param07;
	public String param08;
	public String param09;
	public String param10;
	public String param11;
	public String param12;
	public String param13;
	public String param14;
	public String param15;
	public String param16;
	public String param17;
	public String param18;
	public String param19;
	public String param20;
	public String pictureFilename2;
	public String pictureFilename3;
	public String pictureFilename4;
	public String pictureFilename5;
	/**
	 * Both flags are stored as strings; getFavorites selects rows whose favorite column equals
	 * 'Y'.
	 */
	public String isObjectPerso;
	public String isObjectFavorite;
	
	/**
	 * Left out of fillValues, the parcel and the cursor row; only the static finders here assign
	 * it.
	 */
	public Collection progress;

	/**
	 * Returns 0 because writeToParcel writes only a long and plain strings, with no file
	 * descriptors.
	 */
	@Override
	public final int describeContents() {
		return 0;
	}
	
	@Override
	public final String getTableName() {
		return "object_table";
	}

	/**
	 * ContentValues is keyed by column name, so the order of these puts need not follow the
	 * cursor's column positions. progress is not written, so its counters are not part of this
	 * row.
	 */
	@Override
	public final void fillValues(ContentValues values) {
		values.put("_id", rowId);
		values.put("object_sublevel_reference", sublevelReference);
		values.put("object_sublevel_name", sublevelName);
		values.put("object_catalog_reference", catalogReference);
		values.put("object_catalog_name", catalogName);
		values.put("object_reference", reference);
		values.put("object_name", name);
		values.put("object_picture_filename", pictureFilename);
		values.put("object_description", description);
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
		values.put("object_param_11", param11);
		values.put("object_param_12", param12);
		values.put("object_param_13", param13);
		values.put("object_param_14", param14);
		values.put("object_param_15", param15);
		values.put("object_param_16", param16);
		values.put("object_param_17", param17);
		values.put("object_param_18", param18);
		values.put("object_param_19", param19);
		values.put("object_param_20", param20);
		values.put("object_picture_filename_2", pictureFilename2);
		values.put("object_picture_filename_3", pictureFilename3);
		values.put("object_picture_filename_4", pictureFilename4);
		values.put("object_picture_filename_5", pictureFilename5);
		values.put("object_is_object_perso", isObjectPerso);
		values.put("object_is_object_favorite", isObjectFavorite);
	}
	
	/**
	 * Loads every object of one catalog in the sort order taken from the object_sort_order
	 * resource, then matches progress as the comment below explains. An object with no matching
	 * collection gets a new Collection built from its object, sublevel and catalog references.
	 */
	public static ArrayList<ObjectRecord> getByCatalog(String catalog_reference) {
		ArrayList<ObjectRecord> objectRecords = CREATOR.getList(
				Session.databaseHelper,
				"object_catalog_reference=" + DatabaseUtils.sqlEscapeString(catalog_reference),
				Session.appContext.getString(R.string.object_sort_order));
		
		//Query this Catalog to get progress
		ArrayList<Collection> collections = Collection.findByCatalogReference(catalog_reference);
		// Collections are loaded once for the whole catalog and matched in memory by object and
		// sublevel reference, which avoids one query per object. The first match wins.
		for(ObjectRecord objectRecord : objectRecords) {
			// Reset for each object, so the fallback below runs only when the inner loop found
			// nothing.
			boolean foundProgress = false;
			for (Collection collection : collections) {
				// Checking the sublevel as well keeps an object reference that appears in two
				// sublevels of the catalog from taking the other sublevel's collection.
				if(collection.objectReference.equals(objectRecord.reference) && objectRecord.sublevelReference.equals(collection.sublevelReference)) {
					objectRecord.progress = collection;
					foundProgress = true;
					break;
				}
			}
			if(! foundProgress) {
				objectRecord.progress = new Collection(objectRecord.reference, objectRecord.sublevelReference, objectRecord.catalogReference);
			}
		}
		return objectRecords;
	}
	
	/**
	 * Same flow as getByCatalog, but the collection query is already limited to this sublevel, so
	 * matching on the object reference alone is enough.
	 */
	public static ArrayList<ObjectRecord> getBySublevelReference(String sublevel_reference) {
		ArrayList<ObjectRecord> objectRecords = CREATOR.getList(
				Session.databaseHelper,
				"object_sublevel_reference=" + DatabaseUtils.sqlEscapeString(sublevel_reference),
				Session.appContext.getString(R.string.object_sort_order));
		
		//Query this sublevel to get progress
		ArrayList<Collection> collections = Collection.findBySublevelReference(sublevel_reference);
		for(ObjectRecord objectRecord : objectRecords) {
			boolean foundProgress = false;
			for (Collection collection : collections) {
				if(collection.objectReference.equals(objectRecord.reference)) {
					objectRecord.progress = collection;
					foundProgress = true;
					break;
				}
			}
			if(! foundProgress) {
				objectRecord.progress = new Collection(objectRecord.reference, objectRecord.sublevelReference, objectRecord.catalogReference);
			}
		}
		return objectRecords;
	}
	
	/**
	 * A null sort argument leaves row order to the database. Each record then runs its own
	 * collection query, so n matching rows cost n plus one queries.
	 */
	public static ArrayList<ObjectRecord> getByObjectReference(String object_reference) {
		ArrayList<ObjectRecord> objectRecords = CREATOR.getList(
				Session.databaseHelper,
				"object_reference=" + DatabaseUtils.sqlEscapeString(object_reference),
				null);
		
		//Query this Object to get progress
		for(ObjectRecord objectRecord : objectRecords) {
			// Of the collections that share the reference, the first one of this object's sublevel is used.
			ArrayList<Collection> collectionArrayList = Collection.findByObjectReference(objectRecord.reference);
			// Drops collections that belong to other sublevels, so an object present in two
			// sublevels keeps only its own counters.
			collectionArrayList.removeIf(collection -> !objectRecord.sublevelReference.equals(collection.sublevelReference));
			if(! collectionArrayList.isEmpty()) {
				objectRecord.progress = collectionArrayList.get(0);
			} else {
				objectRecord.progress = new Collection(objectRecord.reference, objectRecord.sublevelReference, objectRecord.catalogReference);
			}
		}
		return objectRecords;
	}
	
	/**
	 * catalogReference must not be null because length() is called on it; an empty string drops
	 * the catalog filter and lists favorites from every catalog.
	 */
	public static ArrayList<ObjectRecord> getFavorites(String catalogReference) {
		String where = "";
		if (catalogReference.length() != 0) {
			where += "object_is_object_favorite='Y'" + " AND " + "object_catalog_reference" + "=" + DatabaseUtils.sqlEscapeString(catalogReference);
		}
		else {
			where += "object_is_object_favorite='Y'";
		}
		
		// Ordered by catalog name, then sublevel name, both lowercased, then by the configured
		// object sort order.
		ArrayList<ObjectRecord> objectRecords = CREATOR.getList(
				Session.databaseHelper,
				where,
				"lower(object_catalog_name) ASC, " +
				"lower(object_sublevel_name) ASC," +
				Session.appContext.getString(R.string.object_sort_order));
		
		//Query each object to get progress
		for(ObjectRecord objectRecord : objectRecords) {
			// Same matching as getByObjectReference: one query per favorite, filtered to its
			// sublevel, with the first remaining collection used.
			ArrayList<Collection> collectionArrayList = Collection.findByObjectReference(objectRecord.reference);
			collectionArrayList.removeIf(collection -> !objectRecord.sublevelReference.equals(collection.sublevelReference));
			if(! collectionArrayList.isEmpty()) {
				objectRecord.progress = collectionArrayList.get(0);
			} else {
				objectRecord.progress = new Collection(objectRecord.reference, objectRecord.sublevelReference, objectRecord.catalogReference);
			}
		}
		
		return objectRecords;
	}
	
	/** SQL condition: the lowercased, accent-free column contains the search word. */
	private static String accentInsensitiveLike(String column, String searchWord) {
		// The nested replace calls run inside the database on the lowercased column and map the
		// same thirteen accented letters that search strips from the word, so both sides are
		// compared in unaccented form. The word is pasted between % wildcards as is, so callers
		// must pass it already lowercased, unaccented and with quotes doubled.
		return "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(" + column +
				"),'ë','e'),'é','e'),'ê','e'),'è','e'),'â','a'),'à','a'),'ä','a'),'ù','u'),'ü','u'),'ï','i'),'î','i'),'ô','o'),'ç','c') LIKE '%" + searchWord +
				"%'";
	}
	
	/**
	 * Search objects whose name, description, sublevel name, params enabled in R.array.use_for_search_menu
	 * or notes contain the search word, optionally restricted to a catalog and a sublevel.
	 * @return ArrayList<ObjectRecord> of objects whose fields contain the search_word.
	 */
	public static ArrayList<ObjectRecord> search(String search_word, String search_scope_catalog_reference, String search_scope_sublevel_reference) {
		
		// Normalizes the word the same way the SQL side normalizes columns. For example, "Été
		// rouge" becomes "été rouge", then "ete rouge", then "ete%rouge", which matches any text
		// holding "ete" followed later by "rouge".
		search_word = search_word.toLowerCase(Locale.getDefault());
		// Doubling single quotes keeps the word a valid SQL string literal once it sits between
		// the quotes of each LIKE pattern below.
		search_word = search_word.replace("'", "''");
		search_word = search_word.replace("ë", "e");
		search_word = search_word.replace("é", "e");
		search_word = search_word.replace("ê", "e");
		search_word = search_word.replace("è", "e");
		search_word = search_word.replace("â", "a");
		search_word = search_word.replace("à", "a");
		search_word = search_word.replace("ä", "a");
		search_word = search_word.replace("ù", "u");
		search_word = search_word.replace("ü", "u");
		search_word = search_word.replace("ï", "i");
		search_word = search_word.replace("î", "i");
		search_word = search_word.replace("ô", "o");
		search_word = search_word.replace("ç", "c");
		/* Replace space with '%' */
		search_word = search_word.replace(" ", "%");
		if (!search_word.isEmpty()) {
			search_word = search_word.trim();
		}
		Log.v("MBC", "searchWord = " + search_word);		
		
		// Opens two parentheses. The inner one groups the OR of field matches so the scope
		// conditions added later apply to all of them; the outer one closes before the note test.
		// An empty word yields LIKE '%%', which matches any non-null column, so every object in
		// scope is returned.
		String where = "((" + accentInsensitiveLike("object_name", search_word) +
				" OR " + accentInsensitiveLike("object_description", search_word) +
				" OR " + accentInsensitiveLike("object_sublevel_name", search_word);
		
		/* Do not search if field is set to NO in R.array.use_for_search_menu */
		String[] useForSearchMenu = Session.appContext.getResources().getStringArray(R.array.use_for_search_menu);
		// The resource array must hold at least ten entries. Entry i, counted from 0, enables
		// param i+1, and only the exact string YES turns it on; params 11 to 20 are never
		// searched.
		if (useForSearchMenu[0].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_01", search_word));
		}
		if (useForSearchMenu[1].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_02", search_word));
		}
		if (useForSearchMenu[2].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_03", search_word));
		}
		if (useForSearchMenu[3].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_04", search_word));
		}
		if (useForSearchMenu[4].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_05", search_word));
		}
		if (useForSearchMenu[5].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_06", search_word));
		}
		if (useForSearchMenu[6].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_07", search_word));
		}
		if (useForSearchMenu[7].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_08", search_word));
		}
		if (useForSearchMenu[8].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_09", search_word));
		}
		if (useForSearchMenu[9].equals("YES")) {
			where = where.concat(" OR " + accentInsensitiveLike("object_param_10", search_word));
		}
		where = where + ") ";
		// An empty scope adds no condition. Neither scope argument may be null, since isEmpty is
		// called on both.
		if (!search_scope_catalog_reference.isEmpty()) {
			where += " AND object_catalog_reference=" + DatabaseUtils.sqlEscapeString(search_scope_catalog_reference);
		}
		if (!search_scope_sublevel_reference.isEmpty()) {
			where += " AND object_sublevel_reference=" + DatabaseUtils.sqlEscapeString(search_scope_sublevel_reference);
		}
		
		where += ") " +
				 /* Add OBJECTS whose NOTES contain search_word */
				 " OR (object_reference||object_sublevel_reference" +
	             " IN (SELECT note_object_reference||note_sublevel_reference" +
				 " FROM note_table" + " WHERE ( replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(note_description" +
				 "),'ë','e'),'é','e'),'ê','e'),'è','e'),'â','a'),'à','a'),'ä','a'),'ù','u'),'ü','u'),'ï','i'),'î','i'),'ô','o'),'ç','c') LIKE '%" + search_word +
				 "%' ";
		// An object also matches when a note_table row with a matching description has the same
		// object reference and sublevel reference. The link compares both sides as the two
		// references joined end to end. The note is filtered by the note table's own catalog and
		// sublevel columns, so it counts only within the same scope as a field match.
		if (!search_scope_catalog_reference.isEmpty()) {
			where += " AND note_catalog_reference=" + DatabaseUtils.sqlEscapeString(search_scope_catalog_reference);
		}
		if (!search_scope_sublevel_reference.isEmpty()) {
			where += " AND note_sublevel_reference=" + DatabaseUtils.sqlEscapeString(search_scope_sublevel_reference);
		}
		where += " AND note_object_reference NOT NULL"; 
		where += ") ";
		where += ") ";
		where += ") ";

		// Ordered like getFavorites: catalog name, then sublevel name, then the configured object
		// sort order.
		ArrayList<ObjectRecord> objectRecords = CREATOR.getList(
				Session.databaseHelper,
				where,
				"lower(object_catalog_name) ASC, " +
				"lower(object_sublevel_name) ASC," +
				Session.appContext.getString(R.string.object_sort_order));
		
		//Query each object to get progress
		for(ObjectRecord objectRecord : objectRecords) {
			// One collection query per result, filtered to the record's sublevel, as in
			// getByObjectReference.
			ArrayList<Collection> collectionArrayList = Collection.findByObjectReference(objectRecord.reference);
			collectionArrayList.removeIf(collection -> !objectRecord.sublevelReference.equals(collection.sublevelReference));
			if(! collectionArrayList.isEmpty()) {
				objectRecord.progress = collectionArrayList.get(0);
			} else {
				objectRecord.progress = new Collection(objectRecord.reference, objectRecord.sublevelReference, objectRecord.catalogReference);
			}
		}
		
		return objectRecords;
	}
	
	/**
	 * 
	 * @return true if a object already exists in object table with same reference and same sublevel reference
	 */
	public static boolean existsInSublevel(String sublevelReference, String objectReference) {
		// Both references are escaped as SQL literals. All matching rows are loaded only to test
		// whether at least one exists.
		String where = "object_reference=" + DatabaseUtils.sqlEscapeString(objectReference) + " AND " +
				"object_sublevel_reference" + "=" + DatabaseUtils.sqlEscapeString(sublevelReference);
		
		ArrayList<ObjectRecord> objectRecordArrayList = CREATOR.getList(
				Session.databaseHelper, where, null);
		if (objectRecordArrayList.size() > 0) {
			return true;
		}	
		return false;
	}

	/**
	 * Removes one unit from the level-1 counter of the current management mode, and only when that
	 * counter in progress is above zero, so a counter already at zero is left alone. Mode 3 uses
	 * code 4, mode 6 code 8, mode 4 code 12 and mode 5 code 16; any other mode does nothing. Level
	 * n uses those codes plus n minus 1.
	 */
	public final void decrementLevel1() {
		if ((Session.managementMode == 3) && (progress.collectionNbT1 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 4);
		}
		else if ((Session.managementMode == 6) && (progress.toBuyNbT1 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 8);
		}
		else if ((Session.managementMode == 4) && (progress.toSoldNbT1 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 12);
		}
		else if ((Session.managementMode == 5) && (progress.toExchangeNbT1 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 16);
		}
	}
	
	/**
	 * Same guard and mode order as decrementLevel1, using codes 5, 9, 13 and 17 for the level-2
	 * counters.
	 */
	public final void decrementLevel2() {
		if ((Session.managementMode == 3) && (progress.collectionNbT2 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 5);
		}
		else if ((Session.managementMode == 6) && (progress.toBuyNbT2 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 9);
		}
		else if ((Session.managementMode == 4) && (progress.toSoldNbT2 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 13);
		}
		else if ((Session.managementMode == 5) && (progress.toExchangeNbT2 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 17);
		}
	}
	/**
	 * Same guard and mode order as decrementLevel1, using codes 6, 10, 14 and 18 for the level-3
	 * counters.
	 */
	public final void decrementLevel3() {
		if ((Session.managementMode == 3) && (progress.collectionNbT3 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 6);
		}
		else if ((Session.managementMode == 6) && (progress.toBuyNbT3 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 10);
		}
		else if ((Session.managementMode == 4) && (progress.toSoldNbT3 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 14);
		}
		else if ((Session.managementMode == 5) && (progress.toExchangeNbT3 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 18);
		}
	}
	
	/**
	 * Same guard and mode order as decrementLevel1, using codes 7, 11, 15 and 19 for the level-4
	 * counters.
	 */
	public final void decrementLevel4() {
		if ((Session.managementMode == 3) && (progress.collectionNbT4 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 7);
		}
		else if ((Session.managementMode == 6) && (progress.toBuyNbT4 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 11);
		}
		else if ((Session.managementMode == 4) && (progress.toSoldNbT4 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 15);
		}
		else if ((Session.managementMode == 5) && (progress.toExchangeNbT4 > 0)) {
			progress.adjustCount(reference, sublevelReference, catalogReference, -1, 19);
		}
	}
	
	public final boolean isFileMissing(String filename) {
		try {
			// A null or empty filename counts as missing, which lets compactPictureFilenames treat unused
			// slots the same way as deleted files.
			if ((filename == null) || (filename.length() == 0)) {
				return true;
			}
			// The picture path is the current picture folder, then the perso or standard catalog
			// folder, then this record's catalog reference, then its sublevel reference. The
			// choice of folder depends only on whether the filename contains the perso prefix
			// string.
			File parentDirectory;
			if (filename.contains(Session.appContext.getString(R.string.prefix_catalog_perso))) {
				parentDirectory = new File(Session.currentPictureFolder  + "/"
						+ Session.appContext.getString(R.string.folder_catalog_perso) + "/"
						+ catalogReference + "/"
						+ sublevelReference);
			}
			else {
				parentDirectory = new File(Session.currentPictureFolder + "/"
						+ Session.appContext.getString(R.string.folder_catalog) + "/"
						+ catalogReference + "/"
						+ sublevelReference);
			}
			File myPicture = new File(parentDirectory, filename);
			// Only an existing file returns false. A file that does not exist falls through to
			// true, as does any exception while building the path.
			if (myPicture.exists()) {
				return false;
			}
		} catch (Exception e) {
			// Any failure counts as a missing file
		}
		return true;
	}
	
	/**
	 * Adds one to the level-1 counter chosen by mode, using the same codes as decrementLevel1 but
	 * with no upper-bound check. Modes other than 3, 4, 5 and 6 leave progress unchanged.
	 */
	public final void incrementLevel1() {
		if (Session.managementMode == 3) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 4);
		}
		else if (Session.managementMode == 6) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 8);
		}
		else if (Session.managementMode == 4) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 12);
		}
		else if (Session.managementMode == 5) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 16);
		}	
	}
	
	/**
	 * Adds one to the level-2 counter of the current mode: code 5, 9, 13 or 17 for modes 3, 6, 4
	 * and 5.
	 */
	public final void incrementLevel2() {
		if (Session.managementMode == 3) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 5);
		}
		else if (Session.managementMode == 6) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 9);
		}
		else if (Session.managementMode == 4) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 13);
		}
		else if (Session.managementMode == 5) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 17);
		}	
	}
	
	/**
	 * Adds one to the level-3 counter of the current mode: code 6, 10, 14 or 18 for modes 3, 6, 4
	 * and 5.
	 */
	public final void incrementLevel3() {
		if (Session.managementMode == 3) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 6);
		}
		else if (Session.managementMode == 6) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 10);
		}
		else if (Session.managementMode == 4) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 14);
		}
		else if (Session.managementMode == 5) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 18);
		}	
	}
	
	/**
	 * Adds one to the level-4 counter of the current mode: code 7, 11, 15 or 19 for modes 3, 6, 4
	 * and 5.
	 */
	public final void incrementLevel4() {
		if (Session.managementMode == 3) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 7);
		}
		else if (Session.managementMode == 6) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 11);
		}
		else if (Session.managementMode == 4) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 15);
		}
		else if (Session.managementMode == 5) {
			progress.adjustCount(reference, sublevelReference, catalogReference, 1, 19);
		}	
	}
	
	/** Shifts picture filenames over missing files, then saves the record. */
	public final void compactPictureFilenames() {
		// Slots are checked from last to first, and each missing slot is filled by shifting the
		// later ones down; the slot vacated at the end is cleared. Because the later slots were
		// already compacted, names move up without gaps. For example, if slots 1 to 5 are A,
		// missing, C, missing, E, the result is A, C, E, empty, empty.
		if (isFileMissing(pictureFilename5)) {
			// The last slot has nothing after it to shift down, so a missing file there is just
			// cleared to an empty string.
			pictureFilename5 = "";
		}
		if (isFileMissing(pictureFilename4)) {
			pictureFilename4 = pictureFilename5;
			pictureFilename5 = "";
		}
		if (isFileMissing(pictureFilename3)) {
			pictureFilename3 = pictureFilename4;
			pictureFilename4 = pictureFilename5;
			pictureFilename5 = "";
		}
		if (isFileMissing(pictureFilename2)) {
			pictureFilename2 = pictureFilename3;
			pictureFilename3 = pictureFilename4;
			pictureFilename4 = pictureFilename5;
			pictureFilename5 = "";
		}
		// The first slot is checked last, after every later slot is already compacted, so a single
		// shift fills it with the next surviving name.
		if (isFileMissing(pictureFilename)) {
			pictureFilename = pictureFilename2;
			pictureFilename2 = pictureFilename3;
			pictureFilename3 = pictureFilename4;
			pictureFilename4 = pictureFilename5;
			pictureFilename5 = "";
		}
		// save is called even when no slot changed.
		save();
	}
	
	/** Factory for creating ObjectRecord instances from Parcels.
	 * It also allows to create ArrayList<ObjectRecord> to perform sql queries and retrieve objects as list. */
	public static final RowListLoader<ObjectRecord> CREATOR = new RowListLoader<ObjectRecord>() {


		// Delegates to the Cursor constructor, so rows returned by getList must have their columns
		// at that constructor's positions.
		@Override
		public ObjectRecord fromCursor(Cursor cursor) {
			return new ObjectRecord(cursor);
		}

		@Override
		public String getTableName() {
			// Must stay equal to ObjectRecord.getTableName, because getList reads from this
			// table.
			return "object_table";
		}

		// Android finds the Parcelable factory through the static field named CREATOR, so this
		// field must keep that name.
		@Override
		public ObjectRecord createFromParcel(Parcel in) {
			return new ObjectRecord(in);
		}
		@Override
		public ObjectRecord[] newArray(int size) {
			return new ObjectRecord[size];
		}

	};

	/** Constructor to create instance from Parcel. */
	public ObjectRecord(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving
		// a field in one method and not the other shifts every later value. progress is not read,
		// so it is null in the copy.
		rowId = in.readLong();
		sublevelReference = in.readString();
		sublevelName = in.readString();
		catalogReference = in.readString();
		catalogName = in.readString();
		reference = in.readString();
		name = in.readString();
		pictureFilename = in.readString();
		description = in.readString();
		param01 = in.readString();
		param02 = in.readString();
		param03 = in.readString();
		param04 = in.readString();
		param05 = in.readString();
		param06 = in.readString();
		param07 = in.readString();
		param08 = in.readString();
		param09 = in.readString();
		param10 = in.readString();
		param11 = in.readString();
		
		param12 = in.readString();
		param13 = in.readString();
		param14 = in.readString();
		param15 = in.readString();
		param16 = in.readString();
		param17 = in.readString();
		param18 = in.readString();
		param19 = in.readString();
		param20 = in.readString();
		
		pictureFilename2 = in.readString();
		pictureFilename3 = in.readString();
		pictureFilename4 = in.readString();
		pictureFilename5 = in.readString();
		isObjectPerso = in.readString();
		isObjectFavorite = in.readString();
	}

	/** Constructor to create instance from Cursor. */
	public ObjectRecord(Cursor cursor) {
		// Columns are read by position, not by name. The cursor must hold _id at 0 and the object
		// reference at 1, then sublevel reference, sublevel name, catalog reference, catalog name,
		// name, first picture and description at 2 to 8. Params 01 to 20 sit at 9 to 28, pictures
		// 2 to 5 at 29 to 32, and the two flags at 33 and 34.
		rowId = cursor.getLong(0);
		sublevelReference = cursor.getString(2);
		sublevelName = cursor.getString(3);
		catalogReference = cursor.getString(4);
		catalogName = cursor.getString(5);
		reference = cursor.getString(1);
		name = cursor.getString(6);
		pictureFilename = cursor.getString(7);
		description = cursor.getString(8);
		param01 = cursor.getString(9);
		param02 = cursor.getString(10);
		param03 = cursor.getString(11);
		param04 = cursor.getString(12);
		param05 = cursor.getString(13);
		param06 = cursor.getString(14);
		param07 = cursor.getString(15);
		param08 = cursor.getString(16);
		param09 = cursor.getString(17);
		param10 = cursor.getString(18);
		param11 = cursor.getString(19);
		param12 = cursor.getString(20);
		param13 = cursor.getString(21);
		param14 = cursor.getString(22);
		param15 = cursor.getString(23);
		param16 = cursor.getString(24);
		param17 = cursor.getString(25);
		param18 = cursor.getString(26);
		param19 = cursor.getString(27);
		param20 = cursor.getString(28);
		pictureFilename2 = cursor.getString(29);
		pictureFilename3 = cursor.getString(30);
		pictureFilename4 = cursor.getString(31);
		pictureFilename5 = cursor.getString(32);
		isObjectPerso = cursor.getString(33);
		isObjectFavorite = cursor.getString(34);
	}


	/** Write the object instance to the parcel. */
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// Writes rowId first and the two flags last; the Parcel constructor must read in this same
		// order.
		dest.writeLong(rowId);
		dest.writeString(sublevelReference);
		dest.writeString(sublevelName);
		dest.writeString(catalogReference);
		dest.writeString(catalogName);
		dest.writeString(reference);
		dest.writeString(name);
		dest.writeString(pictureFilename);
		dest.writeString(description);
		dest.writeString(param01);
		dest.writeString(param02);
		dest.writeString(param03);
		dest.writeString(param04);
		dest.writeString(param05);
		dest.writeString(param06);
		dest.writeString(param07);
		dest.writeString(param08);
		dest.writeString(param09);
		dest.writeString(param10);
		dest.writeString(param11);
		
		dest.writeString(param12);
		dest.writeString(param13);
		dest.writeString(param14);
		dest.writeString(param15);
		dest.writeString(param16);
		dest.writeString(param17);
		dest.writeString(param18);
		dest.writeString(param19);
		dest.writeString(param20);
		
		dest.writeString(pictureFilename2);
		dest.writeString(pictureFilename3);
		dest.writeString(pictureFilename4);
		dest.writeString(pictureFilename5);
		dest.writeString(isObjectPerso);
		dest.writeString(isObjectFavorite);
	} 
	
	
	/** Empty and void progress fields at each level of a record. */
	public final void clearLevels() {
		
		// Each counter of the current mode that is above zero gets a delta of -1000 passed to
		// adjustCount; counters at zero are skipped. Unlike the decrement methods, all four levels
		// of the mode are handled in one call. Mode 3 uses the collection counters with codes 4 to
		// 7.
		if ((Session.managementMode == 3) && (progress.collectionNbT1 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 4);
		}
		if ((Session.managementMode == 3) && (progress.collectionNbT2 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 5);
		}
		if ((Session.managementMode == 3) && (progress.collectionNbT3 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 6);
		}
		if ((Session.managementMode == 3) && (progress.collectionNbT4 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 7);
		}
        
		// Mode 6 uses the to-buy counters with codes 8 to 11.
		if ((Session.managementMode == 6) && (progress.toBuyNbT1 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 8);
		}
		if ((Session.managementMode == 6) && (progress.toBuyNbT2 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 9);
		}
		if ((Session.managementMode == 6) && (progress.toBuyNbT3 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 10);
		}
		if ((Session.managementMode == 6) && (progress.toBuyNbT4 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 11);
		}
        
		// Mode 4 uses the toSold counters with codes 12 to 15.
		if ((Session.managementMode == 4) && (progress.toSoldNbT1 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 12);
		}
		if ((Session.managementMode == 4) && (progress.toSoldNbT2 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 13);
		}
		if ((Session.managementMode == 4) && (progress.toSoldNbT3 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 14);
		}
		if ((Session.managementMode == 4) && (progress.toSoldNbT4 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 15);
		}
        
		// Mode 5 uses the to-exchange counters with codes 16 to 19. For modes other than 3, 4, 5
		// and 6, none of these blocks run and nothing changes.
		if ((Session.managementMode == 5) && (progress.toExchangeNbT1 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 16);
		}
		if ((Session.managementMode == 5) && (progress.toExchangeNbT2 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 17);
		}
		if ((Session.managementMode == 5) && (progress.toExchangeNbT3 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 18);
		}
		if ((Session.managementMode == 5) && (progress.toExchangeNbT4 > 0)){
			progress.adjustCount(reference, sublevelReference, catalogReference, -1000, 19);
		}
	}
		
}
