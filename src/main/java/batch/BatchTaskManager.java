package batch;

/**
 * Holds the one BatchTask, so that a second batch is not started while one runs.
 */
public final class BatchTaskManager {

    /**
     * No getInstance here; null until a caller assigns it.
     */
    public static BatchTaskManager instance;

    public BatchTask task;

    public interface BatchTaskListener {
        /** Called on the main thread once the checked objects have been changed. */
        void onBatchFinished();
    }
}
