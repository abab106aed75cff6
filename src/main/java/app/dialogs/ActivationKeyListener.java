package app.dialogs;

import android.view.KeyEvent;
import android.view.View;

import com.calmenia.mbc.gui.EnterActivationCodeActivity;

/**
 * Validates the activation code when the Enter key is released in the code field.
 */
public final class ActivationKeyListener implements View.OnKeyListener {

    public final EnterActivationCodeActivity activity;

    public ActivationKeyListener(EnterActivationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key release validates, so one press triggers one validation; the down event is
        // passed on.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            activity.onClick(activity.validateView);
            // Consumes the release.
            return true;
        }
        return false;
    }
}
