/*
 * Closes the dialog on any button press, whichever button it is; used as the OK button of the
 * low-storage notice in the catalog list.
 */
package app.dialogs;

import android.content.DialogInterface;

/**
 * Dialog button listener that only dismisses the dialog.
 */
public final class SublevelDialogDismissListener implements DialogInterface.OnClickListener {

    public final int kind;

    public SublevelDialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
