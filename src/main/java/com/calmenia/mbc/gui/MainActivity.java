/*
 * Hosts the main screen as a row of swipeable tabs whose pages are rebuilt whenever background
 * work finishes or a display choice changes. The first tab holds a MainScreenFragment and every
 * later tab a MainListFragment. Which tabs exist depends on which mode label strings are
 * non-empty. manageNote opens a popup for a catalog row and keeps that row's view, so that
 * onMenuItemClick can read the string array in its tag and start the chosen screen or confirmation
 * dialog. The activity attaches itself to seven singleton task managers while it is resumed, and
 * page changes update the shared Session mode fields and the options menu.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.CatalogActionClickListener;
import app.dialogs.CatalogDialogDismissListener;
import app.dialogs.DialogDismissClickListener;
import app.dialogs.MainScreenFragment;
import app.dialogs.ResetCollectionClickListener;
import app.dialogs.ResultDispatcher;
import app.dialogs.SublevelDialogDismissListener;
import app.catalog.NoteRecord;
import app.catalog.export.CatalogPublishState;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;
import app.files.FileUtils;
import app.files.SdCardRegistry;
import app.importer.CollectionImportState;
import app.upload.UploadManager;
import remove.RemoveManager;
import move.DownloadTaskManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Each listener interface lets a background task manager call back into the screen. The finish
 * callbacks rebuild the pager pages, and the start and progress callbacks do nothing.
 */
