/*
 * Fills the list of catalogs shown on one viewpager page and opens the chosen catalog. onCreate
 * reads the page type from the arguments and attaches the adapter. onResume rebuilds the catalog
 * list each time the page comes back, querying collection_table for per-catalog counts, and hands
 * the result to the adapter with its mode. Depending on the mode, catalogs get either an
 * owned-object row count or four summed quantities, and in the summed case catalogs with no
 * matching rows are dropped. onItemClick stores the clicked catalog and the adapter's list in
 * Session before starting the next activity.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import app.catalog.ui.CatalogListAdapter;

import app.catalog.Catalog;
import app.catalog.NoteRecord;

import com.calmenia.mbc_collection.R;

import remove.RemoveManager;

import java.util.ArrayList;

/**
 * Represents the list of catalogs depending on the viewpager page (catalog list or collection catalog list).
 */
public class MainListFragment extends ListFragment
		implements AdapterView.OnItemClickListener {

	//===============================================================================================
	// Members
	//===============================================================================================
	public int pageType;

	/**
	 * Created in onCreate; onResume replaces its items and onItemClick reads the clicked catalog
	 * back from them by position.
	 */
	public CatalogListAdapter listAdapter;

	//===============================================================================================
	// Life cycle
	//===============================================================================================
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// Without arguments, or without the key, the page type is 0, which onCreateView treats
		// like any value other than 1.
		this.pageType = args != null ? args.getInt("viewpager_main") : 0;

		this.listAdapter = new CatalogListAdapter(getActivity());

		setListAdapter(this.listAdapter);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only page type 1 inflates the catalog list layout; every other value inflates the
		// collection list layout.
		View v = inflater.inflate(pageType == 1 ? 
				R.layout.fragment_main_catalog_list : R.layout.fragment_main_collection_list, 
				container, false);

		return v;

	}

	@Override
	public final void onDestroyView() {

		super.onDestroyView();

	}

	@Override
	public final void onResume() {

		super.onResume();

		// Note records are reloaded on every resume, before the catalog list is rebuilt.
		Session.noteRecords = NoteRecord.findAll();

		// The same page-to-mode mapping is applied again when the adapter mode is set, so list
		// content and display mode come from one page type.
		int mode = Session.modeFromPosition(this.pageType);
		ArrayList<Catalog> catalogs;
		
		if (mode == 2){
			// Mode 2 takes the full catalog list as returned, with no counts filled in and no
			// catalog removed.
			catalogs = Catalog.listAll();
			
		}
		else{
			// lower() makes the name order case-insensitive, e.g. "alpha" sorts before "Beta".
			catalogs = Catalog.CREATOR.getList(Session.databaseHelper, null, "lower(catalog_name) ASC");
			
			// In synoptic mode (synopticMode) on the collection tab (mode 3), ownedObjectCount receives the number
			// of distinct owned object rows per catalog, not a sum of quantities.
			if(Session.synopticMode && mode == 3)
			{
				// Number of owned objects per catalog
				ArrayList<String[]> results = new ArrayList<String[]>(10);
				SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();

				Cursor c = null;
				Cursor c_temp = null;
				try
				{	
					// One row per catalog reference that has at least one object whose four
					// collection quantities add up to more than zero.
					c = db.rawQuery("SELECT DISTINCT collection_catalog_reference FROM collection_table WHERE collection_nb_t1 + collection_nb_t2 + collection_nb_t3 + collection_nb_t4 > 0", null);
					
					c.moveToFirst();
					if(c.getCount() > 0)
					{
						do
						{
							// Counts that catalog's rows with a positive total: getCount() of this
							// cursor is the number, e.g. three qualifying rows give the string
							// "3".
							c_temp = db.rawQuery("SELECT collection_object_reference FROM collection_table WHERE collection_catalog_reference=? AND (collection_nb_t1 + collection_nb_t2 + collection_nb_t3 + collection_nb_t4 > 0)",
									new String[]{ c.getString(0) });
							c_temp.moveToFirst();
							results.add(new String[]{ c.getString(0), Integer.toString(c_temp.getCount()) });
							c_temp.close();
						}
						while(c.moveToNext());
					}
					
				}
				catch(Exception e)
				{
					// On an exception the pairs gathered so far are kept, and the assignment loop
					// below still runs with them.
					e.printStackTrace();
				}
				finally
				{
					if(c != null)
						c.close();
				}


				// Catalogs without a match keep ownedObjectCount at 0 and stay in the list, unlike the
				// sum branch.
				for(int idx = catalogs.size() - 1 ; idx >= 0 ; idx--)
				{
					// Reset first, so a catalog with no pair in results shows 0 instead of a value
					// it held before.
					catalogs.get(idx).ownedObjectCount = 0;
					for(String[] r : results)
					{
						// References are distinct in the first query, so at most one pair can
						// match a catalog.
						if(r[0].equals( catalogs.get(idx).reference))
							catalogs.get(idx).ownedObjectCount = Integer.parseInt(r[1]);
						
					}
				}
			}

			else 
			{
				// Put sums of t1,t2,t3,t4 to update view

				String request = "";

				// Each entry holds the catalog reference followed by the four sums as strings.
				ArrayList<String[]> results = new ArrayList<String[]>(10);
				SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();

				Cursor c = null;
				Cursor c_temp = null;
				try
				{
					
					// The mode picks which set of four quantity columns is tested: collection for
					// 3, to_buy for 6, to_sold for 4, to_exchange for 5.
					if(mode == 3)
						request = "SELECT DISTINCT collection_catalog_reference FROM collection_table WHERE collection_nb_t1 + collection_nb_t2 + collection_nb_t3 + collection_nb_t4 > 0";
					
					else if (mode == 6)
						request = "SELECT DISTINCT collection_catalog_reference FROM collection_table WHERE to_buy_nb_t1 + to_buy_nb_t2 + to_buy_nb_t3 + to_buy_nb_t4 > 0";
					
					else if (mode == 4)
						request = "SELECT DISTINCT collection_catalog_reference FROM collection_table WHERE to_sold_nb_t1 + to_sold_nb_t2 + to_sold_nb_t3 + to_sold_nb_t4 > 0";
					
					else if (mode == 5)
						request = "SELECT DISTINCT collection_catalog_reference FROM collection_table WHERE to_exchange_nb_t1 + to_exchange_nb_t2 + to_exchange_nb_t3 + to_exchange_nb_t4 > 0";


					c = db.rawQuery(request,  null);
					c.moveToFirst();
					if(c.getCount() > 0)
					{
						do
						{
							if(mode == 3)
							{
								request = "SELECT SUM(collection_nb_t1), SUM(collection_nb_t2), SUM(collection_nb_t3), SUM(collection_nb_t4) FROM collection_table WHERE collection_catalog_reference=?";
							}
								
							else if (mode == 6)
								request = "SELECT SUM(to_buy_nb_t1), SUM(to_buy_nb_t2), SUM(to_buy_nb_t3), SUM(to_buy_nb_t4) FROM collection_table WHERE collection_catalog_reference=?";
							
							else if (mode == 4)
								request = "SELECT SUM(to_sold_nb_t1), SUM(to_sold_nb_t2), SUM(to_sold_nb_t3), SUM(to_sold_nb_t4) FROM collection_table WHERE collection_catalog_reference=?";
							
							else if (mode == 5)
								request = "SELECT SUM(to_exchange_nb_t1), SUM(to_exchange_nb_t2), SUM(to_exchange_nb_t3), SUM(to_exchange_nb_t4) FROM collection_table WHERE collection_catalog_reference=?";
			
							// Each per-catalog cursor is closed once its sums are read.
							c_temp = db.rawQuery(request,  new String[]{ c.getString(0) });
							c_temp.moveToFirst();
							
							int t1 = 0;
							int t2 = 0;
							int t3 = 0;
							int t4 = 0;
							// When the sum cursor has no row, the four counts keep their zero
							// defaults.
							if (c_temp.getCount() > 0) {
								t1 = c_temp.getInt(0);
								t2 = c_temp.getInt(1);
								t3 = c_temp.getInt(2);
								t4 = c_temp.getInt(3);
							} 
							c_temp.close();

							results.add(new String[] { c.getString(0),
									Integer.toString(t1), Integer.toString(t2),
									Integer.toString(t3), Integer.toString(t4) });

						}
						while(c.moveToNext());
					}
					c.close();
					if (c_temp != null)
						c_temp.close();
				
					}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(c != null)
						c.close();

					if(c_temp != null)
						c_temp.close();
				}

 
				// The loop runs from the last index down because catalogs.remove(idx) shifts every
				// later element; going backwards leaves the indices still to visit unchanged.
				for (int idx = catalogs.size() - 1; idx >= 0; idx--) {
					
					// init
					catalogs.get(idx).count1 = 0;
					catalogs.get(idx).count2 = 0;
					catalogs.get(idx).count3 = 0;
					catalogs.get(idx).count4 = 0;
					
					// there is trades for this catalog
					boolean isTradesForCatalog = false;

					for (String[] r : results) {

						if (r[0].equals(catalogs.get(idx).reference)) {
							// Example: sums 2, 0, 1, 0 give count1..4 = 2, 0, 1, 0; the first
							// match wins because of the break.
							catalogs.get(idx).count1 += Integer.parseInt(r[1]);
							catalogs.get(idx).count2 += Integer.parseInt(r[2]);
							catalogs.get(idx).count3 += Integer.parseInt(r[3]);
							catalogs.get(idx).count4 += Integer.parseInt(r[4]);
							
							isTradesForCatalog = true;
							break;
						}
					}

					// catalogs without trades are not listed
					if (!isTradesForCatalog)
						catalogs.remove(idx);

					
				}
			}
		}

		// The adapter receives its own copy of the list rather than the list this method built.
		ArrayList<Catalog> partiallyFilledItems = new ArrayList<>(catalogs);

		// The adapter mode matches the mode used above to choose which counts were filled.
		this.listAdapter.mode = Session.modeFromPosition(this.pageType);
		this.listAdapter.setItems(partiallyFilledItems);
	}

	//===============================================================================================
	// Events
	//===============================================================================================
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// The click listener is attached here rather than in onCreate because the list view exists
		// only once the view has been created.
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Session.catalogs becomes the adapter's current list, and currentCatalog the element at
		// the clicked position of that same list, so the opened screen sees the list as filtered
		// by this page.
		Session.currentCatalog = (Session.catalogs = this.listAdapter.items).get(position);
		Intent intent = null;
		
		// While a removal is running, the click opens the removal screen with the catalog name and
		// reference as extras; otherwise notes are reloaded and the sublevels screen opens.
		if (RemoveManager.getInstance().isRunning())
		{
			intent = new Intent(getActivity(), CatalogRemoveActivity.class);
			intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", Session.currentCatalog.name);
			intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME", Session.currentCatalog.reference);
		}
		else
		{
			Session.noteRecords = NoteRecord.findAll();
			intent = new Intent(getActivity(), AllSublevelsActivity.class);
		}
		startActivity(intent);
	}
	
	
}
