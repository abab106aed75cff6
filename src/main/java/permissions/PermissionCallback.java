/*
 * A result callback for an activity launched from AllCatalogsToDownloadActivity that refreshes
 * that screen's catalog list whatever the result was.
 */
package permissions;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.calmenia.mbc.gui.AllCatalogsToDownloadActivity;

/**
 * Back from the cloud catalog remover: the catalogs list is shown again.
 */
public final class PermissionCallback implements ActivityResultCallback<ActivityResult> {

    public final AllCatalogsToDownloadActivity activity;

    public PermissionCallback(AllCatalogsToDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // The result itself is ignored: the adapter is notified first, then refreshCatalogsView
        // redraws the list.
        activity.catalogAdapter.notifyDataSetChanged();
        activity.refreshCatalogsView();
    }
}
