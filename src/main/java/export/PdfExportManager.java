package export;

/**
 * Keeps the PDF export task across screen recreation.
 */
public final class PdfExportManager {

    /**
     * One instance for the process, created on first use, so a recreated screen finds the running
     * task.
     */
    public static PdfExportManager instance;

    public PdfExportTask task;

    public static PdfExportManager getInstance() {
        if (instance == null) {
            instance = new PdfExportManager();
        }
        return instance;
    }

    /**
     * Marks the screen that the task reports to.
     */
    public interface Listener {
    }
}
