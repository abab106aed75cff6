package app.files;

import com.calmenia.mbc.gui.Session;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage folders the app can write to: entry 0 is the app's internal folder, the next ones
 * its external files folder on each mounted volume (the picture folder is one of them).
 */
public final class SdCardRegistry {

    public static int count;
    /**
     * Empty, with count 0, until refresh runs.
     */
    public static String[] paths = new String[0];

    public static void refresh() {
        ArrayList<String> list = new ArrayList<>();
        list.add(Session.appContext.getFilesDir().getAbsolutePath());
        for (File dir : Session.appContext.getExternalFilesDirs("")) {
            // Null entries, for volumes not currently available, are skipped, so indices after 0
            // can shift between refreshes.
            if (dir != null) list.add(dir.getAbsolutePath());
        }
        paths = list.toArray(new String[0]);
        count = paths.length;
    }
}
