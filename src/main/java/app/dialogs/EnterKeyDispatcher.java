/*
 * Routes Enter key-up events to one of two targets chosen by kind: with 0 the target is an
 * AddModifyElementActivity whose onEnterPressed runs, and any other kind treats the target as an
 * AlertDialog and clicks its positive button. The cast happens only when Enter is released, so a
 * target of the wrong type fails then with ClassCastException.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.calmenia.mbc.gui.AddModifyElementActivity;

public final class EnterKeyDispatcher implements View.OnKeyListener {

    public final int kind;
    public final Object target;

    public EnterKeyDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return switch (kind) {
            case 0 -> {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    ((AddModifyElementActivity) target).onEnterPressed();
                    // Kind 0 consumes the key-up, unlike the dialog branch; key-down and other
                    // keys return false.
                    handled = true;
                }
                yield handled;
            }
            default -> {
                // Fires on key-up only, so one press clicks the positive button once. The event
                // is never consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    ((AlertDialog) target).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                yield false;
            }
        };
    }
}
