package picker;

/**
 * Receives the local path of a file chosen with the file picker.
 */
public interface FileSelectionListener {

    /** isLocalFile is false when the path is a copy made from a content:// document. */
    void onFileSelected(String realPath, boolean isLocalFile);
}
