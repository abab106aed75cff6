/*
 * Shows the catalog objects held in Session.objectRecords as swipeable detail pages and lets the
 * user edit their collection data and personal pictures. The activity hosts a ViewPager whose
 * ObjectPagerAdapter creates one ObjectDetailFragment per list position. Selecting a page sets
 * Session.currentObject, and the title, share text and share picture list are built from that
 * object. Each fragment, on resume, binds its own object's parameters, notes, counts, prices and
 * pictures, and attaches watchers and click handlers that write edits straight to the database
 * through the record classes. New pictures arrive from a gallery intent, a file picker or the
 * camera; they are re-encoded into the personal picture folder and stored in the first free of
 * five filename slots, while removal shifts later slots down, and both paths update per-sublevel
 * and per-catalog counters.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.catalog.Catalog;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import com.calmenia.mbc_collection.R;

import app.dialogs.ImagePickResultCallback;
import app.dialogs.OpenPictureClickListener;

import app.files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import picker.FilePickerHelper;
import picker.FileSelectionListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Relies on Session.currentObject, Session.objectRecords and the Session parameter arrays being
 * filled before it starts, because onCreate reads the current object for its title and the pager
 * adapter sizes itself from the record list. The two static fields, fullScreen and optionsMenu,
 * are shared by every instance and are also reached from the nested fragment class.
 */
public class ObjectDetailActivity extends AppCompatActivity {

  /**
   * Static flag consulted by onBackPressed: while it is true, back clears it and opens
   * WaitingActivity instead of leaving. This class writes only false to it, on create, on page
   * selection and on every resume of the activity or a fragment, apart from restoring the value
   * that onSaveInstanceState stored.
   */
  static public boolean fullScreen = false;

  public ViewPager pager;
  public ObjectPagerAdapter adapter;
  public ActionBar actionBar;
  /**
   * Set by onCreateOptionsMenu and read by the static updateMenuItems, which lets fragments
   * refresh menu visibility without holding a reference to the activity. Until the menu has been
   * created it is null; the findItem call then throws inside the try block of updateMenuItems, and
   * the refresh is skipped.
   */
  static public Menu optionsMenu;
  /**
   * Subject and body handed to the share intent. refreshDetails rebuilds both for
   * Session.currentObject, so they follow the page last selected or resumed, not the other pages
   * the pager keeps alive.
   */
  public String shareSubject;
  public String shareText;
  /**
   * Absolute paths of the current object's picture files that exist on disk, in slot order, with
   * at most one entry per filename slot. refreshDetails clears and refills it through
   * addPicturePath, and the share action turns each entry into a content URI.
   */
  public ArrayList<String> picturePaths;

  /**
   * Keeps the activity-level state in step with the pager. The adapter builds its pages from
   * Session.objectRecords in list order, so the selected position indexes that same list directly.
   * The scroll callbacks are not needed and are left empty.
   */
  public final ViewPager.OnPageChangeListener pageChangeListener =
      new ViewPager.OnPageChangeListener() {

        @Override
        public final void onPageSelected(int position) {
          // Session.currentObject has to be assigned first, because both the title below and
          // refreshDetails read it instead of the position.
          Session.currentObject = Session.objectRecords.get(position);
          actionBar
              .setTitle(
                  Session.currentObject.catalogName + " / " + Session.currentObject.sublevelName);
          // Rebuilds the share text and picture paths for the newly selected object, then drops
          // any full-screen state left from the previous page.
          refreshDetails();
          fullScreen = false;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public final void onPageScrollStateChanged(int state) {}
      };

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_object_detail);
    // The title comes from Session.currentObject, which the screen that started this activity must
    // already have set; the page change listener updates it later.
    setTitle(Session.currentObject.catalogName + " / " + Session.currentObject.sublevelName);

