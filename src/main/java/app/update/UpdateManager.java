/*
 * Keeps one lazily created shared manager holding the latest update task, which start creates and
 * runs and setListener then hooks, so start must come first.
 */
package app.update;

public final class UpdateManager {

    // Shared instance
    public static UpdateManager instance;

    public UpdateTask updateTask;

    public interface UpdateListener {
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public boolean isActive() {
        // False before any start, and false once the task sets state 3 at its end or on cancel.
        return updateTask != null && updateTask.state != 3;
    }

    /** Fills the to-buy ("TO_BUY") or to-sell ("TO_SOLD") list of one sublevel. */
    public void start(String catalogRef, String sublevelRef, String listToUpdate, String typeToUse) {
        updateTask = new UpdateTask(catalogRef, sublevelRef, listToUpdate, typeToUse);
        updateTask.execute();
    }

    public void setListener(UpdateListener listener) {
        updateTask.listener = listener;
    }
}
