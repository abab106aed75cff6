/*
 * Binds catalog objects (ObjectRecord) to rows built from R.layout.object_list_row, on top of
 * ResourceListAdapter. newView looks up each row's child views once and keeps them in an
 * ObjectRowHolder stored as the view tag. bindView reads that tag back and fills in the title,
 * option lines, favorite box, collection and price panel, the matching note and up to two
 * thumbnails, all driven by static Session settings. The per-row collection check state lives in
 * checkedItems. setItems or setItemsWithChecks must size that array to the item list before rows
 * bind, and checkChangeListener writes each change back into it by row position.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.files.FileUtils;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.util.ArrayList;


public final class ObjectListAdapter extends ResourceListAdapter {
	/**
	 * When true, bindView shows the catalog name and sublevel name on one line and the object name
	 * on the next; when false, it shows only the object name.
	 */
	public boolean showFullTitle;
	/**
	 * Holds the collection box state of each row, indexed by list position. bindView reads
	 * checkedItems[position], so the array must be at least as long as the item list or binding
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public boolean[] checkedItems;
	
	/**
	 * Caches the child views of one row. newView creates it once per inflated row, and bindView
	 * reads it back from the view tag, so binding does not repeat findViewById lookups.
	 */
	public static final class ObjectRowHolder {
		public ImageView objectImage;		
		public ImageView objectImageBack;
		public TextView titleText;
		public TextView subtitleText;
		public TextView option1Text;
		public TextView option2Text;
		public TextView option3Text;
		public TextView option4Text;
		public TextView option5Text;
		public TextView option6Text;
		public TextView option7Text;
		public TextView option8Text;
		public TextView option9Text;
		public TextView option10Text;
		public TextView notesText;
		public ImageView secondImage;
		public ImageView pictureCountIcon;
		public CheckBox favoriteCheck;

		public LinearLayout collectionLayout;
		public LinearLayout thumbnailLayout;
		public LinearLayout priceLayout;
		
		public TextView collectionText;
		public TextView priceText;
		public CheckBox collectionCheck;
	}
	
	
	/**
	 * The base class inflates rows from R.layout.object_list_row, and newView looks up its view
	 * ids.
	 */
	public ObjectListAdapter(final Context context) {
		super(context, R.layout.object_list_row);
	}
	
	
	@Override
	public final View newView(final Context context, final ViewGroup parent,
			final int position) {
		// The base class inflates the row. The holder is attached as its tag so bindView can cast
		// view.getTag() back to ObjectRowHolder.
		final View view = super.newView(context, parent, position);
		final ObjectRowHolder holder = new ObjectRowHolder();
		holder.objectImage = view.findViewById(R.id.imageView_object);
		holder.objectImageBack = view.findViewById(R.id.imageView_object_back);
		holder.titleText = view.findViewById(R.id.text1);
		holder.subtitleText = view.findViewById(R.id.text2);
		// The ten option lines map text3 to text12 onto param01 to param10, in the same order as
		// the indexes 0 to 9 that bindView passes to bindOptionLine.
		holder.option1Text = view.findViewById(R.id.text3);
		holder.option2Text = view.findViewById(R.id.text4);
		holder.option3Text = view.findViewById(R.id.text5);
		holder.option4Text = view.findViewById(R.id.text6);
		holder.option5Text = view.findViewById(R.id.text7);
		holder.option6Text = view.findViewById(R.id.text8);
		holder.option7Text = view.findViewById(R.id.text9);
		holder.option8Text = view.findViewById(R.id.text10);
		holder.option9Text = view.findViewById(R.id.text11);
		holder.option10Text = view.findViewById(R.id.text12);
		holder.notesText = view.findViewById(R.id.TextViewMyNotes);
		holder.secondImage = view.findViewById(R.id.imageView2);
		holder.pictureCountIcon = view.findViewById(R.id.img_nb_pictures);
		holder.favoriteCheck = view.findViewById(R.id.checkBoxFavorites);
		holder.collectionLayout = view.findViewById(R.id.linearlayout_collection);
		holder.thumbnailLayout = view.findViewById(R.id.linearlayout_vignette);
		holder.priceLayout = view.findViewById(R.id.linearlayout_price);
		holder.collectionText = view.findViewById(R.id.tv_collection);
		holder.priceText = view.findViewById(R.id.tv_at_price);
		holder.collectionCheck = view.findViewById(R.id.checkbox_manage_collection);
		
		// The picture-count badge starts hidden; bindView shows it only when a record has a filled
		// second to fifth picture slot.
		holder.pictureCountIcon.setVisibility(View.GONE);
		view.setTag(holder);

		return view;
	}
	
	
	@Override	
	public final void bindView(final View view, final Context context,
			final Object item,final int position) {		
		// item must be an ObjectRecord and view must come from newView, otherwise these casts
		// throw ClassCastException.
		final ObjectRecord objectRecord = (ObjectRecord) item;
		final ObjectRowHolder holder = (ObjectRowHolder) view.getTag();
		
		// Only ever switches to VISIBLE and never hides again, so a recycled row keeps whatever
		// visibility it had when Session.displayTwoPictures is false.
		if (Session.displayTwoPictures) holder.objectImageBack.setVisibility (View.VISIBLE);
		if (showFullTitle) {
			// For example, catalog A, sublevel B and name C give A / B on the first line and C on
			// the second.
			holder.titleText.setText(objectRecord.catalogName + " / " + objectRecord.sublevelName + "\n" + objectRecord.name);
		} else {
			holder.titleText.setText(objectRecord.name);
		}
		
		holder.subtitleText.setText(objectRecord.description);		
		// Each call pairs option index n with paramNN and its TextView. bindOptionLine hides the
		// line when Session.paramDisplayed is false for that index, so the order of indexes here
		// must match Session's parameter arrays.
		bindOptionLine(context, 0, objectRecord.param01, holder.option1Text);		
		bindOptionLine(context, 1, objectRecord.param02, holder.option2Text);		
		bindOptionLine(context, 2, objectRecord.param03, holder.option3Text);		
		bindOptionLine(context, 3, objectRecord.param04, holder.option4Text);		
		bindOptionLine(context, 4, objectRecord.param05, holder.option5Text);		
		bindOptionLine(context, 5, objectRecord.param06, holder.option6Text);		
		bindOptionLine(context, 6, objectRecord.param07, holder.option7Text);		
		bindOptionLine(context, 7, objectRecord.param08, holder.option8Text);		
		bindOptionLine(context, 8, objectRecord.param09, holder.option9Text);		
		bindOptionLine(context, 9, objectRecord.param10, holder.option10Text);	
		
		// The tag carries the object reference, so a click handler on the favorite box can tell
		// which object it belongs to.
		holder.favoriteCheck.setTag(objectRecord.reference);		
		if (objectRecord.isObjectFavorite != null)	{
			// Only the exact string Y counts as favorite; any other value checks nothing, and null
			// is handled in the else branch.
			holder.favoriteCheck.setChecked(objectRecord.isObjectFavorite.equals("Y"));
		} else {
			holder.favoriteCheck.setChecked (false);
		}
			

		// Stays empty unless a management-mode branch below fills it. Whether it is empty later
		// decides the visibility of both the price text and the price layout.
		String collectionText = "";

		// The collection panel appears only when Session.managementMode is not 2 and the mode-choice string
		// resource is non-empty. Otherwise the whole layout is hidden.
		if (Session.managementMode != 2 && context.getString(R.string.change_mode_choice_collection).length() != 0) {
			holder.collectionLayout.setVisibility (View.VISIBLE);
			holder.collectionCheck.setOnCheckedChangeListener (checkChangeListener);
			// The position tag is set before setChecked because setChecked may fire
			// checkChangeListener, which reads this tag to index checkedItems. The value it writes
			// back is the one just read.
			holder.collectionCheck.setTag (position);
			// The box state comes from checkedItems by position, not from the view itself, so each
			// row shows its own item's state.
			holder.collectionCheck.setChecked (checkedItems [position]);

			// With no progress, or with a managementMode other than 3, 4, 5 or 6, collectionText stays
			// empty and the price layout is made INVISIBLE below.
			if (objectRecord.progress != null) {
				if (Session.managementMode == 3) {
					// Session.formatPriceCounts builds one sentence from the four counts T1 to T4.
					// Modes 6, 4 and 5 below follow the same pattern with their own counts, price,
					// string and color.
					collectionText = Session.formatPriceCounts (context, R.string.collection_sentence, objectRecord.progress.collectionNbT1, objectRecord.progress.collectionNbT2, objectRecord.progress.collectionNbT3, objectRecord.progress.collectionNbT4); 
					// A price of exactly 0 is shown as undefined rather than formatted as a zero
					// price.
					if (objectRecord.progress.collectionPrice == 0d) {
						holder.priceText.setText(context.getString(R.string.price_undefined));
					} else {
						// The price is converted with Double.toString and formatted with the first
						// unit in Session.priceUnits.
						final String stringPrice = FileUtils.formatPrice (Double.toString(objectRecord.progress.collectionPrice), Session.priceUnits [0]);
						holder.priceText.setText(context.getString(R.string.sentence_collection_price, stringPrice));
					}
					
					holder.priceText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_collection));
					
					holder.collectionText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_collection));

					// The price layout's tag carries the object reference followed by the four
					// counts, in that order, for code that handles taps on it. Each mode stores
					// its own counts in the same five-slot shape.
					final Object [] collectionParam = new Object [] {objectRecord.reference, objectRecord.progress.collectionNbT1, objectRecord.progress.collectionNbT2, objectRecord.progress.collectionNbT3, objectRecord.progress.collectionNbT4};		
					holder.priceLayout.setTag (collectionParam);
				} else if (Session.managementMode == 6) {
					collectionText = Session.formatPriceCounts (context, R.string.to_buy_sentence, objectRecord.progress.toBuyNbT1, objectRecord.progress.toBuyNbT2, objectRecord.progress.toBuyNbT3, objectRecord.progress.toBuyNbT4); 
					if (objectRecord.progress.toBuyPrice == 0d) {
						holder.priceText.setText(context.getString(R.string.price_undefined));
					} else {
						final String stringPrice =  FileUtils.formatPrice (Double.toString(objectRecord.progress.toBuyPrice), Session.priceUnits [0]);
						holder.priceText.setText(context.getString(R.string.sentence_to_buy_price, stringPrice));
					}
					
					holder.priceText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_to_buy));
					
					holder.collectionText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_to_buy));

					final Object [] collectionParam = new Object [] {objectRecord.reference, objectRecord.progress.toBuyNbT1, objectRecord.progress.toBuyNbT2, objectRecord.progress.toBuyNbT3, objectRecord.progress.toBuyNbT4};		
					holder.priceLayout.setTag (collectionParam);
				} else if (Session.managementMode == 4) {
					collectionText = Session.formatPriceCounts (context, R.string.to_sold_sentence, objectRecord.progress.toSoldNbT1, objectRecord.progress.toSoldNbT2, objectRecord.progress.toSoldNbT3, objectRecord.progress.toSoldNbT4); 

					if (objectRecord.progress.toSoldPrice == 0d) {
						holder.priceText.setText(context.getString(R.string.price_undefined));
					} else {
                        final String stringPrice =  FileUtils.formatPrice (Double.toString(objectRecord.progress.toSoldPrice), Session.priceUnits [0]);
						holder.priceText.setText(context.getString(R.string.sentence_to_sold_price, stringPrice));
					}
					
					holder.priceText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_to_sold));
					
					holder.collectionText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_to_sold));

					final Object [] collectionParam = new Object [] {objectRecord.reference, objectRecord.progress.toSoldNbT1, objectRecord.progress.toSoldNbT2, objectRecord.progress.toSoldNbT3, objectRecord.progress.toSoldNbT4};		
					holder.priceLayout.setTag (collectionParam);
				} else if (Session.managementMode == 5) {
					collectionText = Session.formatPriceCounts (context, R.string.to_exchange_sentence, objectRecord.progress.toExchangeNbT1, objectRecord.progress.toExchangeNbT2, objectRecord.progress.toExchangeNbT3, objectRecord.progress.toExchangeNbT4); 
					
					holder.collectionText.setTextColor (ContextCompat.getColor(context, R.color.color_dark_to_exchange));
					
					// Exchange mode has no price. The check below hides the price text again for managementMode
					// == 5 whatever this branch did.
					holder.priceText.setVisibility (View.GONE);

					final Object [] collectionParam = new Object [] {objectRecord.reference, objectRecord.progress.toExchangeNbT1, objectRecord.progress.toExchangeNbT2, objectRecord.progress.toExchangeNbT3, objectRecord.progress.toExchangeNbT4};		
					holder.priceLayout.setTag (collectionParam);
				}
			}

			// Example: mode 3 with a non-empty sentence shows the price text. Mode 5 always hides
			// it, and an empty sentence hides it in every mode.
			if (Session.managementMode != 5 && collectionText.length () > 0) {
				holder.priceText.setVisibility (View.VISIBLE);
			} else {
				holder.priceText.setVisibility (View.GONE);
			}

			if (collectionText.length () > 0) {
				holder.priceLayout.setVisibility (View.VISIBLE);
				holder.collectionText.setText (collectionText);
			} else {
				// INVISIBLE rather than GONE keeps the space the price layout takes in the row.
				holder.priceLayout.setVisibility (View.INVISIBLE);
			}
		} else {
			holder.collectionLayout.setVisibility (View.GONE);
		}
		
		// hasNoteValue and noteIdValueList stay NO and empty unless the loop below finds a note.
		// They reach click handlers through idList.
		String hasNoteValue = "NO";
		String noteIdValueList = "";
		// The note view is cleared and hidden first, so a row with no matching note shows nothing
		// from an earlier bind.
		holder.notesText.setText("");
		holder.notesText.setVisibility(View.GONE);

		// Show the first note of this object matching the current display mode
		for (final NoteRecord noteRecord : Session.noteRecords) { 
			// The match needs both the sublevel reference and the object reference, so notes on
			// the sublevel itself or on other objects are skipped. Session.noteRecords must be
			// non-null, and each note's references must be non-null, or the loop throws.
			if (	noteRecord.sublevelReference.equals(objectRecord.sublevelReference)
					&& noteRecord.objectReference.equals(objectRecord.reference)) {
				// Only the description field that belongs to the current Session.currentMode mode is used. A
				// note that is empty for that mode is skipped and the search continues to the next
				// note.
				if (	Session.currentMode == 2 && noteRecord.description != null && noteRecord.description.length() > 0) {
					holder.notesText.setText(noteRecord.description);
					holder.notesText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					// Only the row id of the single note shown is stored here.
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;
				} else if (	Session.currentMode == 3 && noteRecord.collectionDescription != null && noteRecord.collectionDescription.length() > 0) {
					holder.notesText.setText(noteRecord.collectionDescription);
					holder.notesText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;
				} else if (	Session.currentMode == 6 && noteRecord.toBuyDescription != null && noteRecord.toBuyDescription.length() > 0) {
					holder.notesText.setText(noteRecord.toBuyDescription);
					holder.notesText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;
				} else if (	Session.currentMode == 4 && noteRecord.soldDescription != null && noteRecord.soldDescription.length() > 0) {
					holder.notesText.setText(noteRecord.soldDescription);
					holder.notesText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;
				} else if (	Session.currentMode == 5 && noteRecord.exchangeDescription != null && noteRecord.exchangeDescription.length() > 0) {
					holder.notesText.setText(noteRecord.exchangeDescription);
					holder.notesText.setVisibility(View.VISIBLE);
					hasNoteValue = "YES" ;
					noteIdValueList = Long.toString(noteRecord.rowId);
					break;
				} 
			}
		}

		// Identifiers passed to the note and image click handlers
		final String [] idList = new String [8];
		idList [0] = objectRecord.catalogReference;
		idList [1] = objectRecord.sublevelReference;
		idList [2] = objectRecord.reference;
		idList [3] = hasNoteValue;
		idList [4] = noteIdValueList;
		idList [5] = objectRecord.isObjectPerso;
		idList [6] = objectRecord.name;
		idList [7] = objectRecord.isObjectFavorite;
		
		holder.secondImage.setTag (idList);
		holder.notesText.setTag (idList);
			
		// Thumbnails are square, 50 units times Session.zoomThumbnail. For example, Session.zoomThumbnail = 3 gives 150
		// pixels wide and a 150 by 150 decode.
		final int imageWidth = 50 * Session.zoomThumbnail; 		
		// All three views get the same width, so the front image, its container and the back image
		// line up.
		holder.objectImage.getLayoutParams().width = imageWidth;
		holder.thumbnailLayout.getLayoutParams().width = imageWidth;
		holder.objectImageBack.getLayoutParams().width = imageWidth;

		try {
			// The path is picture folder / catalog folder / catalog reference / sublevel reference
			// / file name. The catalog folder is tried first, then the personal folder, and
			// no_picture is shown when neither file exists.
			if (objectRecord.pictureFilename != null && objectRecord.pictureFilename.length() > 0) {
				File imageFile = new File(Session.currentPictureFolder + "/" + Session.appContext.getString (R.string.folder_catalog) + "/" + objectRecord.catalogReference 
						+ "/" + objectRecord.sublevelReference + "/" + objectRecord.pictureFilename);

				if (imageFile.exists ()) {
					// The thumbnail width is passed as both target dimensions of the sampled
					// decode.
					holder.objectImage.setImageBitmap(FileUtils.decodeSampledBitmap(imageWidth, imageWidth, imageFile.getPath ()));
				} else {
					imageFile = new File(Session.currentPictureFolder + "/" + Session.appContext.getString (R.string.folder_catalog_perso) + "/" + objectRecord.catalogReference 
							+ "/" + objectRecord.sublevelReference + "/" + objectRecord.pictureFilename);

					if (imageFile.exists ()) {
						holder.objectImage.setImageBitmap(FileUtils.decodeSampledBitmap(imageWidth, imageWidth, imageFile.getPath ()));
					} else {
						holder.objectImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_picture));
					}
				}
			} else {
				holder.objectImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_picture));	
			}
		} catch (Exception exc) {
			holder.objectImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_picture));
		}
				
		// The badge shows the highest filled slot, from five down to two, and tests each slot on
		// its own. For example, slots 2 and 4 filled with slot 3 empty still give the 4 badge.
		if (objectRecord.pictureFilename5 != null && objectRecord.pictureFilename5.length () > 0) { 
			holder.pictureCountIcon.setVisibility (View.VISIBLE);
			holder.pictureCountIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_5));
		} else if (objectRecord.pictureFilename4 != null && objectRecord.pictureFilename4.length () > 0) { 
			holder.pictureCountIcon.setVisibility (View.VISIBLE);
			holder.pictureCountIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_4));
		} else if (objectRecord.pictureFilename3 != null && objectRecord.pictureFilename3.length () > 0) { 
			holder.pictureCountIcon.setVisibility (View.VISIBLE);
			holder.pictureCountIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_3));
		} else if (objectRecord.pictureFilename2 != null && objectRecord.pictureFilename2.length () > 0) {
			// When Session.displayTwoPictures is set, the second picture is already shown as the back image, so the
			// "2" badge is hidden.
			if (Session.displayTwoPictures) {
				holder.pictureCountIcon.setVisibility (View.GONE);
			} else {
				holder.pictureCountIcon.setVisibility (View.VISIBLE);
				holder.pictureCountIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_2));
			}
		} else {
			holder.pictureCountIcon.setVisibility (View.GONE);
		}
		
		// Repeats the front image lookup for pictureFilename2 in the back image, with the same two
		// folders and the same fallbacks, only when two pictures are displayed.
		if (Session.displayTwoPictures) {
			try {
				if (objectRecord.pictureFilename2 != null && objectRecord.pictureFilename2.length() > 0) {
					File imageFile = new File(Session.currentPictureFolder + "/" + Session.appContext.getString (R.string.folder_catalog) + "/" + objectRecord.catalogReference 
							+ "/" + objectRecord.sublevelReference + "/" + objectRecord.pictureFilename2);

					if (imageFile.exists ()) {
						holder.objectImageBack.setImageBitmap(FileUtils.decodeSampledBitmap(imageWidth, imageWidth, imageFile.getPath ()));
					} else {
						imageFile = new File(Session.currentPictureFolder + "/" + Session.appContext.getString (R.string.folder_catalog_perso) + "/" + objectRecord.catalogReference 
								+ "/" + objectRecord.sublevelReference + "/" + objectRecord.pictureFilename2);

						if (imageFile.exists ()) {
							holder.objectImageBack.setImageBitmap(FileUtils.decodeSampledBitmap(imageWidth, imageWidth, imageFile.getPath ()));
						} else {
							holder.objectImageBack.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_picture));
						}
					}
				} else {
					holder.objectImageBack.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_picture));	
				}
			} catch (Exception exc) {
				holder.objectImageBack.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_picture));	
			}
		}
	}

	
	/**
	 * Shows option optionId, from 0 to 9, on view when Session.paramDisplayed allows it, and
	 * otherwise hides it. optionValue must not be null, since isEmpty is called on it. For
	 * example, name Size, value 12 and unit cm give Size : 12 cm.
	 */
	public static void bindOptionLine(final Context context, final int optionId, final String optionValue,
			final TextView view) {

		if (Session.paramDisplayed[optionId]) {
			view.setVisibility(View.VISIBLE);
			String unit = Session.paramUnits[optionId];
			// The unit is dropped for an empty value, so an empty option shows only its label and
			// not a dangling unit.
			if (optionValue.isEmpty()) {
				unit = "";
			}
			
			// PRICE options always show the type_price prefix and the name, and pass the value and
			// unit to FileUtils.formatPrice. The title-hiding rule below applies only to other
			// types.
			if (Session.paramTypes[optionId].equals("PRICE")) {		
				view.setText(context.getResources().getString(R.string.type_price) + " " + Session.paramNames[optionId] + " : " + FileUtils.formatPrice(
								optionValue, unit));		
			} else {
				String value;
				// With the "yes" resource set and paramTitleDisplayed false for this option, the title is left out
				// and only the value and unit are shown.
				if (context.getResources().getString(R.string.has_option_title_show_hide).equals("yes")
						&& !Session.paramTitleDisplayed[optionId]) {
					value = optionValue + " " + unit;
				} else {
					value = Session.paramNames[optionId] + " : " + optionValue + " " + unit;
				}
				view.setText(value);
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}


	// Keeps the check state of each row, indexed by the position stored in the tag
	public CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener () {
		@Override
		public void onCheckedChanged (final CompoundButton buttonView,
				final boolean isChecked) {
			// Casts the tag to Integer, so every box using this listener needs the position tag
			// that bindView sets. A position beyond checkedItems throws.
			final int currentPosition = (Integer) buttonView.getTag ();
			checkedItems [currentPosition] = isChecked;
		}
	};
	
	@Override
	public final void setItems (ArrayList objectRecordList) {
		super.setItems (objectRecordList);
		checkedItems = new boolean [objectRecordList.size ()];
	}
		
	public final void setItemsWithChecks(final ArrayList <ObjectRecord> objectRecordList,
			final boolean[] checkedItems) {
		// Stores the caller's array itself, so later check changes are written into that same
		// array. It is assigned before super.setItems, and its length must cover the list.
		this.checkedItems = checkedItems;
		super.setItems (objectRecordList);
	}
}
