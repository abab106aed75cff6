/*
 * Shows one swipeable page per catalog in Session.catalogs, each listing that catalog's sublevels
 * with counts that depend on Session.currentMode, and offers per-sublevel actions through a popup
 * menu. The activity, its pager adapter and the page fragments share state only through static
 * Session fields: currentMode picks titles, menu items and queries, synopticMode switches
 * collection pages between two count styles, and currentCatalog follows the visible page. The
 * popup handlers read a String[] tag stored on the tapped view, remembered in selectedView between
 * manageNote and onMenuItemClick. Changes that affect the lists end in notifyDataSetChanged, which
 * rebuilds every page so its fragment recomputes its counts.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.catalog.ui.SublevelListAdapter;
import app.catalog.NoteRecord;
import app.catalog.SublevelRecord;
import app.dialogs.AutomaticUpdateToBuyListener;
import app.dialogs.CatalogActionClickListener;
import app.dialogs.DialogDismissClickListener;
import app.dialogs.DialogDismissListener;
import app.dialogs.ResetSublevelCountsListener;
import app.dialogs.SublevelDialogDismissListener;
import app.dialogs.SublevelRemoveClickListener;
import app.download.DownloadManager;
import remove.RemoveManager;

import com.calmenia.mbc_collection.R;

import java.util.ArrayList;
import java.util.Collections;

// Session.currentMode: 2 catalogs, 3 collection, 4 to sold, 5 to exchange, 6 to buy
public class AllSublevelsActivity extends AppCompatActivity implements RemoveManager.RemoveListener, PopupMenu.OnMenuItemClickListener {
	
	
	/**
	 * Assigned in onCreateOptionsMenu; updateMenuVisibility looks its items up here, so it must be
	 * set before that method can change anything.
	 */
	public Menu optionsMenu;
		
	/**
	 * Created in onCreate before it is attached to the pager; onResume and onRemoveResult call
	 * notifyDataSetChanged on it to rebuild the pages.
	 */
	public SublevelPagerAdapter pagerAdapter;
	public ViewPager pager;
	
	/**
	 * The view whose popup menu was opened last; onMenuItemClick reads its tag, and every case
	 * does nothing when it is null.
	 */
	public View selectedView = null;
	/**
	 * Keeps Session.currentCatalog equal to the catalog of the page the user swipes to.
	 */
	public PageChangeListener pageChangeListener = new PageChangeListener();
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_sublevels);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        // Marking the tab strip as a decor view makes the ViewPager lay it out as a fixed title
        // strip instead of treating it as a page.
        layoutParams.isDecor = true;
        int mode;
        // The switch uses the ordinal, which is one less than Session.currentMode: ordinal 2 is mode 3
        // (collection), 5 is mode 6 (to buy).
        mode = Session.currentMode - 1;
        // A Session.currentMode outside 2 to 6 matches no case and keeps the title set by the
        // layout or manifest.
        switch (mode) {
        case 2:
        	setTitle(R.string.change_mode_choice_collection);
        	break;
        case 3:
        	setTitle(R.string.change_mode_choice_to_sold);
        	break;
        case 5:
        	setTitle(R.string.change_mode_choice_to_buy);
        	break;
        case 4:
        	setTitle(R.string.change_mode_choice_to_exchange);
           	break;
        case 1:
        	setTitle(R.string.change_mode_choice_catalogs);
        	break;
        }
                        
        pagerAdapter = new SublevelPagerAdapter(getSupportFragmentManager());
        
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setElevation(2);
        }
        
        // A remove task started from another screen may still be running; pointing its listener
        // here makes onRemoveResult refresh these pages when it ends. onResume repeats this after
        // the activity comes back.
        if (RemoveManager.getInstance().isRunning()) {
    		RemoveManager.getInstance().task.listener = this;
    	}
                
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(pageChangeListener);
		
    }
    
	/**
	 * In collection mode exactly one of synoptic and list is visible, the one that switches to the
	 * other view; all other modes hide both. The add-sublevel item is hidden outside mode 2 and
	 * otherwise keeps the visibility the menu resource gives it.
	 */
	public final void updateMenuVisibility(Menu menu){

		if (menu!=null){
			MenuItem menu_add_new_sublevel = optionsMenu.findItem(R.id.menu_add_new_sublevel_id);
			MenuItem menu_list = optionsMenu.findItem(R.id.menu_list_id);
			MenuItem menu_synoptic = optionsMenu.findItem(R.id.menu_synoptic_id);
			
			if (Session.currentMode == 3) {
				if (menu_synoptic != null && menu_list != null) {
					if (!Session.synopticMode) {
						menu_synoptic.setVisible(true);
						menu_list.setVisible(false);
					} else {
						menu_synoptic.setVisible(false);
						menu_list.setVisible(true);
					}
				}
			} 
			
			if (Session.currentMode != 3) {
				if (menu_synoptic != null && menu_list != null) {
					menu_synoptic.setVisible(false);
					menu_list.setVisible(false);
				}
			}
			
			if (Session.currentMode != 2) {
				if (menu_add_new_sublevel != null)  menu_add_new_sublevel.setVisible(false);
			}
		}	
	}
    
    /**
     * Refuses to open the menu while a remove task runs on the current catalog, matched by catalog
     * name, since actions could touch the data being removed. Otherwise it inflates the full popup
     * and prunes items by the tag flags and the mode.
     */
    public void manageNote (View v) {
		if ((RemoveManager.getInstance().isRunning()) && (RemoveManager.getInstance().task.catalogName.equals(Session.currentCatalog.name))){
    		Toast toast = Toast.makeText(getApplicationContext(), R.string.please_wait_while_removing, Toast.LENGTH_LONG);
			toast.show();
    	} else {
    		PopupMenu popup = new PopupMenu(this, v);
    		popup.setOnMenuItemClickListener(this);
    		this.selectedView = v;
    		popup.getMenuInflater().inflate(R.menu.all_sublevels_popup, popup.getMenu());
    		// Tag layout as read across this class: 0 catalog reference, 1 sublevel reference, 2
    		// notes flag, 3 note-match flag, 4 note id, 5 catalog name, 6 sublevel name, 7
    		// personal flag.
    		String tag[] = (String[]) this.selectedView.getTag();
    		String sublevelNotesFlag = tag[2];
    		String matchingItem = tag[3];
    		String persoFlag = tag[7];
    		// Slot 7 may be null; turning it into an empty string lets equals run, and anything
    		// but "P" then drops the modify, move and remove items.
    		if(persoFlag==null) persoFlag="";
    		if(sublevelNotesFlag.equals("NO")) popup.getMenu().removeItem(R.id.menu_remove_all_notes_id); 
    		if (!persoFlag.equals("P")) {
    			popup.getMenu().removeItem(R.id.menu_modify_sublevel_id);
    			popup.getMenu().removeItem(R.id.menu_move_sublevel_id);
    			popup.getMenu().removeItem(R.id.menu_remove_sublevel_id);
    		}
    		// With a single catalog there is nowhere to move a sublevel to, so the move item goes.
    		if (Session.catalogs.size() == 1) popup.getMenu().removeItem(R.id.menu_move_sublevel_id);
    		// "NO" drops remove-note; "YES" keeps it and renames add-note to modify-note; any
    		// other value leaves both items as inflated.
    		if (matchingItem.equals("NO")){
    			popup.getMenu().removeItem(R.id.menu_remove_note_id);
    		} else {
    			if (matchingItem.equals("YES")) popup.getMenu().findItem(R.id.menu_add_note_id).setTitle(R.string.menu_modify_note);
    		}
    		// Sublevel editing exists only in mode 2, even for a sublevel whose tag carries "P".
    		if (Session.currentMode != 2) {
    			popup.getMenu().removeItem(R.id.menu_modify_sublevel_id);
    			popup.getMenu().removeItem(R.id.menu_move_sublevel_id);
    			popup.getMenu().removeItem(R.id.menu_remove_sublevel_id);
    		}
    		// In mode 2 the remove-catalog item is dropped; in modes 3 to 6 its title names the
    		// list whose counts it clears, matching the source text used in onMenuItemClick.
    		if (Session.currentMode == 2) popup.getMenu().removeItem(R.id.menu_remove_catalog_id);
    		if (Session.currentMode == 3) popup.getMenu().findItem(R.id.menu_remove_catalog_id).setTitle(R.string.menu_remove_collection);
    		if (Session.currentMode == 4) popup.getMenu().findItem(R.id.menu_remove_catalog_id).setTitle(R.string.menu_remove_to_sold);
    		if (Session.currentMode == 6) popup.getMenu().findItem(R.id.menu_remove_catalog_id).setTitle(R.string.menu_remove_to_buy);
    		if (Session.currentMode == 5) popup.getMenu().findItem(R.id.menu_remove_catalog_id).setTitle(R.string.menu_remove_to_exchange);
    		// Generate items per mode: 5 keeps neither, 4 keeps only to-sold, 6 keeps only to-buy,
    		// 2 and 3 keep both unless the check below applies.
    		if (Session.currentMode == 5) {
    			popup.getMenu().removeItem(R.id.menu_generate_to_sold_id);
    			popup.getMenu().removeItem(R.id.menu_generate_to_buy_id);
    		}
    		if (Session.currentMode == 4) {
    			popup.getMenu().removeItem(R.id.menu_generate_to_buy_id);
    		}
    		if (Session.currentMode == 6)  {
    			popup.getMenu().removeItem(R.id.menu_generate_to_sold_id);
    		}   			
    		// In mode 2, when the collection-mode title resource is an empty string, both generate
    		// items are removed.
    		if ((Session.currentMode == 2) && (this.getString(R.string.change_mode_choice_collection).length()==0)) {
    			popup.getMenu().removeItem(R.id.menu_generate_to_sold_id);
    			popup.getMenu().removeItem(R.id.menu_generate_to_buy_id);
    		}
    		    		
    		popup.show();
    	}
    }
    
    /**
     * Static, so it holds no reference to the activity; it only writes the shared Session state.
     */
    public static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        
    	@Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            // Page positions index Session.catalogs exactly as the adapter's getCount and
            // getPageTitle do, so position 2 selects the third catalog.
            Session.currentCatalog = Session.catalogs.get(position);
        }
        
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	// Every branch below falls through to the superclass call at the end, which also handles
    	// items this method does not act on.
    	int id = item.getItemId();
    	if (id == R.id.menu_allsublevels_search_id) {
    		onSearchRequested();
    	} else {
    		if (id == R.id.menu_synoptic_id) {
    			// Flipping the flag alone changes nothing on screen; the refresh rebuilds every
    			// page so SublevelListFragment.onCreate reruns with the new mode.
    			Session.synopticMode =true;
    			updateMenuVisibility(this.optionsMenu);
    			pagerAdapter.notifyDataSetChanged();
    		} else {
    			if (id == R.id.menu_list_id) {
    				Session.synopticMode =false;
        			updateMenuVisibility(this.optionsMenu);
    				pagerAdapter.notifyDataSetChanged();
    			} else {
    				if (id == R.id.menu_add_new_sublevel_id) {
    					// Empty sublevel and object references go with the CREATE_SUBLEVEL action,
    					// in contrast with the filled references sent for MODIFY_SUBLEVEL in
    					// onMenuItemClick.
    					Intent intent = new Intent(this, AddModifyElementActivity.class);
    					intent.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", "CREATE_SUBLEVEL");
    			        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", Session.currentCatalog.reference);
    			        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", Session.currentCatalog.name);
    			        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", Session.currentCatalog.iconFilename);
    			        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", "");
    			        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", "");
    			        intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", "");
    					startActivity(intent);
    				} else {
    			    	if (id == R.id.menu_favorite_id) {
    			    		// Only the catalog reference is passed, so the result screen is scoped
    			    		// to the whole current catalog.
    			    		Intent intent = new Intent(this, AllSearchResultActivity.class);
    			    		intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", Session.currentCatalog.reference);
    			    		startActivity(intent);
    			    	}
    		    	}
    			}
    		}
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final boolean onSearchRequested() {
    	if (RemoveManager.getInstance().isRunning()){
    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG);
			toast.show();
    		return false;
    	} else {
    		if (DownloadManager.getInstance().isBusy()) {
    			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG);
    			toast.show();
        		return false;
    		} else {
    			// The app data scopes the search to the current catalog with an empty sublevel
    			// reference; the previous query from Session.currentSearch is prefilled and
    			// selected, and global search is off.
    			Bundle appData = new Bundle();
    			appData.putString("CATALOG_REFERENCE", Session.currentCatalog.reference);
    			appData.putString("SUBLEVEL_REFERENCE", "");
    			startSearch(Session.currentSearch, true, appData, false);
    			return true;
    		}
    	}
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.all_sublevels_actions, menu);
        // Stored before updateMenuVisibility runs because that method reads this field, not its
        // argument.
        optionsMenu = menu;
        updateMenuVisibility(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public final boolean onMenuItemClick(MenuItem item) {
    	// Every case below first returns true without acting when selectedView is null, so a click
    	// after onDestroy is consumed silently.
    	AlertDialog.Builder dialogBuilder; 
    	switch (item.getItemId()) {
    	case R.id.menu_generate_to_sold_id:
    		if (this.selectedView == null) return true;
    		String tag[] = (String[]) this.selectedView.getTag();
    		String catalogRef = tag[0];
    		String catalogName = tag[5];
    		String sublevelRef = tag[1];
    		String sublevelName = tag[6];
    		dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.ic_launcher);
            dialogBuilder.setTitle(getString(R.string.app_name));
            dialogBuilder.setMessage(getString(R.string.alertdialog_confirm_automatic_update_one_sublevel_to_sold, sublevelName, catalogName));
            // The trailing 0 is passed as is to CatalogActionClickListener; the dialog only
            // forwards the catalog and sublevel references taken from the tag.
            dialogBuilder.setPositiveButton(R.string.ok,
            		new CatalogActionClickListener(this, catalogRef, sublevelRef, 0));
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogDismissClickListener(0));
            dialogBuilder.create().show();
    		return true;
    	case R.id.menu_generate_to_buy_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		catalogRef = tag[0];
    		catalogName = tag[5];
    		sublevelRef = tag[1];
    		sublevelName = tag[6];
    		// sort column, moved to the last non-empty type when the order is reversed
    		String columns_sort_order = String.valueOf(8);
			// The flag is compared with the exact string "YES"; any other value keeps column 8.
			// With priceNames[3] empty and priceNames[2] set, the sort column becomes 10.
			if ((Session.appContext.getString(R.string.reverse_sort_order_for_update_tobuy_tosell)).equals("YES")) {
				// Price names are tried from index 3 down to 0 and the first non-empty one at
				// index k gives column 8 plus k; when all four are empty the column stays 8.
				if (Session.priceNames[3].length()>0) columns_sort_order = String.valueOf(11);
				else {
					if (Session.priceNames[2].length()>0) columns_sort_order = String.valueOf(10);
					else {
						if (Session.priceNames[1].length()>0) columns_sort_order = String.valueOf(9);
						else {
							if (Session.priceNames[0].length()>0) columns_sort_order = String.valueOf(8);
						}
					}
				}
			}	
    		dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.ic_launcher);
            dialogBuilder.setTitle(getString(R.string.app_name));
            dialogBuilder.setMessage(getString(R.string.alertdialog_confirm_automatic_update_one_sublevel_to_buy, sublevelName, catalogName));
            // The column chosen above reaches the update only through this listener, and only when
            // the user confirms.
            dialogBuilder.setPositiveButton(R.string.ok,
            		new AutomaticUpdateToBuyListener(this, catalogRef, sublevelRef, columns_sort_order));
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogDismissListener(1));
            dialogBuilder.create().show();
    		return true;
    	case R.id.menu_add_note_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		catalogRef = tag[0];
    		sublevelRef = tag[1];
    		Intent intent = new Intent(this, NoteActivity.class);
			intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE", catalogRef);
			intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_SUBLEVEL_REFERENCE", sublevelRef);
			intent.putExtra("com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE", "");
			startActivity(intent);
			return true;
    	case R.id.menu_remove_note_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		// Slot 4 is parsed as a long, so a tag without a numeric note id throws here before
    		// anything is cleared.
    		NoteRecord.clearNoteById(Long.valueOf(tag[4]),Session.currentMode);
    		intent = new Intent(this, WaitingActivity.class);
			startActivity(intent);
			return true;
    	case R.id.menu_remove_all_notes_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		sublevelRef = tag[1];
    		// Clears every note of the sublevel in slot 1 for the current mode, then opens
    		// WaitingActivity like the single-note case.
    		NoteRecord.clearSublevelNotes(Session.currentMode,sublevelRef);
    		intent = new Intent(this, WaitingActivity.class);
			startActivity(intent);
			return true;
    	case R.id.menu_modify_sublevel_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		sublevelName = tag[6];
    		sublevelRef = tag[1];
    		catalogRef = tag[0];
    		catalogName = tag[5];
			// Same extras as sublevel creation in onOptionsItemSelected, but filled from the tag;
			// the icon still comes from Session.currentCatalog.
			intent = new Intent(this, AddModifyElementActivity.class);
			intent.putExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE", "MODIFY_SUBLEVEL");
	        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", catalogName);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", Session.currentCatalog.iconFilename);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", sublevelRef);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", sublevelName);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF", "");
			startActivity(intent);
			return true;	
    	case R.id.menu_move_sublevel_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		sublevelName = tag[6];
    		sublevelRef = tag[1];
    		catalogRef = tag[0];
			// CatalogSelectorActivity receives the source catalog and sublevel; the target catalog
			// is chosen there.
			intent = new Intent(this, CatalogSelectorActivity.class);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", catalogRef);
	        intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF", sublevelRef);
			intent.putExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME", sublevelName);
			startActivity(intent);
			return true;
    	case R.id.menu_remove_sublevel_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		sublevelName = tag[6];
    		sublevelRef = tag[1];
    		catalogRef = tag[0];
    		AlertDialog.Builder confirmRemoveDialog = new AlertDialog.Builder(this);
    		confirmRemoveDialog.setIcon(R.drawable.ic_launcher);
    		confirmRemoveDialog.setTitle(getString(R.string.app_name));
    		confirmRemoveDialog.setMessage(getString(R.string.confirm_remove_sublevel, sublevelName));
			confirmRemoveDialog.setPositiveButton(R.string.yes,new SublevelRemoveClickListener(this, sublevelName, catalogRef, sublevelRef));
			confirmRemoveDialog.setNegativeButton(R.string.no,new DialogDismissClickListener(1));
			// show does not block, so WaitingActivity is started right after the dialog appears,
			// before the user answers it.
			confirmRemoveDialog.create().show();
			intent = new Intent(this, WaitingActivity.class);
			startActivity(intent);
			return true;
    	case R.id.menu_remove_catalog_id:
    		if (this.selectedView == null) return true;
    		tag = (String[]) this.selectedView.getTag();
    		sublevelRef = tag[1];
    		catalogName = tag[5];
    		sublevelName = tag[6];
    		String source = "";
    		// Mode 2 never reaches here because manageNote removes this item in that mode; a mode
    		// outside 3 to 6 leaves the source text empty.
    		switch (Session.currentMode){
	    	case 3:
	    		source = getString(R.string.from_collection);
	    		break;
	    	case 4:
	    		source = getString(R.string.from_to_sold);
	    		break;
	    	case 6:
	    		source = getString(R.string.from_to_buy);
	    		break;
	    	case 5:
	    		source = getString(R.string.from_to_exchange);
	    		break;
	    	}
    		dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.ic_launcher);
            dialogBuilder.setTitle(getString(R.string.app_name));
            dialogBuilder.setMessage(getString(R.string.confirm_remove_object, catalogName+" / "+sublevelName, source));
            // Not cancelable, so the dialog closes only through yes or no, and the counts are
            // reset only through the yes listener.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.yes,new ResetSublevelCountsListener(this, sublevelRef));
            dialogBuilder.setNegativeButton(R.string.no,new SublevelDialogDismissListener(1));
            dialogBuilder.create().show();
			return true;
    	default:
            // Unknown items are consumed without any action.
            return true;
    	}
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // Re-register before refreshing so a remove that ends while this activity is shown still
        // triggers onRemoveResult.
        if (RemoveManager.getInstance().isRunning()) RemoveManager.getInstance().task.listener = this;
        // indexOf relies on equals; when the current catalog is no longer in the list the pager
        // keeps its position instead of scrolling.
        if(Session.catalogs.contains(Session.currentCatalog)) {
        	pager.setCurrentItem(Session.catalogs.indexOf(Session.currentCatalog), true);
        }
        // Rebuilds every page so counts changed by other screens show up when the user returns.
        pagerAdapter.notifyDataSetChanged();
    }
    
    @Override
    public final void onDestroy() {
        // Drops the view reference so no popup handler works on a view of a destroyed activity.
        this.selectedView = null;
        super.onDestroy();
    }
    
    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public final void onRemoveResult(boolean statusRemove) {	
    	// The status is ignored; success and failure both rebuild the pages.
    	pagerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Static, so pages never hold the activity; each page is defined only by its position in
     * Session.catalogs.
     */
    public static final class SublevelPagerAdapter extends FragmentStatePagerAdapter {

        public SublevelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return Session.catalogs.size();
        }
        
        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so each refresh rebuilds all pages and
            // reloads their counts.
            return POSITION_NONE;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // The tab title at a position is that catalog's name, matching the page built by
            // getItem for the same position.
            return Session.catalogs.get(position).name;
        }

		@Override
		public final Fragment getItem(int position) {
			// The position travels in the arguments so a fragment recreated by the system finds
			// its catalog again in onCreate.
			Fragment fragment = new SublevelListFragment();
			Bundle args = new Bundle();
            args.putInt("page_type", position);
            fragment.setArguments(args);
			return fragment;
		}

    }
    
    /**
     * Needs to stay public and static with a no-argument constructor so the fragment manager can
     * recreate it from its arguments.
     */
    public static class SublevelListFragment extends ListFragment implements AdapterView.OnItemClickListener {
    
    	/**
    	 * Filled once in onCreate; onItemClick reads its items list to find the tapped sublevel.
    	 */
    	public SublevelListAdapter sublevelAdapter;
    
    	@Override
        public final void onResume() {
    		super.onResume();
    		// Set on each resume so item clicks reach this fragment's onItemClick.
    		getListView().setOnItemClickListener(this);
    		if (Session.currentMode != 2) {
    			// The empty-text view is looked up through the activity's view tree rather than
    			// this fragment's own view.
    			TextView emptyText =(TextView)requireActivity().findViewById(android.R.id.empty);
    	        emptyText.setText(getString(R.string.no_sublevel_in_catalog));
    		
    		}
        }
    	
    	@Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager attaches the page view itself.
            View view = inflater.inflate(R.layout.fragment_list_sublevel, container, false);
        	return view;
        }
    	
    	@Override
        public final void onCreate(Bundle savedInstanceState) {
        	
    			// Counts are computed once here per fragment instance; later changes appear only
    			// when the adapter rebuilds the page.
    			super.onCreate(savedInstanceState);
    			Bundle args = this.getArguments();
    			// The page index comes from the argument set in SublevelPagerAdapter.getItem; without
    			// arguments the first catalog is used.
    			int page = args != null ? args.getInt("page_type") : 0;
    			// The adapter is attached before the records are loaded and receives them through
    			// setItems at the end of this method.
    			sublevelAdapter = new SublevelListAdapter(getActivity());
    			setListAdapter(sublevelAdapter);
    			String catalogRef = Session.catalogs.get(page).reference;
    			ArrayList<SublevelRecord> sublevelRecords;
    			if(Session.currentMode==2) {
    				// In catalogs mode all sublevels of the catalog are listed with no count
    				// computation.
    				sublevelRecords = SublevelRecord.findByCatalog(catalogRef);
    			} else {
    				// sqlEscapeString wraps the reference in single quotes and doubles any quote
    				// inside it, so the reference is inserted as a literal.
    				String selection = "sublevel_catalog_reference=" + DatabaseUtils.sqlEscapeString(String.valueOf(catalogRef));
    				sublevelRecords = SublevelRecord.CREATOR.getList(Session.databaseHelper, selection, Session.appContext.getResources().getString(R.string.sublevel_sort_order));
    				// Synoptic collection view: for each sublevel with at least one owned item,
    				// counts the object rows whose four owned counts add up to more than zero. A
    				// sublevel with rows totaling 2, 0 and 1 gets an owned count of 2.
    				if((Session.synopticMode) && (Session.currentMode==3)){
	    				String sublevelQuery;
	    				String[] objectInfo;
	    				ArrayList<String[]> objectInfos=new ArrayList<String[]>(10);
	    				SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
	    				Cursor sublevelCursor =null;
	    				Cursor objectCursor =null;
						try {
							sublevelQuery = "SELECT DISTINCT collection_sublevel_reference FROM collection_table WHERE collection_catalog_reference=? AND (collection_nb_t1 + collection_nb_t2 + collection_nb_t3 + collection_nb_t4 > 0)";
							sublevelCursor = db.rawQuery(sublevelQuery, new String[] { catalogRef });
							// The count check before the do-while keeps an empty result from
							// reading the cursor; objectInfos then stays empty and every sublevel
							// ends with 0.
							sublevelCursor.moveToFirst();
							if(sublevelCursor.getCount() >0) {
				        		do {
				        			selection = "SELECT collection_object_reference FROM collection_table WHERE collection_catalog_reference=? AND collection_sublevel_reference=? AND (collection_nb_t1 + collection_nb_t2 + collection_nb_t3 + collection_nb_t4) > 0";
			        				// A fresh cursor per sublevel, closed once its count has been
			        				// read.
			        				objectCursor = db.rawQuery(selection, new String[] { catalogRef, sublevelCursor.getString(0) });
									objectCursor.moveToFirst();
									objectInfo = new String[] { sublevelCursor.getString(0), Integer.toString(objectCursor.getCount())};
			        				objectInfos.add(objectInfo);
		        			    	objectCursor.close();
			        			} while (sublevelCursor.moveToNext());
							}
		        		} catch (Exception e) { e.printStackTrace();}
		        		finally {
		        			if (sublevelCursor != null) sublevelCursor.close();
		        		}
						// In synoptic collection mode nothing is removed; sublevels without owned
						// objects keep an owned count of 0 instead of disappearing.
						for (int i=sublevelRecords.size()-1; i>=0; i--) {
							// Reset first so a sublevel missing from objectInfos shows 0; DISTINCT
							// in the query gives at most one entry per reference.
							sublevelRecords.get(i).ownedObjectCount = 0;
							for (String[] objInfo:objectInfos) {
								if (objInfo[0].equals(sublevelRecords.get(i).reference))
									sublevelRecords.get(i).ownedObjectCount = Integer.parseInt(objInfo[1]);
							}
						}
    				} else {
	    				// Non-synoptic views: lists only sublevels holding something in the
	    				// current mode and shows, for each, the sum of each of its four per-type
	    				// counts.
	    				String sublevelQuery;
	    				String[] objectDescription;
	    				ArrayList<String[]> objectDescriptions = new ArrayList<String[]>(10);
	    				SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
	    				Cursor sublevelCursor =null;
	    				Cursor sumCursor =null;
						try {
			        		// The mode picks the column family: 3 collection, 6 to buy, 4 to sold,
			        		// 5 to exchange, each with four per-type columns.
			        		if(Session.currentMode==3) sublevelQuery = "SELECT DISTINCT collection_sublevel_reference FROM collection_table WHERE collection_catalog_reference=? AND (collection_nb_t1 + collection_nb_t2 + collection_nb_t3 + collection_nb_t4 > 0)";
			        		else {
			        			if (Session.currentMode==6) sublevelQuery = "SELECT DISTINCT collection_sublevel_reference FROM collection_table WHERE collection_catalog_reference=? AND (to_buy_nb_t1 + to_buy_nb_t2 + to_buy_nb_t3 + to_buy_nb_t4 > 0)";
			        			else {	
			        				if (Session.currentMode==4) sublevelQuery = "SELECT DISTINCT collection_sublevel_reference FROM collection_table WHERE collection_catalog_reference=? AND (to_sold_nb_t1 + to_sold_nb_t2 + to_sold_nb_t3 + to_sold_nb_t4 > 0)";
			        				else {
			        					if (Session.currentMode == 5) sublevelQuery = "SELECT DISTINCT collection_sublevel_reference FROM collection_table WHERE collection_catalog_reference=? AND (to_exchange_nb_t1 + to_exchange_nb_t2 + to_exchange_nb_t3 + to_exchange_nb_t4 > 0)";
			        					else sublevelQuery="";
			        				}
			        			}
			        		}
			        			
							sublevelCursor = db.rawQuery(sublevelQuery, new String[] { catalogRef });
							sublevelCursor.moveToFirst();
							if(sublevelCursor.getCount() >0) {
				        		do {
				        			// Sums the four columns of the current mode over all rows with
				        			// this sublevel reference; unlike the outer query, no catalog
				        			// filter is applied.
				        			if(Session.currentMode==3) selection = "SELECT SUM(collection_nb_t1), SUM(collection_nb_t2), SUM(collection_nb_t3), SUM(collection_nb_t4) FROM collection_table WHERE collection_sublevel_reference=?";
				        			else {
					        			if (Session.currentMode==6) selection = "SELECT SUM(to_buy_nb_t1), SUM(to_buy_nb_t2), SUM(to_buy_nb_t3), SUM(to_buy_nb_t4) FROM collection_table WHERE collection_sublevel_reference=?";
					        			else {
					        				if (Session.currentMode==4) selection = "SELECT SUM(to_sold_nb_t1), SUM(to_sold_nb_t2), SUM(to_sold_nb_t3), SUM(to_sold_nb_t4) FROM collection_table WHERE collection_sublevel_reference=?";
					        				else if (Session.currentMode == 5) selection = "SELECT SUM(to_exchange_nb_t1), SUM(to_exchange_nb_t2), SUM(to_exchange_nb_t3), SUM(to_exchange_nb_t4) FROM collection_table WHERE collection_sublevel_reference=?";
					        				else selection = "";
					        				}
					        
					        			}
				        		    	sumCursor = db.rawQuery(selection, new String[] { sublevelCursor.getString(0) });
			        		    		sumCursor.moveToFirst(); 
			        		    		int t1=0;
			        		    		int t2=0;
			        		    		int t3=0;
			        		    		int t4=0;
			        		    		// The sums default to 0 and are read only when the cursor
			        		    		// returned a row.
			        		    		if (sumCursor.getCount() > 0) {
			        		    			t1 = sumCursor.getInt(0);
			        		    			t2 = sumCursor.getInt(1);
			        		    			t3 = sumCursor.getInt(2);
			        		    			t4 = sumCursor.getInt(3);
			        		    		}
			        		    		// Stored as strings next to the sublevel reference and
			        		    		// parsed back when matched below.
			        		    		objectDescription = new String[] { sublevelCursor.getString(0), Integer.toString(t1), Integer.toString(t2), Integer.toString(t3), Integer.toString(t4)};
			        		    		objectDescriptions.add(objectDescription);
		        			    	sumCursor.close();
			        			} while (sublevelCursor.moveToNext());
							}
							sublevelCursor.close();
		        		} catch (Exception e) { e.printStackTrace();}
		        		finally {
		        			if (sublevelCursor != null) sublevelCursor.close();
		        			if (sumCursor != null) sumCursor.close();
		        		}
						// Walks backwards so remove(i) only shifts entries already visited. A
						// sublevel with no entry, meaning nothing held in this mode, is dropped
						// from the list.
						for (int i=sublevelRecords.size()-1; i>=0; i--) {
							sublevelRecords.get(i).count1 = 0;
							sublevelRecords.get(i).count2 = 0;
							sublevelRecords.get(i).count3 = 0;
							sublevelRecords.get(i).count4 = 0;
							boolean trouve=false;
							for (String[] objDesc:objectDescriptions) {
								if (objDesc[0].equals(sublevelRecords.get(i).reference)) {
									trouve=true;
									// Counts were just reset to 0, so adding sets them to the
									// summed values; break stops at the first matching entry.
									sublevelRecords.get(i).count1 += Integer.parseInt(objDesc[1]);
									sublevelRecords.get(i).count2 += Integer.parseInt(objDesc[2]);
									sublevelRecords.get(i).count3 += Integer.parseInt(objDesc[3]);
									sublevelRecords.get(i).count4 += Integer.parseInt(objDesc[4]);
									break;
								}
							}
							if (!trouve) sublevelRecords.remove(i);
						}
    					}
    				}
    				// Every branch, including catalogs mode, ends by handing the final list to the
    				// adapter.
    				sublevelAdapter.setItems(sublevelRecords);
        	
        }
    	
    	
    	@Override
        public final void onItemClick(AdapterView<?> list, View view, int position, long id) {
    		
        	try{
        		// Same guard as manageNote: taps are ignored with a message while the current
        		// catalog is being removed.
        		if ((RemoveManager.getInstance().isRunning()) && (RemoveManager.getInstance().task.catalogName.equals(Session.currentCatalog.name))){
            		Toast toast = Toast.makeText(Session.appContext, R.string.please_wait_while_removing, Toast.LENGTH_LONG);
        			toast.show();
    			} else {
    				// Session.sublevels now refers to the adapter's own list, so reversing it
    				// below also reverses the adapter's items.
    				Session.sublevels = this.sublevelAdapter.items;
            		if (Session.appContext.getString(R.string.reverse_sublevel_sort_order_in_list).equals("yes")) {
        				Collections.reverse(Session.sublevels);
						// The tapped position is mirrored onto the reversed list: with 5
						// sublevels, position 1 becomes 5 - 1 - 1 = 3, the same record as before
						// the reverse.
						position = Session.sublevels.size() - position;
						position--;
        			}
            		// AllObjectsActivity is opened after currentSublevel is set, the state that
            		// screen has available through Session.
            		Session.currentSublevel = Session.sublevels.get(position);
            		Intent intent = new Intent(this.getActivity(), AllObjectsActivity.class);
            		requireActivity().startActivity(intent);
    			}
        	} catch (Exception e) {}
        }
    	
    }
    
   
}
