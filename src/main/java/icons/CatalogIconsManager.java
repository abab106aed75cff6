package icons;

/**
 * Holds the download of the catalog icons that runs at most once at a time.
 */
public final class CatalogIconsManager {

    /** Implemented by the screen that shows the catalogs, which reads the task's status. */
    public interface CatalogIconsListener {
        /** Told on the main thread when the list and the icons have been fetched (or could not be). */
        void onIconsDownloaded();
    }

    private static CatalogIconsManager instance;

    public CatalogIconsTask task;

    /**
     * Synchronized so that two threads calling first at the same time still get a single instance.
     */
    public static synchronized CatalogIconsManager getInstance() {
        if (instance == null) instance = new CatalogIconsManager();
        return instance;
    }
}
