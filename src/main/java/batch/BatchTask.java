package batch;

import app.catalog.ObjectRecord;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;

/**
 * Changes, in the current management mode, the count of every checked object of
 * Session.batchObjects: codes 1 to 4 add one of type 1 to 4, codes 5 to 8 take one away, code 9
 * clears the four counts.
 */
public final class BatchTask extends BackgroundTask<Void, Void, Boolean> {

    public final boolean[] checked;
    public final int taskCode;

    // 1 = not started, 2 = running, 3 = finished
    public int state = 1;

    public BatchTaskManager.BatchTaskListener listener;

    public BatchTask(boolean[] checked, int taskCode) {
        this.checked = checked;
        this.taskCode = taskCode;
    }

    @Override
    public final Boolean doInBackground() {
        state = 2;
        // checked is indexed like Session.batchObjects; a checked entry past the end of that list
        // throws.
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) {
                continue;
            }
            // Every checked entry must be an ObjectRecord, or the cast throws.
            ObjectRecord object = (ObjectRecord) Session.batchObjects.get(i);
            switch (taskCode) {
                case 1 -> object.incrementLevel1();
                case 2 -> object.incrementLevel2();
                case 3 -> object.incrementLevel3();
                case 4 -> object.incrementLevel4();
                case 5 -> object.decrementLevel1();
                case 6 -> object.decrementLevel2();
                case 7 -> object.decrementLevel3();
                case 8 -> object.decrementLevel4();
                case 9 -> object.clearLevels();
                // Any other code changes nothing, yet the task still reports success.
                default -> { }
            }
        }
        return true;
    }

    @Override
    public final void onPostExecute() {
        state = 3;
        if (listener != null) {
            listener.onBatchFinished();
        }
    }

    @Override
    public final void onCancelled() {
        state = 3;
        // A cancelled batch does not call back; objects already changed stay changed.
        listener = null;
    }
}
