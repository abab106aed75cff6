/*
 * Holds one lazily created shared manager that tracks the current upload task. It reports whether
 * that task is in progress, judged from the task's state code.
 */
package app.upload;

public final class UploadManager {

    public static UploadManager INSTANCE;

    public static UploadManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UploadManager();
        }
        return INSTANCE;
    }

    public interface UploadListener {
        void onUploadFinished(boolean success);
    }

    public UploadTask currentTask;

    // busy unless the task is not started (1) or done/cancelled (3)
    public final boolean isBusy() {
        return currentTask != null
                && currentTask.state != 3
                && currentTask.state != 1;
    }
}
