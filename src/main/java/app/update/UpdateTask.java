/*
 * Runs a background pass that rewrites per-object progress counts for the objects of one sublevel,
 * then reports back through the listener set on it. doInBackground checks the four inputs, then
 * either resets and marks objects for the TO_BUY list or moves surplus counts for the TO_SOLD
 * list, and returns whether the inputs passed. onPostExecute shows a toast chosen from that
 * Boolean and closes the activity held as listener. The state field goes 1 on creation, 2 when
 * work starts and 3 at the end or on cancel, which UpdateManager.isActive reads.
 */
package app.update;

import android.widget.Toast;

import app.catalog.ObjectRecord;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.AutomaticUpdateActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.util.ArrayList;

    /**
     * Updates every object under the sublevel sublevelRef. Returns FALSE when a required field is
     * empty. Returns TRUE otherwise, even for an unknown list or no objects.
     */
    public final class UpdateTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * Starts at 1 before execute; doInBackground sets 2, and onPostExecute and onCancelled set
         * 3.
         */
        public int state = 1;

        public final String catalogRef;
        public final String sublevelRef;
        public final String listToUpdate;
        public final String typeToUse;

        /**
         * Set through UpdateManager.setListener after the task is created; onPostExecute needs it
         * to be an AutomaticUpdateActivity and does nothing when it is null.
         */
        public UpdateManager.UpdateListener listener;

        /**
         * Stores the inputs as given; doInBackground is where they are checked.
         */
        public UpdateTask(String catalogRef, String sublevelRef, String listToUpdate, String typeToUse) {
            this.catalogRef = catalogRef;
            this.sublevelRef = sublevelRef;
            this.listToUpdate = listToUpdate;
            this.typeToUse = typeToUse;
        }

        @Override
        public final Boolean doInBackground() {
            // Marks the task running before any check, so even rejected input passes through state
            // 2.
            state = 2;
            // catalogRef and sublevelRef may be null or empty (result FALSE). listToUpdate and
            // typeToUse must be non-null, since equals is called on them.
            if ((catalogRef != null) && (sublevelRef != null) && (catalogRef.equals("") == false) && (sublevelRef.equals("") == false) && (listToUpdate.equals("") == false) && (typeToUse.equals("") == false)) {

                // The two list branches test different strings, so at most one of them runs for a
                // given listToUpdate.
                if (listToUpdate.equals("TO_BUY") == true) {
                    // Objects are fetched by the sublevel reference alone; catalogRef is only
                    // checked for emptiness, and each adjustCount call passes the object's own
                    // references.
                    final ArrayList<ObjectRecord> objects = ObjectRecord.getBySublevelReference(sublevelRef);

                    // Parsed once before the loop; a non-numeric type throws
                    // NumberFormatException.
                    final int countType = Integer.parseInt(this.typeToUse);

                    for (ObjectRecord object : objects) {
                        boolean isCollected = false;
                        if (object.progress != null) {
                            // Lowers indices 8 to 11 by 1000 each for every object that has
                            // progress, before the collected check reads the four totals.
                            object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -1000, 8);
                            object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -1000, 9);
                            object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -1000, 10);
                            object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -1000, 11);

                            // The sum is read after those four adjustments. Example: totals
                            // 0,0,2,0 give 2, so the object counts as collected and gets nothing
                            // added; all zero leaves it uncollected.
                            isCollected = (object.progress.collectionNbT1 + object.progress.collectionNbT2 + object.progress.collectionNbT3 + object.progress.collectionNbT4 > 0);
                        }

                        // Only objects with progress and no positive count receive one of countType;
                        // objects without progress are skipped entirely.
                        if (isCollected == false) {
                            if (object.progress != null) {
                                // Adds exactly one at the index parsed from typeToUse, so
                                // typeToUse "5" adds one at index 5.
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, 1, countType);
                            }
                        }
                    }
                }

                if (listToUpdate.equals("TO_SOLD") == true) {
                    final ArrayList<ObjectRecord> objects = ObjectRecord.getBySublevelReference(sublevelRef);

                    // The four totals are copied once into locals; later tests use these copies,
                    // zeroed after their whole count is moved, not re-read values.
                    for (ObjectRecord object : objects) {
                        int collected1 = object.progress.collectionNbT1;
                        int collected2 = object.progress.collectionNbT2;
                        int collected3 = object.progress.collectionNbT3;
                        int collected4 = object.progress.collectionNbT4;

                        // Read from resources for each object; any value other than "NO" takes the
                        // first branch and "NO" takes the second, so exactly one runs per object.
                        String reverseSortOrderForUpdateToBuyToSell = Session.appContext.getString(R.string.reverse_sort_order_for_update_tobuy_tosell);
                        if (reverseSortOrderForUpdateToBuyToSell.equals("NO") == false) {
                            // Keep one item in the highest non-empty count, move the rest

                            if ((collected4 + collected3 + collected2 > 0) && collected1 > 0) {
                                // Each count moves through a pair of calls: minus n at one index,
                                // plus n at the index eight higher (4 to 12, 5 to 13, 6 to 14, 7
                                // to 15). Example collected1..4 = 3,0,2,1: all 3 of collected1
                                // move since higher counts hold items, collected2 is empty,
                                // collected3 moves 2 because collected4 holds one, and collected4
                                // keeps its single item.
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected1, 4);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected1, 12);

                                collected1 = 0;
                            }
                            // Reached only when nothing is held above collected1: all but one
                            // move, so 4 moves 3 and keeps 1, and 1 moves nothing.
                            if ((collected4 + collected3 + collected2 == 0) && collected1 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected1 + 1, 4);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected1 - 1, 12);
                            }

                            if ((collected4 + collected3 > 0) && collected2 > 0) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected2, 5);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected2, 13);

                                collected2 = 0;
                            }
                            if ((collected4 + collected3 == 0) && collected2 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected2 + 1, 5);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected2 - 1, 13);
                            }

                            if ((collected4 > 0) && collected3 > 0) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected3, 6);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected3, 14);

                                collected3 = 0;
                            }
                            if ((collected4 == 0) && collected3 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected3 + 1, 6);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected3 - 1, 14);
                            }

                            // collected4 is the top count with nothing higher to defer to, so it
                            // always keeps one when it has any.
                            if (collected4 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected4 + 1, 7);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected4 - 1, 15);
                            }
                        }

                        if (reverseSortOrderForUpdateToBuyToSell.equals("NO") == true) {
                            // Keep one item in the lowest non-empty count, move the rest

                            if ((collected1 + collected2 + collected3 > 0) && collected4 > 0) {
                                // Mirror of the branch above, checked from collected4 downward so
                                // the lowest non-empty count keeps one. Example 0,3,0,2:
                                // collected4 moves both since collected2 is lower, collected3 is
                                // empty, and collected2 moves 2 and keeps 1 because collected1 is
                                // zero.
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected4, 7);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected4, 15);

                                collected4 = 0;
                            }
                            if ((collected1 + collected2 + collected3 == 0) && collected4 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected4 + 1, 7);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected4 - 1, 15);
                            }

                            if ((collected1 + collected2 > 0) && collected3 > 0) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected3, 6);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected3, 14);

                                collected3 = 0;
                            }
                            if ((collected1 + collected2 == 0) && collected3 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected3 + 1, 6);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected3 - 1, 14);
                            }

                            if ((collected1 > 0) && collected2 > 0) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected2, 5);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected2, 13);

                                collected2 = 0;
                            }
                            if ((collected1 == 0) && collected2 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected2 + 1, 5);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected2 - 1, 13);
                            }

                            // collected1 is the lowest count, so it keeps one whenever it has any.
                            if (collected1 > 1) {
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, -collected1 + 1, 4);
                                object.progress.adjustCount(object.reference, object.sublevelReference, object.catalogReference, collected1 - 1, 12);
                            }
                        }

                    }
                } // if (TO_SOLD) (END)

                // TRUE reports that the input checks passed, not that any count changed.
                return (Boolean.TRUE);
            } else {
                // Reached when either reference is null or any of the four strings is empty; no
                // count is changed then.
                return (Boolean.FALSE);
            }
        }

        @Override
        public final void onPostExecute() {
            // The listener is cast to AutomaticUpdateActivity. The toast follows the activity's
            // listToUpdate, not this task's own.
            state = 3;
            final boolean isUpdateSuccessful;

            if (listener != null) {
                // A null result fails instanceof, so then no toast is shown and the activity is
                // not finished.
                if (result instanceof Boolean) {
                    isUpdateSuccessful = result;

                    // Both outcomes end by finishing the activity, even when its listToUpdate
                    // matches neither string and no toast appears.
                    if (isUpdateSuccessful == true) {
                        if (((AutomaticUpdateActivity)listener).listToUpdate.equals("TO_BUY") == true) {
                            Toast.makeText(((AutomaticUpdateActivity)listener).getApplicationContext(), ((AutomaticUpdateActivity)listener).getString(R.string.toast_update_tobuy_done), Toast.LENGTH_LONG).show();
                        }
                        if (((AutomaticUpdateActivity)listener).listToUpdate.equals("TO_SOLD") == true) {
                            Toast.makeText(((AutomaticUpdateActivity)listener).getApplicationContext(), ((AutomaticUpdateActivity)listener).getString(R.string.toast_update_tosell_done), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (((AutomaticUpdateActivity)listener).listToUpdate.equals("TO_BUY") == true) {
                            Toast.makeText(((AutomaticUpdateActivity)listener).getApplicationContext(), ((AutomaticUpdateActivity)listener).getString(R.string.toast_update_tobuy_not_done), Toast.LENGTH_LONG).show();
                        }
                        if (((AutomaticUpdateActivity)listener).listToUpdate.equals("TO_SOLD") == true) {
                            Toast.makeText(((AutomaticUpdateActivity)listener).getApplicationContext(), ((AutomaticUpdateActivity)listener).getString(R.string.toast_update_tosell_not_done), Toast.LENGTH_LONG).show();
                        }
                    }

                    ((AutomaticUpdateActivity)listener).finish();
                }
            }
        }

        @Override
        public final void onCancelled() {
            // Dropping the listener makes onPostExecute skip its toast and finish if it runs after
            // this; state 3 also makes isActive return false.
            state = 3;
            listener = null;
        }

}
