/*
 * Confirms moving the catalog folder from one storage root to another. The catalog folder name
 * from resources is appended to both roots, and both paths are made canonical. If they name the
 * same place, a short toast says the move is useless; otherwise FolderMoveActivity is started with
 * both canonical paths. The dialog is dismissed in both cases.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.calmenia.mbc.gui.FolderMoveActivity;
import com.calmenia.mbc.gui.SettingsActivity;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.IOException;

public final class FolderMoveConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final String sourceFolder;
    public final String targetFolder;

    public FolderMoveConfirmListener(
        SettingsActivity activity,
        String sourceFolder,
        String targetFolder
        ) {
        this.activity = activity;
        this.sourceFolder = sourceFolder;
        this.targetFolder = targetFolder;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        String sourcePath = "";
        String targetPath = "";
        // Example: with roots "/sdcard" and "/storage/emulated/0", where the first is a link to
        // the second, both canonical paths end in the same folder and no move starts.
        File sourceDir = new File(sourceFolder + "/" + activity.getString(R.string.folder_catalog));
        File targetDir = new File(targetFolder + "/" + activity.getString(R.string.folder_catalog));
        // If the source path cannot be resolved, both paths stay empty
        try {
            String canonicalSource = sourceDir.getCanonicalPath();
            try {
                targetPath = targetDir.getCanonicalPath();
            } catch (IOException ignored) {
            }
            sourcePath = canonicalSource;
        } catch (IOException ignored) {
        }
        // Comparing canonical forms treats folders written differently, such as with "." or ".."
        // segments or through links, as equal.
        if (sourcePath.equals(targetPath)) {
            Toast.makeText(activity, R.string.move_useless, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(activity, FolderMoveActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER", sourcePath);
            intent.putExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER", targetPath);
            activity.startActivity(intent);
        }
        dialog.dismiss();
    }
}
