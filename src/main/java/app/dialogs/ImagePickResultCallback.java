/*
 * Receives the result of a launched activity and passes the URI it carries, with the running SDK
 * level, to the detail fragment's picture importer.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.calmenia.mbc.gui.ObjectDetailActivity;

public final class ImagePickResultCallback implements ActivityResultCallback {

    public final ObjectDetailActivity.ObjectDetailFragment detailFragment;

    public ImagePickResultCallback(ObjectDetailActivity.ObjectDetailFragment detailFragment) {
        this.detailFragment = detailFragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        Intent data = activityResult.getData();
        // Only RESULT_OK with a data intent reaches the importer; a cancelled result or one
        // without data does nothing.
        if (data != null && activityResult.getResultCode() == Activity.RESULT_OK) {
            // The URI inside the data may still be null; handleUri receives it as is.
            detailFragment.pictureImporter.handleUri(data.getData(), Build.VERSION.SDK_INT);
        }
    }
}
