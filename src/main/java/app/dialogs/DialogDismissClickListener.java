/*
 * Dismisses the dialog on a button press. Action code 4 first sets the current move task's state
 * to CANCELING through the DownloadTaskManager singleton; codes 0 to 3 and every other code only
 * dismiss.
 */
package app.dialogs;

import android.content.DialogInterface;

import move.DownloadTaskManager;

public final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogDismissClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (action) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
            case 3:
                dialog.dismiss();
                break;
            case 4:
                // Only the shared task's state field changes here; the code that reads that state
                // decides when the move actually stops.
                DownloadTaskManager.getInstance().task.state = DownloadTaskManager.MoveState.CANCELING;
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
        }
    }
}
