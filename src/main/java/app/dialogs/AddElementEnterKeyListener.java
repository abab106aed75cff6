/*
 * Forwards an Enter key release in the attached view to the add/modify activity's onEnterPressed.
 */
package app.dialogs;

import android.view.KeyEvent;
import android.view.View;

import com.calmenia.mbc.gui.AddModifyElementActivity;

public final class AddElementEnterKeyListener implements View.OnKeyListener {

    public final AddModifyElementActivity activity;

    public AddElementEnterKeyListener(AddModifyElementActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only react when the Enter key is released
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.onEnterPressed();
                // Only the key-up is consumed; key-down and every other key return false so the
                // view handles them normally.
                return true;
            }
        }
        return false;
    }
}
