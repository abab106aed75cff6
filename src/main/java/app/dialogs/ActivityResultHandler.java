/*
 * Receives the result of an activity launched to pick a file and passes the chosen file's Uri to
 * the host's file handler, together with the device's SDK level. The action code sets how the host
 * is cast: 0 means a CatalogImportExcelActivity, and any other value means a MyAccountActivity.
 * Nothing happens when the result carries no Intent or its result code is not RESULT_OK.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import androidx.appcompat.app.AppCompatActivity;
import com.calmenia.mbc.gui.CatalogImportExcelActivity;
import com.calmenia.mbc.gui.MyAccountActivity;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final int action;
    public final AppCompatActivity host;

    public ActivityResultHandler(AppCompatActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // If the host is not the class its action code expects, the cast in that branch throws
        // ClassCastException.
        switch(action) {
            case 0: {
                CatalogImportExcelActivity importActivity = (CatalogImportExcelActivity) host;
                Intent data = result.getData();
                if (data != null && result.getResultCode() == Activity.RESULT_OK) {
                    importActivity.fileHandler.handleUri(data.getData(), Build.VERSION.SDK_INT);
                }
                break;
            }
            default: {
                MyAccountActivity accountActivity = (MyAccountActivity) host;
                Intent data = result.getData();
                if (data != null && result.getResultCode() == Activity.RESULT_OK) {
                    accountActivity.fileHandler.handleUri(data.getData(), Build.VERSION.SDK_INT);
                }
            }
        }
    }
}
