/*
 * Once the dialog is shown, asks the input method manager to open the soft keyboard for the given
 * EditText. Asking in onShow means the field's window exists when the request is made, and
 * SHOW_IMPLICIT marks the request as one the user did not make directly.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calmenia.mbc.gui.AllSearchResultActivity;

public final class SoftInputShowListener implements DialogInterface.OnShowListener {
    public final AllSearchResultActivity activity;
    public final EditText input;

    public SoftInputShowListener(AllSearchResultActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}
