package remove;

/**
 * Holds the one RemoveTask that removes a catalog or a sublevel, so that its screen can be left
 * and opened again while it runs.
 */
public final class RemoveManager {

    /**
     * Static, so the task outlives the screen that started it.
     */
    public static RemoveManager instance;

    public RemoveTask task;

    public interface RemoveListener {
        void onRemoveResult(boolean result);
    }

    public static RemoveManager getInstance() {
        if (instance == null) {
            instance = new RemoveManager();
        }
        return instance;
    }

    /**
     * Only state 2 counts as running.
     */
    public boolean isRunning() {
        // No task, a task not yet started (1) and a finished one (3) all read as not running.
        return task != null && task.state == 2;
    }
}
