package app.catalog;

/**
 * Holds the check of the server's catalog list that runs at most once at a time.
 */
public final class CatalogUpdateChecker {

    /**
     * Not created in this class; null until some caller assigns it.
     */
    public static CatalogUpdateChecker instance;

    public CatalogUpdateTask currentTask;

    /** Told on the main thread when the catalog list check has ended. */
    public interface CatalogUpdateListener {
        void updateActivationCodeVisibility();
    }
}
