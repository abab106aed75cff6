package catalog.perso;

/**
 * Class managing the import task.
 */
public final class ImportManager {

    public PersoPicturesImportTask importTask;

    public static ImportManager instance;

    public static ImportManager getInstance() {
        if (instance == null) {
            instance = new ImportManager();
        }
        // Created lazily on the first call, so every caller after that shares the same manager and
        // its importTask.
        return instance;
    }

    /**
     * Listener to be notified when the background task has done its work.
     */
    public interface Listener {
    }
}
