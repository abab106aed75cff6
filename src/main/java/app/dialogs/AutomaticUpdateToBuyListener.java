/*
 * Opens the automatic update screen for the "to buy" list of one sublevel when a dialog button is
 * pressed, then dismisses the dialog. The catalog reference, sublevel reference and update type
 * given at construction go unchanged into the Intent extras.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.calmenia.mbc.gui.AllSublevelsActivity;
import com.calmenia.mbc.gui.AutomaticUpdateActivity;
import com.calmenia.mbc.gui.Session;

public final class AutomaticUpdateToBuyListener implements DialogInterface.OnClickListener {
    public final AllSublevelsActivity activity;
    public final String catalogRef;
    public final String sublevelRef;
    public final String updateType;

    public AutomaticUpdateToBuyListener(
            AllSublevelsActivity activity,
            String catalogRef,
            String sublevelRef,
            String updateType) {
        this.activity = activity;
        this.catalogRef = catalogRef;
        this.sublevelRef = sublevelRef;
        this.updateType = updateType;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // Session.appContext only names the package of the target component. Starting the screen
        // through the activity keeps it in the activity's task.
        Intent intent = new Intent(Session.appContext, AutomaticUpdateActivity.class);
        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", sublevelRef);
        // The list name is fixed here, while the update type comes from the caller.
        intent.putExtra("com.calmenia.mbc.LIST_TO_UPDATE", "TO_BUY");
        intent.putExtra("com.calmenia.mbc.TYPE_TO_USE", updateType);
        activity.startActivity(intent);
        dialog.dismiss();
    }
}
