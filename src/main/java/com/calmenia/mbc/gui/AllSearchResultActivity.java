package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.catalog.ui.ObjectListAdapter;

import batch.BatchTask;
import batch.BatchTaskManager;
import batch.BatchTaskManager.BatchTaskListener;

import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.DismissClickListener;
import app.dialogs.EnterKeyDispatcher;
import app.dialogs.PriceEditClickListener;
import app.dialogs.SearchResultItemClickListener;
import app.dialogs.SoftInputShowListener;

import search.SearchTask;
import search.SearchTaskManager;
import search.SearchTaskManager.SearchTaskListener;

import app.files.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity showing the results of a search on all objects and
 * letting the user manage the found objects.
 */
public class AllSearchResultActivity extends AppCompatActivity implements
	View.OnClickListener,
	PopupMenu.OnMenuItemClickListener,
	SearchTaskListener,
	BatchTaskListener {


	/** Flag indicating if the search query is
	 *  finished. */
	public boolean isSearchFinished;

	/**
	 * Reference on the LinearLayout that will display the results of the search when they are available. 
	 */
	public LinearLayout listViewContainer;

	/**
	 * View that will display an ongoing search text. 
	 */
	public TextView searchInProgressText;

	/**
	 * Reference on the ListView that will display the search results. 
	 */
	public ListView resultListView;

	/**
	 * Reference on the ProgressBar that will display the progress of the research. 
	 */
	public ProgressBar searchProgressBar;

	/**
	 * Variable to memorize the Session.managementMode variable even if during the lifetime
	 * of this activity the Session.managementMode variable changes.
	 */
	public int previousManagementMode;

	/**
	 * Variable to memorize the Session.managementMode variable even if during the lifetime
	 * of this activity the Session.managementMode variable changes.
	 */
	public int previousViewMode;

	/** Title of the management mode of the collection. Tells
	 *  what is the management mode of the collection
	 *  (collection, to buy, to be sold, etc.) */
	public TextView viewModeTitle;

	/**
	 * The menu of this activity.
	 */
	public Menu optionsMenu;

	/** Adapter to display the research results of all objects. */
	public ObjectListAdapter searchResultAdapter;

	/** The search query. */
	public String query;

	/** The catalog's reference. */
	public String catalogReference;

	/** The sublevel reference in the catalog. */
	public String sublevelReference;

	/** Reference to the action bar. */
	public ActionBar actionBar = null;

	/**
	 * Dynamic reference to the view that 
	 * sent a message to display a popup menu.
	 */
	public View popupAnchorView = null;

	/** Bottom Bar to access collection management.  */
	public LinearLayout manageCollectionBar = null;

	/** Listener on click on a search result. */
	public SearchResultItemClickListener itemClickListener = new SearchResultItemClickListener(this);

	/*
	 * Called when the up navigation button of this Activity has been clicked.
	 * Restores the modes saved on creation and closes the activity.
	 */
	@Override
	public final boolean onSupportNavigateUp() {
		// Restores the modes captured in onCreate, so changes made here through the bottom bar or
		// the options menu do not leak into the calling screen. The same restore is repeated in
		// onBackPressed; both exits must stay in step.
		Session.setManagementMode(Session.fromPrefValue(previousManagementMode));
		Session.managementMode = Session.fromPrefValue(previousViewMode);
		this.finish();
		return true;
	}

	/**
	 * Runs a batch task on the selected objects.
	 * @param taskCode the kind of batch action to perform
	 */
	public final void performBatchAction(final int taskCode) {
		// check to see if there is no selected object
		boolean noObjectChecked = true;
		// checkedItems holds one flag per row of the adapter, in the same order as
		// searchResultAdapter.items. The batch task receives both the flags and the list.
		boolean[] checked = searchResultAdapter != null ? searchResultAdapter.checkedItems : null;
		for (boolean b : checked) {
			if (b) {
				noObjectChecked = false;
				break;
			}
		}
		if (noObjectChecked) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.warning_no_object_selected),
					Toast.LENGTH_SHORT).show();
		} else {
			// Create a background task to avoid freezing the interface
			Session.batchObjects = searchResultAdapter.items;
			if (BatchTaskManager.instance == null) {
				BatchTaskManager.instance = new BatchTaskManager();
			}

			BatchTaskManager manager = BatchTaskManager.instance;
			// Task states 3 and 1 both count as "not running". Any other state means a batch is
			// still going, so the request is dropped and no second task is started.
			if (manager.task != null
					&& manager.task.state != 3
					&& manager.task.state != 1) {
				// do nothing, a batch task is already in progress
				
			} else {
				if (BatchTaskManager.instance == null) {
					BatchTaskManager.instance = new BatchTaskManager();
				}
				manager = BatchTaskManager.instance;
				if (manager.task == null || manager.task.state == 3
						|| manager.task.state == 1) {
					manager.task = new BatchTask(checked, taskCode);
					manager.task.execute();
				}
				// register a callback to it
				if (BatchTaskManager.instance == null) {
					BatchTaskManager.instance = new BatchTaskManager();
				}
				manager = BatchTaskManager.instance;
				// The listener is attached to whatever task is current, newly started or already
				// running. This lets a recreated activity receive the callbacks of a task started
				// by an earlier instance.
				manager.task.listener = AllSearchResultActivity.this;
			}
			// Refreshed in both branches so the screen reflects the batch state right away.
			refreshUi();
		}		
	}

	/**
	 * Toggles the favorite flag of the object whose reference is the tag of the view.
	 */
	public void manageFavorites(View v) {
		// The view is tagged with structured tag.
		final String tag = v.getTag().toString();
		List<ObjectRecord> searchResultSet = searchResultAdapter.items;
		for (ObjectRecord r : searchResultSet) {
			if (r.reference.equals(tag)) {
				final String fav = r.isObjectFavorite;
				// Only the exact value "Y" counts as favorite. Null, empty or any other value is
				// switched to "Y". Every record whose reference matches the tag is toggled and
				// saved, so duplicate references are each flipped.
				if (fav != null && fav.equals("Y")) {
					r.isObjectFavorite = "";
				} else {
					r.isObjectFavorite = "Y";
				}
				// Updates into database.
				r.save();
			}
		}
		// Update the list and display the correct favorite
		// icon immediately.
		searchResultAdapter.notifyDataSetChanged();
	}

	/**
	 * Displays the popup menu to manage the note of an object.
	 */
	public void manageNote(View v) {
		// Anchor the view containing the popup menu.
		PopupMenu popup = new PopupMenu(
				this, v);
		// Assign listener to process the popup menu over the current activity.
		popup.setOnMenuItemClickListener(this);
		popupAnchorView = v;
		popup.getMenuInflater().inflate(R.menu.all_objects_popup, popup.getMenu());
		
		// The zoom level runs from 1 to 7. The item that would step past either bound is removed,
		// so the level cannot leave that range from this menu.
		if(Session.zoomThumbnail == 1){
			popup.getMenu().removeItem(R.id.menu_zoom_minus_id);
		} else if(Session.zoomThumbnail == 7){
			popup.getMenu().removeItem(R.id.menu_zoom_plus_id);
		}
		// Remove items depending of current view.
		popup.getMenu().removeItem(R.id.menu_modify_object_id);
		popup.getMenu().removeItem(R.id.menu_duplicate_object_id);
		popup.getMenu().removeItem(R.id.menu_move_object_id);
		popup.getMenu().removeItem(R.id.menu_remove_object_id);
		// Displays the relevant messages in the menu item.
		final String hasNote = ((String[]) v.getTag())[3];
		if (hasNote.equals("NO")) {
			popup.getMenu().removeItem(R.id.menu_remove_note_id);
		} else if (hasNote.equals("YES")) {
			// Relies on the add-note entry being the first item of all_objects_popup after the
			// removals above.
			popup.getMenu().getItem(0).setTitle(R.string.menu_modify_note);
		}
		popup.show();
	}

	/**
	 * Displays a dialog to change the price of an object.
	 */
	public void managePrice(View v) {
		// The tag of a price view is an Object[]: 0 object reference, then four values that must
		// parse as integers for the title sentence. An empty tag means there is nothing to edit.
		final Object[] priceTag = (Object[]) v.getTag();
		if (priceTag.length == 0) {
			return;
		}
		final String reference = priceTag[0].toString();
		String title = "";
		List<ObjectRecord> searchResultSet = searchResultAdapter.items;
		for (ObjectRecord r : searchResultSet) {
			if (r.reference.equals(reference)) {
				double currentPrice = 0.0;
				// Modes 3 (collection), 6 (to buy) and 4 (to be sold) each edit their own price.
				// In any other mode the title stays empty and the field starts at 0.00.
				if (Session.managementMode == 3) {
					currentPrice = r.progress.collectionPrice;
					title = Session.formatPriceCounts(
							getApplicationContext(),
							R.string.sentence_change_collection_price,
							Integer.parseInt(priceTag[1].toString()),
							Integer.parseInt(priceTag[2].toString()),
							Integer.parseInt(priceTag[3].toString()),
							Integer.parseInt(priceTag[4].toString()));
				} else if (Session.managementMode == 6) {
					currentPrice = r.progress.toBuyPrice;
					title = Session.formatPriceCounts(
							getApplicationContext(),
							R.string.sentence_change_to_buy_price,
							Integer.parseInt(priceTag[1].toString()),
							Integer.parseInt(priceTag[2].toString()),
							Integer.parseInt(priceTag[3].toString()),
							Integer.parseInt(priceTag[4].toString()));
				} else if (Session.managementMode == 4) {
					currentPrice = r.progress.toSoldPrice;
					title = Session.formatPriceCounts(
							getApplicationContext(),
							R.string.sentence_change_to_sold_price,
							Integer.parseInt(priceTag[1].toString()),
							Integer.parseInt(priceTag[2].toString()),
							Integer.parseInt(priceTag[3].toString()),
							Integer.parseInt(priceTag[4].toString()));
				} else {
					title = "";
				}

				// Display a dialog for changing the price.
				final LayoutInflater inflater = LayoutInflater.from(this);
				final View changePriceAlertdialogLayout = inflater.inflate(
						R.layout.alert_dialog_change_price, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_price);
				builder.setTitle(r.name);
				builder.setView(changePriceAlertdialogLayout);

				final TextView measureUnitTextView = (TextView) changePriceAlertdialogLayout
						.findViewById(R.id.tv_unit);
				measureUnitTextView.setText(Session.priceUnits[0]);
				final TextView priceTitleTextView = (TextView) changePriceAlertdialogLayout
						.findViewById(R.id.tv_title_change_price);
				priceTitleTextView.setText(title);

				final String[] paramValueSet = new String[] { r.param01,
						r.param02, r.param03, r.param04, r.param05, r.param06,
						r.param07, r.param08, r.param09, r.param10 };

				int priceIndex = 0;
				final LinearLayout priceLayoutSet1 = (LinearLayout) changePriceAlertdialogLayout
						.findViewById(R.id.layout_price_1);
				final LinearLayout priceLayoutSet2 = (LinearLayout) changePriceAlertdialogLayout
						.findViewById(R.id.layout_price_2);
				final LinearLayout priceLayoutSet3 = (LinearLayout) changePriceAlertdialogLayout
						.findViewById(R.id.layout_price_3);
				priceLayoutSet1.setVisibility(View.GONE);
				priceLayoutSet2.setVisibility(View.GONE);
				priceLayoutSet3.setVisibility(View.GONE);
				// paramTypes, paramUnits and paramNames are read in parallel with the ten param
				// values, so each of them needs at least ten entries. Only the first three PRICE
				// parameters can be shown. priceIndex also advances for an empty price, which then
				// leaves its slot hidden. Example: with PRICE params 2, 5 and 7 and param05 empty,
				// slots 1 and 3 are shown and slot 2 stays hidden.
				for (int i = 0; i < paramValueSet.length; i++) {
					if (Session.paramTypes[i].equals("PRICE")) {
						final String unit = Session.paramUnits[i];
						final String priceTitle = getString(R.string.type_price) + " " + Session.paramNames[i];
						final String objectprice = paramValueSet[i];
						if (priceIndex == 0 && objectprice.length() > 0) {
							final TextView tv = (TextView) changePriceAlertdialogLayout
									.findViewById(R.id.tv_title_price_1);
							final TextView edt = (TextView) changePriceAlertdialogLayout
									.findViewById(R.id.tv_price_1);
							tv.setText(priceTitle);
							edt.setText(FileUtils.formatPrice(objectprice, unit));
							priceLayoutSet1.setVisibility(View.VISIBLE);
						}
						if (priceIndex == 1 && objectprice.length() > 0) {
							final TextView tv = (TextView) changePriceAlertdialogLayout
									.findViewById(R.id.tv_title_price_2);
							final TextView edt = (TextView) changePriceAlertdialogLayout
									.findViewById(R.id.tv_price_2);
							tv.setText(priceTitle);
							edt.setText(FileUtils.formatPrice(objectprice, unit));
							priceLayoutSet2.setVisibility(View.VISIBLE);
						}
						if (priceIndex == 2 && objectprice.length() > 0) {
							final TextView tv = (TextView) changePriceAlertdialogLayout
									.findViewById(R.id.tv_title_price_3);
							final TextView edt = (TextView) changePriceAlertdialogLayout
									.findViewById(R.id.tv_price_3);
							tv.setText(priceTitle);
							edt.setText(FileUtils.formatPrice(objectprice, unit));
							priceLayoutSet3.setVisibility(View.VISIBLE);
						}
						priceIndex++;
					}
				}

				final EditText editText = (EditText) changePriceAlertdialogLayout
						.findViewById(R.id.edt_change_price);
				// Formatted with the current locale. For example, 12.5 becomes "12.50", or "12,50"
				// where the comma is the decimal separator. The parser in PriceEditClickListener
				// has to accept the same form.
				editText.setText(String.format(FileUtils.getCurrentLocale(),
						"%.2f", currentPrice));

				// The listener receives the record and its reference, so the new price is applied
				// to that record only.
				builder.setPositiveButton(R.string.menu_validate,
						new PriceEditClickListener(searchResultAdapter, editText, r, reference));
				builder.setNegativeButton(R.string.cancel,
						new DismissClickListener(0));
				
				final Dialog alertDialog = builder.create();
				// Show soft keyboard when dialog is shown.
				alertDialog.setOnShowListener(new SoftInputShowListener(this, editText));
				// Explicitly sets the "Enter" key listener for the EditText editText.
			    editText.setOnKeyListener(new EnterKeyDispatcher(1, alertDialog));
	            alertDialog.show();
			}
		}
	}

	/*
	 * Restores the management and view modes saved on creation.
	 */
	@Override
	public final void onBackPressed() {
		// Same restore as in onSupportNavigateUp, done before super so the previous screen sees
		// the original modes when it resumes.
		Session.setManagementMode(Session.fromPrefValue(previousManagementMode));
		Session.managementMode = Session.fromPrefValue(previousViewMode);
		super.onBackPressed();
	}

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	@Override
	public void onClick(View v) {
		final int viewId = v.getId();		
		// An empty first group name means no groups are defined. The plus and minus buttons then
		// run the add (1) or remove (5) batch directly, without a menu. Otherwise one menu entry
		// is shown per group with a non-empty name, up to four.
		if(viewId == R.id.img_bottombar_plus){
			// Checks if the menu should appear.
			if(!Session.priceNames[0].equals("")){
				// Anchor the view containing the popup menu.
				final PopupMenu popup =
					new PopupMenu(this, v);				
				// Assign listener to process the popup menu over the current activity.
				popup.setOnMenuItemClickListener(this);
				popupAnchorView = v;
			    popup.getMenuInflater().inflate(R.menu.all_objects_bottombar_plus,
						popup.getMenu());
			    // Put the names of the groups into the menu titles.
			    MenuItem item1 = popup.getMenu().findItem(R.id.menu_add_object_1_id);
			    String menuTitle = getString(R.string.menu_add_object,Session.priceNames[0]);
			    item1.setTitle(menuTitle);
			    if(Session.priceNames[1].equals(""))
			    	popup.getMenu().removeItem(R.id.menu_add_object_2_id);
			    else {
			    	MenuItem item2 = popup.getMenu().findItem(R.id.menu_add_object_2_id);
				    menuTitle = getString(R.string.menu_add_object,Session.priceNames[1]);
				    item2.setTitle(menuTitle);
			    }
			    if(Session.priceNames[2].equals(""))
			    	popup.getMenu().removeItem(R.id.menu_add_object_3_id);
			    else {
			    	MenuItem item3 = popup.getMenu().findItem(R.id.menu_add_object_3_id);
				    menuTitle = getString(R.string.menu_add_object,Session.priceNames[2]);
				    item3.setTitle(menuTitle);
			    }
			    if(Session.priceNames[3].equals(""))
			    	popup.getMenu().removeItem(R.id.menu_add_object_4_id);
			    else {
			    	MenuItem item4 = popup.getMenu().findItem(R.id.menu_add_object_4_id);
				    menuTitle = getString(R.string.menu_add_object,Session.priceNames[3]);
				    item4.setTitle(menuTitle);
			    }
			    popup.show();
			} else {
				this.performBatchAction(1);
			}			
		} else if(viewId == R.id.img_bottombar_minus){
			if(!Session.priceNames[0].equals("")){
				// Anchor the view containing the popup menu.
				final PopupMenu popup =
					new PopupMenu(this, v);				
				// Assign listener to process the popup menu over the current activity.
				popup.setOnMenuItemClickListener(this);
				popupAnchorView = v;
			    popup.getMenuInflater().inflate(R.menu.all_objects_bottombar_minus,
						popup.getMenu());
			    // Put the names of the groups into the menu titles.
			    MenuItem item1 = popup.getMenu().findItem(R.id.menu_remove_object_1_id);
			    String menuTitle = getString(R.string.menu_remove_object,Session.priceNames[0]);
			    item1.setTitle(menuTitle);
			    if(Session.priceNames[1].equals(""))
			    	popup.getMenu().removeItem(R.id.menu_remove_object_2_id);
			    else {
			    	MenuItem item2 = popup.getMenu().findItem(R.id.menu_remove_object_2_id);
				    menuTitle = getString(R.string.menu_remove_object,Session.priceNames[1]);
				    item2.setTitle(menuTitle);
			    }
			    if(Session.priceNames[2].equals(""))
			    	popup.getMenu().removeItem(R.id.menu_remove_object_3_id);
			    else {
			    	MenuItem item3 = popup.getMenu().findItem(R.id.menu_remove_object_3_id);
				    menuTitle = getString(R.string.menu_remove_object,Session.priceNames[2]);
				    item3.setTitle(menuTitle);
			    }
			    if(Session.priceNames[3].equals(""))
			    	popup.getMenu().removeItem(R.id.menu_remove_object_4_id);
			    else {
			    	MenuItem item4 = popup.getMenu().findItem(R.id.menu_remove_object_4_id);
				    menuTitle = getString(R.string.menu_remove_object,Session.priceNames[3]);
				    item4.setTitle(menuTitle);
			    }
			    popup.show();
			} else{
				this.performBatchAction(5);
			}			
		} else if(viewId == R.id.img_bottombar_checkbox){
			// Anchor the view containing the popup menu.
			final PopupMenu popup =
				new PopupMenu(this, v);
			// Assign listener to process the popup menu over the current activity.
			popup.setOnMenuItemClickListener(this);
		    popup.getMenuInflater().inflate(R.menu.all_objects_bottombar_checkbox,
					popup.getMenu());
		    popup.show();
		} else if (viewId == R.id.tv_title_bottombar) {
			// Anchor the view containing the popup menu.
			final PopupMenu popup = new PopupMenu(
					this, v);
			// Assign listener to process the popup menu over the current activity.
			popup.setOnMenuItemClickListener(this);
			popup.getMenuInflater().inflate(R.menu.all_objects_bottombar_change_viewmode, popup.getMenu());			
			// An empty choice string disables that management mode, so its entry is removed from
			// the mode menu.
			if (getString(R.string.change_mode_choice_collection).equals("")) {
				popup.getMenu().removeItem(R.id.menu_change_collection_id);
			}
			if(getString(R.string.change_mode_choice_to_buy).equals("")){
				popup.getMenu().removeItem(R.id.menu_change_to_buy_id);
			}
			if(getString(R.string.change_mode_choice_to_exchange).equals("")){
				popup.getMenu().removeItem(R.id.menu_change_to_exchange_id);
			}
			if(getString(R.string.change_mode_choice_to_sold).equals("")){
				popup.getMenu().removeItem(R.id.menu_change_to_sold_id);
			}
			popup.show();
		}		
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_search_result);
		
		// Will need them to restore the default settings when this
		// activity is left.
		previousManagementMode = Session.toPrefValue(Session.managementMode);
		previousViewMode = Session.toPrefValue(Session.managementMode);
		
		// Display data for the search results.
		query = "";
		catalogReference = "";
		sublevelReference = "";
		Intent intent = getIntent();
		// A search intent carries the query, plus the catalog and sublevel in the app data. Any
		// other launch supplies only a catalog reference, with an empty query and sublevel.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The data coming from the search intent.
	        query = intent.getStringExtra(SearchManager.QUERY);
	        Bundle appDataBundle =
	                getIntent().getBundleExtra(SearchManager.APP_DATA);
	        if(appDataBundle != null) {
	        	catalogReference = appDataBundle.getString("CATALOG_REFERENCE");
	        	sublevelReference = appDataBundle.getString("SUBLEVEL_REFERENCE");
	        	// Set in Session the catalogReference.
	        	if(!(catalogReference.length() == 0)){
	        	     Session.loadCatalogParamsByReference(catalogReference);
	        	}	        	
	        }
		} else {
			// Otherwise only the catalog reference is passed as an extra.
			catalogReference = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE");
			sublevelReference = "";
			query = "";
		}
		
		setTitle(getString(R.string.searching));
		actionBar = getSupportActionBar();
		if (actionBar != null) {
		    actionBar.setDisplayHomeAsUpEnabled(true);
	        // Set the elevation of the action bar.
	        actionBar.setElevation(2.0F);
		}
		// The adapter is bound to the list before any results arrive, so later setItems and
		// notifyDataSetChanged calls show up without rebinding.
		searchResultAdapter = new ObjectListAdapter(this);
		// Always show the full title of each object.
		searchResultAdapter.showFullTitle = true;

		searchProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		listViewContainer = (LinearLayout) findViewById(R.id.listView_linearlayout);
		resultListView = (ListView) findViewById(R.id.androidlist1);		
		searchInProgressText = (TextView) findViewById(R.id.textview_search_in_progress);
		manageCollectionBar = (LinearLayout) findViewById(R.id.linearlayout_bottombar_manage_collection);		
		ImageView imgBottombarPlus = (ImageView) this.findViewById(R.id.img_bottombar_plus);
		ImageView imgBottombarMinus = (ImageView) this.findViewById(R.id.img_bottombar_minus);
		ImageView imgBottombarCheckBox = (ImageView) this.findViewById(R.id.img_bottombar_checkbox);
		viewModeTitle = (TextView) this.findViewById(R.id.tv_title_bottombar);
		
        imgBottombarPlus.setOnClickListener(this);
        imgBottombarMinus.setOnClickListener(this);
        imgBottombarCheckBox.setOnClickListener(this);
        viewModeTitle.setOnClickListener(this);
		resultListView.setAdapter(searchResultAdapter);
		resultListView.setOnItemClickListener(itemClickListener);				
		
		// Get the savedInstance data from a configuration
		// change if any.
		if(savedInstanceState != null){
			// Results that went with an ended process are searched again.
			isSearchFinished = savedInstanceState.getBoolean("isSearchFinished") && Session.searchResults != null;
			previousManagementMode = savedInstanceState.getInt("previousManagementMode");
			previousViewMode = savedInstanceState.getInt("previousViewMode");
		}
		
		// Check whether a search task with existing results is still in progress.
		boolean isSearchInProgress = false;
		// A running task is looked for only when Session already holds results: this screen then
		// waits for it. If Session holds no results, a new search is started unless this instance
		// was already marked finished.
		if(Session.searchResults != null && !Session.searchResults.isEmpty()){
			if (SearchTaskManager.instance == null) {
				SearchTaskManager.instance = new SearchTaskManager();
			}
			SearchTask task = SearchTaskManager.instance.task;
			isSearchInProgress = task != null &&
					             task.state != 3 &&
					             task.state != 1;
		}

		if (isSearchInProgress || !this.isSearchFinished) {
			// With no catalog reference and has_edit_param_names set to "yes", no search is
			// started. The progress view stays as laid out.
			if (this.catalogReference.length() == 0 &&
					this.getString(R.string.has_edit_param_names).equals("yes")) {
				return;
			}

			if (SearchTaskManager.instance == null) {
				SearchTaskManager.instance = new SearchTaskManager();
			}
			SearchTaskManager manager = SearchTaskManager.instance;

			// Start a new search unless one is already in progress.
			if (manager.task == null || manager.task.state == 3
					|| manager.task.state == 1) {
				// Start a new search when no task exists or the previous one is in state 3 or 1. A
				// task in any other state is reused.
				manager.task = new SearchTask(this.query, this.catalogReference, this.sublevelReference);
				manager.task.execute();
			}

			if (SearchTaskManager.instance == null) {
				SearchTaskManager.instance = new SearchTaskManager();
			}
			manager = SearchTaskManager.instance;
			// register a callback to it
			manager.task.listener = this;
			// The results list stays hidden here. The task callback through the listener is what
			// fills it.
			return;
		}

		this.searchProgressBar.setVisibility(View.GONE);
		this.listViewContainer.setVisibility(View.VISIBLE);
		// perform a copy of the search result in the Adapter because it is directly
		// that is used.
		ArrayList<ObjectRecord> itemsCopy = new ArrayList<>(Session.searchResults);			   
		this.searchResultAdapter.setItems(itemsCopy);
	}

	/**
	 * Process the item selection from the popup menus.
	 *
	 * Always returns false. 
	 */
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		final int menuId = item.getItemId();
		
		if (menuId == R.id.menu_add_note_id) {
			if (popupAnchorView == null) {
				return false;
			}			
			// the call will be caught by the NoteActivity.
			Intent intent = new Intent(this, NoteActivity.class);
			// Assign the reference of the catalog containing the object, 
			// its sublevel and the reference of the object.
			final String[] objectKey = (String[]) popupAnchorView.getTag();
			final String catRef = objectKey[0];
			final String sublevelRef = objectKey[1];
			final String objectRef = objectKey[2];				
			intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", catRef);
			intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_SUBLEVEL_REFERENCE", sublevelRef);
			intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE", objectRef);
			startActivity(intent);
		} else if (menuId == R.id.menu_remove_note_id) {
			if (popupAnchorView == null) {
				return false;
			}
			// Index 4 of the tag must hold the note row id as a decimal string, or Long.valueOf
			// throws.
			final Long rowId = Long.valueOf(((String[]) popupAnchorView.getTag())[4]);
			NoteRecord.clearNoteById(rowId,Session.managementMode);
			searchResultAdapter.notifyDataSetChanged();
		} else if (menuId == R.id.menu_zoom_plus_id) {
			Session.increaseThumbnailZoom();
			// Update the views based on the new layout.
			searchResultAdapter.notifyDataSetChanged();			
		} else if (menuId == R.id.menu_zoom_minus_id) {
			Session.decreaseThumbnailZoom();
			searchResultAdapter.notifyDataSetChanged();
		}else if (menuId == R.id.menu_change_collection_id) {
			// Mode numbers used on this screen: 3 collection, 6 to buy, 4 to be sold, 5 exchange,
			// 2 catalog view.
			Session.setManagementMode(3);
			refreshUi();
		}else if (menuId == R.id.menu_change_to_buy_id) {
			Session.setManagementMode(6);
			refreshUi();
		} else if (menuId == R.id.menu_change_to_sold_id) {
			Session.setManagementMode(4);
			refreshUi();
		} else if (menuId == R.id.menu_change_to_exchange_id) {
			Session.setManagementMode(5);
			refreshUi();
		} else if (menuId == R.id.menu_add_object_1_id) {
			// Batch codes: 1–4 add to groups 1–4, 5–8 remove from groups 1–4, 9 remove from all.
			// The direct buttons in onClick use 1 and 5 as well.
			performBatchAction(1);
		} else if (menuId == R.id.menu_add_object_2_id) {
			performBatchAction(2);
		} else if (menuId == R.id.menu_add_object_3_id) {
			performBatchAction(3);
		} else if (menuId == R.id.menu_add_object_4_id) {
			performBatchAction(4);
		} else if (menuId == R.id.menu_remove_object_1_id) {
			performBatchAction(5);
		} else if (menuId == R.id.menu_remove_object_2_id) {
			performBatchAction(6);
		} else if (menuId == R.id.menu_remove_object_3_id) {
			performBatchAction(7);
		} else if (menuId == R.id.menu_remove_object_4_id) {
			performBatchAction(8);
		} else if (menuId == R.id.menu_remove_all_object_id) {
			performBatchAction(9);
		} else if (menuId == R.id.menu_select_all_id) {
			boolean[] checked = searchResultAdapter != null ? searchResultAdapter.checkedItems : null;
			Arrays.fill(checked, true);
			if(searchResultAdapter == null){
				return false;
			}
			searchResultAdapter.checkedItems = checked;
			searchResultAdapter.notifyDataSetChanged();
		} else if (menuId == R.id.menu_unselect_all_id) {
			boolean[] checked = searchResultAdapter != null ? searchResultAdapter.checkedItems : null;
			Arrays.fill(checked, false);
			if(searchResultAdapter == null){
				return false;
			}
			searchResultAdapter.checkedItems = checked;
			searchResultAdapter.notifyDataSetChanged();
		} 		
		return false;
	}

	/**
	 * Enables the activity to update the options menu.
	 */
	public final void updateOptionsMenu(Menu menu) {
		if(menu == null){
			return;
		}
		  // Hide/show the view mode items depending of the situation.
          MenuItem catalogMenuItem = this.optionsMenu.findItem(R.id.menu_modeview_catalog_id);
          MenuItem listMenuItem = this.optionsMenu.findItem(R.id.menu_list_id);
          int len = this.getString(R.string.change_mode_choice_collection).length();
          // Hide the menu items in case of a mode without collection.
          if(len == 0){
        	  listMenuItem.setVisible(false);
        	  catalogMenuItem.setVisible(false);
          } else {
        	 if(Session.managementMode == 2){
        		 listMenuItem.setVisible(false);
        		 // Make the good icon appear.
        		 catalogMenuItem.setVisible(true);        		 
        	 } else {
        		 listMenuItem.setVisible(true);
        		 catalogMenuItem.setVisible(false);
        	 }
          }
	}	

	/**
	 * Updates the UI when something happens.
	 */
	public final void refreshUi() {
		// Before the search finishes only the options menu is updated, so the progress view stays
		// in place.
		if (this.isSearchFinished) {
			searchProgressBar.setVisibility(View.GONE);
			searchInProgressText.setVisibility(View.GONE);
			listViewContainer.setVisibility(View.VISIBLE);
			// Manage the display of the bottombar that manages the collection.
			int len = this.getString(R.string.change_mode_choice_collection).length();
			// The collection bar is hidden in catalog view (mode 2) and when the collection mode
			// is disabled. In mode 2 the title is left unchanged.
			if (Session.managementMode == 2 || len == 0) {
				manageCollectionBar.setVisibility(View.GONE);
			} else {
				manageCollectionBar.setVisibility(View.VISIBLE);
				// Update the title of the management mode of the collection.
				if (Session.managementMode == 3) {
					viewModeTitle.setText(this.getString(R.string.change_mode_choice_collection));
				} else if (Session.managementMode == 6) {
					viewModeTitle.setText(this.getString(R.string.change_mode_choice_to_buy));
				} else if (Session.managementMode == 4) {
					viewModeTitle.setText(this.getString(R.string.change_mode_choice_to_sold));
				} else if (Session.managementMode == 5) {
					viewModeTitle.setText(this.getString(R.string.change_mode_choice_to_exchange));
				}
			}
			searchResultAdapter.notifyDataSetChanged();
		}
		// Check the action bar.
		updateOptionsMenu(optionsMenu);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.all_search_result_actions, menu);	
		optionsMenu = menu;
		updateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
      final int id = item.getItemId();
      if(id == R.id.menu_modeview_catalog_id ||
    	 id == R.id.menu_list_id){
    	  // Switches between catalog view (mode 2) and the previous management mode. That mode is
    	  // saved in Session before the switch, so leaving mode 2 returns to it.
    	  if(Session.managementMode == 2){
    		  // Restore the saved management mode.
    		  Session.setManagementMode(Session.getLastManagementMode());
    	  } else {    		  
    		  // Save the current management mode and switch to mode 2.
    		  Session.setLastManagementMode(Session.getManagementMode());
    		  Session.setManagementMode(2);
    	  }
    	  refreshUi();
      }       
      return super.onOptionsItemSelected(item);
    }

	@Override
	public final void onResume() {
		super.onResume();
		refreshUi();
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreate. isSearchFinished stops a recreated
		// activity from starting a new search.
		savedInstanceState.putBoolean("isSearchFinished", isSearchFinished);
		savedInstanceState.putInt("previousManagementMode", previousManagementMode);
		savedInstanceState.putInt("previousViewMode", previousViewMode);
	}

	/**
	 * Called by the search task once Session.searchResults holds the results: the screen is
	 * marked finished and its list filled with a copy of them.
	 */
	@Override
	public final void onSearchFinished() {
		isSearchFinished = true;
		setTitle(getString(R.string.nb_objects_found, Session.searchResults.size()));
		searchResultAdapter.setItems(new ArrayList<>(Session.searchResults));
		refreshUi();
	}

	/**
	 * Called by the batch task once the counts of the checked objects have changed.
	 */
	@Override
	public final void onBatchFinished() {
		refreshUi();
	}
}
