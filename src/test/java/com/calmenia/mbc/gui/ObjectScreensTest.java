/*
 * Robolectric tests for one sublevel's object list, the paged detail screen, adding and editing
 * pictures, and the full-screen picture view. setUp seeds one catalog, one sublevel and two
 * objects. o1 has one picture; o2 lists five picture files, of which only three are written to
 * disk. setUp also sets Session.sublevels and currentSublevel, which the object list reads because
 * openDetail starts it without extras. The tests move from the list through the detail pager's
 * fragments to the screens they start. They assert on view contents, started Intents and the rows
 * in object_table, collection_table and note_table.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTests.text;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.catalog.SublevelRecord;

import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The object screens: a sublevel's list, the detail pages, pictures and the full-screen view. */
@RunWith(RobolectricTestRunner.class)
public class ObjectScreensTest {

    private SQLiteDatabase db;
    /**
     * Kept so tests can pause and resume the detail screen, which binds its pages again after
     * another screen covered it.
     */
    private ActivityController<ObjectDetailActivity> detail;

    @Before
    public void setUp() {
        Session.initPictureFolder();
        db = Session.databaseHelper.getWritableDatabase();
        Session.currentMode = 3;
        Session.managementMode = 3;
        Session.manageCollectionMode = false;
        // The catalog row carries an icon filename, but no icon file is written; only object
        // pictures are.
        db.execSQL("INSERT INTO catalog_table(catalog_reference, catalog_name, catalog_icon_filename) VALUES ('c001', 'Stamps', 'c001.png')");
        db.execSQL("INSERT INTO sublevel_table(sublevel_reference, sublevel_catalog_reference, sublevel_catalog_name, sublevel_name) VALUES ('s1', 'c001', 'Stamps', 'Summer')");
        addObject("o1", "Autumn", "1960", new String[] {"o1.png", "", "", "", ""});
        // o2: pictures A, missing, C, missing, E
        addObject("o2", "Winter", "1970", new String[] {"a.png", "gone1.jpg", "c.png", "gone2.jpg", "e.png"});
        // Only the four files that exist are written, leaving gone1.jpg and gone2.jpg absent so
        // that o2 has missing pictures.
        for (String name : new String[] {"o1.png", "a.png", "c.png", "e.png"}) {
            writePng(new File(folder("folder_catalog"), name));
        }
        // The object list is built with no Intent, so it lists the objects of
        // Session.currentSublevel, here s1.
        Session.sublevels = SublevelRecord.findByCatalog("c001");
        Session.currentSublevel = Session.sublevels.get(0);
    }

    /**
     * Stores year as object_param_01 and fills the five picture columns in order, so pictures must
     * hold exactly five names. Empty names leave a slot unused.
     */
    private void addObject(String ref, String name, String year, String[] pictures) {
        ContentValues v = new ContentValues();
        v.put("object_reference", ref);
        v.put("object_sublevel_reference", "s1");
        v.put("object_sublevel_name", "Summer");
        v.put("object_catalog_reference", "c001");
        v.put("object_catalog_name", "Stamps");
        v.put("object_name", name);
        v.put("object_description", "");
        v.put("object_is_object_favorite", "");
        v.put("object_param_01", year);
        String[] columns = {"object_picture_filename", "object_picture_filename_2", "object_picture_filename_3", "object_picture_filename_4", "object_picture_filename_5"};
        for (int i = 0; i < 5; i++) {
            v.put(columns[i], pictures[i]);
        }
        // %02d zero-pads the index, so i = 7 writes object_param_07. Parameters 02 to 20 are set
        // to empty strings.
        for (int i = 2; i <= 20; i++) {
            v.put(String.format("object_param_%02d", i), "");
        }
        db.insert("object_table", null, v);
    }

