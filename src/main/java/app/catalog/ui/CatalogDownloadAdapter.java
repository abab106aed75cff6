/*
 * Builds each row of a list of downloadable catalogs, showing icon, name, description, package
 * size and a state icon. The row for the package now being downloaded shows progress bars instead.
 * newView fills a DownloadViewHolder with the row's widgets, stores it as the view tag and reloads
 * Session.downloadedCatalogs from the database; bindView reads the holder back and draws one
 * CatalogInfo. Row state comes from shared Session fields (currentPackageFilename, downloadQueue)
 * and from the DownloadManager singleton's task, so a row reflects a change only when it is bound
 * again.
 */
package app.catalog.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;

import app.catalog.CatalogInfo;
import app.catalog.DownloadedCatalog;
import app.download.DownloadManager;
import app.download.DownloadManager.DownloadState;
import app.files.FileUtils;
import androidx.core.content.ContextCompat;

public final class CatalogDownloadAdapter extends ResourceListAdapter {

	public CatalogDownloadAdapter(Context context) {
		super(context, R.layout.catalogs_to_download_list_row);
	}

	/**
	 * Caches the row's widgets so bindView can reach them from the view tag without looking them
	 * up again.
	 */
	public static final class DownloadViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView description;
		public TextView size;
		public ImageView downloadedIcon;
		public ImageView cloudIcon;
		public ProgressBar downloadProgress;
		public ProgressBar horizProgress;
	}

	@Override
	public final View newView(Context context, ViewGroup parent, int position) {
		View v = super.newView(context, parent, position);
		DownloadViewHolder holder = new DownloadViewHolder();
		holder.icon = (ImageView) v.findViewById(R.id.im_catalog_icon);
		holder.name = (TextView) v.findViewById(R.id.tv_catalog_name);
		holder.description = (TextView) v.findViewById(R.id.tv_catalog_description);
		holder.size = (TextView) v.findViewById(R.id.tv_catalog_size);
		holder.downloadedIcon = (ImageView) v.findViewById(R.id.imageViewCatalogDownloaded);
		holder.cloudIcon = (ImageView) v.findViewById(R.id.imageViewatalogMBCCloud);
		holder.downloadProgress = (ProgressBar) v.findViewById(R.id.progressBarCatalogDownload);
		holder.horizProgress = (ProgressBar) v.findViewById(R.id.progressBarHorizCatalogDownload);
		v.setTag(holder);
		// Refreshes the shared list of installed catalogs from the database each time a row view
		// is created.
		Session.downloadedCatalogs = DownloadedCatalog.CREATOR.getList(Session.databaseHelper, null, null);
		return v;
	}

	@Override
	public final void bindView(View view, Context context, Object item, int position) {

		CatalogInfo ci = (CatalogInfo) item;
		DownloadViewHolder holder = (DownloadViewHolder) view.getTag();

		/* Display icon */
		File targetDir = new File(Session.currentPictureFolder + "/" + context.getString(R.string.folder_catalog_icons));
		File iconFile = new File(targetDir, ci.iconFilename);
		if (iconFile.exists()) {
			holder.icon.setImageBitmap(FileUtils.decodeSampledBitmap(80, 80, iconFile.getPath()));
		} else {
			holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.catalog));
		}

		/* Display name */
		holder.name.setText(ci.name);
		holder.name.setTextColor(ContextCompat.getColor(context, android.R.color.black));

		/* Display description */
		holder.description.setText(ci.description);
		holder.description.setVisibility(View.VISIBLE);

		/* Display size */
		try {
			// packageSize is divided by 1000 with integer division: "25400" gives 25, and anything
			// under "1000" gives 0. A non-numeric or null value falls to the catch and shows "0
			// Mo".
			String sizeText = context.getString(R.string.size) + " : "
					+ Integer.parseInt(ci.packageSize) / 1000 + " Mo";
			holder.size.setText(sizeText);
		} catch (NumberFormatException e) {
			holder.size.setText("0 Mo");
		}
		holder.size.setVisibility(View.VISIBLE);

		/* Display availability */
		if (ci.packageFilename.equals(Session.currentPackageFilename)) {
			holder.downloadedIcon.setVisibility(View.GONE);
			holder.cloudIcon.setVisibility(View.GONE);
			holder.downloadProgress.setVisibility(View.VISIBLE);
			holder.horizProgress.setVisibility(View.VISIBLE);
		} else {
			holder.downloadProgress.setVisibility(View.GONE);
			holder.horizProgress.setVisibility(View.GONE);
			if (ci.reference.equals("mbc_cloud")) {
				holder.downloadedIcon.setVisibility(View.GONE);
				holder.cloudIcon.setVisibility(View.VISIBLE);
				holder.cloudIcon.setTag(new String[]{ci.name});
			} else {
				holder.downloadedIcon.setVisibility(View.VISIBLE);
				holder.cloudIcon.setVisibility(View.GONE);
			}
		}
		// The word laid over the cloud icon goes and comes with it.
		((View) holder.cloudIcon.getParent()).setVisibility(holder.cloudIcon.getVisibility());

		/* Display if already installed */
		if (Session.isCatalogDownloaded(ci.packageFilename, ci.version, ci.reference)) {
			holder.downloadedIcon.setImageDrawable(null);
			holder.size.setText(context.getString(R.string.catalog_already_installed));
			holder.size.setTextColor((ContextCompat.getColor(context, R.color.color_dark_blue)));
		} else {
			holder.size.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
			holder.downloadedIcon.setImageDrawable(ContextCompat.getDrawable(
					context, R.drawable.ic_download_black));
		}

		/* Display if waiting in download queue */
		if (Session.downloadQueue != null) {
			boolean waiting = false;
			for (CatalogInfo queued : Session.downloadQueue) {
				// The catalog being downloaded is left out, so it shows progress rather than the
				// waiting state.
				if (ci.packageFilename.equals(queued.packageFilename) && !ci.packageFilename.equals(Session.currentPackageFilename)) {
					waiting = true;
					break;
				}
			}
			if (waiting) {
				holder.size.setTextColor(ContextCompat.getColor(context, R.color.color_darkred));
				holder.size.setText(context.getString(R.string.catalog_downalod_waiting));

				holder.downloadedIcon.setImageDrawable(ContextCompat.getDrawable(
						context, android.R.drawable.ic_menu_close_clear_cancel));
			}
			/* Display download progress */
			if (ci.packageFilename.equals(Session.currentPackageFilename)) {
				holder.size.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
				if (DownloadManager.getInstance().task.state == DownloadState.DOWNLOADING) {
					holder.size.setText(R.string.downloading_short);
					holder.horizProgress.setProgress((DownloadManager.getInstance().task.progress) / 2);
				} else if (DownloadManager.getInstance().task.state == DownloadState.UNZIPPING) {
					holder.size.setText(R.string.unzipping_short);
					holder.horizProgress.setProgress((DownloadManager.getInstance().task.progress / 3) + 50);
				} else if (DownloadManager.getInstance().task.state == DownloadState.UPDATING_DATABASE) {
					holder.size.setText(R.string.updating_database_short);
					holder.horizProgress.setProgress((DownloadManager.getInstance().task.progress / 6) + 83);
				}
			}
		}
	}

}
