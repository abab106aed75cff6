package app.files;

import java.io.File;

/**
 * Free space of the volume holding a folder.
 */
public final class StorageSizeCalculator {

    /** The space left on the volume of this path, in gigabytes (0 when the path cannot be read). */
    public static double calculate(String path) {
        // Example: 5368709120 usable bytes gives 5.0; the double divisor keeps fractions.
        return new File(path).getUsableSpace() / (1024.0 * 1024.0 * 1024.0);
    }
}
