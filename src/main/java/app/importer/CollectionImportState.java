package app.importer;

/**
 * Runs one collection import at a time: a restore from an archive, or an import from a download.
 */
public final class CollectionImportState {

    public static CollectionImportState INSTANCE;

    public static CollectionImportState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CollectionImportState();
        }
        return INSTANCE;
    }

    public enum ImportState { PENDING, RUNNING, FINISHED }

    public interface ImportListener {
        void onImportFinished(boolean result);

        void onImportProgress(int progress);
    }

    public ImportTask currentTask;

    public final boolean isBusy() {
        // Any state but FINISHED counts as busy, PENDING included.
        return currentTask != null && currentTask.status != ImportState.FINISHED;
    }

    public final void startImport(String filePath, boolean keepFile) {
        // Does not test isBusy; the new task replaces the held one and starts at once.
        currentTask = new ImportTask(filePath, keepFile);
        currentTask.execute();
    }
}
