package app.catalog.export;

import java.io.File;

/**
 * Keeps the catalog Excel export task across screens, so that a screen can reattach to it.
 */
public final class CatalogPublishState {

    public static CatalogPublishState instance;

    public CatalogExcelExporter currentTask;

    public static CatalogPublishState getInstance() {
        if (instance == null) {
            instance = new CatalogPublishState();
        }
        return instance;
    }

    public interface ExportListener {
        void onExportFinished(boolean success);
    }

    // busy unless the task is not started (1) or done/cancelled (3)
    public boolean isBusy() {
        return currentTask != null && currentTask.taskState != 1 && currentTask.taskState != 3;
    }

    public boolean isRunning() {
        return isBusy();
    }

    public void setListener(ExportListener listener) {
        // With no task the listener is dropped, not kept for the next start.
        if (currentTask != null) {
            currentTask.listener = listener;
        }
    }

    public void start(String catalogReference, File excelFile) {
        // Does not test isBusy; a new task replaces the held one and gets no listener here, so
        // call setListener after start.
        currentTask = new CatalogExcelExporter(excelFile, catalogReference);
        currentTask.execute();
    }
}
