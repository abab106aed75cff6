package cloud;

/**
 * Keeps the request for the date of the user's cloud archive across screens.
 */
public final class CloudCatalogManager {

    public static CloudCatalogManager instance;

    public CloudCatalogTask task;

    /**
     * Not synchronized; the first call creates the instance and later calls reuse it.
     */
    public static CloudCatalogManager getInstance() {
        if (instance == null) {
            instance = new CloudCatalogManager();
        }
        return instance;
    }

    public interface CloudCatalogListener {
        void onCloudCatalogUpdate();
    }
}
