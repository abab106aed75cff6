/*
 * Finishes the held ObjectFullScreen on any click of the view this listener is attached to.
 */
package app.dialogs;

import android.view.View;

import com.calmenia.mbc.gui.ObjectFullScreen;

public final class FinishActivityClickListener implements View.OnClickListener {

    public final ObjectFullScreen activity;

    public FinishActivityClickListener(ObjectFullScreen activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
