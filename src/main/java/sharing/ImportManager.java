package sharing;

import com.calmenia.mbc.gui.Session;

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

    /** The number of catalog nodes that the last import of the shared objects made. */
    public static int count() {
        return Session.catalogNodes == null ? 0 : Session.catalogNodes.size();
    }

    public interface ResultListener {
    }
}
