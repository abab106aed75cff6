/*
 * Binds SublevelRecord items to rows of R.layout.sublevel_list_row through ResourceListAdapter.
 * newView caches the child views and the icon folder in a SublevelRowHolder stored as the view
 * tag. bindView shows either a progress (synoptic) layout or a count text depending on
 * Session.currentMode, then looks up notes in Session.noteRecords. It also tags the icon views
 * with identifiers for click handlers and loads the sublevel icon. Outside mode 2, each bind calls
 * Session.loadCatalogParamsByReference to fill the Session.priceNames used in the count text.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.catalog.NoteRecord;
import app.catalog.SublevelRecord;
import app.files.FileUtils;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.text.MessageFormat;

public final class SublevelListAdapter extends ResourceListAdapter {

	
	public static final class SublevelRowHolder {
		public LinearLayout sublevelLayout;
		public LinearLayout synopticLayout;
		public LinearLayout imageLayout;
		public ImageView catalogIcon;
		public TextView catalogName;
		public TextView sublevelName;
		public TextView objectCountText;
		public TextView noteText;
		public ImageView iconImage;
		/**
		 * The folder is built from Session.currentPictureFolder when the row view is created, so
		 * each row keeps the folder in effect at that moment.
		 */
		public File iconFolder;
		public ProgressBar synopticProgress;
	}

	/**
	 * The base class inflates rows from R.layout.sublevel_list_row.
	 */
	public SublevelListAdapter (FragmentActivity activity) {
		super (activity, R.layout.sublevel_list_row);
	}


	@Override
	public final View newView(final Context context, final ViewGroup parent,
			final int position) {
		final View view = super.newView(context, parent, position);
		final SublevelRowHolder holder = new SublevelRowHolder();
		holder.sublevelLayout = view.findViewById(R.id.linearlayoutSublevel);
		holder.synopticLayout = view.findViewById(R.id.linearlayoutSynoptic);
		holder.catalogIcon = view.findViewById(R.id.im_catalog_icon);
		holder.catalogName = view.findViewById(R.id.tv_catalog_name);
		holder.sublevelName = view.findViewById(R.id.textViewSublevelName);
		holder.objectCountText = view.findViewById(R.id.textViewNbObject);
		holder.noteText = view.findViewById(R.id.textViewNoteCatalog);
		holder.iconImage = view.findViewById(R.id.imageView2);
		holder.imageLayout = view.findViewById(R.id.linearlaout_imageView2);
		holder.iconFolder = new File(Session.currentPictureFolder + "/" 
				+ context.getString (R.string.folder_catalog_icons));	
		holder.synopticProgress = view.findViewById(R.id.progressBarSynoptic);
		view.setTag (holder);
		return view;
	}


	@Override
	public final void bindView(final View view, final Context context,
			final Object item, final int position) {

		final SublevelRecord sublevelRecord = (SublevelRecord) item;
		final SublevelRowHolder holder = (SublevelRowHolder) view.getTag();


		// The sublevel name goes into the catalogName view; the sublevelName view is written only
		// in synoptic mode.
		holder.catalogName.setText(sublevelRecord.sublevelName);
		String bottomText = "";
		// The synoptic layout replaces the normal sublevel layout only when Session.currentMode == 3 and
		// Session.synopticMode is set. A non-numeric objectCountText throws NumberFormatException here.
		if (Session.currentMode == 3 && Session.synopticMode) {
			holder.synopticLayout.setVisibility (View.VISIBLE);
			holder.sublevelLayout.setVisibility (View.GONE);
			
			// Example: objectCountText 40 with 25 owned objects gives a bar with maximum 40 at 25,
			// and text built from the name, 25 and 40.
			int objectCount = Integer.parseInt(sublevelRecord.objectCountText);
			int totalObjectPresent = sublevelRecord.ownedObjectCount;

			holder.synopticProgress.setMax(objectCount);
			holder.synopticProgress.setProgress(totalObjectPresent);

			final String synopticText = context.getString(R.string.catalog_name_nb_object_in_synoptic,
					sublevelRecord.sublevelName, totalObjectPresent, Integer.parseInt(sublevelRecord.objectCountText));

			holder.sublevelName.setText (synopticText);
		} else {
			holder.synopticLayout.setVisibility (View.GONE);
			holder.sublevelLayout.setVisibility (View.VISIBLE);
		}

		if (Session.currentMode == 2) {
			// In mode 2 the bottom text lists object and picture counts, so objectCountText and
			// pictureCountText must parse as integers. A null personal picture count counts as 0,
			// and negative counts are raised to 0.
			int personalPictureCount = 0;
			final String pictureCountText = sublevelRecord.persoPictureCountText;
			if (pictureCountText != null) {
				personalPictureCount = Integer.parseInt(pictureCountText);

				if (personalPictureCount <= 0) {
					personalPictureCount = 0;
				}
			}

			// For a personal sublevel, marked P, the shipped and personal picture counts are added
			// into one figure. Otherwise they are shown apart, with the personal count on a new
			// line only when above 0. Example: 10 and 3 give 13 for P, and 10 with 3 on a second
			// line otherwise.
			if (sublevelRecord.isSublevelPerso != null && sublevelRecord.isSublevelPerso.equals("P")) {
				bottomText += MessageFormat.format(context.getString(R.string.plural_object),
						Integer.parseInt(sublevelRecord.objectCountText));
				bottomText += " / ";

				bottomText += MessageFormat.format(context.getString(R.string.plural_picture_perso),
						Integer.parseInt(sublevelRecord.pictureCountText) + personalPictureCount);
			} else {
			bottomText += MessageFormat.format(context.getString(R.string.plural_object),
					Integer.parseInt(sublevelRecord.objectCountText));
			bottomText += " / ";

			bottomText += MessageFormat.format(context.getString(R.string.plural_picture),
						Integer.parseInt(sublevelRecord.pictureCountText));

				if (personalPictureCount > 0) {
					bottomText += "\n";
					bottomText += MessageFormat.format(context.getString(R.string.plural_picture_perso),
							personalPictureCount);
			}
			}
		} else {
			// Loads the price names for this row's catalog before they are read. Whatever the
			// indentation, each if guards only its one statement, so the four checks stand alone.
			// Example: counts 2, 0, 5, 0 with all names set give 2 name0, 5 name2.
			Session.loadCatalogParamsByReference(sublevelRecord.catalogReference);
			if (Session.priceNames[0].length() != 0 && sublevelRecord.count1 > 0)
				bottomText = bottomText + sublevelRecord.count1 + " "
				+ Session.priceNames[0] + ", ";
				if (Session.priceNames[1].length() != 0 && sublevelRecord.count2 > 0)					
					bottomText = bottomText + sublevelRecord.count2 + " "
					+ Session.priceNames[1] + ", ";
					if (Session.priceNames[2].length() != 0 && sublevelRecord.count3 > 0){
						bottomText = bottomText + sublevelRecord.count3 + " "
						+ Session.priceNames[2] + ", ";
					}
					if (Session.priceNames[3].length() != 0 && sublevelRecord.count4 > 0){
						bottomText = bottomText + sublevelRecord.count4 + " "
						+ Session.priceNames[3] + ", ";
						}

					// Drop the trailing ", "
					if (bottomText.length() > 1)
						bottomText = bottomText.substring(0,
								bottomText.length() - 2);
		}

		holder.objectCountText.setText(bottomText);	

		// hasAnyNoteValue marks any note with text for the current mode in this sublevel, object
		// notes included. hasNoteValue and noteIdValueList describe only a note on the sublevel
		// itself. The loop stops at the first sublevel note shown, so notes after it are never
		// checked for hasAnyNoteValue.
		String hasAnyNoteValue = "NO";
		String hasNoteValue = "NO";
		String noteIdValueList = "";
		holder.noteText.setText("");
		holder.noteText.setVisibility(View.GONE);

		for (final NoteRecord noteRecord : Session.noteRecords) {
			// Any note in this sublevel for the current display mode
			if (hasAnyNoteValue.equals("NO")&& noteRecord.catalogReference.equals(sublevelRecord.catalogReference) && noteRecord.sublevelReference.equals(sublevelRecord.reference)) {
				if (	Session.currentMode == 2 && noteRecord.description != null && noteRecord.description.length() > 0) {
					hasAnyNoteValue = "YES";
				} else if (	Session.currentMode == 3 && noteRecord.collectionDescription != null && noteRecord.collectionDescription.length() > 0) {
					hasAnyNoteValue = "YES";
				} else if (	Session.currentMode == 6 && noteRecord.toBuyDescription != null && noteRecord.toBuyDescription.length() > 0) {
					hasAnyNoteValue = "YES";
				} else if (	Session.currentMode == 4 && noteRecord.soldDescription != null && noteRecord.soldDescription.length() > 0) {
					hasAnyNoteValue = "YES";
				} else if (	Session.currentMode == 5 && noteRecord.exchangeDescription != null && noteRecord.exchangeDescription.length() > 0) {
					hasAnyNoteValue = "YES";
				} 
			}

			// Note attached to the sublevel itself (no object reference)
			if (	noteRecord.catalogReference.equals(sublevelRecord.catalogReference)
					&& noteRecord.sublevelReference.equals(sublevelRecord.reference)
					&& noteRecord.objectReference.equals("")) {

				if (	Session.currentMode == 2 && noteRecord.description != null && noteRecord.description.length() > 0) {
					holder.noteText.setText(noteRecord.description);
					holder.noteText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;

				} else if (	Session.currentMode == 3 && noteRecord.collectionDescription != null && noteRecord.collectionDescription.length() > 0) {
					holder.noteText.setText(noteRecord.collectionDescription);
					holder.noteText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;

				} else if (	Session.currentMode == 6 && noteRecord.toBuyDescription != null && noteRecord.toBuyDescription.length() > 0) {
					holder.noteText.setText(noteRecord.toBuyDescription);
					holder.noteText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;


				} else if (	Session.currentMode == 4 && noteRecord.soldDescription != null && noteRecord.soldDescription.length() > 0) {
					holder.noteText.setText(noteRecord.soldDescription);
					holder.noteText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;

				} else if (	Session.currentMode == 5 && noteRecord.exchangeDescription != null && noteRecord.exchangeDescription.length() > 0) {
					holder.noteText.setText(noteRecord.exchangeDescription);
					holder.noteText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;
				} 
			}
		}

		// The slot order is catalog, sublevel, any-note flag, own-note flag, note row id, catalog
		// name, sublevel name, perso flag. Code reading these tags relies on these indexes.
		final String [] idList = new String [8];
		idList [0] = sublevelRecord.catalogReference ;
		idList [1] = sublevelRecord.reference ;
		idList [2] = hasAnyNoteValue;	
		idList [3] = hasNoteValue; 
		idList [4] = noteIdValueList; 
		idList [5] = sublevelRecord.catalogName; 
		idList [6] = sublevelRecord.sublevelName; 				
		idList [7] = sublevelRecord.isSublevelPerso; 				
		
		holder.iconImage.setTag(idList);
		holder.imageLayout.setTag(idList);	

		// iconFilename must be non-null. When the file exists it is decoded for 80 by 80 and the
		// method returns early; an empty name or a missing file falls through to the default
		// catalog drawable.
		if (sublevelRecord.iconFilename.length() > 0) {
			final File iconFile = new File(holder.iconFolder, sublevelRecord.iconFilename);

			if (iconFile.exists()) {
				holder.catalogIcon.setImageBitmap(FileUtils.decodeSampledBitmap(80, 80, iconFile.getPath()));
				return;
			}
		}

		holder.catalogIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.catalog));
	}
}
