package androidx.lifecycle;

import android.os.StatFs;

/**
 * Free space of the volume that holds a folder, in GB (the unit memory_space_unit shows).
 */
public final class StorageSizeCalculator {

    public static double calculate(String path) {
        return new StatFs(path).getAvailableBytes() / (1024.0 * 1024.0 * 1024.0);
    }
}
