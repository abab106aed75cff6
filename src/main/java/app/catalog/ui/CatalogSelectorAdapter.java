/*
 * Lists catalogs as rows of name plus icon, inflating each row from a fixed layout and caching its
 * views in a holder stored as the row tag. bindView looks for the catalog's icon file in the icon
 * subfolder of the current picture folder and falls back to a bundled drawable when the file name
 * is empty or the file is absent.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.catalog.Catalog;
import app.files.FileUtils;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import androidx.core.content.ContextCompat;

import java.io.File;

public final class CatalogSelectorAdapter extends ResourceListAdapter<Catalog> {
	public static final class CatalogViewHolder {
		public TextView name;
		public ImageView icon;
	}
	
	public CatalogSelectorAdapter(Context context) {
		super(context, R.layout.catalog_selector_list_row);
	}

	@Override
	public View newView(Context context, ViewGroup parent, int position) {
		View row = super.newView(context, parent, position);
		
		CatalogViewHolder vh = new CatalogViewHolder();
		vh.name = (TextView)row.findViewById(R.id.tv_catalog_name);
		vh.icon = (ImageView)row.findViewById(R.id.iv_catalog_icon);
		// bindView reads this tag back, so every row it binds must have been created here.
		row.setTag(vh);
		
		return row;
	}
	
	@Override
	public void bindView(View view, Context context, Catalog catalog, int position) {
		CatalogViewHolder vh = (CatalogViewHolder)view.getTag();
		
		vh.name.setText(catalog.name);

		boolean defaultIcon = true;

		// An empty file name skips the disk lookup; an existing file is decoded at a requested 80
		// by 80 size.
		if (catalog.iconFilename.length() > 0) {
			String iconFilename = catalog.iconFilename;
			File iconsDir = new File(Session.currentPictureFolder + "/" + context.getString(R.string.folder_catalog_icons));
			File icon = new File(iconsDir, iconFilename);
			
			if (icon.exists()) {
				vh.icon.setImageBitmap(FileUtils.decodeSampledBitmap(80, 80, icon.getPath()));
				defaultIcon = false;
			}
		}
		
		// Setting the default explicitly matters because a recycled row may still show the
		// previous catalog's icon.
		if (defaultIcon) {
			vh.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.catalog));
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

}
