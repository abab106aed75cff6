package app.dialogs;

import android.content.DialogInterface;

/**
 * Action 0 closes the dialog; action 1 only marks a choice in a single-choice list, whose dialog
 * stays open so its positive button reads the checked item.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    public final int action;

    public ChoiceClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any action but 0 leaves the dialog open, and which is not used here.
        if (action == 0) {
            dialog.dismiss();
        }
    }
}
