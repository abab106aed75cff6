/*
 * Keeps one lazily created shared manager that starts ExportTask runs and reports whether one is
 * in progress. start() and isActive() read the same task field with the same status test, so a new
 * task replaces the old one only when none exists or its status is PENDING or FINISHED.
 */
package app.export;

public final class ArchiveManager {
    public static ArchiveManager instance;

    public ExportTask task;

    /**
     * ExportTask calls onExportStateChanged() when it starts, onProgress(int) with the percentage and
     * onExportFinished(boolean) with its result.
     */
    public interface ExportListener {
        void onExportStateChanged();
        void onProgress(int progress);
        void onExportFinished(boolean success);

    }

    public enum ArchiveState {
        PENDING,
        ARCHIVING,
        EXPORTING,
        SHARING,
        FINISHED
    }

    public final boolean isActive() {
        return task != null && (task.status != ArchiveState.FINISHED && task.status != ArchiveState.PENDING);
    }

    public final void start(boolean exportOnly, boolean shareAfterExport) {
        // This is the same test as isActive(), so a task that is ARCHIVING, EXPORTING or SHARING
        // makes this call a no-op.
        if (task != null && (task.status != ArchiveState.FINISHED && task.status != ArchiveState.PENDING)) {
            return;
        }
        this.task = new ExportTask(exportOnly, shareAfterExport);
        this.task.execute();
    }

    public static ArchiveManager getInstance() {
        if (instance == null) {
            instance = new ArchiveManager();
        }
        return instance;
    }
}
