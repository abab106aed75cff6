/*
 * Builds each row of a list of catalogs, with content that depends on the public mode field set by
 * the caller. Mode 2 shows object and picture counts, mode 3 with Session.synopticMode on shows a
 * progress bar of owned objects, and other modes list per-price counts. newView caches the row
 * widgets in a CatalogViewHolder on the view tag, and bindView draws one Catalog from it. bindView
 * also scans Session.noteRecords for the note that matches the mode and puts a nine-string info
 * array on two views of the row.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ListIterator;

import app.catalog.Catalog;
import app.catalog.NoteRecord;
import app.files.FileUtils;
import androidx.core.content.ContextCompat;

public final class CatalogListAdapter extends ResourceListAdapter {

	/**
	 * Selects the row layout and which note field counts: 2 description, 3 collectionDescription,
	 * 4 soldDescription, 5 exchangeDescription, 6 toBuyDescription; any other value finds no note.
	 */
	public int mode;

	public CatalogListAdapter(FragmentActivity context) {
		super(context, R.layout.catalog_list_row);
	}

	public static final class CatalogViewHolder {
		public LinearLayout catalogLayout;
		public LinearLayout synopticLayout;
		public LinearLayout noteLayout;
		public TextView label;
		public TextView catalogName;
		public TextView objectCount;
		public ImageView catalogIcon;
		public TextView noteText;
		public ImageView infoIcon;
		public ProgressBar synopticProgress;
	}

	@Override
	public final View newView(Context context, ViewGroup parent, int position) {

		View v = super.newView(context, parent, position);
		CatalogViewHolder holder = new CatalogViewHolder();

		holder.catalogLayout = (LinearLayout) v.findViewById(R.id.linearlayoutCatalog);
		holder.synopticLayout = (LinearLayout) v.findViewById(R.id.linearlayoutSynoptic);

		holder.label = (TextView) v.findViewById(R.id.text6);
		holder.catalogName = (TextView) v.findViewById(R.id.textViewCatalogName);
		holder.objectCount = (TextView) v.findViewById(R.id.textViewNbObject);
		holder.catalogIcon = (ImageView) v.findViewById(R.id.imageView10);
		holder.noteText = (TextView) v.findViewById(R.id.textViewNoteCatalog);
		holder.infoIcon = (ImageView) v.findViewById(R.id.imageView15);
		holder.noteLayout = (LinearLayout) v.findViewById(R.id.layout_note);
		holder.synopticProgress = (ProgressBar) v.findViewById(R.id.progressBarSynoptic);
		v.setTag(holder);
		return v;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		return super.getView(position, convertView, parent);
	}

	@Override
	public final void bindView(View view, Context context, Object item, int position) {

		Catalog catalog = (Catalog) item;
		CatalogViewHolder holder = (CatalogViewHolder) view.getTag();

		String headerText = "";
		// A null item leaves the row's widgets as they were from the last bind.
		if (catalog != null) {
			holder.label.setText(catalog.name);

			// Both layouts get an explicit visibility in each branch so recycled rows switch
			// correctly between synoptic and normal display.
			if (mode == 3 && Session.synopticMode) {
				holder.synopticLayout.setVisibility(View.VISIBLE);
				holder.catalogLayout.setVisibility(View.GONE);
				// nbObject must parse as an integer; a NumberFormatException here is not caught
				// and leaves bindView.
				holder.synopticProgress.setMax(Integer.parseInt(catalog.nbObject));
				holder.synopticProgress.setProgress(catalog.ownedObjectCount);
				holder.catalogName.setText(context.getString(R.string.catalog_name_nb_object_in_synoptic, catalog.name,
						catalog.ownedObjectCount, Integer.parseInt(catalog.nbObject)));
			} else {
				holder.synopticLayout.setVisibility(View.GONE);
				holder.catalogLayout.setVisibility(View.VISIBLE);
			}
			if (mode == 2) {
				int extraPicture = 0;
				// A null or non-positive nbPicturePerso counts as 0 extra pictures.
				if (catalog.nbPicturePerso != null && Integer.parseInt(catalog.nbPicturePerso) > 0) {
					extraPicture = Integer.parseInt(catalog.nbPicturePerso);
				}
				// With nbPicture "10" and nbPicturePerso "3", a catalog marked "P" gets one
				// personal-picture count of 13. Any other catalog gets a picture count of 10 plus
				// a second line with a personal-picture count of 3.
				if (catalog.isCatalogPerso != null
						&& catalog.isCatalogPerso.equals("P")) {
					headerText = "";
					headerText += MessageFormat.format(
							context.getString(R.string.plural_object),
							Integer.parseInt(catalog.nbObject));
					headerText += " / ";
					headerText += MessageFormat
							.format(context.getString(R.string.plural_picture_perso),
									Integer.parseInt(catalog.nbPicture) + extraPicture);
				} else {
					headerText = "";
					headerText += MessageFormat.format(
							context.getString(R.string.plural_object),
							Integer.parseInt(catalog.nbObject));
					headerText += " / ";
					headerText += MessageFormat.format(context.getString(R.string.plural_picture),
							Integer.parseInt(catalog.nbPicture));
					if (extraPicture > 0) {
						headerText += "\n";
						headerText += MessageFormat.format(
								context.getString(R.string.plural_picture_perso), extraPicture);

					}
				}
			} else {
				Session.loadCatalogParams(catalog);
				headerText = "";
				// Each of the four counts is listed only when its name in Session.priceNames is
				// non-empty and its count is above zero. For example, counts 4, 0, 2, 0 with all
				// names set give "4 A, 2 C" once the trailing separator is dropped. No qualifying
				// count leaves the text empty.
				if (Session.priceNames[0].length() != 0 && catalog.count1 > 0) {
					headerText += catalog.count1 + " ";
					headerText += Session.priceNames[0] + ", ";
				}
				if (Session.priceNames[1].length() != 0 && catalog.count2 > 0) {
					headerText += catalog.count2 + " ";
					headerText += Session.priceNames[1] + ", ";
				}
				if (Session.priceNames[2].length() != 0 && catalog.count3 > 0) {
					headerText += catalog.count3 + " ";
					headerText += Session.priceNames[2] + ", ";
				}
				if (Session.priceNames[3].length() != 0 && catalog.count4 > 0) {
					headerText += catalog.count4 + " ";
					headerText += Session.priceNames[3] + ", ";
				}

				// Drop the trailing ", "
				if (headerText.length() > 1) {
					headerText = headerText.substring(0, headerText.length() - 2);
				}
			}
			holder.objectCount.setText(headerText);

			// Cleared first because a reused row would otherwise show the previous catalog's note
			// when this catalog has none.
			holder.noteText.setText("");
			holder.noteText.setVisibility(View.GONE);

			String haveNoteForMode = "NO";
			String haveNote = "NO";
			String rowId = "";
			// Two checks run on each record. The first sets haveNoteForMode when any record of
			// this catalog, at any level, has a non-empty note for the mode. The second looks only
			// at the catalog-level record, whose sublevel and object references are empty; it
			// shows that record's note, keeps its row id and stops the scan. Since the first check
			// runs on the same record before the break, haveNote being YES always means
			// haveNoteForMode is YES.
			ListIterator<NoteRecord> it = Session.noteRecords.listIterator();
			NoteRecord noteRecord;
			while (it.hasNext()) {
				noteRecord = it.next();
				if (haveNoteForMode.equals("NO") && noteRecord.catalogReference.equals(catalog.reference)) {
					if (mode == 2 && noteRecord.description != null) {
						if (noteRecord.description.length() > 0) {
							haveNoteForMode = "YES";
						}
					} else if (mode == 3 && noteRecord.collectionDescription != null) {
						if (noteRecord.collectionDescription.length() > 0) {
							haveNoteForMode = "YES";
						}
					} else if (mode == 6 && noteRecord.toBuyDescription != null) {
						if (noteRecord.toBuyDescription.length() > 0) {
							haveNoteForMode = "YES";
						}
					} else if (mode == 4 && noteRecord.soldDescription != null) {
						if (noteRecord.soldDescription.length() > 0) {
							haveNoteForMode = "YES";
						}
					} else if (mode == 5 && noteRecord.exchangeDescription != null) {
						if (noteRecord.exchangeDescription.length() > 0) {
							haveNoteForMode = "YES";
						}
					}
				}
				if (noteRecord.catalogReference.equals(catalog.reference) && noteRecord.sublevelReference.equals("")
						&& noteRecord.objectReference.equals("")) {
					if ((mode == 2) && (noteRecord.description != null)) {
						if (noteRecord.description.length() > 0) {
							holder.noteText.setText(noteRecord.description);
							holder.noteText.setVisibility(View.VISIBLE);
							rowId = Long.toString(noteRecord.rowId);
							haveNote = "YES";
							break;
						}
					} else if ((mode == 3) && (noteRecord.collectionDescription != null)) {
						if (noteRecord.collectionDescription.length() > 0) {
							holder.noteText.setText(noteRecord.collectionDescription);
							holder.noteText.setVisibility(View.VISIBLE);
							rowId = Long.toString(noteRecord.rowId);
							haveNote = "YES";
							break;
						}
					} else if ((mode == 6) && (noteRecord.toBuyDescription != null)) {
						if (noteRecord.toBuyDescription.length() > 0) {
							holder.noteText.setText(noteRecord.toBuyDescription);
							holder.noteText.setVisibility(View.VISIBLE);
							rowId = Long.toString(noteRecord.rowId);
							haveNote = "YES";
							break;
						}
					} else if ((mode == 4) && (noteRecord.soldDescription != null)) {
						if (noteRecord.soldDescription.length() > 0) {
							holder.noteText.setText(noteRecord.soldDescription);
							holder.noteText.setVisibility(View.VISIBLE);
							rowId = Long.toString(noteRecord.rowId);
							haveNote = "YES";
							break;
						}
					} else if ((mode == 5) && (noteRecord.exchangeDescription != null)) {
						if (noteRecord.exchangeDescription.length() > 0) {
							holder.noteText.setText(noteRecord.exchangeDescription);
							holder.noteText.setVisibility(View.VISIBLE);
							rowId = Long.toString(noteRecord.rowId);
							haveNote = "YES";
							break;
						}
					}

				}
			}
			// The same array is set on both the info icon and the note layout. Its positions are 0
			// name, 1 reference, 2 haveNoteForMode, 3 haveNote, 4 note row id or empty, 5
			// isCatalogPerso, 6 iconFilename, 7 nbObject, 8 nbPicturePerso.
			String infoTag[] = {
					catalog.name,
					catalog.reference,
					haveNoteForMode,
					haveNote,
					rowId,
					catalog.isCatalogPerso,
					catalog.iconFilename,
					catalog.nbObject,
					catalog.nbPicturePerso
			};

			holder.infoIcon.setTag(infoTag);
			holder.noteLayout.setTag(infoTag);

			// The default catalog drawable is used when no icon file name is set or when the file
			// is missing from the catalog icons folder under Session.currentPictureFolder.
			if (catalog.iconFilename.length() > 0) {
				File targetDir = new File(Session.currentPictureFolder + "/"
						+ context.getString(R.string.folder_catalog_icons));
				File iconFile = new File(targetDir, catalog.iconFilename);

				if (iconFile.exists()) {
					holder.catalogIcon.setImageBitmap(FileUtils.decodeSampledBitmap(80, 80,
							iconFile.getPath()));
				} else {
					holder.catalogIcon.setImageDrawable(
							ContextCompat.getDrawable(context, R.drawable.catalog));
				}
			} else {
				holder.catalogIcon.setImageDrawable(
						ContextCompat.getDrawable(context, R.drawable.catalog));
			}
		}

	}

}