    private static File folder(String res) {
        // Any res other than "folder_catalog" selects the personal-picture folder. Both paths end
        // in c001/s1, and mkdirs creates them as needed.
        File f = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(res.equals("folder_catalog") ? R.string.folder_catalog : R.string.folder_catalog_perso) + "/c001/s1");
        f.mkdirs();
        return f;
    }

    /**
     * Writes a 40 by 30 red PNG. Failures are rethrown unchecked, so setUp and the tests need no
     * throws clause for it.
     */
    private static File writePng(File file) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /** Opens the sublevel's object list, checks it, and taps the object at row index. */
    private ObjectDetailActivity openDetail(int index) {
        AllObjectsActivity list = Robolectric.buildActivity(AllObjectsActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.list_objects);
        assertEquals(2, listView.getAdapter().getCount());
        // The adapter builds a fresh row view, which is checked for the name and then passed to
        // performItemClick.
        View row = listView.getAdapter().getView(index, null, listView);
        assertEquals(index == 0 ? "Autumn" : "Winter", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        listView.performItemClick(row, index, index);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ObjectDetailActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(ObjectDetailActivity.class, intent).setup();
        // Idling lets the detail pager attach its fragments before page() looks for them.
        ShadowLooper.idleMainLooper();
        return detail.get();
    }

    /** The page view of the object at index. */
    private static View page(ObjectDetailActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to ObjectDetailFragment, and pages are matched by pageIndex
            // rather than fragment order.
            if (((ObjectDetailActivity.ObjectDetailFragment) f).pageIndex == index) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    /**
     * Fails if the query returns no row. The caller closes the cursor, as the tests do with
     * try-with-resources.
     */
    private Cursor row(String sql) {
        Cursor c = db.rawQuery(sql, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void sublevelObjectsOpenTheDetailPageWithNameAndParameters() {
        ObjectDetailActivity activity = openDetail(0);
        View page = page(activity, 0);
        assertEquals("Autumn", text(page, R.id.tv_object_name));
        assertEquals("Year", text(page, R.id.textView5));
        // The first parameter appears under the label Year. Its value is trimmed because the view
        // holds surrounding whitespace.
        assertEquals("1960", text(page, R.id.textView4).trim());
        assertEquals("Stamps / Summer", activity.getTitle().toString());
    }

    @Test
    public void countsPriceAndNoteEditedOnTheDetailPageAreStored() {
        ObjectDetailActivity activity = openDetail(0);
        shadowOf(activity).clickMenuItem(R.id.menu_manage_collection_id);
        // WaitingActivity covers the screen and closes at once: the pages are bound again.
        detail.pause().resume();
        View page = page(activity, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.manage_collection_linearlayout).getVisibility());
        // Two taps on the collection plus and one on the to-buy plus give counts 2 and 1.
        page.findViewById(R.id.img_plus_collection_type1).performClick();
        page.findViewById(R.id.img_plus_collection_type1).performClick();
        page.findViewById(R.id.img_plus_to_buy_type1).performClick();
        ((EditText) page.findViewById(R.id.edt_price_collection)).setText("4,5");
        ((EditText) page.findViewById(R.id.edt_note_collection)).setText("mint");
        assertEquals("2", text(page, R.id.tv_nb_collection_type1));
        // No save action runs before these reads, so the counts, the price "4,5" (stored as 4.5)
        // and the note must be written as the fields change.
        try (Cursor c = row("SELECT collection_nb_t1, to_buy_nb_t1, collection_price FROM collection_table WHERE collection_object_reference = 'o1'")) {
            assertEquals(2, c.getInt(0));
            assertEquals(1, c.getInt(1));
            assertEquals(4.5, c.getDouble(2), 0);
        }
        try (Cursor c = row("SELECT note_description_collection FROM note_table WHERE note_object_reference = 'o1'")) {
            assertEquals("mint", c.getString(0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the edit screen decodes and draws the picture
    public void pictureChosenFromAFileIsStoredEditedShownAndOpensFullScreen() throws Exception {
        ObjectDetailActivity activity = openDetail(0);
        page(activity, 0).findViewById(R.id.imageView_picture_from_pickit).performClick();
        // Tapping the picture view starts a chooser for a result, with ACTION_GET_CONTENT.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker answers with a content:// Uri of a document, here one served by the app's FileProvider.
        File chosen = writePng(new File(activity.getExternalFilesDir(null), "chosen.png"));
        Uri uri = FileProvider.getUriForFile(activity, "com.calmenia.mbc_collection.provider", chosen);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();

        // The chosen file is copied to the personal folder as persoo1_1.jpg. It goes into the
        // second picture column because the first still holds o1.png.
        File stored = new File(folder("folder_catalog_perso"), "persoo1_1.jpg");
        assertTrue(stored.exists());
        try (Cursor c = row("SELECT object_picture_filename_2 FROM object_table WHERE object_reference = 'o1'")) {
            assertEquals("persoo1_1.jpg", c.getString(0));
        }
        // The new picture opens in the edit screen: zoomed, then validated over the same file.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(stored.getPath(), crop.getStringExtra("com.calmenia.mbc.MESSAGE_CROP_PICTURE_FILENAME"));
        // Bytes before editing, so the assertion below can show that validating rewrote the file.
        byte[] added = Files.readAllBytes(stored.toPath());
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, crop).setup().get();
        editor.findViewById(R.id.imageView_zoom_plus).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_ok_id);
        assertTrue(editor.isFinishing());
        assertFalse(Arrays.equals(added, Files.readAllBytes(stored.toPath())));
        // Where the picture does not reach, the file holds the screen's background, not black.
        assertTrue(Color.luminance(BitmapFactory.decodeFile(stored.getPath()).getPixel(399, 399)) > 0.5f);
        detail.pause().resume();
        ViewGroup images = page(activity, 0).findViewById(R.id.layout_images);
        // The images layout holds o1.png and the added picture, and child 1 is the added one.
        assertEquals(2, images.getChildCount());
        ImageView shown = images.getChildAt(1).findViewById(R.id.img_picture);
        // The shown bitmap is 400 wide, the width of the saved edit rather than the 40 px source.
        assertEquals(400, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        shown.performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ObjectFullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(stored.getPath(), full.getStringExtra("com.calmenia.mbc.PICTURE_FILE"));
        ObjectFullScreen screen = Robolectric.buildActivity(ObjectFullScreen.class, full).setup().get();
        // The full-screen title adds the object name to "catalog / sublevel", and tapping the
        // picture closes the screen.
        assertEquals("Stamps / Summer / Autumn", screen.getTitle().toString());
        assertNotNull(screen.pictureView.getDrawable());
        screen.pictureView.performClick();
        assertTrue(screen.isFinishing());
    }

    /** Sends the view a touch event of the pointers at these x, y pairs. */
    private static void touch(View view, int action, float... xy) {
        // One pointer per x, y pair, with ids 0, 1, and so on. An odd trailing value is ignored by
        // the integer division.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, precision is 1, and every other field is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the edit screen decodes and draws the picture
    public void pictureEditScreenSavesThePanAndAHeldPinchZoomsOnce() {
        File file = writePng(new File(folder("folder_catalog_perso"), "pan.jpg"));
        Intent crop = new Intent(Session.appContext, EditPictureActivity.class).putExtra("com.calmenia.mbc.MESSAGE_CROP_PICTURE_FILENAME", file.getPath());
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, crop).setup().get();
        // A one-finger drag of 100 px right and down in view coordinates.
        touch(editor.imageView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(editor.imageView, MotionEvent.ACTION_MOVE, 110, 110);
        touch(editor.imageView, MotionEvent.ACTION_UP, 110, 110);
        shadowOf(editor).clickMenuItem(R.id.menu_ok_id);
        // The red picture moved off the top left corner, 100 px down and right.
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved file is 400 px wide while the view is size px wide, so view points scale by
        // 400 / size. If size were 800, (120, 115) would read file pixel (60, 57).
        int size = editor.imageView.getWidth();
        assertTrue(Color.luminance(saved.getPixel(5, 5)) > 0.5f);
        assertTrue(Color.red(saved.getPixel(120 * 400 / size, 115 * 400 / size)) > 200);

        // Fingers 100 px apart, spread to 300 px and held there: 1 + 200 * 0.0005, once.
        touch(editor.imageView, MotionEvent.ACTION_DOWN, 0, 0);
        // The second finger lands as pointer index 1, which is encoded in the action's
        // pointer-index bits.
        touch(editor.imageView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0);
        // Five moves at the same 300 px spread must still apply the 0.1 step only once, so the
        // scale stays at 1.1 instead of growing per event.
        for (int i = 0; i < 5; i++) {
            touch(editor.imageView, MotionEvent.ACTION_MOVE, 0, 0, 300, 0);
        }
        float[] values = new float[9];
        editor.imageView.getImageMatrix().getValues(values);
        assertEquals(1.1f, values[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void eachPageShowsItsOwnObjectsPictures() {
        ObjectDetailActivity activity = openDetail(0);
        // Jumps to page 1 without animation. Idling lets the pager settle, and
        // Session.currentObject follows to o2.
        activity.pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals("o2", Session.currentObject.reference);
        assertEquals(1, ((ViewGroup) page(activity, 0).findViewById(R.id.layout_images)).getChildCount());
        // The missing pictures of o2 are compacted away, each remaining one is shown once.
        ViewGroup images = page(activity, 1).findViewById(R.id.layout_images);
        // o2 keeps three of its five pictures, a.png, c.png and e.png, so child 2 opens e.png.
        assertEquals(3, images.getChildCount());
        images.getChildAt(2).findViewById(R.id.img_picture).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("com.calmenia.mbc.PICTURE_FILE").endsWith("/e.png"));
        // The missing files are compacted out of the row: c.png moves into slot 2, and slots 4 and
        // 5 are cleared.
        try (Cursor c = row("SELECT object_picture_filename_2, object_picture_filename_4, object_picture_filename_5 FROM object_table WHERE object_reference = 'o2'")) {
            assertEquals("c.png", c.getString(0));
            assertEquals("", c.getString(1));
            assertEquals("", c.getString(2));
        }
    }
}
