/*
 * Matches names by the case-sensitive "catalog_" prefix alone; the directory is ignored.
 */
package app.dialogs;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts catalog files only.
 */
public final class CatalogFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.startsWith("catalog_");
    }
}
