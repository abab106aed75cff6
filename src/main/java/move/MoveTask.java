package move;

import android.content.Context;

import app.files.FileUtils;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;

import java.io.File;

/**
 * Moves the picture folder: fromFolder and toFolder are "<picture folder>/<folder_catalog>", and
 * everything the app keeps in the old picture folder (catalogs, personal pictures, icons, news,
 * avatar) is copied into the parent of toFolder, then removed from the old one; the parent of
 * toFolder becomes the picture folder. A cancel asked during the copy removes the copy instead.
 */
public final class MoveTask extends BackgroundTask<Void, Void, Boolean> {

    public final String fromFolder;
    public final String toFolder;

    /**
     * Volatile because the background thread reads it after the copy while it can be changed from
     * another thread, for instance to CANCELING.
     */
    public volatile DownloadTaskManager.MoveState state = DownloadTaskManager.MoveState.PENDING;

    public DownloadTaskManager.MoveListener listener;

    public MoveTask(String fromFolder, String toFolder) {
        this.fromFolder = fromFolder;
        this.toFolder = toFolder;
    }

    @Override
    public final Boolean doInBackground() {
        setState(DownloadTaskManager.MoveState.COPYING);
        // The given folders are catalog subfolders; it is their parents whose content is moved.
        File source = new File(fromFolder).getParentFile();
        String target = new File(toFolder).getParent();
        // The names are listed once and used both to copy and to delete, so entries added during
        // the move are left untouched.
        String[] names = source.list();
        for (String name : names) {
            FileUtils.copyDirectory(new File(source, name).getPath(), target);
        }
        // A cancel is seen only after every entry was copied; it then deletes those names from the
        // target and leaves the source as it was.
        if (state == DownloadTaskManager.MoveState.CANCELING) {
            delete(target, names);
            return false;
        }
        setState(DownloadTaskManager.MoveState.REMOVING);
        // Source entries are removed only after all of them were copied.
        delete(source.getPath(), names);
        return true;
    }

    /** Deletes the named files and folders of the folder. */
    private static void delete(String folder, String[] names) {
        for (String name : names) {
            File file = new File(folder, name);
            if (file.isDirectory()) {
                FileUtils.deleteRecursively(file);
            } else {
                file.delete();
            }
        }
    }

    private void setState(DownloadTaskManager.MoveState newState) {
        state = newState;
        publishProgress();
    }

    @Override
    public final void onProgressUpdate(Void... data) {
        if (listener != null) {
            listener.onMoveStateChanged();
        }
    }

    @Override
    public final void onPostExecute() {
        state = DownloadTaskManager.MoveState.FINISHED;
        // Only a successful move changes the picture folder; a cancel or a failure keeps the old
        // one.
        if (Boolean.TRUE.equals(result)) {
            // The parent of the new catalog folder becomes the picture folder
            Session.currentPictureFolder = new File(toFolder).getParent();
            // Stored under "CurrentPictureFolder" so the new folder is used after a restart as
            // well.
            Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString("CurrentPictureFolder", Session.currentPictureFolder).apply();
            Session.loadIconFiles();
        }
        if (listener != null) {
            listener.onMoveFinished(Boolean.TRUE.equals(result));
        }
    }

    @Override
    public final void onCancelled() {
        state = DownloadTaskManager.MoveState.FINISHED;
        listener = null;
    }
}
