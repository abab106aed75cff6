/*
 * Turns a tap on the icon list into the activity's result: the tapped position is returned under
 * the key that IconOrAccountResultCallback kind 0 reads, and the picker closes.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.calmenia.mbc.gui.SelectIconActivity;

public final class IconSelectItemClickListener implements AdapterView.OnItemClickListener {

    public final SelectIconActivity activity;

    public IconSelectItemClickListener(SelectIconActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Return the chosen icon index to the caller
        Intent intent = new Intent();
        intent.putExtra("result_selecticonactivity_selected_icon_index", position);
        // The result is set before finish so that it reaches the caller.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