public class MainActivity extends AppCompatActivity
        implements PopupMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener,
        DownloadManager.DownloadListener,
        RemoveManager.RemoveListener,
        DownloadTaskManager.MoveListener,
        CollectionImportState.ImportListener,
        CatalogDownloadManager.CatalogImportListener,
        CatalogPublishState.ExportListener,
        UploadManager.UploadListener {
    /**
     * Registered in the constructor because an activity result launcher must be registered before
     * the activity is created; results go to a ResultDispatcher built with this activity.
     */
    public ActivityResultLauncher<Intent> intentLauncher;
    public ViewPager viewPager;
    public Menu optionsMenu;
    /**
     * Row view that opened the current popup. Its tag is a String[]: index 0 is the catalog name,
     * 1 the catalog reference, 2 and 3 note flags compared with "NO"/"YES", 4 a note id parsed as
     * a long, 5 the catalog type, 6 the icon file name, and 7 and 8 the object and picture counts.
     */
    public View noteAnchorView;
    /**
     * Every page refresh in this class goes through notifyDataSetChanged on this adapter, which
     * rebuilds all pages because getItemPosition returns POSITION_NONE.
     */
    public TabPagerAdapter pagerAdapter;

    public MainActivity() {
        intentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ResultDispatcher(0, this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);

        // Marking the tab strip as a decor view makes the ViewPager lay it out as fixed chrome
        // rather than treat it as one of the pages.
        PagerTabStrip strip = findViewById(R.id.pager_title_strip);
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) strip.getLayoutParams();
        layoutParams.isDecor = true;

        try {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(2.0F);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } catch (NullPointerException e1) {
            // action bar not available
        }

        // The adapter must exist before onResume runs, because onResume calls notifyDataSetChanged
        // on it without a null check.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // The storage check runs only when more than one storage path is registered. If none of
        // the registered paths equals the current picture folder, a warning dialog is shown. With
        // one path or none, no check is made.
        SdCardRegistry.refresh();
        if (SdCardRegistry.count > 1) {
            boolean sdCardAccessible = false;
            for (int index = 0; index < SdCardRegistry.count; index++) {
                if (SdCardRegistry.paths[index].equals(Session.currentPictureFolder)) {
                    sdCardAccessible = true;
                    break;
                }
            }

            if (!sdCardAccessible) {
                AlertDialog.Builder error = new AlertDialog.Builder(this);
                error.setIcon(R.drawable.ic_launcher);
                error.setTitle(getString(R.string.app_name));
                error.setMessage(getString(R.string.sdcard_not_in_write_access));
                error.setNegativeButton(R.string.ok, new SublevelDialogDismissListener(2));
                AlertDialog dialog = error.create();
                dialog.show();
            }
        }
    }

    /**
     * Running tasks are detached here so they do not call back into a destroyed activity; the
     * three that onResume also attaches are cleared when they still point at this activity.
     */
    @Override
    public final void onDestroy() {
        // Dropping the anchor releases the row view, and it makes later popup actions that check
        // for null return without doing anything.
        noteAnchorView = null;

        if (DownloadManager.getInstance().isBusy()) {
            DownloadManager.getInstance().task.listener = null;
        }
        if (RemoveManager.getInstance().isRunning()) {
            RemoveManager.getInstance().task.listener = null;
        }
        if (DownloadTaskManager.getInstance().isRunning()) {
            DownloadTaskManager.getInstance().task.listener = null;
        }
        if (CollectionImportState.getInstance().isBusy()) {
            CollectionImportState.getInstance().currentTask.listener = null;
        }
        if (CatalogDownloadManager.getInstance().isBusy() && CatalogDownloadManager.getInstance().task.callback == this) {
            CatalogDownloadManager.getInstance().task.callback = null;
        }
        if (CatalogPublishState.getInstance().isBusy() && CatalogPublishState.getInstance().currentTask.listener == this) {
            CatalogPublishState.getInstance().currentTask.listener = null;
        }
        if (UploadManager.getInstance().isBusy() && UploadManager.getInstance().currentTask.listener == this) {
            UploadManager.getInstance().currentTask.listener = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        // Each busy manager's task is pointed at this instance, so progress and finish callbacks
        // reach the activity now on screen, even if the task was started from an instance since
        // destroyed.
        if (DownloadManager.getInstance().isBusy()) {
            DownloadManager.getInstance().task.listener = this;
        }
        if (RemoveManager.getInstance().isRunning()) {
            RemoveManager.getInstance().task.listener = this;
        }
        if (DownloadTaskManager.getInstance().isRunning()) {
            DownloadTaskManager.getInstance().task.listener = this;
        }
        if (CollectionImportState.getInstance().isBusy()) {
            CollectionImportState.getInstance().currentTask.listener = this;
        }
        if (CatalogDownloadManager.getInstance().isBusy()) {
            CatalogDownloadManager.getInstance().task.callback = this;
        }
        if (CatalogPublishState.getInstance().isBusy()) {
            CatalogPublishState.getInstance().currentTask.listener = this;
        }
        if (UploadManager.getInstance().isBusy()) {
            UploadManager.getInstance().currentTask.listener = this;
        }

        // On the first resume the options menu may not exist yet, so optionsMenu is still null;
        // updateMenuItems then does nothing. The pager refresh shows any work that finished while
        // the activity was in the background.
        updateMenuItems(optionsMenu);
        pagerAdapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // The menu is kept so that page changes, mode toggles and onResume can update item
        // visibility without a new inflation.
        optionsMenu = menu;
        updateMenuItems(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows or hides options items for the current page. Page 0 shows account and settings, page 1
     * adds a catalog, page 2 switches between synoptic and list display, and every page except 0
     * shows favorites and global search. A null menu is ignored, which covers calls made before
     * onCreateOptionsMenu.
     */
    public final void updateMenuItems(Menu menu) {
        if (menu != null) {
            MenuItem item_account = optionsMenu.findItem(R.id.menu_account);
            MenuItem item_settings = optionsMenu.findItem(R.id.menu_settings);
            MenuItem item_add_catalog = optionsMenu.findItem(R.id.menu_add_new_catalog_id);
            MenuItem item_favorite = optionsMenu.findItem(R.id.menu_favorite_id);
            MenuItem item_allcatalogs_search = optionsMenu.findItem(R.id.menu_allcatalogs_search_id);
            MenuItem item_synoptic = optionsMenu.findItem(R.id.menu_synoptic_id);
            MenuItem item_list = optionsMenu.findItem(R.id.menu_list_id);
            // All visibility rules below are keyed on the tab index rather than on
            // Session.currentMode.
            int currentPage = viewPager.getCurrentItem();

            if (currentPage == 0) {
                if (Session.getExistingAvatarFile() != null) {
                    // The avatar is decoded with a 100 by 100 sampling request to keep the icon
                    // bitmap small. It is only reached when an existing avatar file is reported.
                    Bitmap source = FileUtils.decodeSampledBitmap(100, 100, Session.getAvatarFile().getPath());

                    // Crop the avatar into a circle
                    final int color = 0xff424242;
                    Bitmap circle = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(circle);
                    final Paint paint = new Paint();
                    final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
                    paint.setAntiAlias(true);
                    canvas.drawARGB(0, 0, 0, 0);
                    paint.setColor(color);
                    // The radius is half the width, centered on the bitmap, so a square source
                    // gives a full disc. For a 100 by 80 bitmap, a circle of radius 50 centered at
                    // (50, 40) would be cut off at the top and bottom edges.
                    canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);
                    // SRC_IN keeps the avatar's pixels only where the opaque circle was drawn, so
                    // everything outside the circle stays transparent.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(source, rect, rect, paint);

                    BitmapDrawable result = new BitmapDrawable(getResources(), circle);

                    item_account.setIcon(result);
                } else {
                    // Without an avatar, the icon depends on whether a user pseudo is set: an
                    // empty pseudo gets the plain account icon.
                    int resId = Session.getUserPseudo().isEmpty() ? R.drawable.ic_account_black : R.drawable.ic_all_users_shops;
                    item_account.setIcon(resId);
                }
            }

            // When this build flag is "yes", the search and favorite items are removed from the
            // menu itself. Later calls then get null from findItem, which is why those items are
            // null-checked below.
            if (getString(R.string.has_edit_param_names).equals("yes")) {
                menu.removeItem(R.id.menu_allcatalogs_search_id);
                item_allcatalogs_search = null;
                menu.removeItem(R.id.menu_favorite_id);
                item_favorite = null;
            }

            // Only page 2 offers the display toggle, and only the item that switches to the other
            // display is shown. In synoptic mode the list item is visible, and otherwise the
            // synoptic item is visible.
            if (item_synoptic != null && item_list != null) {
                if (currentPage == 2) {
                    if (Session.synopticMode) {
                        item_synoptic.setVisible(false);
                        item_list.setVisible(true);
                    } else {
                        item_synoptic.setVisible(true);
                        item_list.setVisible(false);
                    }
                } else {
                    item_synoptic.setVisible(false);
                    item_list.setVisible(false);
                }
            }

            item_account.setVisible(currentPage == 0);

            if (item_settings != null) {
                item_settings.setVisible(currentPage == 0);
            }

            if (item_add_catalog != null) {
                item_add_catalog.setVisible(currentPage == 1);
            }

            if (item_favorite != null) {
                item_favorite.setVisible(currentPage != 0);
            }

            if (item_allcatalogs_search != null) {
                item_allcatalogs_search.setVisible(currentPage != 0);
            }
        }
    }

    /**
     * Builds the popup for one catalog row, removing the actions that do not apply. Nothing
     * happens while a removal is running. The anchor is stored first, because the popup's click
     * handler reads the row data from it after this method returns.
     */
    public void manageNote(View anchor) {
        if (!RemoveManager.getInstance().isRunning()) {
            PopupMenu popup = new PopupMenu(this, anchor);
            popup.setOnMenuItemClickListener(this);
            noteAnchorView = anchor;
            popup.getMenuInflater().inflate(R.menu.main_activity_popup, popup.getMenu());

            String[] record = (String[]) noteAnchorView.getTag();
            String hasNote = record[2];
            String storedNoteId = record[3];
            String catalogType = record[5];

            // A null catalog type is turned into an empty string so the equality checks against
            // "P" below cannot throw.
            if (catalogType == null) {
                catalogType = "";
            }

            if (hasNote.equals("NO")) {
                popup.getMenu().removeItem(R.id.menu_remove_all_notes_id);
            }

            // Modifying a catalog is offered only for type "P" catalogs while the current mode is
            // 2.
            if (!catalogType.equals("P") || Session.currentMode != 2) {
                popup.getMenu().removeItem(R.id.menu_modify_catalog_id);
            }

            // When the stored note flag is "NO" there is nothing to remove. When it is "YES" the
            // add item is retitled as modify, so one item covers both creating and editing the
            // note.
            if (storedNoteId.equals("NO")) {
                popup.getMenu().removeItem(R.id.menu_remove_note_id);
            } else if (storedNoteId.equals("YES")) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_add_note_id);
                m.setTitle(R.string.menu_modify_note);
            }

            // Removal is hidden while a download, import or move is running. Otherwise its title
            // names what is removed in each mode: mode 2 the catalog, 3 collection, 4 to sold, 6
            // to buy, and 5 to exchange.
            if (DownloadManager.getInstance().isBusy() || CollectionImportState.getInstance().isBusy() || DownloadTaskManager.getInstance().isRunning()) {
                popup.getMenu().removeItem(R.id.menu_remove_catalog_id);
            } else if (Session.currentMode == 2) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                m.setTitle(R.string.menu_remove_catalog);
            } else if (Session.currentMode == 3) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                m.setTitle(R.string.menu_remove_collection);
            } else if (Session.currentMode == 4) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                m.setTitle(R.string.menu_remove_to_sold);
            } else if (Session.currentMode == 6) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                m.setTitle(R.string.menu_remove_to_buy);
            } else if (Session.currentMode == 5) {
                MenuItem m = popup.getMenu().findItem(R.id.menu_remove_catalog_id);
                m.setTitle(R.string.menu_remove_to_exchange);
            }

            // PDF export needs both the build flag set to "yes" and mode 2 or 3.
            if ((Session.currentMode != 2 &&
                    Session.currentMode != 3) ||
                    !getString(R.string.has_export_pdf).equals("yes")) {
                popup.getMenu().removeItem(R.id.menu_save_as_pdf_id);
            }

            if (!catalogType.equals("P") || !getString(R.string.has_export_catalog_as_excel).equals("yes")) {
                popup.getMenu().removeItem(R.id.menu_save_as_excel_id);
            }

            // Integer.parseInt is reached only for a non-"P" catalog in mode 2, thanks to
            // short-circuit evaluation, and it throws if index 8 is not numeric. A count of 0
            // hides the picture export.
            if (!catalogType.equals("P") && Session.currentMode == 2 && Integer.parseInt(record[8]) == 0) {
                popup.getMenu().removeItem(R.id.menu_export_perso_picture);
            }

            // Together with the check above, picture import is offered only for non-"P" catalogs
            // in mode 2, and export only when their picture count is also non-zero. Removing an
            // item that was already removed has no effect.
            if (catalogType.equals("P") || Session.currentMode != 2) {
                popup.getMenu().removeItem(R.id.menu_export_perso_picture);
                popup.getMenu().removeItem(R.id.menu_import_perso_picture);
            }

            popup.show();
        }
    }

    /**
     * Search is refused with a toast while a removal or download is running. Returning false tells
     * the framework no search was started.
     */
    @Override
    public final boolean onSearchRequested() {
        if (RemoveManager.getInstance().isRunning()) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
            return false;
        } else if (DownloadManager.getInstance().isBusy()) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
            return false;
        } else {
            Bundle appDataBundle = new Bundle();
            appDataBundle.putString("CATALOG_REFERENCE", "");
            appDataBundle.putString("SUBLEVEL_REFERENCE", "");
            // Empty catalog and sublevel references go with the search as app data. The last query
            // from Session is pre-filled and selected, and the search is not a global one.
            this.startSearch(Session.currentSearch, true, appDataBundle, false);
            return true;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_allcatalogs_search_id) {
            onSearchRequested();
        } else if (itemId == R.id.menu_favorite_id) {
            if (RemoveManager.getInstance().isRunning()) {
                Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();
            } else if (DownloadManager.getInstance().isBusy()) {
                Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, AllSearchResultActivity.class);
                intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", "");
                startActivity(intent);
            }
        } else if (itemId == R.id.menu_synoptic_id) {
            // Both display toggles change the shared Session flag and then rebuild the menu and
            // every page, so the lists are drawn again in the new display.
            Session.synopticMode = true;
            updateMenuItems(optionsMenu);
            pagerAdapter.notifyDataSetChanged();
        } else if (itemId == R.id.menu_list_id) {
            Session.synopticMode = false;
            updateMenuItems(optionsMenu);
            pagerAdapter.notifyDataSetChanged();
        } else if (itemId == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.menu_account) {
            Intent intent = new Intent(this, MyAccountActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.menu_add_new_catalog_id) {
            Intent intent = new Intent(this, AddModifyElementActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", "CREATE_CATALOG");
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", "");
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", "");
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", "");
            intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", "");
            intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", "");
            intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", "");
            // Catalog creation is started through the launcher rather than startActivity, so its
            // result is delivered to the ResultDispatcher registered in the constructor.
            intentLauncher.launch(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from any other tab first returns to tab 0, and only from tab 0 does the default
     * handling close the activity.
     */
    @Override
    public final void onBackPressed() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Every page change sets the current mode from the tab position. Only for positions above 1
     * does it also update the management modes. The menu is then refreshed for the new page.
     */
    @Override
    public final void onPageSelected(int position) {
        Session.currentMode = Session.modeFromPosition(position);
        if (position > 1) {
            int managementMode;
            // If the management mode is 2, it stays 2 and the position's mode is recorded as the
            // last one. Otherwise the old management mode becomes the last one and the position's
            // mode becomes current. For example, moving from management mode 3 to a tab mapped to
            // 5 gives last 3 and current 5.
            if (Session.getManagementMode() == 2) {
                Session.setLastManagementMode(Session.modeFromPosition(position));
                managementMode = Session.getManagementMode();
            } else {
                Session.setLastManagementMode(Session.getManagementMode());
                managementMode = Session.modeFromPosition(position);
            }
            Session.setManagementMode(managementMode);
        }
        updateMenuItems(optionsMenu);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Handles the row popup. Branches that only set intent and catalog fields leave the start to
     * the shared tail at the end. The note, modify, PDF and Excel branches start their screens
     * themselves. Branches that read the tag return early when the anchor was cleared, except the
     * PDF and Excel ones. The method always returns true, so the click counts as handled.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        String catalogName = null, catalogRef = null;
        int itemId = item.getItemId();

        Intent intent = null;
        // The picture export and import branches only pick the target activity; the catalog
        // reference and name extras are added at the end of the method.
        if (itemId == R.id.menu_export_perso_picture) {
            if (noteAnchorView == null) {
                return true;
            } else {
                String[] values = (String[]) noteAnchorView.getTag();
                catalogName = values[0];
                catalogRef = values[1];
                intent = new Intent(this, CatalogExportCollectionAndPersoPicturesActivity.class);
            }
        } else if (itemId == R.id.menu_import_perso_picture) {
            if (noteAnchorView == null) {
                return true;
            } else {
                String[] values = (String[]) noteAnchorView.getTag();
                catalogName = values[0];
                catalogRef = values[1];
                intent = new Intent(this, CatalogImportCollectionAndPersoPicturesActivity.class);
            }
        } else if (itemId == R.id.menu_add_note_id) {
            if (noteAnchorView == null) {
                return true;
            } else {
                String[] values = (String[]) noteAnchorView.getTag();
                catalogRef = values[1];
                Intent noteActivity_intent = new Intent(this, NoteActivity.class);
                noteActivity_intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", catalogRef);
                noteActivity_intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_SUBLEVEL_REFERENCE", "");
                noteActivity_intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE", "");
                startActivity(noteActivity_intent);
            }
        } else if (itemId == R.id.menu_remove_note_id) {
            if (noteAnchorView == null) {
                return true;
            } else {
                String[] values = (String[]) noteAnchorView.getTag();
                String noteId = values[4];
                // The note id comes from tag index 4 and is parsed as a long, so a non-numeric
                // value throws here. The waiting screen is started right after the clear call.
                NoteRecord.clearNoteById(Long.valueOf(noteId), Session.currentMode);
                final Intent progressIntent = new Intent(this, WaitingActivity.class);
                startActivity(progressIntent);
            }
        } else if (itemId == R.id.menu_remove_all_notes_id) {
            if (noteAnchorView == null) {
                return true;
            } else {
                String[] values = (String[]) noteAnchorView.getTag();
                catalogRef = values[1];
                NoteRecord.clearCatalogNotes(Session.currentMode, catalogRef);
                final Intent progressIntent = new Intent(this, WaitingActivity.class);
                startActivity(progressIntent);
            }
        } else if (itemId == R.id.menu_modify_catalog_id) {
            if (noteAnchorView == null) {
                return true;
            } else {
                String[] values = (String[]) noteAnchorView.getTag();
                catalogName = values[0];
                catalogRef = values[1];
                String catalogIconFileName = values[6];
                intent = new Intent(this, AddModifyElementActivity.class);
                intent.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", "MODIFY_CATALOG");
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", catalogName);
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", catalogIconFileName);
                intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", "");
                intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", "");
                intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", "");
                startActivity(intent);
                return true;
            }
        } else if (itemId == R.id.menu_save_as_pdf_id) {
            // Only getCanonicalPath here throws IOException, and it does so before the intent is
            // assigned. On failure intent stays null and nothing is started.
            try {
                String[] values = (String[]) noteAnchorView.getTag();
                catalogName = values[0];
                catalogRef = values[1];
                // The PDF is named after the catalog name, its path separators replaced, in the
                // app's external files directory.
                String lastFileName = new File(Session.appContext.getExternalFilesDir("") + "/" + catalogName.replace('/', '_') + ".pdf").getCanonicalPath();
                intent = new Intent(this, PdfExportActivity.class);
                intent.putExtra("com.calmenia.mbc.PDF_EXPORT_FILE", lastFileName);
                intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
                startActivity(intent);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (itemId == R.id.menu_save_as_excel_id) {
            String catalogNbObject, catalogNbPicture;
            String[] values = (String[]) noteAnchorView.getTag();
            catalogName = values[0];
            catalogRef = values[1];
            String catalogIconFileName = values[6];
            catalogNbObject = values[7];
            catalogNbPicture = values[8];

            // The Excel file name comes from FileUtils.sanitizeFileName, unlike the PDF branch,
            // which only replaces '/' (a catalog named "A/B" there gives "A_B.pdf").
            String fileName = FileUtils.sanitizeFileName(catalogName);

            File appDataFileRef = Session.appContext.getExternalFilesDir("");
            // If the app's external files directory cannot be obtained, this throws
            // NullPointerException and no export starts.
            Objects.requireNonNull(appDataFileRef);
            String lastFileName = appDataFileRef.getAbsolutePath() + "/" + fileName + ".xls";
            intent = new Intent(this, CatalogExportExcelActivity.class);
            intent.putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", lastFileName);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", catalogName);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", catalogIconFileName);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_OBJECT", catalogNbObject);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_PICTURE", catalogNbPicture);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_remove_catalog_id) {
            if (noteAnchorView == null) {
                return true;
            }

            String[] values = (String[]) noteAnchorView.getTag();
            catalogName = values[0];
            catalogRef = values[1];

            // The source label is used only in the non-catalog confirmation; for mode 2 it stays
            // empty and the catalog wording is used instead.
            CharSequence source = "";
            if (Session.currentMode == 3) {
                source = getString(R.string.from_collection);
            } else if (Session.currentMode == 6) {
                source = getString(R.string.from_to_buy);
            } else if (Session.currentMode == 4) {
                source = getString(R.string.from_to_sold);
            } else if (Session.currentMode == 5) {
                source = getString(R.string.from_to_exchange);
            }

            // In mode 2 the whole catalog is removed through CatalogActionClickListener. In the
            // other modes ResetCollectionClickListener handles only the catalog reference for the
            // current list.
            if (Session.currentMode == 2) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setIcon(R.drawable.ic_launcher);
                alert.setTitle(getString(R.string.app_name));
                alert.setMessage(getString(R.string.confirm_remove_catalog, catalogName));
                alert.setPositiveButton(R.string.yes, new CatalogActionClickListener(this, catalogName, catalogRef, 1));
                alert.setNegativeButton(R.string.no, new DialogDismissClickListener(5));
                AlertDialog dialog = alert.create();
                dialog.show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.ic_launcher);
                alert.setTitle(getString(R.string.app_name));
                alert.setMessage(getString(R.string.confirm_remove_object, catalogName, source));
                // This confirmation cannot be dismissed with back or an outside touch; one of its
                // two buttons must be chosen. The mode 2 dialog keeps the default cancelable
                // behaviour.
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.yes, new ResetCollectionClickListener(this, catalogRef));
                alert.setNegativeButton(R.string.no, new CatalogDialogDismissListener(1));
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }

        // Shared tail for branches that did not return: both extras are always added, using
        // whatever the branch set, possibly null.
        if (intent != null) {
            intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", catalogRef);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", catalogName);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public final void onImportProgress(int progress) {
    }

    /**
     * Finish callbacks rebuild all pages so the lists show the new data. Started and progress
     * callbacks are left empty.
     */
    @Override
    public final void onDownloadFinished(Boolean result) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onDownloadStarted() {
    }

    @Override
    public final void onMoveStateChanged() {
    }

    @Override
    public final void onMoveUpdate() {
    }

    @Override
    public final void onRemoveResult(boolean result) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onMoveFinished(boolean result) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onImportFinished(boolean result) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onUploadFinished(boolean result) {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onProgressChanged(DownloadManager.DownloadState newState, Integer progression) {
    }

    @Override
    public final void onExportFinished(boolean result) {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Supplies one fragment per tab. Each fragment gets its position in the arguments, under the
     * "viewpager_main" key.
     */
    public final class TabPagerAdapter extends FragmentStatePagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE for every page: the pages are made again on each refresh.
            return POSITION_NONE;
        }

        /**
         * The tab count stops at the first empty mode label, checked in this order: collection, to
         * buy, to sold, to exchange. For example, an empty to sold label gives 4 tabs (0 to 3),
         * and the to exchange tab is dropped even if its label is set.
         */
        @Override
        public final int getCount() {
            if (getString(R.string.change_mode_choice_collection).length() == 0) {
                return 2;
            }
            if (getString(R.string.change_mode_choice_to_buy).length() == 0) {
                return 3;
            }
            if (getString(R.string.change_mode_choice_to_sold).length() == 0) {
                return 4;
            }
            if (getString(R.string.change_mode_choice_to_exchange).length() == 0) {
                return 5;
            }
            return 6;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_main_catalog);
                case 1:
                    return getString(R.string.tab_catalog_list);
                case 2:
                    return getString(R.string.change_mode_choice_collection);
                case 3:
                    return getString(R.string.change_mode_choice_to_buy);
                case 4:
                    return getString(R.string.change_mode_choice_to_sold);
                case 5:
                    return getString(R.string.change_mode_choice_to_exchange);
                default:
                    return null;
            }
        }

        /**
         * A new fragment is built on every call, so no page state is carried over between
         * refreshes.
         */
        @Override
        public final Fragment getItem(int position) {
            Fragment frag = null;

            if (position == 0) {
                frag = new MainScreenFragment();
            } else {
                frag = new MainListFragment();
            }

            Bundle args = new Bundle();
            args.putInt("viewpager_main", position);
            frag.setArguments(args);
            return frag;
        }
    }
}
