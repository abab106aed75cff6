/*
 * Handles two kinds of activity result for the given activity. Kind 0 reads the icon index
 * returned by IconSelectItemClickListener, stores it in selectedIconIndex and shows that entry of
 * Session.iconFiles as a bitmap sampled for 100 by 100. Any other kind passes the result to
 * MyAccountActivity.handleAvatarResult.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.files.FileUtils;
import com.calmenia.mbc.gui.AddModifyElementActivity;
import com.calmenia.mbc.gui.MyAccountActivity;
import com.calmenia.mbc.gui.Session;

public final class IconOrAccountResultCallback implements ActivityResultCallback {

    public final int kind;
    public final AppCompatActivity activity;

    public IconOrAccountResultCallback(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0 -> {
                AddModifyElementActivity addModifyActivity = (AddModifyElementActivity) activity;
                ActivityResult activityResult = (ActivityResult) result;
                Intent data = activityResult.getData();
                // A cancelled result or missing data leaves the current icon and index unchanged.
                if (data != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                    // A missing extra yields index 0, so the first icon file is shown.
                    int iconIndex = addModifyActivity.selectedIconIndex =
                            data.getIntExtra("result_selecticonactivity_selected_icon_index", 0);
                    addModifyActivity.iconImageView.setImageBitmap(
                            FileUtils.decodeSampledBitmap(100, 100, Session.iconFiles[iconIndex].getAbsolutePath()));
                }
            }
            default -> MyAccountActivity.handleAvatarResult((MyAccountActivity) activity, (ActivityResult) result);
        }
    }
}
