package app.download;

/**
 * Keeps the one official catalog package download (CatalogDownloadTask) that runs at a time, so
 * that screens opened later can find it and attach themselves as its listener.
 */
public final class DownloadManager {

    public enum DownloadState { PENDING, DOWNLOADING, UNZIPPING, UPDATING_DATABASE, FINISHED }

    /** Told by the task on the main thread: started, each progress step, and the end with its result. */
    public interface DownloadListener {
        void onDownloadStarted();

        void onProgressChanged(DownloadState state, Integer progress);

        void onDownloadFinished(Boolean success);
    }

    private static DownloadManager instance;

    public CatalogDownloadTask task;

    /**
     * Synchronized, so two threads cannot create two managers.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /** True from start until the task has finished or been cancelled. */
    public boolean isBusy() {
        return task != null && task.state != DownloadState.FINISHED;
    }

    /** Downloads and installs one package; the next entries of Session.downloadQueue follow in the same task. */
    public void start(String packageFilename, String version, String reference, String name,
                      String nbObjects, String nbPictures, String size) {
        // Does not test isBusy; the held task is replaced and the new one gets no listener here,
        // so call setListener after start.
        task = new CatalogDownloadTask(packageFilename, version, reference, name, nbObjects, nbPictures, size);
        task.execute();
    }

    public void setListener(DownloadListener listener) {
        // Without a task the listener is dropped.
        if (task != null) task.listener = listener;
    }
}
