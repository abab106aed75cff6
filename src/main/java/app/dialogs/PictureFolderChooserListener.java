/*
 * Handles the button of a single-choice folder list, whose checked position indexes folders, so
 * the list must show the folders in the same order. Choosing the current folder only shows a
 * toast. Choosing another opens a yes/no confirmation whose Yes passes the captured source and
 * destination to FolderMoveConfirmListener.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Toast;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.SettingsActivity;
import com.calmenia.mbc_collection.R;

import java.io.File;

public final class PictureFolderChooserListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;
    public final String[] folders;

    public PictureFolderChooserListener(SettingsActivity activity, String[] folders) {
        this.activity = activity;
        this.folders = folders;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertDialog listDialog = (AlertDialog) dialog;
        // Reads the checked row rather than which, so the outcome is the same whichever button
        // triggered this.
        int position = listDialog.getListView().getCheckedItemPosition();
        // With nothing checked no dialog or toast appears; only the cancel at the end runs.
        if (position != ListView.INVALID_POSITION) {
            if (!folders[position].equals(Session.currentPictureFolder)) {
                String extDestinationFolder = folders[position];
                // The source is captured now so a later change to currentPictureFolder does not alter
                // this move.
                String extSourceFolder = Session.currentPictureFolder;
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setIcon(R.drawable.ic_sdcard_black);
                alert.setTitle(activity.getString(R.string.settings_picture_folder));
                DialogInterface.OnClickListener negativePressed = new DialogDismissListener(4);
                alert.setNegativeButton(R.string.no, negativePressed);
                // Shows the chosen folder joined with the folder_catalog name as an absolute path,
                // e.g. "/sdcard" and "x" give "/sdcard/x".
                alert.setMessage(activity.getString(R.string.validate_folder_destination,
                        new File(extDestinationFolder + "/" + activity.getString(R.string.folder_catalog)).getAbsoluteFile()));
                FolderMoveConfirmListener positivePressed = new FolderMoveConfirmListener(activity, extSourceFolder, extDestinationFolder);
                alert.setPositiveButton(R.string.yes, positivePressed);
                alert.show();
            } else {
                Toast t = Toast.makeText(activity, R.string.no_folder_movement, Toast.LENGTH_LONG);
                t.show();
            }
        }
        // The chooser is cancelled in every case, after any confirmation was shown, so the
        // confirmation stays up on its own.
        dialog.cancel();
    }
}
