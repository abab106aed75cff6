package app.move.tasks;

/**
 * Holds the one CatalogChangeTask that creates, modifies or moves a catalog, a sublevel or an
 * object, so that a screen recreated while it runs can listen to it again.
 */
public final class MoveController {

    public static MoveController instance;

    public CatalogChangeTask task;

    public interface MoveListener {
        void onTaskCompleted();
    }

    /**
     * Not synchronized; the first call creates the instance.
     */
    public static MoveController getInstance() {
        if (instance == null) {
            instance = new MoveController();
        }
        return instance;
    }

    /**
     * A started task counts as running until it has finished (status 3).
     */
    public boolean isRunning() {
        return task != null && task.status != 3;
    }

    /**
     * Starts a CatalogChangeTask with these arguments, in the order of its constructor.
     */
    public void startMove(String action, String catalogReference, String catalogName, String catalogIconFilename,
                          String sublevelReference, String sublevelName, String sourceCatalogReference,
                          int iconIndex, String newCatalogName, String newSublevelName, String objectName,
                          String objectDescription, String param01, String param02, String param03, String param04,
                          String param05, String param06, String param07, String param08, String param09,
                          String param10) {
        // Does not test isRunning, so the held task is replaced. No listener is set here, so
        // callers assign task.listener right after this call, as AddModifyElementActivity does.
        task = new CatalogChangeTask(action, catalogReference, catalogName, catalogIconFilename, sublevelReference,
                sublevelName, sourceCatalogReference, iconIndex, newCatalogName, newSublevelName, objectName,
                objectDescription, param01, param02, param03, param04, param05, param06, param07, param08, param09,
                param10);
        task.execute();
    }
}
