package app.excel;

import java.io.File;

/**
 * Runs the Excel catalog import (ExcelCatalogImport) and keeps it across screens.
 */
public final class CatalogDownloadManager {

    public static CatalogDownloadManager instance;

    public ExcelCatalogImport task;

    /**
     * Not synchronized; the first call creates the instance.
     */
    public static CatalogDownloadManager getInstance() {
        if (instance == null) {
            instance = new CatalogDownloadManager();
        }
        return instance;
    }

    public interface CatalogImportListener {
        void onImportFinished(boolean success);
    }

    // busy unless the task is not started (1) or done/cancelled (3)
    public boolean isBusy() {
        return task != null && task.status != 1 && task.status != 3;
    }

    /**
     * @param mode "CHECK_EXCEL_FILE" (check only), "IMPORT_CREATE" or "IMPORT_UPDATE"
     */
    public void start(File excelFile, String mode, String catalogName, String catalogSize, boolean checkDone) {
        // Replaces the held task without testing isBusy; set the callback through setListener
        // after start.
        task = new ExcelCatalogImport(excelFile, mode, catalogName, catalogSize, checkDone);
        task.execute();
    }

    public void setListener(CatalogImportListener listener) {
        if (task != null) {
            // With no task the listener is not kept for a later start.
            task.callback = listener;
        }
    }
}
