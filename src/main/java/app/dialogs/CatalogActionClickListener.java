/*
 * Turns a dialog confirmation into one of two screen launches, chosen by the action code given at
 * construction. Code 0 treats the host as an AllSublevelsActivity and opens the automatic update
 * for the "to sell" list with type "0". Any other code treats the host as a MainActivity and opens
 * catalog removal. The two string fields mean different things in each branch: they are references
 * for the update, and catalog name and folder name for the removal.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import com.calmenia.mbc.gui.AllSublevelsActivity;
import com.calmenia.mbc.gui.AutomaticUpdateActivity;
import com.calmenia.mbc.gui.CatalogRemoveActivity;
import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.Session;

public final class CatalogActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity host;
    public final String catalogRef;
    public final String sublevelRef;

    public CatalogActionClickListener(
            AppCompatActivity host,
            String catalogRef,
            String sublevelRef,
            int action) {
        this.action = action;
        this.host = host;
        this.catalogRef = catalogRef;
        this.sublevelRef = sublevelRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        Context context;
        Intent intent;
        switch (action) {
            case 0:
                // The cast only checks the host's type; a host of another class throws
                // ClassCastException here.
                context = (AllSublevelsActivity) host;
                intent = new Intent(Session.appContext, AutomaticUpdateActivity.class);
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
                intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", sublevelRef);
                intent.putExtra("com.calmenia.mbc.LIST_TO_UPDATE", "TO_SOLD");
                intent.putExtra("com.calmenia.mbc.TYPE_TO_USE", "0");
                context.startActivity(intent);
                dialog.dismiss();
                break;
            default:
                context = (MainActivity) host;
                // In this branch the dialog is dismissed before the removal screen is built, while
                // the update branch dismisses after starting its screen.
                dialog.dismiss();
                intent = new Intent(context.getApplicationContext(), CatalogRemoveActivity.class);
                // catalogRef is sent as the catalog name and sublevelRef as the folder name, so
                // callers using this branch must pass those values in the constructor's reference
                // slots.
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", catalogRef);
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME", sublevelRef);
                context.startActivity(intent);
                break;
        }
    }
}
