/*
 * Handles a dialog button whose action code selects the host. Code 0 starts an import in
 * "IMPORT_UPDATE" mode on a CatalogImportExcelActivity and then dismisses the dialog. Any other
 * code treats the host as a WelcomeActivity, dismisses the dialog and finishes that activity.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import com.calmenia.mbc.gui.CatalogImportExcelActivity;
import com.calmenia.mbc.gui.WelcomeActivity;

public final class ImportUpdateOrExitListener implements DialogInterface.OnClickListener {
    public final int action; // 0 == CatalogImportExcelActivity, 1 == WelcomeActivity
    public final AppCompatActivity host;

    public ImportUpdateOrExitListener(AppCompatActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (action) {
            case 0:
                ((CatalogImportExcelActivity) host).startImport("IMPORT_UPDATE");
                dialog.dismiss();
                break;
            default:
                Activity welcomeActivity = (WelcomeActivity) host;
                dialog.dismiss();
                welcomeActivity.finish();
        }
    }
}
