/*
 * Opens ObjectFullScreen for the object at the fragment's pageIndex in Session.objectRecords,
 * passing a title and, when one exists, a picture path. pictureFile takes priority and
 * fallbackFile is used only when pictureFile is missing; if neither exists the PICTURE_FILE extra
 * is left out.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import com.calmenia.mbc.gui.ObjectDetailActivity;
import com.calmenia.mbc.gui.ObjectFullScreen;
import com.calmenia.mbc.gui.Session;

import java.io.File;

public final class OpenPictureClickListener implements View.OnClickListener {

    public final ObjectDetailActivity.ObjectDetailFragment detailFragment;
    public final File pictureFile;
    public final File fallbackFile;

    public OpenPictureClickListener(ObjectDetailActivity.ObjectDetailFragment detailFragment, File pictureFile, File fallbackFile) {
        this.detailFragment = detailFragment;
        this.pictureFile = pictureFile;
        this.fallbackFile = fallbackFile;
    }

    @Override
    public final void onClick(View v) {
        // requireView throws IllegalStateException when the fragment has no view at click time.
        Intent intent = new Intent(detailFragment.requireView().getContext(), ObjectFullScreen.class);
        // The title reads "catalog / sublevel / name" for the object at pageIndex.
        intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME",
                Session.objectRecords.get(detailFragment.pageIndex).catalogName + " / "
                        + Session.objectRecords.get(detailFragment.pageIndex).sublevelName + " / "
                        + Session.objectRecords.get(detailFragment.pageIndex).name);
        // Existence is checked on each click, so a file created after the listener was built is
        // still picked up.
        if (pictureFile.exists()) {
            intent.putExtra("com.calmenia.mbc.PICTURE_FILE", pictureFile.getPath());
        } else if (fallbackFile.exists()) {
            intent.putExtra("com.calmenia.mbc.PICTURE_FILE", fallbackFile.getPath());
        }
        detailFragment.startActivity(intent);
    }
}
