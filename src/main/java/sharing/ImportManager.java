package sharing;

public final class ImportManager {

    public static ImportManager instance;
    public ImportTask task;

    public static ImportManager getInstance() {
        // Created on first call; later calls return the same instance.
        if (instance == null) {
            instance = new ImportManager();
        }
        return instance;
    }

    public static int count() {
        return count();
    }

    public interface ResultListener {
    }
}
