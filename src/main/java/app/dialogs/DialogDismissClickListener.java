package app.dialogs;

import android.content.DialogInterface;

import move.DownloadTaskManager;
import com.calmenia.mbc.gui.AllSublevelsActivity;
import com.calmenia.mbc.gui.CatalogDownloadActivity;
import com.calmenia.mbc.gui.CatalogImportExcelActivity;
import com.calmenia.mbc.gui.FolderMoveActivity;
import com.calmenia.mbc.gui.MainActivity;

/**
 * Closes dialogs for several screens; only action 4 has a side effect beyond dismissing.
 */
public final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogDismissClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (action) {
            case 0:
                int DEFAULT_PAGE = AllSublevelsActivity.DEFAULT_PAGE;
                dialog.dismiss();
                break;
            case 1:
                int DEFAULT_PAGE2 = AllSublevelsActivity.DEFAULT_PAGE;
                dialog.dismiss();
                break;
            case 2:
                int DEFAULT_STATE = CatalogDownloadActivity.DEFAULT_STATE;
                dialog.dismiss();
                break;
            case 3:
                int DEFAULT_CODE = CatalogImportExcelActivity.DEFAULT_CODE;
                dialog.dismiss();
                break;
            case 4:
                int defaultCode = FolderMoveActivity.defaultCode;
                // Only marks the shared move task as canceling; the running task has to notice the
                // flag and stop on its own.
                DownloadTaskManager.getInstance().task.state = DownloadTaskManager.MoveState.CANCELING;
                dialog.dismiss();
                break;
            default:
                int DEFAULT_PAGE3 = MainActivity.DEFAULT_PAGE;
                dialog.dismiss();
        }
    }
}
