package app.startup;

public final class DataLoadManager {

    public static DataLoadManager instance;
    public StartupTask task;

    public static interface DataLoadListener {
    }

    // starts a new task unless one is currently running
    public final void start() {
        // The task held here was executed when it was made, so state 1 means it waits for a
        // thread; only a finished or cancelled task (3) is replaced by a new one.
        if (task == null || task.state == 3) {
            task = new StartupTask();
            task.execute();
        }
    }


    public static DataLoadManager getInstance() {
        if (instance == null) {
            instance = new DataLoadManager();
        }
        return instance;
    }

    /**
     * Only state 2 counts as running. A created but unexecuted task reports false.
     */
    public final boolean isRunning() {
        return (task != null && task.state == 2);
    }
}
