package move;

import android.content.Context;

import app.files.FileUtils;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;

import java.io.File;

/**
 * Copies the catalog folder tree fromFolder to toFolder (both "<picture folder>/<folder_catalog>"),
 * then removes the source and makes the parent of toFolder the picture folder. A cancel asked
 * during the copy removes the copy instead.
 */
public final class MoveTask extends BackgroundTask<Void, Void, Boolean> {

    public final String fromFolder;
    public final String toFolder;

    public volatile DownloadTaskManager.MoveState state = DownloadTaskManager.MoveState.PENDING;

    public DownloadTaskManager.MoveListener listener;

    public MoveTask(String fromFolder, String toFolder) {
        this.fromFolder = fromFolder;
        this.toFolder = toFolder;
    }

    @Override
    public final Boolean doInBackground() {
        setState(DownloadTaskManager.MoveState.COPYING);
        File target = new File(toFolder);
        FileUtils.copyDirectory(fromFolder, target.getParent());
        if (state == DownloadTaskManager.MoveState.CANCELING) {
            FileUtils.deleteRecursively(target);
            return false;
        }
        setState(DownloadTaskManager.MoveState.REMOVING);
        FileUtils.deleteRecursively(new File(fromFolder));
        return true;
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
        if (Boolean.TRUE.equals(result)) {
            // The parent of the new catalog folder becomes the picture folder
            Session.currentPictureFolder = new File(toFolder).getParent();
            Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString("CurrentPictureFolder", Session.currentPictureFolder).apply();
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
