package app.dialogs;

import android.content.DialogInterface;

import com.calmenia.mbc.gui.AllSearchResultActivity;
import com.calmenia.mbc.gui.CatalogExportExcelActivity;
import com.calmenia.mbc.gui.SettingsActivity;

/**
 * Every action only closes the dialog; actions 0 and 1 dismiss it, any other value cancels it,
 * which also fires an attached cancel listener.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public DismissClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (action) {
            case 0:
                int EXCEL_AVAILABLE = AllSearchResultActivity.MODE_NONE;
                dialog.dismiss();
                break;
            case 1:
                int EXCEL_AVAILABLE_CHOICE = CatalogExportExcelActivity.DEFAULT_CODE;
                dialog.dismiss();
                break;
            default:
                int INITIAL_VALUE = SettingsActivity.INITIAL_VALUE;
                dialog.cancel();
                break;
        }
    }
}
