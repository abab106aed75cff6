/*
 * Removes one object as a background step and reports the outcome to the screen that started it.
 * doInBackground reads the object's record, deletes its picture files through deleteFile, and
 * checks the inherited cancelled flag between stages. It then deletes the object's rows in one
 * transaction and updates the catalog counters. onPostExecute turns the Boolean result into a
 * toast and an activity result, and onCancelled detaches the listener. The state field moves from
 * 1 to 2 when the work starts and to 3 when either callback runs.
 */
package app.remove;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import app.catalog.Catalog;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.ObjectRemoveActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes one object's picture files and its rows in three tables, then lowers the sublevel and
 * catalog counters; the result is false on any exception or cancellation.
 */
public final class RemoveObjectTask extends BackgroundTask<Void, Void, Boolean> {

	public final String objectName;
	public final String objectReference;
	public final String sublevelReference;
	public final String catalogReference;
	
	// 1 = not started, 2 = running, 3 = finished
	public int state = 1;

	/**
	 * Must be an ObjectRemoveActivity, because onPostExecute casts it to that type; null means no
	 * screen is told.
	 */
	public RemoveHolder.RemoveListener listener;
	
	public RemoveObjectTask(
			String objectName,
			String objectReference,
			String sublevelReference,
			String catalogReference) {
		this.objectName = objectName;
		this.objectReference = objectReference;
		this.sublevelReference = sublevelReference;
		this.catalogReference = catalogReference;
	}
	
	@Override
	public final Boolean doInBackground() {
		state = 2;
		try {
			int deletedFileCount = 0;
			// Only the first matching record supplies the file names; no match means there is
			// nothing to remove, so the result is false.
			ArrayList<ObjectRecord> objects = ObjectRecord.getByObjectReference(objectReference);
			if (objects.size() == 0) {
				return false;
			}
			
			// Counts only files that existed and were deleted, so picture counters drop by exactly
			// that many, e.g. 3 of 5 present lowers them by 3.
			if (deleteFile(objects.get(0).pictureFilename)) {
				++deletedFileCount;
			}
			if (deleteFile(objects.get(0).pictureFilename2)) {
				++deletedFileCount;
			}
			if (deleteFile(objects.get(0).pictureFilename3)) {
				++deletedFileCount;
			}
			if (deleteFile(objects.get(0).pictureFilename4)) {
				++deletedFileCount;
			}
			if (deleteFile(objects.get(0).pictureFilename5)) {
				++deletedFileCount;
			}
			
			// A cancel seen here leaves the files deleted but changes no counters or rows.
			if (cancelled) {
				return false;
			}
			
			// Counters are stored as text, e.g. objectCountText "4" becomes "3", and
			// persoPictureCountText "10" becomes "8" when two files were deleted; non-numeric text
			// makes parseInt throw into the catch below.
			ArrayList<SublevelRecord> sublevels = SublevelRecord.findBySublevel(sublevelReference);
			if (sublevels.size() > 0) {
				if (sublevels.get(0).objectCountText != null) {
					sublevels.get(0).objectCountText = String.valueOf(Integer.parseInt(sublevels.get(0).objectCountText) - 1);
				}
				if (sublevels.get(0).persoPictureCountText != null) {
					sublevels.get(0).persoPictureCountText = String.valueOf(Integer.parseInt(sublevels.get(0).persoPictureCountText) - deletedFileCount);
				}
				sublevels.get(0).save();
			}
			
			if (cancelled) {
				return false;
			}
			
			// remove object
			SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
			String args[] = new String[]{ objectReference };
			try {
				// All three deletes commit together or not at all: without
				// setTransactionSuccessful, endTransaction in the finally block rolls them back.
				db.beginTransaction();
				db.delete("object_table", "object_reference=?", args);
				db.delete("note_table", "note_object_reference=?", args);
				db.delete("collection_table", "collection_object_reference=?", args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			// Same text-counter decrement as the sublevel record, keyed by catalog reference.
			ArrayList<Catalog> catalogs = Catalog.findByCatalogReference(catalogReference);
			if (catalogs.size() > 0) {
				if (catalogs.get(0).nbObject != null) {
					catalogs.get(0).nbObject = String.valueOf(Integer.parseInt(catalogs.get(0).nbObject) - 1);
				}
				if (catalogs.get(0).nbPicturePerso != null) {
					catalogs.get(0).nbPicturePerso = String.valueOf(Integer.parseInt(catalogs.get(0).nbPicturePerso) - deletedFileCount);
				}
				catalogs.get(0).save();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true only when a regular file existed under the sublevel picture folder and was
	 * removed; a null name, a missing file or a directory gives false.
	 */
	public final boolean deleteFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		// Builds currentPictureFolder/<personal catalog folder>/<catalogReference>/<sublevelReference>.
		String sublevelFolder = Session.appContext.getString(R.string.folder_catalog_perso)
				+ "/"
				+ catalogReference
				+ "/"
				+ sublevelReference;
		File folder = new File(Session.currentPictureFolder + "/" + sublevelFolder);
		File file = new File(folder, fileName);
		if (file.exists() && file.isFile()) {
			// A file that stays is not counted as deleted.
			return file.delete();
		} else {

			return false;
		}
	}
	
	@Override
	public final void onPostExecute() {
		state = 3;
		if (listener == null) {
			return;
		}
		if (result == null) {
			return;
		}
		boolean removed = result;
		ObjectRemoveActivity activity = (ObjectRemoveActivity)listener;
		
		String msg;
		int resultStatus;
		Intent intent;
		if (removed) {
			resultStatus = Activity.RESULT_OK;
			// The name is read from the holder's task, not from this task, so the holder must
			// point at this task or the toast names another object.
			msg = activity.getString(R.string.object_removed, RemoveHolder.getInstance().task.objectName);
			Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			intent = new Intent();
		} else {
			resultStatus = Activity.RESULT_CANCELED;
			msg = activity.getString(R.string.object_not_removed, RemoveHolder.getInstance().task.objectName);
			Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			intent = new Intent();
		}
		// RESULT_OK or RESULT_CANCELED with an empty intent tells the caller whether the removal
		// happened, and then the activity closes.
		activity.setResult(resultStatus, intent);
		activity.finish();
	}

	@Override
	public final void onCancelled() {
		state = 3;
		listener = null;
	}
}
