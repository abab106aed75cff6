package remover;

import app.files.FileUtils;
import asynctask.BackgroundTask;

/**
 * Runs the request that removes a published catalog from the catalog server, and keeps it across
 * screen recreation.
 */
public final class CloudRemoverManager {

    public static CloudRemoverManager instance;

    public RemoverTask task;

    public static CloudRemoverManager getInstance() {
        if (instance == null) {
            instance = new CloudRemoverManager();
        }
        return instance;
    }

    public interface RemoverListener {
        void onRemoverFinished(boolean success);
    }

    // 1 = not started, 2 = running, 3 = finished or cancelled
    public boolean isActive() {
        // With states 1 to 3, this is the same as state 2.
        return task != null && task.state != 1 && task.state != 3;
    }

    public void start(String url) {
        // Replaces any earlier task, whose listener is not carried over; call setListener
        // afterwards to hear the result.
        task = new RemoverTask(url);
        task.execute();
    }

    public void setListener(RemoverListener listener) {
        // Without a task, the listener is dropped rather than kept for a later start.
        if (task != null) {
            task.listener = listener;
        }
    }

    /** Sends the removal URL; the server answers "OK" when the catalog was removed. */
    public static final class RemoverTask extends BackgroundTask<Void, Void, Boolean> {
        public final String url;
        public RemoverListener listener;
        public int state = 1;

        public RemoverTask(String url) {
            this.url = url;
        }

        @Override
        public Boolean doInBackground() {
            state = 2;
            // Any other text, even one differing only in case, is a failure.
            return FileUtils.fetchUrlText(url).equals("OK");
        }

        @Override
        public void onPostExecute() {
            state = 3;
            if (listener != null && result != null) {
                listener.onRemoverFinished(result);
            }
        }

        @Override
        public void onCancelled() {
            state = 3;
            listener = null;
        }
    }
}
