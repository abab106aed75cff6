package app.export;

public final class ArchiveManager {
    public static ArchiveManager instance;

    public ExportTask task;

    /**
     * ExportTask calls onComplete() when it starts, onProgress(int) with the percentage and
     * onSuccess(boolean) with its result.
     */
    public interface ExportListener {
        void onComplete();
        void onProgress(int progress);
        void onSuccess(boolean success);

    }

    public enum ArchiveState {
        PENDING,
        ARCHIVING,
        EXPORTING,
        SHARING,
        FINISHED;

        ArchiveState() {
        }
    }

    /**
     * Active means a task exists in ARCHIVING, EXPORTING or SHARING.
     */
    public final boolean isActive() {
        ExportTask task = this.task;
        return task != null && (task.status != ArchiveState.FINISHED && task.status != ArchiveState.PENDING);
    }

    public final void start(boolean exportWatchedHistory, boolean exportLikedVideos) {
        ExportTask task = this.task;
        // A running task makes this call a no-op; a PENDING or FINISHED task is replaced by a new
        // one.
        if (task != null && (task.status != ArchiveState.FINISHED && task.status != ArchiveState.PENDING)) {
            return;
        }
        this.task = new ExportTask(exportWatchedHistory, exportLikedVideos);
        this.task.execute();
    }

    /**
     * Created lazily on first call.
     */
    public static ArchiveManager getInstance() {
        if (instance == null) {
            instance = new ArchiveManager();
        }
        return instance;
    }
}
