package picker;

/**
 * Receives the local path of a file that the user picked.
 */
public interface FileSelectionListener {
    void onFileSelected(String realPath, boolean isLocalFile);
}
