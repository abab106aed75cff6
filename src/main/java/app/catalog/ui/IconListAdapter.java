/*
 * Shows a list of image files as thumbnails. newView caches the single ImageView in an
 * IconViewHolder on the view tag, and bindView decodes the bound File through
 * FileUtils.decodeSampledBitmap with a 100 by 100 request.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmenia.mbc_collection.R;

import java.io.File;

import app.files.FileUtils;

public final class IconListAdapter extends ResourceListAdapter {

	public IconListAdapter(Context context) {
		super(context, R.layout.icon_list_row);
	}

	public static final class IconViewHolder {
		public ImageView icon;
	}

	@Override
	public final View newView(Context context, ViewGroup parent, int position) {

		View v = super.newView(context, parent, position);
		IconViewHolder holder = new IconViewHolder();

		holder.icon = (ImageView) v.findViewById(R.id.imageView_icon);

		v.setTag(holder);
		return v;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		return super.getView(position, convertView, parent);
	}

	@Override
	public final void bindView(View view, Context context, Object item, int position) {

		File f = (File) item;
		IconViewHolder holder = (IconViewHolder) view.getTag();

		// A null item leaves the image from the row's previous bind in place.
		if (f != null) {
			holder.icon.setImageBitmap(FileUtils.decodeSampledBitmap(100, 100, f.getPath()));
		}
	}

}
