package app.excel2;

/**
 * Keeps the collection export task across screen recreation.
 */
public final class ExportHolder {

    public static ExportHolder instance;

    /**
     * Never assigned in this class; null until a caller stores a task.
     */
    public ExcelExportTask task;

    public static ExportHolder getInstance() {
        if (instance == null) {
            instance = new ExportHolder();
        }
        return instance;
    }

    /**
     * Marks the screen that the task reports to.
     */
    public interface ExportListener {
    }
}
