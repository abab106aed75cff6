/*
 * Lists sublevel records as rows of name and icon on top of the shared resource-list adapter,
 * keeping each row's name and icon views in a holder set as the row tag when the row is inflated.
 * When binding, the record's icon file is loaded from the icon subfolder of the current picture
 * folder if it exists; otherwise the bundled sublevel drawable is shown.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.catalog.SublevelRecord;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.files.FileUtils;

public final class SublevelSelectorAdapter extends ResourceListAdapter<SublevelRecord> {
	public static final class SublevelViewHolder {
		public TextView name;
		public ImageView icon;
	}
	
	public SublevelSelectorAdapter(Context context) {
		super(context, R.layout.sublevel_selector_list_row);
	}

	@Override
	public View newView(Context context, ViewGroup parent, int position) {
		View row = super.newView(context, parent, position);
		
		SublevelViewHolder vh = new SublevelViewHolder();
		vh.name = (TextView)row.findViewById(R.id.tv_sublevel_name);
		vh.icon = (ImageView)row.findViewById(R.id.iv_sublevel_icon);
		// bindView relies on this tag, so rows must come from this method.
		row.setTag(vh);
		
		return row;
	}
	
	@Override
	public void bindView(View view, Context context, SublevelRecord record, int position) {
		SublevelViewHolder vh = (SublevelViewHolder)view.getTag();
		
		vh.name.setText(record.sublevelName);

		boolean defaultIcon = true;
		
		// An empty file name skips the disk lookup; an existing file is decoded at a requested 80
		// by 80 size.
		if (record.iconFilename.length() > 0) {
			String iconFilename = record.iconFilename;
			File iconsDir = new File(Session.currentPictureFolder + "/" + context.getString(R.string.folder_catalog_icons));
			File icon = new File(iconsDir, iconFilename);
			
			if (icon.exists()) {
				vh.icon.setImageBitmap(FileUtils.decodeSampledBitmap(80, 80, icon.getPath()));
				defaultIcon = false;
			}
		}
	
		// The fallback is set explicitly because a recycled row may still hold another record's
		// picture.
		if (defaultIcon) {
			vh.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sublevel));
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

}
