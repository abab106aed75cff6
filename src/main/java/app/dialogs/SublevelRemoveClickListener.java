/*
 * After dismissing the dialog, starts SublevelRemoveActivity with the sublevel's name, catalog
 * reference and sublevel reference as extras, all taken from the constructor. The application
 * context only names the target component; the start itself goes through the activity.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.calmenia.mbc.gui.AllSublevelsActivity;
import com.calmenia.mbc.gui.SublevelRemoveActivity;

public final class SublevelRemoveClickListener implements DialogInterface.OnClickListener {
    public final AllSublevelsActivity activity;
    public final String sublevelName;
    public final String catalogRef;
    public final String sublevelRef;

    public SublevelRemoveClickListener(
            AllSublevelsActivity activity,
            String name,
            String catalogRef,
            String sublevelRef) {
        this.activity = activity;
        // The constructor's name parameter is stored here and sent under the MESSAGE_SUBLEVEL_NAME
        // extra.
        this.sublevelName = name;
        this.catalogRef = catalogRef;
        this.sublevelRef = sublevelRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        Intent intent = new Intent(activity.getApplicationContext(), SublevelRemoveActivity.class);
        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", sublevelName);
        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REFERENCE", catalogRef);
        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REFERENCE", sublevelRef);
        activity.startActivity(intent);
    }
}