    PagerTabStrip pagerTitleStrip = findViewById(R.id.pager_title_strip);
    ViewPager.LayoutParams pagerTitleStripLayoutParams =
        (ViewPager.LayoutParams) pagerTitleStrip.getLayoutParams();
    // Marking the tab strip as decor makes ViewPager lay it out as a fixed child rather than treat
    // it as one of the paged views.
    pagerTitleStripLayoutParams.isDecor = true;
    fullScreen = false;
    // A recreated activity, for example after rotation, gets back the full-screen flag that
    // onSaveInstanceState stored under the same key.
    if (savedInstanceState != null) {
      fullScreen = savedInstanceState.getBoolean("bViewFullScreen");
    }
    adapter = new ObjectPagerAdapter(getSupportFragmentManager());
    actionBar = getSupportActionBar();
    // getSupportActionBar returns null when the theme supplies no action bar, so the up arrow and
    // elevation are only set when one exists.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setElevation(2.0F);
    }
    // The subtitle names the current mode unless the activity was opened from search, which is
    // signalled by this extra holding exactly "YES". Modes 2, 3, 6, 4 and 5 map to the catalogs,
    // collection, to-buy, to-sold and to-exchange labels; any other mode value leaves the subtitle
    // unset.
    String searchResult = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SEARCH_RESULT");
    if (searchResult == null || !searchResult.equals("YES")) {
      if (Session.currentMode == 2) {
        actionBar.setSubtitle(R.string.change_mode_choice_catalogs);
      } else if (Session.currentMode == 3) {
        actionBar.setSubtitle(R.string.change_mode_choice_collection);
      } else if (Session.currentMode == 6) {
        actionBar.setSubtitle(R.string.change_mode_choice_to_buy);
      } else if (Session.currentMode == 4) {
        actionBar.setSubtitle(R.string.change_mode_choice_to_sold);
      } else if (Session.currentMode == 5) {
        actionBar.setSubtitle(R.string.change_mode_choice_to_exchange);
      }
    }
    // An initial capacity of five matches the five picture filename slots an object has.
    picturePaths = new ArrayList<>(5);
    pager = findViewById(R.id.pager);
    pager.setAdapter(adapter);
    // onPageSelected does not fire for the page shown first, so onResume does the initial sync of
    // pager position, share data and picture paths.
    this.pager.addOnPageChangeListener(pageChangeListener);
  }

  /**
   * Handles four menu items by id. Each branch runs only for its own id and none returns early, so
   * every selection is also passed on to the superclass implementation.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {

    int itemId = item.getItemId();
    if (itemId == R.id.menu_item_share_id) {
      ShareCompat.IntentBuilder intentHelper = new ShareCompat.IntentBuilder(this);
      intentHelper.setType("image/*");
      File file;
      // Each path is checked for existence again at share time, because a picture may have been
      // deleted after picturePaths was built.
      for (String picturePath : picturePaths) {
        file = new File(picturePath);
        try {
          if (file.exists())
            intentHelper.addStream(
                FileProvider.getUriForFile(
                    getApplicationContext(), getPackageName() + ".provider", file));
        } catch (IllegalArgumentException e) {
          // getUriForFile throws IllegalArgumentException when a file lies outside the paths the
          // provider is configured to serve. The fallback copies the picture, under its own name,
          // into the app's external files subdirectory "to_remove" and shares the copy instead. If
          // the copy fails with IOException, that picture is left out and the others are still
          // shared.
          e.printStackTrace();
          try {
            File copiedFile = new File(getApplicationContext().getExternalFilesDir("to_remove"), file.getName());
            File externalFilesDir = getApplicationContext().getExternalFilesDir("to_remove");
            Objects.requireNonNull(externalFilesDir);
            FileUtils.copyFileToDirectory(
                file,
                externalFilesDir.getAbsolutePath(), file.getName());
            intentHelper.addStream(
                FileProvider.getUriForFile(
                    getApplicationContext(), getPackageName() + ".provider", copiedFile));
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
      intentHelper.setSubject(shareSubject);
      intentHelper.setText(shareText);
      Intent intent = intentHelper.getIntent();
      // Read permission on the attached content URIs lets the receiving app open them without
      // storage access of its own.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(intent, "Choose Application"));
    }
    if (itemId == R.id.menu_manage_picture_id) {
      // Flips Session.managePictureToolbarVisible inside the putBoolean argument, so the value
      // saved under "_isManagePictureToolbarVisible", in the preferences file named after the
      // package, is the new state. Example: false before the tap stores true, and the next launch
      // can read it back from preferences.
      Session.appContext
          .getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE)
          .edit()
          .putBoolean(
              "_isManagePictureToolbarVisible",
              (Session.managePictureToolbarVisible = !Session.managePictureToolbarVisible))
          .apply();
      // WaitingActivity is started after the toggle; this activity is not finished here.
      startActivity(new Intent(getApplication(), WaitingActivity.class));
    }
    if (itemId == R.id.menu_view_details_id) {
      // The view-details and manage-collection items both toggle Session.manageCollectionMode.
      // updateMenuItems then shows only one of them: the manage item while the mode is off and the
      // view-details item while it is on, so each tap swaps which item appears.
      Session.manageCollectionMode = !Session.manageCollectionMode;
      updateMenuItems();
      startActivity(new Intent(getApplication(), WaitingActivity.class));
    }
    if (itemId == R.id.menu_manage_collection_id) {
      Session.manageCollectionMode = !Session.manageCollectionMode;
      updateMenuItems();
      startActivity(new Intent(getApplication(), WaitingActivity.class));
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Brings the pager back to Session.currentObject, which other screens may have changed while
   * this one was paused. indexOf relies on the record's equals; for an object no longer in the
   * list it returns -1, which ViewPager clamps to the first page. notifyDataSetChanged makes the
   * adapter re-read the list size before the share data is rebuilt.
   */
  @Override
  public final void onResume() {
    super.onResume();
    int index = Session.objectRecords.indexOf(Session.currentObject);
    pager.setCurrentItem(index, true);
    adapter.notifyDataSetChanged();
    refreshDetails();
    fullScreen = false;
  }

  /**
   * Rebuilds shareSubject, shareText and picturePaths for Session.currentObject. Example: catalog
   * "Coins", sublevel "Euro" and name "1 cent" give the subject "Coins / Euro / 1 cent"; the text
   * starts with "Coins / Euro", a newline, then the object label, the name and the description.
   * Both resource arrays are read at indexes 0 to 9, so each must hold at least ten entries.
   */
  public final void refreshDetails() {
    String[] hideValueIfEmptyOrValue0Array =
        getResources().getStringArray(R.array.hide_value_if_empty_or_0);
    String[] displayParamInObjectListArray =
        getResources().getStringArray(R.array.display_param_in_object_list);
    shareSubject =
        Session.currentObject.catalogName
            + " / "
            + Session.currentObject.sublevelName
            + " / "
            + Session.currentObject.name;
    shareText =
        Session.currentObject.catalogName
            + " / "
            + Session.currentObject.sublevelName
            + "\n"
            + getString(R.string.object_upper)
            + " : "
            + Session.currentObject.name
            + " / "
            + Session.currentObject.description
            + "\n";

    // Each of the ten parameters is formatted with the unit, type, hide rule and list-display rule
    // at the same index. A non-blank result is appended as the parameter name, " : ", the value
    // and a newline, so a parameter that the formatter blanks out is left out of the shared text.
    String param01 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param01,
            Session.paramUnits[0],
            Session.paramTypes[0],
            hideValueIfEmptyOrValue0Array[0],
            displayParamInObjectListArray[0]);

    // trim makes a label of only spaces count as empty, so it is skipped like an empty one.
    if (param01.trim().length() != 0) {
      shareText = shareText + Session.paramNames[0] + " : " + param01 + "\n";
    }
    String param02 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param02,
            Session.paramUnits[1],
            Session.paramTypes[1],
            hideValueIfEmptyOrValue0Array[1],
            displayParamInObjectListArray[1]);

    if (param02.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[1] + " : " + param02 + "\n";
    }
    String param03 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param03,
            Session.paramUnits[2],
            Session.paramTypes[2],
            hideValueIfEmptyOrValue0Array[2],
            displayParamInObjectListArray[2]);
    if (param03.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[2] + " : " + param03 + "\n";
    }
    String param04 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param04,
            Session.paramUnits[3],
            Session.paramTypes[3],
            hideValueIfEmptyOrValue0Array[3],
            displayParamInObjectListArray[3]);
    if (param04.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[3] + " : " + param04 + "\n";
    }
    String param05 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param05,
            Session.paramUnits[4],
            Session.paramTypes[4],
            hideValueIfEmptyOrValue0Array[4],
            displayParamInObjectListArray[4]);
    if (param05.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[4] + " : " + param05 + "\n";
    }
    String param06 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param06,
            Session.paramUnits[5],
            Session.paramTypes[5],
            hideValueIfEmptyOrValue0Array[5],
            displayParamInObjectListArray[5]);
    if (param06.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[5] + " : " + param06 + "\n";
    }
    String param07 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param07,
            Session.paramUnits[6],
            Session.paramTypes[6],
            hideValueIfEmptyOrValue0Array[6],
            displayParamInObjectListArray[6]);
    if (param07.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[6] + " : " + param07 + "\n";
    }
    String param08 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param08,
            Session.paramUnits[7],
            Session.paramTypes[7],
            hideValueIfEmptyOrValue0Array[7],
            displayParamInObjectListArray[7]);
    if (param08.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[7] + " : " + param08 + "\n";
    }
    String param09 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param09,
            Session.paramUnits[8],
            Session.paramTypes[8],
            hideValueIfEmptyOrValue0Array[8],
            displayParamInObjectListArray[8]);
    if (param09.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[8] + " : " + param09 + "\n";
    }
    String param10 =
        FileUtils.formatPriceLabel(
            Session.currentObject.param10,
            Session.paramUnits[9],
            Session.paramTypes[9],
            hideValueIfEmptyOrValue0Array[9],
            displayParamInObjectListArray[9]);
    if (param10.trim().length() != 0) {
      shareText =
          shareText + Session.paramNames[9] + " : " + param10 + "\n";
    }
    // The list is cleared first so that a page change never keeps paths from the previously shown
    // object. Slots are then tried in order, one to five.
    picturePaths.clear();
    addPicturePath(Session.currentObject.pictureFilename);
    addPicturePath(Session.currentObject.pictureFilename2);
    addPicturePath(Session.currentObject.pictureFilename3);
    addPicturePath(Session.currentObject.pictureFilename4);
    addPicturePath(Session.currentObject.pictureFilename5);
  }

  /**
   * Resolves one filename to an existing file, looking first in the official folder and then in
   * the personal folder, both laid out as picture folder / folder name / catalog reference /
   * sublevel reference. A null or empty name adds nothing, and so does a name found in neither
   * folder. A name present in both yields only the official path. Any exception while building or
   * testing the path skips that name silently.
   */
  public final void addPicturePath(String object_picture_filename) {
    try {
      if (object_picture_filename != null && object_picture_filename.length() != 0) {
        File file =
            new File(
                Session.currentPictureFolder
                    + "/"
                    + Session.appContext.getString(R.string.folder_catalog)
                    + "/"
                    + Session.currentObject.catalogReference
                    + "/"
                    + Session.currentObject.sublevelReference,
                object_picture_filename);
        if (file.exists()) {
          picturePaths.add(file.getPath());
        } else {
          file =
              new File(
                  Session.currentPictureFolder
                      + "/"
                      + Session.appContext.getString(R.string.folder_catalog_perso)
                      + "/"
                      + Session.currentObject.catalogReference
                      + "/"
                      + Session.currentObject.sublevelReference,
                  object_picture_filename);
          if (file.exists()) {
            picturePaths.add(file.getPath());
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Static entry point that the fragments call from onResume to reapply menu item visibility,
   * because they hold no reference to this activity.
   */
  public static void refreshMenu() {
    updateMenuItems();
  }

  /**
   * Shows exactly one of the two mode items, according to Session.manageCollectionMode. findItem
   * returns null for an id missing from the inflated menu, which is checked here; the outer catch
   * covers optionsMenu still being null before the menu exists.
   */
  public static void updateMenuItems() {
    try {
      MenuItem viewDetailsItem = optionsMenu.findItem(R.id.menu_view_details_id);
      MenuItem manageCollectionItem = optionsMenu.findItem(R.id.menu_manage_collection_id);
      if (manageCollectionItem != null) {
        manageCollectionItem.setVisible(!Session.manageCollectionMode);
      }
      if (viewDetailsItem != null) {
        viewDetailsItem.setVisible(Session.manageCollectionMode);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The up arrow just closes this screen, returning to whichever activity lies beneath, rather
   * than building a parent intent.
   */
  @Override
  public final boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /**
   * While the full-screen flag is set, back clears it and opens WaitingActivity; otherwise the
   * normal back behaviour finishes the activity.
   */
  @Override
  public final void onBackPressed() {
    if (fullScreen) {
      fullScreen = false;
      startActivity(new Intent(getApplication(), WaitingActivity.class));
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The inflated menu is kept in the static field before visibility is applied, because
   * updateMenuItems reads only that field.
   */
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.object_details_actions, menu);
    optionsMenu = menu;
    updateMenuItems();
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Saves the static full-screen flag so that onCreate can restore it under the same key after
   * recreation.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean("bViewFullScreen", fullScreen);
  }

  /**
   * Creates one ObjectDetailFragment per entry of Session.objectRecords. As a
   * FragmentStatePagerAdapter it may destroy off-screen pages and keep only their saved state, so
   * each fragment must be able to rebuild itself from its position alone. Count and titles are
   * read live from the list, and getPageTitle throws IndexOutOfBoundsException for a position
   * beyond the current list size.
   */
  public static final class ObjectPagerAdapter extends FragmentStatePagerAdapter {

    public ObjectPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
      return Session.objectRecords.get(position).name;
    }

    @Override
    public final Fragment getItem(int position) {
      // Only the list position is handed over, under "page_type". The fragment re-reads
      // Session.objectRecords at that index on every refresh, so a page shows whichever record
      // sits at its position at that moment.
      Fragment fragment = new ObjectDetailFragment();
      Bundle args = new Bundle();
      args.putInt("page_type", position);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * The page count equals the list size; the notifyDataSetChanged call in onResume makes the
     * pager re-read it.
     */
    @Override
    public final int getCount() {
      return Session.objectRecords.size();
    }
  }

  /**
   * One page of the pager, bound to the record at its pageIndex in Session.objectRecords. It is
   * the click listener for every button it wires and the callback for the file picker. It keeps
   * the bound views in fields so that the watchers, click handlers and refresh methods can reach
   * them. Notes, prices and counts are written to the database as the user edits them, with no
   * separate save step.
   */
  public static class ObjectDetailFragment extends Fragment
      implements View.OnClickListener, FileSelectionListener {
    /**
     * Position that refreshViews uses when the fragment has no arguments.
     */
    public static final int DEFAULT_PAGE_TYPE = 0;
    /**
     * Index into Session.objectRecords, taken from the "page_type" argument in onCreateView and
     * again in refreshViews; every picture and record lookup of this page uses it.
     */
    public int pageIndex;
    /**
     * The record at pageIndex, reloaded by refreshViews and refreshCollectionInfo. Price watchers
     * and count buttons write through its progress fields. It is separate from
     * Session.currentObject, which follows the page the activity last selected, so for the
     * neighbouring pages the pager keeps alive the two can differ.
     */
    public ObjectRecord currentObject;
    /**
     * Notes stored for this object. The note watchers update the row of the first entry when the
     * list is not empty and insert a new note otherwise, then reload the list.
     * refreshCollectionInfo reads the description fields of the first entry.
     */
    public ArrayList<NoteRecord> currentNotes;
    public TextView nameView;
    public TextView descriptionView;
    public LinearLayout picturesLayout;
    public TextView collectionCountView;
    public TextView collectionPriceView;
    public TextView catalogNoteView;
    public TextView collectionNoteView;
    public TextView toBuyCountView;
    public TextView toSoldCountView;
    public TextView toBuyPriceView;
    public TextView toSoldPriceView;
    public TextView toSoldNoteView;
    public TextView toBuyNoteView;
    public TextView toExchangeNoteView;
    public TextView toExchangeCountView;

    public EditText collectionNoteEdit;
    public TextView collectionCount1View;
    public TextView collectionCount2View;
    public TextView collectionCount3View;
    public EditText collectionPriceEdit;
    public TextView collectionUnitView;
    public TextView toBuyCount1View;
    public TextView toBuyCount2View;
    public TextView toBuyCount3View;
    public EditText toBuyPriceEdit;
    public TextView toBuyUnitView;
    public EditText toBuyNoteEdit;
    public TextView toSoldCount1View;
    public TextView toSoldCount2View;
    public TextView toSoldCount3View;
    public EditText toSoldPriceEdit;
    public TextView toSoldUnitView;
    public EditText toSoldNoteEdit;
    public TextView toExchangeCount1View;
    public TextView toExchangeCount2View;
    public TextView toExchangeCount3View;
    public EditText toExchangeNoteEdit;
    public EditText catalogNoteEdit;
    /**
     * Receives the gallery result through ImagePickResultCallback, which is given this fragment.
     */
    public ActivityResultLauncher<Intent> pickPictureLauncher;
    /**
     * Receives the camera result and passes it, together with this fragment, to the static
     * onCameraResult.
     */
    public ActivityResultLauncher<Intent> takePictureLauncher;
    /**
     * File picker helper built in onCreateView with this fragment as its selection listener; its
     * results arrive in onFileSelected.
     */
    public FilePickerHelper pictureImporter;

    /**
     * Both launchers are registered in the constructor because registerForActivityResult must be
     * called before the fragment reaches the created state; registering later, for example on a
     * click, throws IllegalStateException.
     */
    public ObjectDetailFragment() {
      pickPictureLauncher =
          registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ImagePickResultCallback(this));
      takePictureLauncher =
          registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraResult(this, result));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // A new picker helper is made each time the view is created, tied to the current context and
      // host activity.
      pictureImporter = new FilePickerHelper(getContext(), this, getActivity());
      // The page's own object (its "page_type" argument) has its pictures compacted before the
      // layout is inflated and bound.
      pageIndex = getArguments().getInt("page_type");
      Session.objectRecords.get(pageIndex).compactPictureFilenames();
      // Only inflation happens here. View lookup, watcher setup and binding wait until onResume,
      // so they are repeated each time the page resumes.
      return inflater.inflate(R.layout.object_row, container, false);
    }

    /**
     * Looks up every view of the page, attaches the text watchers, prepares the manage-collection
     * panel and wires the click handlers, then calls refreshViews to fill in the data. The lookup
     * sits in one try block that swallows NullPointerException, so a missing view skips the rest
     * of the wiring while refreshViews still runs.
     */
    @Override
    public final void onResume() {
      // Resuming any page clears the activity's static full-screen flag, so back leaves the screen
      // normally again.
      fullScreen = false;
      try {
        if (getView() == null) return;
        // Each lookup goes through getView, which was checked for null just above.
        this.nameView = getView().findViewById(R.id.tv_object_name);
        this.descriptionView = getView().findViewById(R.id.tv_object_description);
        LinearLayout all_params_linearlayout =
            getView().findViewById(R.id.all_params_linearlayout);
        LinearLayout linearlayout_all_notes =
            getView().findViewById(R.id.linearlayout_all_notes);
        LinearLayout manage_collection_linearlayout =
            getView().findViewById(R.id.manage_collection_linearlayout);
        // Reapplies the menu through the activity's static method, in case the manage-collection
        // mode changed while this page was away.
        refreshMenu();

        picturesLayout = getView().findViewById(R.id.layout_images);
        LinearLayout collectionLayout = getView().findViewById(R.id.layout_collection);
        LinearLayout to_buy_all_layout = getView().findViewById(R.id.layout_to_buy);
        LinearLayout to_sell_all_layout = getView().findViewById(R.id.layout_to_sell);
        LinearLayout to_exchange_all_layout = getView().findViewById(R.id.layout_to_exchange);
        catalogNoteView = getView().findViewById(R.id.tv_note_catalog);
        collectionNoteView = getView().findViewById(R.id.tv_note_collection);
        collectionCountView = getView().findViewById(R.id.tv_nb_collection);
        collectionPriceView = getView().findViewById(R.id.tv_price_collection);
        toBuyNoteView = getView().findViewById(R.id.tv_note_to_buy);
        toBuyCountView = getView().findViewById(R.id.tv_nb_to_buy);
        toBuyPriceView = getView().findViewById(R.id.tv_price_to_buy);
        toSoldNoteView = getView().findViewById(R.id.tv_note_to_sell);
        toSoldCountView = getView().findViewById(R.id.tv_nb_to_sell);
        toSoldPriceView = getView().findViewById(R.id.tv_price_to_sell);
        toExchangeNoteView = getView().findViewById(R.id.tv_note_to_exchange);
        toExchangeCountView = getView().findViewById(R.id.tv_nb_to_exchange);

        // The edit fields and their labels belong to the manage-collection panel, which is shown
        // only in manage mode, but they are looked up and wired in both modes.
        catalogNoteEdit = getView().findViewById(R.id.edt_note_catalog);
        collectionNoteEdit = getView().findViewById(R.id.edt_note_collection);
        collectionPriceEdit = getView().findViewById(R.id.edt_price_collection);
        collectionUnitView = getView().findViewById(R.id.tv_unit_collection);

        LinearLayout collection_type_1_layout =
            getView().findViewById(R.id.layout_collection_type1);
        LinearLayout collection_type_2_layout =
            getView().findViewById(R.id.layout_collection_type2);
        LinearLayout collection_type_3_layout =
            getView().findViewById(R.id.layout_collection_type3);
        collectionCount1View = getView().findViewById(R.id.tv_nb_collection_type1);
        collectionCount2View = getView().findViewById(R.id.tv_nb_collection_type2);
        collectionCount3View = getView().findViewById(R.id.tv_nb_collection_type3);
        TextView collection_type_1_label =
            getView().findViewById(R.id.tv_title_collection_type1);
        TextView collection_type_2_label =
            getView().findViewById(R.id.tv_title_collection_type2);
        TextView collection_type_3_label =
            getView().findViewById(R.id.tv_title_collection_type3);
        ImageView collection_type_1_minus_count_img =
            getView().findViewById(R.id.img_minus_collection_type1);
        ImageView collection_type_1_add_count_img =
            getView().findViewById(R.id.img_plus_collection_type1);
        ImageView collection_type_2_minus_count_img =
            getView().findViewById(R.id.img_minus_collection_type2);
        ImageView collection_type_2_add_count_img =
            getView().findViewById(R.id.img_plus_collection_type2);
        ImageView collection_type_3_minus_count_img =
            getView().findViewById(R.id.img_minus_collection_type3);
        ImageView collection_type_3_add_count_img =
            getView().findViewById(R.id.img_plus_collection_type3);

        toBuyNoteEdit = getView().findViewById(R.id.edt_note_to_buy);
        toBuyPriceEdit = getView().findViewById(R.id.edt_price_to_buy);
        toBuyUnitView = getView().findViewById(R.id.tv_unit_to_buy);
        LinearLayout to_buy_type_1_layout = getView().findViewById(R.id.layout_to_buy_type1);
        LinearLayout to_buy_type_2_layout = getView().findViewById(R.id.layout_to_buy_type2);
        LinearLayout to_buy_type_3_layout = getView().findViewById(R.id.layout_to_buy_type3);
        toBuyCount1View = getView().findViewById(R.id.tv_nb_to_buy_type1);
        toBuyCount2View = getView().findViewById(R.id.tv_nb_to_buy_type2);
        toBuyCount3View = getView().findViewById(R.id.tv_nb_to_buy_type3);
        TextView to_buy_type_1_label = getView().findViewById(R.id.tv_title_to_buy_type1);
        TextView to_buy_type_2_label = getView().findViewById(R.id.tv_title_to_buy_type2);
        TextView to_buy_type_3_label = getView().findViewById(R.id.tv_title_to_buy_type3);
        ImageView to_buy_type_1_minus_count_img =
            getView().findViewById(R.id.img_minus_to_buy_type1);
        ImageView to_buy_type_1_add_count_img =
            getView().findViewById(R.id.img_plus_to_buy_type1);
        ImageView to_buy_type_2_minus_count_img =
            getView().findViewById(R.id.img_minus_to_buy_type2);
        ImageView to_buy_type_2_add_count_img =
            getView().findViewById(R.id.img_plus_to_buy_type2);
        ImageView to_buy_type_3_minus_count_img =
            getView().findViewById(R.id.img_minus_to_buy_type3);
        ImageView to_buy_type_3_add_count_img =
            getView().findViewById(R.id.img_plus_to_buy_type3);

        toSoldNoteEdit = getView().findViewById(R.id.edt_note_to_sell);
        toSoldPriceEdit = getView().findViewById(R.id.edt_price_to_sell);
        toSoldUnitView = getView().findViewById(R.id.tv_unit_to_sell);
        LinearLayout to_sell_type_1_layout = getView().findViewById(R.id.layout_to_sell_type1);
        LinearLayout to_sell_type_2_layout = getView().findViewById(R.id.layout_to_sell_type2);
        LinearLayout to_sell_type_3_layout = getView().findViewById(R.id.layout_to_sell_type3);
        toSoldCount1View = getView().findViewById(R.id.tv_nb_to_sell_type1);
        toSoldCount2View = getView().findViewById(R.id.tv_nb_to_sell_type2);
        toSoldCount3View = getView().findViewById(R.id.tv_nb_to_sell_type3);
        TextView to_sell_type_1_label = getView().findViewById(R.id.tv_title_to_sell_type1);
        TextView to_sell_type_2_label = getView().findViewById(R.id.tv_title_to_sell_type2);
        TextView to_sell_type_3_label = getView().findViewById(R.id.tv_title_to_sell_type3);
        ImageView to_sell_type_1_minus_count_img =
            getView().findViewById(R.id.img_minus_to_sell_type1);
        ImageView to_sell_type_1_add_count_img =
            getView().findViewById(R.id.img_plus_to_sell_type1);
        ImageView to_sell_type_2_minus_count_img =
            getView().findViewById(R.id.img_minus_to_sell_type2);
        ImageView to_sell_type_2_add_count_img =
            getView().findViewById(R.id.img_plus_to_sell_type2);
        ImageView to_sell_type_3_minus_count_img =
            getView().findViewById(R.id.img_minus_to_sell_type3);
        ImageView to_sell_type_3_add_count_img =
            getView().findViewById(R.id.img_plus_to_sell_type3);

        toExchangeNoteEdit = getView().findViewById(R.id.edt_note_to_exchange);
        LinearLayout to_exchange_type_1_layout =
            getView().findViewById(R.id.layout_to_exchange_type1);
        LinearLayout to_exchange_type_2_layout =
            getView().findViewById(R.id.layout_to_exchange_type2);
        LinearLayout to_exchange_type_3_layout =
            getView().findViewById(R.id.layout_to_exchange_type3);
        toExchangeCount1View = getView().findViewById(R.id.tv_nb_to_exchange_type1);
        toExchangeCount2View = getView().findViewById(R.id.tv_nb_to_exchange_type2);
        toExchangeCount3View = getView().findViewById(R.id.tv_nb_to_exchange_type3);
        TextView to_exchange_type_1_label =
            getView().findViewById(R.id.tv_title_to_exchange_type1);
        TextView to_exchange_type_2_label =
            getView().findViewById(R.id.tv_title_to_exchange_type2);
        TextView to_exchange_type_3_label =
            getView().findViewById(R.id.tv_title_to_exchange_type3);
        ImageView to_exchange_type_1_minus_count_img =
            getView().findViewById(R.id.img_minus_to_exchange_type1);
        ImageView to_exchange_type_1_add_count_img =
            getView().findViewById(R.id.img_plus_to_exchange_type1);
        ImageView to_exchange_type_2_minus_count_img =
            getView().findViewById(R.id.img_minus_to_exchange_type2);
        ImageView to_exchange_type_2_add_count_img =
            getView().findViewById(R.id.img_plus_to_exchange_type2);
        ImageView to_exchange_type_3_minus_count_img =
            getView().findViewById(R.id.img_minus_to_exchange_type3);
        ImageView to_exchange_type_3_add_count_img =
            getView().findViewById(R.id.img_plus_to_exchange_type3);

        // Every edit of the collection price is written immediately. Commas become dots, so a
        // comma-decimal entry such as "12,50" parses to 12.5. Text that still fails to parse, such
        // as an empty field or "1,2,3" (which becomes "1.2.3"), stores 0.0. The value goes into
        // the collection_price column of the collection_table row whose
        // collection_object_reference equals this object's reference.
        collectionPriceEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                // A writable database handle is requested on each text change; the update touches
                // no row when the object has no collection_table entry.
                SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                // The watcher reads the field instead of the Editable argument; in
                // afterTextChanged both hold the same text.
                String val = collectionPriceEdit.getText().toString();
                try {
                  val = val.replace(",", ".");
                  currentObject.progress.collectionPrice =
                      Double.parseDouble(val);
                } catch (NumberFormatException nfe) {
                  currentObject.progress.collectionPrice =
                      0.0;
                }
                // The in-memory progress value is set before the write, so refreshCollectionInfo
                // sees the new price without reloading it from the database.
                cv.put(
                    "collection_price",
                    currentObject.progress.collectionPrice);
                db.update(
                    "collection_table",
                    cv,
                    " collection_object_reference=?",
                    new String[] {currentObject.reference});
              }
            });

        // Same parse rules as the collection price, written to the to_buy_price column of the same
        // row: "8,5" stores 8.5 and an empty field stores 0.
        toBuyPriceEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                String val = toBuyPriceEdit.getText().toString();
                try {
                  val = val.replace(",", ".");
                  currentObject.progress.toBuyPrice =
                      Double.parseDouble(val);
                } catch (NumberFormatException nfe) {
                  currentObject.progress.toBuyPrice = 0;
                }
                cv.put("to_buy_price", currentObject.progress.toBuyPrice);
                db.update(
                    "collection_table",
                    cv,
                    " collection_object_reference=?",
                    new String[] {currentObject.reference});
              }
            });

        // Same parse rules again for the selling price, stored in the to_sold_price column of the
        // object's collection_table row.
        toSoldPriceEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                String val = toSoldPriceEdit.getText().toString();
                try {
                  val = val.replace(",", ".");
                  currentObject.progress.toSoldPrice =
                      Double.parseDouble(val);
                } catch (NumberFormatException nfe) {
                  currentObject.progress.toSoldPrice = 0.0;
                }
                cv.put("to_sold_price", currentObject.progress.toSoldPrice);
                db.update(
                    "collection_table",
                    cv,
                    " collection_object_reference=?",
                    new String[] {currentObject.reference});
              }
            });

        // Saves the catalog note on every change, with note type 2. The type codes the five note
        // watchers pass, 2, 3, 6, 4 and 5, are the numbers that onCreate maps to the catalogs,
        // collection, to-buy, to-sold and to-exchange subtitles.
        catalogNoteEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                String val = catalogNoteEdit.getText().toString();
                // When a note row exists, the first entry is updated in place; otherwise a typed
                // note is inserted.
                if (currentNotes.size() > 0) {
                  NoteRecord.updateNote(
                      currentNotes.get(0).rowId,
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      2);
                } else {
                  NoteRecord.insertTypedNote(
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      2);
                }
                // Reloading currentNotes after the write makes the next keystroke update the row
                // just inserted instead of inserting another one. Session.noteRecords is reloaded
                // as well, so every later reader of it gets the new text.
                currentNotes =
                    NoteRecord.findNotes(
                        currentObject.catalogReference,
                        currentObject.sublevelReference,
                        currentObject.reference);
                Session.noteRecords = NoteRecord.findAll();
              }
            });

        // Collection note watcher, type 3, with the same update-or-insert and reload steps as the
        // catalog note.
        collectionNoteEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                String val = collectionNoteEdit.getText().toString();
                if (currentNotes.size() > 0) {
                  NoteRecord.updateNote(
                      currentNotes.get(0).rowId,
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      3);
                } else {
                  NoteRecord.insertTypedNote(
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      3);
                }
                currentNotes =
                    NoteRecord.findNotes(
                        currentObject.catalogReference,
                        currentObject.sublevelReference,
                        currentObject.reference);
                Session.noteRecords = NoteRecord.findAll();
              }
            });

        // To-buy note watcher, type 6. Like the others, it updates the first note row when one
        // exists and reloads both note lists afterwards.
        toBuyNoteEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                String val = toBuyNoteEdit.getText().toString();
                if (currentNotes.size() > 0) {
                  NoteRecord.updateNote(
                      currentNotes.get(0).rowId,
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      6);
                } else {
                  NoteRecord.insertTypedNote(
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      6);
                }
                currentNotes =
                    NoteRecord.findNotes(
                        currentObject.catalogReference,
                        currentObject.sublevelReference,
                        currentObject.reference);
                Session.noteRecords = NoteRecord.findAll();
              }
            });

        // To-sell note watcher, type 4, with the same update-or-insert order; the reload keeps a
        // second keystroke from inserting a duplicate row.
        toSoldNoteEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                String val = toSoldNoteEdit.getText().toString();
                if (currentNotes.size() > 0) {
                  NoteRecord.updateNote(
                      currentNotes.get(0).rowId,
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      4);
                } else {
                  NoteRecord.insertTypedNote(
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      4);
                }
                currentNotes =
                    NoteRecord.findNotes(
                        currentObject.catalogReference,
                        currentObject.sublevelReference,
                        currentObject.reference);
                Session.noteRecords = NoteRecord.findAll();
              }
            });

        // To-exchange note watcher, type 5, following the same flow as the other four note
        // watchers.
        toExchangeNoteEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable editable) {
                String val = toExchangeNoteEdit.getText().toString();
                if (currentNotes.size() > 0) {
                  NoteRecord.updateNote(
                      currentNotes.get(0).rowId,
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      5);
                } else {
                  NoteRecord.insertTypedNote(
                      currentObject.catalogReference,
                      currentObject.sublevelReference,
                      currentObject.reference,
                      val,
                      5);
                }
                currentNotes =
                    NoteRecord.findNotes(
                        currentObject.catalogReference,
                        currentObject.sublevelReference,
                        currentObject.reference);
                Session.noteRecords = NoteRecord.findAll();
              }
            });

        // labels of the first three PRICE parameters, and the unit of the last one found
        String type1PriceName = "";
        String priceUnit = "";
        String type2PriceName = "";
        String type3PriceName = "";

        // Walks the ten parameter types in index order. Example: types TEXT, PRICE, TEXT, PRICE,
        // PRICE, PRICE at indexes 0 to 5 take the three names from indexes 1, 3 and 4 and the unit
        // from index 4; index 5 is a fourth price and changes nothing. With no PRICE type, all
        // three names and the unit stay empty.
        for (int i = 0; i < 10; i++) {
          if (Session.paramTypes[i].equals("PRICE")) {
            if (type1PriceName.isEmpty()) {
              type1PriceName = Session.paramNames[i];
              priceUnit = Session.paramUnits[i];
            } else if (type2PriceName.isEmpty()) {
              type2PriceName = Session.paramNames[i];
              priceUnit = Session.paramUnits[i];
            } else if (type3PriceName.isEmpty()) {
              type3PriceName = Session.paramNames[i];
              priceUnit = Session.paramUnits[i];
            }
          }
        }

        // In manage-collection mode the description is cut to two lines, the parameters and notes
        // are hidden and the management panel is shown. Each of its four sections is hidden
        // entirely when its mode label resource is empty. Otherwise the section shows the shared
        // price unit, and each of its three type rows is either hidden, when the matching price
        // name is empty, or labelled with that name.
        if (Session.manageCollectionMode) {
          this.descriptionView.setMaxLines(2);
          all_params_linearlayout.setVisibility(View.GONE);
          linearlayout_all_notes.setVisibility(View.GONE);
          manage_collection_linearlayout.setVisibility(View.VISIBLE);
          String collection =
              getString(R.string.change_mode_choice_collection);
          if (collection.length() == 0) {
            collectionLayout.setVisibility(View.GONE);
          } else {
            collectionLayout.setVisibility(View.VISIBLE);
            // The unit shown is the one taken from the last of the first three price parameters,
            // and every section shares it.
            collectionUnitView.setText(priceUnit);
            if (type1PriceName.isEmpty()) {
              collection_type_1_layout.setVisibility(View.GONE);
            } else {
              collection_type_1_label.setText(type1PriceName);
            }
            if (type2PriceName.isEmpty()) {
              collection_type_2_layout.setVisibility(View.GONE);
            } else {
              collection_type_2_label.setText(type2PriceName);
            }
            if (type3PriceName.isEmpty()) {
              collection_type_3_layout.setVisibility(View.GONE);
            } else {
              collection_type_3_label.setText(type3PriceName);
            }
          }
          // The to-buy and to-sell sections repeat the collection rules, each with its own unit
          // field.
          String to_buy =
              getString(R.string.change_mode_choice_to_buy);
          if (to_buy.length() == 0) {
            to_buy_all_layout.setVisibility(View.GONE);
          } else {
            to_buy_all_layout.setVisibility(View.VISIBLE);
            toBuyUnitView.setText(priceUnit);
            if (type1PriceName.isEmpty()) {
              to_buy_type_1_layout.setVisibility(View.GONE);
            } else {
              to_buy_type_1_label.setText(type1PriceName);
            }
            if (type2PriceName.isEmpty()) {
              to_buy_type_2_layout.setVisibility(View.GONE);
            } else {
              to_buy_type_2_label.setText(type2PriceName);
            }
            if (type3PriceName.isEmpty()) {
              to_buy_type_3_layout.setVisibility(View.GONE);
            } else {
              to_buy_type_3_label.setText(type3PriceName);
            }
          }
          String to_sold =
              getString(R.string.change_mode_choice_to_sold);
          if (to_sold.length() == 0) {
            to_sell_all_layout.setVisibility(View.GONE);
          } else {
            to_sell_all_layout.setVisibility(View.VISIBLE);
            toSoldUnitView.setText(priceUnit);
            if (type1PriceName.isEmpty()) {
              to_sell_type_1_layout.setVisibility(View.GONE);
            } else {
              to_sell_type_1_label.setText(type1PriceName);
            }
            if (type2PriceName.isEmpty()) {
              to_sell_type_2_layout.setVisibility(View.GONE);
            } else {
              to_sell_type_2_label.setText(type2PriceName);
            }
            if (type3PriceName.isEmpty()) {
              to_sell_type_3_layout.setVisibility(View.GONE);
            } else {
              to_sell_type_3_label.setText(type3PriceName);
            }
          }
          // The exchange section follows the same rules but has no price or unit field.
          String to_exchange =
              getString(R.string.change_mode_choice_to_exchange);
          if (to_exchange.length() == 0) {
            to_exchange_all_layout.setVisibility(View.GONE);
          } else {
            to_exchange_all_layout.setVisibility(View.VISIBLE);
            if (type1PriceName.isEmpty()) {
              to_exchange_type_1_layout.setVisibility(View.GONE);
            } else {
              to_exchange_type_1_label.setText(type1PriceName);
            }
            if (type2PriceName.isEmpty()) {
              to_exchange_type_2_layout.setVisibility(View.GONE);
            } else {
              to_exchange_type_2_label.setText(type2PriceName);
            }
            if (type3PriceName.isEmpty()) {
              to_exchange_type_3_layout.setVisibility(View.GONE);
            } else {
              to_exchange_type_3_label.setText(type3PriceName);
            }
          }
        } else {
          // Outside manage mode the description is shown in full, with no line limit or ellipsis,
          // next to the parameter and note sections.
          this.descriptionView.setMaxLines(Integer.MAX_VALUE);
          this.descriptionView.setEllipsize(null);
          all_params_linearlayout.setVisibility(View.VISIBLE);
          linearlayout_all_notes.setVisibility(View.VISIBLE);
          manage_collection_linearlayout.setVisibility(View.GONE);
        }
        // All click handling goes through onClick, which tells the views apart by id.
        this.nameView.setOnClickListener(this);
        this.descriptionView.setOnClickListener(this);
        // requireView is safe to call here because the early return at the top already ensured
        // that a view exists.
        requireView()
            .findViewById(R.id.imageView_picture_from_pickit)
            .setOnClickListener(this);
        requireView()
            .findViewById(R.id.imageView_picture_from_camera)
            .setOnClickListener(this);
        requireView().findViewById(R.id.imageView_popup).setOnClickListener(this);
        collection_type_1_minus_count_img.setOnClickListener(this);
        collection_type_1_add_count_img.setOnClickListener(this);
        collection_type_2_minus_count_img.setOnClickListener(this);
        collection_type_2_add_count_img.setOnClickListener(this);
        collection_type_3_minus_count_img.setOnClickListener(this);
        collection_type_3_add_count_img.setOnClickListener(this);
        to_buy_type_1_minus_count_img.setOnClickListener(this);
        to_buy_type_1_add_count_img.setOnClickListener(this);
        to_buy_type_2_minus_count_img.setOnClickListener(this);
        to_buy_type_2_add_count_img.setOnClickListener(this);
        to_buy_type_3_minus_count_img.setOnClickListener(this);
        to_buy_type_3_add_count_img.setOnClickListener(this);
        to_sell_type_1_minus_count_img.setOnClickListener(this);
        to_sell_type_1_add_count_img.setOnClickListener(this);
        to_sell_type_2_minus_count_img.setOnClickListener(this);
        to_sell_type_2_add_count_img.setOnClickListener(this);
        to_sell_type_3_minus_count_img.setOnClickListener(this);
        to_sell_type_3_add_count_img.setOnClickListener(this);
        to_exchange_type_1_minus_count_img.setOnClickListener(this);
        to_exchange_type_1_add_count_img.setOnClickListener(this);
        to_exchange_type_2_minus_count_img.setOnClickListener(this);
        to_exchange_type_2_add_count_img.setOnClickListener(this);
        to_exchange_type_3_minus_count_img.setOnClickListener(this);
        to_exchange_type_3_add_count_img.setOnClickListener(this);
      } catch (NullPointerException ignored) {

      }
      // Runs after the lookup even if the lookup was cut short, so data binding happens whenever
      // the page resumes with a view.
      refreshViews();
      super.onResume();
    }

    /**
     * Stores the page index under "nNumObject". The index itself is recovered from the "page_type"
     * argument, which the fragment keeps across recreation.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
      outState.putInt("nNumObject", pageIndex);
    }

    /**
     * Dispatches on the clicked view's id. The picture, remove, rotate and edit branches return
     * when done. The count branches do not return, but each id matches only one test, so only one
     * branch acts.
     */
    @Override
    public final void onClick(View view) {
      int id = view.getId();
      Toast toast;
      // Adding from the gallery is allowed only while the fifth filename slot is empty, which is
      // taken to mean that all five slots are not yet used. The intent asks any provider of
      // openable content for an image. When no app can handle it, ActivityNotFoundException leads
      // to a toast suggesting that a file chooser be installed.
      if (id == R.id.imageView_picture_from_pickit) {
        if (Session.objectRecords.get(pageIndex).pictureFilename5 == null
            || Session.objectRecords.get(pageIndex).pictureFilename5.length() == 0) {
          try {
            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickPictureLauncher.launch(galleryIntent);
          } catch (ActivityNotFoundException ex) {
            toast =
                Toast.makeText(getContext(), R.string.install_file_chooser, Toast.LENGTH_SHORT);
            toast.show();
          }
        } else {
          toast =
              Toast.makeText(
                  Session.appContext,
                  Session.appContext.getString(R.string.add_picture_limit_reached),
                  Toast.LENGTH_LONG);
          toast.show();
        }
        return;
      }

      // The camera button applies the same five-slot limit and also requires
      // Session.permissionsGranted. ACTION_IMAGE_CAPTURE without an output URI returns a small
      // bitmap in the result's "data" extra, which onCameraResult saves.
      if (id == R.id.imageView_picture_from_camera) {
        if (Session.objectRecords.get(pageIndex).pictureFilename5 == null
            || Session.objectRecords.get(pageIndex).pictureFilename5.length() == 0) {
          if (Session.permissionsGranted) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureLauncher.launch(intent);
          } else {
            toast =
                Toast.makeText(
                    Session.appContext,
                    Session.appContext.getString(R.string.please_accept_camera_permission),
                    Toast.LENGTH_LONG);
            toast.show();
          }
        } else {
          toast =
              Toast.makeText(
                  Session.appContext,
                  Session.appContext.getString(R.string.add_picture_limit_reached),
                  Toast.LENGTH_LONG);
          toast.show();
        }
        return;
      }

      // Removes one personal picture. The filename comes from the String[] tag set by
      // addPictureView, with any semicolons stripped. Names without the personal-catalog prefix
      // are refused with a toast, so official pictures are never deleted through this branch.
      if (id == R.id.img_picture_remove) {
        Object tag = view.getTag();
        // The tag must be the String[] set by addPictureView; the cast fails for a tag of any
        // other type.
        String val = ((String[]) tag)[0].replace(";", "");
        boolean change = false;
        if (!val.contains(Session.appContext.getString(R.string.prefix_catalog_perso))) {
          toast =
              Toast.makeText(
                  Session.appContext, getString(R.string.remove_official_picture_is_forbidden), Toast.LENGTH_LONG);
          toast.show();
          return;
        }
        // The record is taken by pageIndex, so the removal acts on this page's object, not on
        // Session.currentObject.
        ObjectRecord object = Session.objectRecords.get(pageIndex);
        Context context = Session.appContext;
        // An empty name changes nothing.
        if (val.length() != 0) {
          change = true;
          // the following pictures move down one slot to fill the removed one
          if (val.equals(object.pictureFilename)) {
            // Example: slots a, b, c, empty, empty with b removed become a, c, empty, empty,
            // empty, because slot five is cleared after any shift.
            object.pictureFilename = object.pictureFilename2;
            object.pictureFilename2 = object.pictureFilename3;
            object.pictureFilename3 = object.pictureFilename4;
            object.pictureFilename4 = object.pictureFilename5;
          } else if (val.equals(object.pictureFilename2)) {
            object.pictureFilename2 = object.pictureFilename3;
            object.pictureFilename3 = object.pictureFilename4;
            object.pictureFilename4 = object.pictureFilename5;
          } else if (val.equals(object.pictureFilename3)) {
            object.pictureFilename3 = object.pictureFilename4;
            object.pictureFilename4 = object.pictureFilename5;
          } else if (val.equals(object.pictureFilename4)) {
            object.pictureFilename4 = object.pictureFilename5;
          } else if (!val.equals(object.pictureFilename5)) {
            change = false;
          }
          if (change) {
            object.pictureFilename5 = "";
            // The file is deleted from the personal folder of this object's catalog and sublevel.
            // A failed delete is only logged, and the record is saved either way, so the slot is
            // freed even if the file remains.
            File folder =
                new File(
                    Session.currentPictureFolder
                        + "/"
                        + context.getString(R.string.folder_catalog_perso)
                        + "/"
                        + object.catalogReference
                        + "/"
                        + object.sublevelReference);
            File pictureFile = new File(folder, val);
            if (!pictureFile.delete()) {
              Log.v("MBC", "Cannot delete " + pictureFile.getAbsolutePath());
            }
            object.save();
          }
        }
        // After a removal, the personal picture counters of the object's sublevel and catalog drop
        // by one. They are stored as text: "3" becomes "2", while a null count is written as "0".
        // Only the first record returned by each lookup is updated, and the text is parsed with
        // Integer.parseInt, so it must hold an integer.
        if (change) {
          ArrayList<SublevelRecord> sublevelRecordList =
              SublevelRecord.findBySublevel(Session.objectRecords.get(pageIndex).sublevelReference);
          if (sublevelRecordList.size() > 0) {
            int count = 0;
            if (sublevelRecordList.get(0).persoPictureCountText != null) {
              count = Integer.parseInt(sublevelRecordList.get(0).persoPictureCountText) - 1;
            }
            sublevelRecordList.get(0).persoPictureCountText = String.valueOf(count);
            sublevelRecordList.get(0).save();
          }
          ArrayList<Catalog> catalogRecordList =
              Catalog.findByCatalogReference(Session.objectRecords.get(pageIndex).catalogReference);
          if (catalogRecordList.size() > 0) {
            int count = 0;
            if (catalogRecordList.get(0).nbPicturePerso != null) {
              count = Integer.parseInt(catalogRecordList.get(0).nbPicturePerso) - 1;
            }
            catalogRecordList.get(0).nbPicturePerso = String.valueOf(count);
            catalogRecordList.get(0).save();
          }
          // Compacts the slots and rebinds the page, so the thumbnail strip and the badge reflect
          // the removal.
          Session.objectRecords.get(pageIndex).compactPictureFilenames();
          refreshViews();
          refreshPictures();
        }
        return;
      }
      // Rotates a personal picture by 90 degrees, rewrites the file in place, then redraws the
      // thumbnails. The path is always resolved in the personal folder, and addPictureView hides
      // the toolbar holding this button for official pictures.
      if (id == R.id.img_picture_rotate) {
        Object tag = view.getTag();
        String val = ((String[]) tag)[0].replace(";", "");
        File file =
            new File(
                Session.currentPictureFolder
                    + "/"
                    + requireContext().getString(R.string.folder_catalog_perso)
                    + "/"
                    + Session.objectRecords.get(pageIndex).catalogReference
                    + "/"
                    + Session.objectRecords.get(pageIndex).sublevelReference,
                val);
        rotatePicture(90F, file.getAbsolutePath());
        refreshPictures();
        return;
      }

      // Same as the rotate button above, but by -90 degrees, the opposite direction.
      if (id == R.id.img_picture_rotate2) {
        Object tag = view.getTag();
        String val = ((String[]) tag)[0].replace(";", "");
        File file =
            new File(
                Session.currentPictureFolder
                    + "/"
                    + requireContext().getString(R.string.folder_catalog_perso)
                    + "/"
                    + Session.objectRecords.get(pageIndex).catalogReference
                    + "/"
                    + Session.objectRecords.get(pageIndex).sublevelReference,
                val);
        rotatePicture(-90F, file.getAbsolutePath());
        refreshPictures();
        return;
      }

      // Opens the edit screen only for objects whose isObjectPerso is exactly "P"; a null flag
      // counts as empty and gets the cannot-edit toast. The catalog, sublevel and object values
      // passed come from Session's current entries, not from this page's pageIndex record, so they
      // describe the page the activity last selected.
      if (id == R.id.imageView_popup) {
        try {
          if (getView() != null) {
            String editable = "";
            if (Session.currentObject.isObjectPerso != null) {
              editable = Session.currentObject.isObjectPerso;
            }
            if (editable.equals("P")) {
              // Modification goes through AddModifyElementActivity with the "MODIFY_OBJECT"
              // request and the references it needs to find the object.
              Intent iChild = new Intent(getView().getContext(), AddModifyElementActivity.class);
              iChild.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", "MODIFY_OBJECT");
              iChild.putExtra(
                  "com.calmenia.mbc.MESSAGE_CATALOG_REF", Session.currentCatalog.reference);
              iChild.putExtra(
                  "com.calmenia.mbc.MESSAGE_CATALOG_NAME", Session.currentCatalog.name);
              iChild.putExtra(
                  "com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME",
                  Session.currentCatalog.iconFilename);
              iChild.putExtra(
                  "com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", Session.currentSublevel.reference);
              iChild.putExtra(
                  "com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", Session.currentSublevel.sublevelName);
              iChild.putExtra(
                  "com.calmenia.mbc.MESSAGE_OBJECT_REF", Session.currentObject.reference);
              startActivity(iChild);
            } else {
              toast =
                  Toast.makeText(
                      Session.appContext,
                      getString(R.string.cannot_edit_object),
                      Toast.LENGTH_LONG);
              toast.show();
            }
          }
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
        return;
      }

      // Each plus or minus button calls adjustCount with this object's references, a delta of +1
      // or -1, and a code: 4, 5 and 6 for the three collection rows, 8 to 10 for to-buy, 12 to 14
      // for to-sell and 16 to 18 for to-exchange. refreshCollectionInfo then reloads the record
      // and redraws the counts and summaries.
      if (id == R.id.img_minus_collection_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            4);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_collection_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            4);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_collection_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            5);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_collection_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            5);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_collection_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            6);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_collection_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            6);
        refreshCollectionInfo();
      }

      // The to-buy rows use codes 8, 9 and 10.
      if (id == R.id.img_minus_to_buy_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            8);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_buy_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            8);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_to_buy_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            9);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_buy_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            9);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_to_buy_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            10);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_buy_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            10);
        refreshCollectionInfo();
      }

      // The to-sell rows use codes 12, 13 and 14.
      if (id == R.id.img_minus_to_sell_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            12);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_sell_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            12);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_to_sell_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            13);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_sell_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            13);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_to_sell_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            14);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_sell_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            14);
        refreshCollectionInfo();
      }

      // The to-exchange rows use codes 16, 17 and 18.
      if (id == R.id.img_minus_to_exchange_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            16);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_exchange_type1) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            16);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_to_exchange_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            17);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_exchange_type2) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            17);
        refreshCollectionInfo();
      }

      if (id == R.id.img_minus_to_exchange_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            -1,
            18);
        refreshCollectionInfo();
      }

      if (id == R.id.img_plus_to_exchange_type3) {
        currentObject.progress.adjustCount(
            currentObject.reference,
            currentObject.sublevelReference,
            currentObject.catalogReference,
            +1,
            18);
        refreshCollectionInfo();
      }
    }

    /**
     * Fills one parameter row. The order string, "1" to "10", chooses which title and value
     * TextViews receive it; for example, order "3" puts the title in textView9 and the value in
     * textView8, so the display_param_order resource controls where each parameter appears. A null
     * or empty name hides both views. A PRICE title gets the type_price label in front, and the
     * value is formatted with display forced to "YES".
     */
    public final void bindParamRow(
        String text,
        String unit,
        String type,
        String order,
        String hideIfEmpty,
        String value) {
      int textViewIdTitleParam = 0;
      int textViewIdValueParam = 0;

      switch (order) {
        case "1":
          textViewIdTitleParam = R.id.textView5;
          textViewIdValueParam = R.id.textView4;
          break;
        case "2":
          textViewIdTitleParam = R.id.textView7;
          textViewIdValueParam = R.id.textView6;
          break;
        case "3":
          textViewIdTitleParam = R.id.textView9;
          textViewIdValueParam = R.id.textView8;
          break;
        case "4":
          textViewIdTitleParam = R.id.textView11;
          textViewIdValueParam = R.id.textView10;
          break;
        case "5":
          textViewIdTitleParam = R.id.textView13;
          textViewIdValueParam = R.id.textView12;
          break;
        case "6":
          textViewIdTitleParam = R.id.textView15;
          textViewIdValueParam = R.id.textView14;
          break;
        case "7":
          textViewIdTitleParam = R.id.textView17;
          textViewIdValueParam = R.id.textView16;
          break;
        case "8":
          textViewIdTitleParam = R.id.textView19;
          textViewIdValueParam = R.id.textView18;
          break;
        case "9":
          textViewIdTitleParam = R.id.textView21;
          textViewIdValueParam = R.id.textView20;
          break;
        case "10":
          textViewIdTitleParam = R.id.textView23;
          textViewIdValueParam = R.id.textView22;
          break;
      }

      // Nothing is bound while the fragment has no view.
      if (getView() != null) {
        TextView valuesTextView = getView().findViewById(textViewIdValueParam);
        TextView titlesTextView = getView().findViewById(textViewIdTitleParam);
        if (text == null || text.length() == 0) {
          titlesTextView.setVisibility(View.GONE);
          valuesTextView.setVisibility(View.GONE);
        } else {
          titlesTextView.setText(type.equals("PRICE") ? getString(R.string.type_price) + " " + text : text);
          valuesTextView.setText(
              FileUtils.formatPriceLabel(value, unit, type, hideIfEmpty, "YES"));
        }
      }
    }

    /**
     * Rebinds the whole page from Session.objectRecords at pageIndex: the picture toolbar state,
     * the name, the description and the ten parameter rows in resource order, then notes, counts,
     * prices and thumbnails through refreshCollectionInfo and refreshPictures. It uses the view
     * fields looked up in onResume, so it must run after that lookup.
     */
    public final void refreshViews() {
      // pageIndex is recomputed from the arguments, so the page always binds its own position.
      pageIndex = DEFAULT_PAGE_TYPE;
      if (getArguments() != null) {
        pageIndex = getArguments().getInt("page_type");
      }
      // currentObject and currentNotes are reloaded here, so the watchers and count buttons
      // attached in onResume act on fresh data.
      currentObject = Session.objectRecords.get(pageIndex);
      currentNotes =
          NoteRecord.findNotes(
              currentObject.catalogReference,
              currentObject.sublevelReference,
              currentObject.reference);
      try {
        if (getView() != null) {
          LinearLayout layoutToolbarPicture =
              getView().findViewById(R.id.linearlayout_toolbar_picture);
          // The page-level picture toolbar follows the global flag that the activity menu toggles.
          if (Session.managePictureToolbarVisible) {
            layoutToolbarPicture.setVisibility(View.VISIBLE);
          } else {
            layoutToolbarPicture.setVisibility(View.GONE);
          }
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
      // The name and description are shown straight from the record, without formatting.
      this.nameView.setText(Session.objectRecords.get(pageIndex).name);
      this.descriptionView.setText(Session.objectRecords.get(pageIndex).description);
      // Both arrays are indexed 0 to 9, one entry per parameter.
      String[] displayParamOrderArray =
          getResources().getStringArray(R.array.display_param_order);
      String[] hideValueIfEmptyOrValue0Array =
          getResources().getStringArray(R.array.hide_value_if_empty_or_0);
      bindParamRow(
          Session.paramNames[0],
          Session.paramUnits[0],
          Session.paramTypes[0],
          displayParamOrderArray[0],
          hideValueIfEmptyOrValue0Array[0],
          Session.objectRecords.get(pageIndex).param01);
      bindParamRow(
          Session.paramNames[1],
          Session.paramUnits[1],
          Session.paramTypes[1],
          displayParamOrderArray[1],
          hideValueIfEmptyOrValue0Array[1],
          Session.objectRecords.get(pageIndex).param02);
      bindParamRow(
          Session.paramNames[2],
          Session.paramUnits[2],
          Session.paramTypes[2],
          displayParamOrderArray[2],
          hideValueIfEmptyOrValue0Array[2],
          Session.objectRecords.get(pageIndex).param03);
      bindParamRow(
          Session.paramNames[3],
          Session.paramUnits[3],
          Session.paramTypes[3],
          displayParamOrderArray[3],
          hideValueIfEmptyOrValue0Array[3],
          Session.objectRecords.get(pageIndex).param04);
      bindParamRow(
          Session.paramNames[4],
          Session.paramUnits[4],
          Session.paramTypes[4],
          displayParamOrderArray[4],
          hideValueIfEmptyOrValue0Array[4],
          Session.objectRecords.get(pageIndex).param05);
      bindParamRow(
          Session.paramNames[5],
          Session.paramUnits[5],
          Session.paramTypes[5],
          displayParamOrderArray[5],
          hideValueIfEmptyOrValue0Array[5],
          Session.objectRecords.get(pageIndex).param06);
      bindParamRow(
          Session.paramNames[6],
          Session.paramUnits[6],
          Session.paramTypes[6],
          displayParamOrderArray[6],
          hideValueIfEmptyOrValue0Array[6],
          Session.objectRecords.get(pageIndex).param07);
      bindParamRow(
          Session.paramNames[7],
          Session.paramUnits[7],
          Session.paramTypes[7],
          displayParamOrderArray[7],
          hideValueIfEmptyOrValue0Array[7],
          Session.objectRecords.get(pageIndex).param08);
      bindParamRow(
          Session.paramNames[8],
          Session.paramUnits[8],
          Session.paramTypes[8],
          displayParamOrderArray[8],
          hideValueIfEmptyOrValue0Array[8],
          Session.objectRecords.get(pageIndex).param09);
      bindParamRow(
          Session.paramNames[9],
          Session.paramUnits[9],
          Session.paramTypes[9],
          displayParamOrderArray[9],
          hideValueIfEmptyOrValue0Array[9],
          Session.objectRecords.get(pageIndex).param10);
      refreshCollectionInfo();
      refreshPictures();
    }

    /**
     * Fills the notes, the count and price summaries and the manage-panel fields for the record at
     * pageIndex. Read-only summaries appear only in their matching mode: collection in modes 3 and
     * 2, to-buy in 6, to-sell in 4 and to-exchange in 5. The edit fields are filled whatever the
     * mode. Returns at once when the fragment is detached.
     */
    public final void refreshCollectionInfo() {
      if (getContext() == null) {
        return;
      }
      // The record and its notes are reloaded on each call, so the summaries reflect the write
      // just made by a count button or a watcher.
      currentObject = Session.objectRecords.get(pageIndex);
      currentNotes =
          NoteRecord.findNotes(
              currentObject.catalogReference,
              currentObject.sublevelReference,
              currentObject.reference);
      // Only the first note entry is used, and each summary is visible only when its text is
      // non-empty. Without any note, all five summaries are hidden and the edit fields keep their
      // current text.
      if (currentNotes.size() > 0) {
        if (!currentNotes.get(0).description.isEmpty()) {
          catalogNoteView.setText(currentNotes.get(0).description);
          catalogNoteView.setVisibility(View.VISIBLE);
        } else {
          catalogNoteView.setVisibility(View.GONE);
        }
        // The collection note shows in mode 3 or 2, the others only in their own mode, so a mode
        // shows at most the catalog note plus one mode-specific note.
        if (!currentNotes.get(0).collectionDescription.isEmpty() && (Session.currentMode == 3 || Session.currentMode == 2)) {
          collectionNoteView.setText(currentNotes.get(0).collectionDescription);
          collectionNoteView.setVisibility(View.VISIBLE);
        } else {
          collectionNoteView.setVisibility(View.GONE);
        }
        if (!currentNotes.get(0).toBuyDescription.isEmpty() && Session.currentMode == 6) {
          toBuyNoteView.setText(currentNotes.get(0).toBuyDescription);
          toBuyNoteView.setVisibility(View.VISIBLE);
        } else {
          toBuyNoteView.setVisibility(View.GONE);
        }
        if (!currentNotes.get(0).soldDescription.isEmpty() && Session.currentMode == 4) {
          toSoldNoteView.setText(currentNotes.get(0).soldDescription);
          toSoldNoteView.setVisibility(View.VISIBLE);
        } else {
          toSoldNoteView.setVisibility(View.GONE);
        }
        if (!currentNotes.get(0).exchangeDescription.isEmpty() && Session.currentMode == 5) {
          toExchangeNoteView.setText(currentNotes.get(0).exchangeDescription);
          toExchangeNoteView.setVisibility(View.VISIBLE);
        } else {
          toExchangeNoteView.setVisibility(View.GONE);
        }
        // The five note edit fields are filled from the same first note entry, each from its own
        // description field, and drawn in blue.
        catalogNoteEdit.setText(currentNotes.get(0).description);
        collectionNoteEdit.setText(currentNotes.get(0).collectionDescription);
        toBuyNoteEdit.setText(currentNotes.get(0).toBuyDescription);
        toSoldNoteEdit.setText(currentNotes.get(0).soldDescription);
        toExchangeNoteEdit.setText(currentNotes.get(0).exchangeDescription);
        catalogNoteEdit.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
        collectionNoteEdit.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
        toBuyNoteEdit.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
        toSoldNoteEdit.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
        toExchangeNoteEdit.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
      } else {
        catalogNoteView.setVisibility(View.GONE);
        collectionNoteView.setVisibility(View.GONE);
        toBuyNoteView.setVisibility(View.GONE);
        toSoldNoteView.setVisibility(View.GONE);
        toExchangeNoteView.setVisibility(View.GONE);
      }
      // The collection summary sums the four type counts. With counts 1, 0, 2 and 0 the sum is 3,
      // so in mode 3 or 2 Session.formatPriceCounts builds the sentence from all four counts. A
      // zero sum, or any other mode, hides it.
      if ((currentObject.progress.collectionNbT1
              + currentObject.progress.collectionNbT2
              + currentObject.progress.collectionNbT3
              + currentObject.progress.collectionNbT4)
          > 0 && (Session.currentMode == 3 || Session.currentMode == 2)) {
        String count =
            Session.formatPriceCounts(
                getContext(),
                R.string.collection_sentence,
                currentObject.progress.collectionNbT1,
                currentObject.progress.collectionNbT2,
                currentObject.progress.collectionNbT3,
                currentObject.progress.collectionNbT4);
        collectionCountView.setText(count);
        collectionCountView.setVisibility(View.VISIBLE);
      } else {
        collectionCountView.setVisibility(View.GONE);
      }
      // The to-buy, to-sell and to-exchange summaries apply the same positive-sum rule, in modes
      // 6, 4 and 5.
      if ((currentObject.progress.toBuyNbT1
              + currentObject.progress.toBuyNbT2
              + currentObject.progress.toBuyNbT3
              + currentObject.progress.toBuyNbT4)
          > 0 && Session.currentMode == 6) {
        String count =
            Session.formatPriceCounts(
                getContext(),
                R.string.to_buy_sentence,
                currentObject.progress.toBuyNbT1,
                currentObject.progress.toBuyNbT2,
                currentObject.progress.toBuyNbT3,
                currentObject.progress.toBuyNbT4);
        toBuyCountView.setText(count);
        toBuyCountView.setVisibility(View.VISIBLE);
      } else {
        toBuyCountView.setVisibility(View.GONE);
      }
      if ((currentObject.progress.toSoldNbT1
              + currentObject.progress.toSoldNbT2
              + currentObject.progress.toSoldNbT3
              + currentObject.progress.toSoldNbT4)
          > 0 && Session.currentMode == 4) {
        String count =
            Session.formatPriceCounts(
                getContext(),
                R.string.to_sold_sentence,
                currentObject.progress.toSoldNbT1,
                currentObject.progress.toSoldNbT2,
                currentObject.progress.toSoldNbT3,
                currentObject.progress.toSoldNbT4);
        toSoldCountView.setText(count);
        toSoldCountView.setVisibility(View.VISIBLE);
      } else {
        toSoldCountView.setVisibility(View.GONE);
      }
      if ((currentObject.progress.toExchangeNbT1
              + currentObject.progress.toExchangeNbT2
              + currentObject.progress.toExchangeNbT3
              + currentObject.progress.toExchangeNbT4)
          > 0 && Session.currentMode == 5) {
        String count =
            Session.formatPriceCounts(
                getContext(),
                R.string.to_exchange_sentence,
                currentObject.progress.toExchangeNbT1,
                currentObject.progress.toExchangeNbT2,
                currentObject.progress.toExchangeNbT3,
                currentObject.progress.toExchangeNbT4);
        toExchangeCountView.setText(count);
        toExchangeCountView.setVisibility(View.VISIBLE);
      } else {
        toExchangeCountView.setVisibility(View.GONE);
      }
      // Price summaries appear for non-zero prices in the matching mode. Double.toString turns the
      // value into text, so 12.5 reaches FileUtils.formatPrice as "12.5", always with the first
      // entry of Session.priceUnits.
      if (currentObject.progress.collectionPrice != 0 && (Session.currentMode == 3 || Session.currentMode == 2)) {
        String value =
            FileUtils.formatPrice(
                Double.toString(currentObject.progress.collectionPrice), Session.priceUnits[0]);
        collectionPriceView.setText(
            getContext().getString(R.string.sentence_collection_price, value));
        collectionPriceView.setVisibility(View.VISIBLE);
      } else {
        collectionPriceView.setVisibility(View.GONE);
      }
      if (currentObject.progress.toBuyPrice != 0 && Session.currentMode == 6) {
        String value =
            FileUtils.formatPrice(Double.toString(currentObject.progress.toBuyPrice), Session.priceUnits[0]);
        toBuyPriceView.setText(getContext().getString(R.string.sentence_to_buy_price, value));
        toBuyPriceView.setVisibility(View.VISIBLE);
      } else {
        toBuyPriceView.setVisibility(View.GONE);
      }
      if (currentObject.progress.toSoldPrice != 0 && Session.currentMode == 4) {
        String value =
            FileUtils.formatPrice(Double.toString(currentObject.progress.toSoldPrice), Session.priceUnits[0]);
        toSoldPriceView.setText(getContext().getString(R.string.sentence_to_sold_price, value));
        toSoldPriceView.setVisibility(View.VISIBLE);
      } else {
        toSoldPriceView.setVisibility(View.GONE);
      }

      // Non-zero prices are written into the edit fields with two decimals in the default locale:
      // 12.5 shows as "12.50", or "12,50" under a comma-decimal locale, which the watcher's
      // comma-to-dot replacement parses back to 12.5. A zero price leaves the field's text as it
      // is and draws the unit in grey.
      if (currentObject.progress.collectionPrice != 0) {
        collectionPriceEdit.setText(
            String.format(Locale.getDefault(), "%.2f", currentObject.progress.collectionPrice));
        collectionUnitView.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
      } else {
        collectionUnitView.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toBuyPrice != 0) {
        toBuyPriceEdit.setText(
            String.format(Locale.getDefault(), "%.2f", currentObject.progress.toBuyPrice));
        toBuyUnitView.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
      } else {
        toBuyUnitView.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toSoldPrice != 0) {
        toSoldPriceEdit.setText(
            String.format(Locale.getDefault(), "%.2f", currentObject.progress.toSoldPrice));
        toSoldUnitView.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_blue));
      } else {
        toSoldUnitView.setTextColor(
            ContextCompat.getColor(getContext(), R.color.color_dark_gray));
      }

      // The manage panel shows only the first three counts of each group; the fourth appears only
      // inside the summary sentences. Non-zero counts are drawn in blue and zero counts in dark
      // grey.
      collectionCount1View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.collectionNbT1));
      collectionCount2View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.collectionNbT2));
      collectionCount3View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.collectionNbT3));
      toBuyCount1View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toBuyNbT1));
      toBuyCount2View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toBuyNbT2));
      toBuyCount3View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toBuyNbT3));
      toSoldCount1View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toSoldNbT1));
      toSoldCount2View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toSoldNbT2));
      toSoldCount3View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toSoldNbT3));
      toExchangeCount1View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toExchangeNbT1));
      toExchangeCount2View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toExchangeNbT2));
      toExchangeCount3View.setText(
          String.format(Locale.getDefault(), "%d", currentObject.progress.toExchangeNbT3));
      // The price fields are always blue, unlike the units, whose colour depends on the value.
      collectionPriceEdit.setTextColor(
          ContextCompat.getColor(
              getContext(), R.color.color_blue));
      toBuyPriceEdit.setTextColor(
          ContextCompat.getColor(
              getContext(), R.color.color_blue));
      toSoldPriceEdit.setTextColor(
          ContextCompat.getColor(
              getContext(), R.color.color_blue));
      if (currentObject.progress.collectionNbT1 != 0) {
        collectionCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        collectionCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.collectionNbT2 != 0) {
        collectionCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        collectionCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.collectionNbT3 != 0) {
        collectionCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        collectionCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }

      if (currentObject.progress.toBuyNbT1 != 0) {
        toBuyCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toBuyCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toBuyNbT2 != 0) {
        toBuyCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toBuyCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toBuyNbT3 != 0) {
        toBuyCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toBuyCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }

      if (currentObject.progress.toSoldNbT1 != 0) {
        toSoldCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toSoldCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toSoldNbT2 != 0) {
        toSoldCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toSoldCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toSoldNbT3 != 0) {
        toSoldCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toSoldCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }

      if (currentObject.progress.toExchangeNbT1 != 0) {
        toExchangeCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toExchangeCount1View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toExchangeNbT2 != 0) {
        toExchangeCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toExchangeCount2View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
      if (currentObject.progress.toExchangeNbT3 != 0) {
        toExchangeCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_blue));
      } else {
        toExchangeCount3View.setTextColor(
            ContextCompat.getColor(
                getContext(), R.color.color_dark_gray));
      }
    }

    /**
     * Rebuilds the thumbnail strip: one view for each non-empty filename slot, in slot order, then
     * the counter badge. The slot fields are read with length() directly, so an empty slot must
     * hold an empty string rather than null. Does nothing while the fragment has no view.
     */
    public final void refreshPictures() {
      if (getView() != null) {
        // Existing thumbnails are removed first, so repeated refreshes do not stack duplicates.
        picturesLayout.removeAllViews();
        File officialFolder =
            new File(
                Session.currentPictureFolder
                    + "/"
                    + Session.appContext.getString(R.string.folder_catalog)
                    + "/"
                    + Session.objectRecords.get(pageIndex).catalogReference
                    + "/"
                    + Session.objectRecords.get(pageIndex).sublevelReference);
        File persoFolder =
            new File(
                Session.currentPictureFolder
                    + "/"
                    + Session.appContext.getString(R.string.folder_catalog_perso)
                    + "/"
                    + Session.objectRecords.get(pageIndex).catalogReference
                    + "/"
                    + Session.objectRecords.get(pageIndex).sublevelReference);
        // nb_picture counts the slots that hold a filename, whether or not the file exists on
        // disk.
        int nb_picture = 0;
        if (Session.objectRecords.get(pageIndex).pictureFilename.length() > 0) {
          addPictureView(
              officialFolder,
              persoFolder,
              Session.objectRecords.get(pageIndex).pictureFilename,
              picturesLayout);
          nb_picture++;
        }
        if (Session.objectRecords.get(pageIndex).pictureFilename2.length() > 0) {
          addPictureView(
              officialFolder,
              persoFolder,
              Session.objectRecords.get(pageIndex).pictureFilename2,
              picturesLayout);
          nb_picture++;
        }
        if (Session.objectRecords.get(pageIndex).pictureFilename3.length() > 0) {
          addPictureView(
              officialFolder,
              persoFolder,
              Session.objectRecords.get(pageIndex).pictureFilename3,
              picturesLayout);
          nb_picture++;
        }
        if (Session.objectRecords.get(pageIndex).pictureFilename4.length() > 0) {
          addPictureView(
              officialFolder,
              persoFolder,
              Session.objectRecords.get(pageIndex).pictureFilename4,
              picturesLayout);
          nb_picture++;
        }
        if (Session.objectRecords.get(pageIndex).pictureFilename5.length() > 0) {
          addPictureView(
              officialFolder,
              persoFolder,
              Session.objectRecords.get(pageIndex).pictureFilename5,
              picturesLayout);
          nb_picture++;
        }
        ImageView numberImageView = getView().findViewById(R.id.img_nb_pictures);
        // No pictures hides the badge. One to four pictures select the matching drawable, and any
        // higher count uses ic_5.
        if (nb_picture == 0) {
          numberImageView.setVisibility(View.GONE);
        } else {
          numberImageView.setVisibility(View.VISIBLE);
          int pictureRessourceId;
          if (nb_picture == 1) {
            pictureRessourceId = R.drawable.ic_1;
          } else if (nb_picture == 2) {
            pictureRessourceId = R.drawable.ic_2;
          } else if (nb_picture == 3) {
            pictureRessourceId = R.drawable.ic_3;
          } else if (nb_picture == 4) {
            pictureRessourceId = R.drawable.ic_4;
          } else {
            pictureRessourceId = R.drawable.ic_5;
          }

          numberImageView.setImageDrawable(
              ContextCompat.getDrawable(
                  getContext(),
                  pictureRessourceId));
        }
      }
    }

    /**
     * Inflates one picture view into the strip, with its height taken from the activity_image_size
     * dimension. The file is looked up in the official folder first and then in the personal one,
     * and decoded through FileUtils.decodeSampledBitmap with 600 by 600 as its requested size. The
     * remove and rotate toolbar follows the global flag but is always hidden for an official
     * picture; when neither file exists, the image stays empty and the buttons are still wired.
     */
    public final void addPictureView(
        File officialFolder, File persoFolder, String picturefilename, LinearLayout layout_images) {
      View pictureView;
      LayoutInflater inflater =
          (LayoutInflater)
              requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflating with attachToRoot false and then calling addView gives the view the container's
      // layout parameters while this method decides when it is added.
      pictureView =
          inflater.inflate(R.layout.view_object_picture, layout_images, false);

      layout_images.addView(pictureView);
      ImageView image = pictureView.findViewById(R.id.img_picture);
      image.getLayoutParams().height =
          getResources().getDimensionPixelSize(R.dimen.activity_image_size);
      LinearLayout linear_layout_toolbar_picture =
          pictureView.findViewById(R.id.linear_layout_toolbar_picture);
      ImageView btn_picture_remove = pictureView.findViewById(R.id.img_picture_remove);
      ImageView btn_picture_rotate = pictureView.findViewById(R.id.img_picture_rotate);
      ImageView btn_picture_rotate2 = pictureView.findViewById(R.id.img_picture_rotate2);
      if (Session.managePictureToolbarVisible) {
        linear_layout_toolbar_picture.setVisibility(View.VISIBLE);
      } else {
        linear_layout_toolbar_picture.setVisibility(View.GONE);
      }
      File officialFile = new File(officialFolder, picturefilename);
      File persoFile = new File(persoFolder, picturefilename);
      // Official files take precedence: when both folders hold the name, the official file is
      // shown and the toolbar is hidden.
      if (officialFile.exists()) {
        Bitmap bBitmap = FileUtils.decodeSampledBitmap(600, 600, officialFile.getPath());
        image.setImageBitmap(bBitmap);
        linear_layout_toolbar_picture.setVisibility(View.GONE);
      } else if (persoFile.exists()) {
        Bitmap pBitmap = FileUtils.decodeSampledBitmap(600, 600, persoFile.getPath());
        image.setImageBitmap(pBitmap);
      }
      // One shared single-element array tags all three buttons, and onClick reads element 0 to get
      // the filename.
      String[] pictureTag = new String[] {picturefilename};
      btn_picture_remove.setTag(pictureTag);
      btn_picture_remove.setOnClickListener(this);
      btn_picture_rotate.setTag(pictureTag);
      btn_picture_rotate.setOnClickListener(this);
      btn_picture_rotate2.setTag(pictureTag);
      btn_picture_rotate2.setOnClickListener(this);
      // Tapping the image hands both candidate files to OpenPictureClickListener.
      image.setOnClickListener(new OpenPictureClickListener(this, officialFile, persoFile));
    }

    /**
     * Rotates an image file in place by the given angle in degrees, positive being clockwise on
     * screen, by building a rotated copy with filtering enabled. The result is re-encoded as JPEG
     * at quality 100 over the original path, whatever the source format was. Write errors are only
     * printed.
     */
    public static void rotatePicture(float angle, String picturepath) {
      Matrix matrix = new Matrix();
      matrix.postRotate(angle);
      // The whole file is decoded at full size before it is rotated.
      Bitmap src = BitmapFactory.decodeFile(picturepath, new BitmapFactory.Options());
      Bitmap resizedBitmap =
          Bitmap.createBitmap(
              src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
      try {
        FileOutputStream out = new FileOutputStream(picturepath);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * Copies a picture file into this object's personal folder and records it in the first free
     * filename slot. The source is first probed by decoding only its bounds; a file that
     * BitmapFactory cannot read reports a width and height of -1 and is rejected. The new name is
     * the personal prefix, the object reference and "_1.jpg", with the number raised until no file
     * of that name exists: with _1 and _2 present, _3 is used.
     */
    public final void addPictureFromPath(String realPath) {
      ObjectRecord object = Session.objectRecords.get(pageIndex);
      Context context = Session.appContext;
      boolean add = false;
      // A null or empty path, a missing file or an unreadable image each leave add false, and the
      // method ends with the error toast.
      if (realPath != null && realPath.length() != 0) {
        File source = new File(realPath);
        if (source.exists()) {
          // only the image bounds are decoded, to check that the file is a readable picture
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(source.getPath(), options);
          if (options.outWidth != -1 && options.outHeight != -1) {
            File folder =
                new File(
                    Session.currentPictureFolder
                        + "/"
                        + context.getString(R.string.folder_catalog_perso)
                        + "/"
                        + object.catalogReference
                        + "/"
                        + object.sublevelReference);
            String fileName =
                context.getString(R.string.prefix_catalog_perso) + object.reference + "_1.jpg";
            File target = new File(folder, fileName);
            int index = 1;
            while (target.exists()) {
              index++;
              fileName =
                  context.getString(R.string.prefix_catalog_perso)
                      + object.reference
                      + "_"
                      + index
                      + ".jpg";
              target = new File(folder, fileName);
            }
            // Slots are tried one to five, with null and empty treated alike; when all five are
            // taken, nothing is written and the error toast follows.
            boolean slotFound = true;
            if (object.pictureFilename == null || object.pictureFilename.length() == 0) {
              object.pictureFilename = fileName;
            } else if (object.pictureFilename2 == null || object.pictureFilename2.length() == 0) {
              object.pictureFilename2 = fileName;
            } else if (object.pictureFilename3 == null || object.pictureFilename3.length() == 0) {
              object.pictureFilename3 = fileName;
            } else if (object.pictureFilename4 == null || object.pictureFilename4.length() == 0) {
              object.pictureFilename4 = fileName;
            } else if (object.pictureFilename5 == null || object.pictureFilename5.length() == 0) {
              object.pictureFilename5 = fileName;
            } else {
              slotFound = false;
            }
            if (slotFound) {
              boolean written = false;
              try {
                // The folder is created when it is missing. A failed mkdirs is only logged, and
                // opening the output stream below then fails into the catch.
                if (!folder.exists() && !folder.mkdirs()) {
                  Log.v("MBC", "Cannot create " + folder.getAbsolutePath());
                }
                // The stored copy is re-sampled through FileUtils.decodeSampledBitmap with 400 by
                // 400 as its requested size and saved as JPEG at quality 75, so every stored
                // picture is a JPEG whatever the source format.
                Bitmap bitmap = FileUtils.decodeSampledBitmap(400, 400, source.getPath());
                FileOutputStream out = new FileOutputStream(target);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.flush();
                out.close();
                bitmap.recycle();
                written = true;
              } catch (Exception e) {
                e.printStackTrace();
              }
              // The object is saved and counted only after the file write succeeded, and the new
              // picture then opens in the edit screen. If compress or the stream throws, the slot
              // assignment made above is left on the in-memory object but is not saved.
              if (written) {
                object.save();
                add = true;
                Intent intent = new Intent(getContext(), EditPictureActivity.class);
                intent.putExtra("com.calmenia.mbc.MESSAGE_CROP_PICTURE_FILENAME", target.getPath());
                startActivity(intent);
              }
            }
          }
        }
      }

      Toast toast;
      // On success, the personal picture counters of the sublevel and the catalog rise by one,
      // with a null count treated as zero: "4" becomes "5" and null becomes "1". The record is
      // then compacted and the whole page rebound. Any failure along the way, including a missing
      // free slot or an unreadable source, ends in the error toast.
      if (add) {
        ArrayList<SublevelRecord> sublevelRecordList =
            SublevelRecord.findBySublevel(Session.objectRecords.get(pageIndex).sublevelReference);
        if (sublevelRecordList.size() > 0) {
          int count = 1;
          if (sublevelRecordList.get(0).persoPictureCountText != null) {
            count = Integer.parseInt(sublevelRecordList.get(0).persoPictureCountText) + 1;
          }
          sublevelRecordList.get(0).persoPictureCountText = String.valueOf(count);
          sublevelRecordList.get(0).save();
        }
        ArrayList<Catalog> catalogRecordList =
            Catalog.findByCatalogReference(Session.objectRecords.get(pageIndex).catalogReference);
        if (catalogRecordList.size() > 0) {
          int count = 1;
          if (catalogRecordList.get(0).nbPicturePerso != null) {
            count = count + Integer.parseInt(catalogRecordList.get(0).nbPicturePerso);
          }
          catalogRecordList.get(0).nbPicturePerso = String.valueOf(count);
          catalogRecordList.get(0).save();
        }
        Session.objectRecords.get(pageIndex).compactPictureFilenames();
        refreshViews();
        refreshPictures();
      } else {
        toast =
            Toast.makeText(getContext(), R.string.error_while_add_picture, Toast.LENGTH_LONG);
        toast.show();
      }
    }

    /**
     * Callback from the file picker. The path is accepted when its lowercased text contains
     * ".png", ".jpg" or ".jpeg" anywhere, so "IMG.JPG" passes. The file is decoded in full,
     * re-encoded as camera.jpg in Session.currentPictureFolder, and that copy goes through
     * addPictureFromPath. Exceptions and OutOfMemoryError from decoding or writing end in the
     * error toast; a detached fragment gets the toast without the file being read.
     */
    @Override
    public final void onFileSelected(String realPath, boolean isLocalFile) {
      Toast toast;
      if (realPath.toLowerCase().contains(".png")
          || realPath.toLowerCase().contains(".jpg")
          || realPath.toLowerCase().contains(".jpeg")) {
        try {
          if (getActivity() == null) {
            toast =
                Toast.makeText(
                    Session.appContext,
                    getString(R.string.error_while_add_picture),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
          }
          // Opening through the content resolver with a file URI reads the same local file. When
          // decoding fails, bm is null, and the compress call throws into the catch below.
          InputStream input =
              getActivity().getContentResolver().openInputStream(Uri.fromFile(new File(realPath)));
          Bitmap bm = BitmapFactory.decodeStream(input);
          if (input != null) input.close();
          File extraStorageDir = new File(Session.currentPictureFolder);
          File pictureFile = new File(extraStorageDir, "camera.jpg");
          FileOutputStream out = new FileOutputStream(pictureFile);
          bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
          out.close();
          bm.recycle();
          // addPictureFromPath copies this temporary file once more into the personal folder,
          // under a generated name.
          addPictureFromPath(pictureFile.getAbsolutePath());
        } catch (Exception | OutOfMemoryError e) {
          e.printStackTrace();
          toast =
              Toast.makeText(
                  Session.appContext,
                  getString(R.string.error_while_add_picture),
                  Toast.LENGTH_LONG);
          toast.show();
        }
      } else {
        toast = Toast.makeText(getContext(), R.string.error_while_add_picture, Toast.LENGTH_LONG);
        toast.show();
      }
    }

    /**
     * Static handler for the camera launcher. The launcher is registered in the constructor, so
     * its fragment is passed in explicitly. It acts only on RESULT_OK with a data intent. The
     * thumbnail bitmap from the "data" extra is written as camera.jpg in
     * Session.getPictureFolder(), passed to addPictureFromPath, and the temporary file is deleted
     * afterwards. A cancelled capture does nothing; a missing extras bundle, an IOException or a
     * NullPointerException ends in the error toast.
     */
    public static void onCameraResult(ObjectDetailFragment host, ActivityResult result) {
      if (result.getResultCode() == Activity.RESULT_OK) {
        Intent data = result.getData();
        if (data != null) {
          Bundle extras = data.getExtras();
          File extraStorageDir =
              new File(
                  Session.getPictureFolder());
          // The temporary file sits at the root of the picture folder as camera.jpg, the same name
          // onFileSelected uses.
          File pictureFile = new File(extraStorageDir, "camera.jpg");
          if (extras != null) {
            try {
              Bitmap photoBitmap;
              // From API 33 the typed getParcelableExtra overload is used; older versions fall
              // back to the untyped one, which is deprecated from that level on.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                photoBitmap = data.getParcelableExtra("data", Bitmap.class);
              else photoBitmap = data.getParcelableExtra("data");
              if (photoBitmap != null) {
                FileOutputStream out = new FileOutputStream(pictureFile);
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                photoBitmap.recycle();
              }
              host.addPictureFromPath(pictureFile.getAbsolutePath());
              // The temporary copy is deleted once addPictureFromPath has made its own copy; a
              // failed delete is only logged.
              if (pictureFile.exists())
                if (!pictureFile.delete())
                  Log.v(
                      "MBC", "Cannot delete " + pictureFile.getAbsolutePath());
              // Returning here skips the error toast below, whatever the outcome of
              // addPictureFromPath was.
              return;
            } catch (IOException | NullPointerException ignored) {
            }
          }
          Toast.makeText(
                  Session.getAppContext(),
                  host.getString(R.string.error_while_add_picture),
                  Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }
}
