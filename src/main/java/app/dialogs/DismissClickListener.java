/*
 * Closes the dialog on a button press. Codes 0 and 1 dismiss it; any other code cancels it, and
 * cancel also fires the dialog's OnCancelListener, if one is set, before the dialog goes away.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public DismissClickListener(int action) {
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
            default:
                dialog.cancel();
                break;
        }
    }
}
