/*
 * Dispatches an activity result by kind: kind 0 ignores the result and moves MainActivity's view
 * pager to page index 1, and any other kind passes the result to
 * ObjectDetailFragment.onCameraResult with the target as the fragment.
 */
package app.dialogs;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.ObjectDetailActivity;

public final class ResultDispatcher implements ActivityResultCallback {

    public final int kind;
    public final Object target;

    public ResultDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0 -> ((MainActivity) target).viewPager.setCurrentItem(1);
            default -> ObjectDetailActivity.ObjectDetailFragment.onCameraResult(
                    (ObjectDetailActivity.ObjectDetailFragment) target, (ActivityResult) result);
        }
    }
}
