/*
 * Handles a tap on a row of the catalog list, whose position selects the entry in
 * Session.catalogInfos. The tap is gated on network, premium status and free storage, each refusal
 * shown as a toast or dialog. Otherwise it either toggles the catalog in the shared
 * Session.downloadQueue and starts or monitors a DownloadManager download, or sends the
 * "mbc_cloud" entry to its own downloader screen. Order matters: the queue toggle runs before the
 * busy checks, which may end the handler early.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.catalog.CatalogInfo;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;
import app.files.FileUtils;
import app.files.StorageSizeCalculator;
import com.calmenia.mbc.gui.AllCatalogsToDownloadActivity;
import com.calmenia.mbc.gui.CatalogCloudDownloaderActivity;
import com.calmenia.mbc.gui.CatalogDownloadActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class CatalogItemClickListener implements AdapterView.OnItemClickListener {

    public final AllCatalogsToDownloadActivity activity;

    public CatalogItemClickListener(AllCatalogsToDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Measured before the network check, so storage is read even when the tap is rejected for
        // lack of network.
        double freeSpace = StorageSizeCalculator.calculate(Session.currentPictureFolder);
        // Without network nothing else runs: the queue is untouched and no dialog or download
        // starts.
        if (!FileUtils.isNetworkAvailable()) {
            String message = activity.getString(R.string.internet_not_available);
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } else {
            // Only a type exactly equal to "premium" is blocked for non-premium users, and this
            // check comes before the space check.
            boolean premiumOnly = Session.catalogInfos.get(position).type.equals("premium");
            // Set only when the clicked catalog is found in the download queue; it drives the
            // add-or-remove toggle further down.
            boolean alreadySelected = false;
            if (premiumOnly && !Session.isPremium()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(activity.getString(R.string.app_name));
                builder.setMessage(activity.getString(R.string.permitted_only_for_premium));
                builder.setNegativeButton(R.string.ok, new CatalogDialogDismissListener(0));
                builder.create().show();
            } else if (freeSpace < 0.2) {
                // Space is measured again for the message, so the figure shown can differ from the
                // one tested; "#.##" keeps at most two decimals, e.g. 0.156 becomes "0.16" and 0.1
                // stays "0.1".
                double currentFreeSpace = StorageSizeCalculator.calculate(Session.currentPictureFolder);
                String freeSpaceText = new DecimalFormat("#.##").format(currentFreeSpace);
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setIcon(R.drawable.ic_idea_black);
                builder.setTitle(activity.getString(R.string.app_name));
                builder.setMessage(activity.getString(R.string.not_enough_disk_space, freeSpaceText));
                builder.setPositiveButton(R.string.ok, new SublevelDialogDismissListener(0));
                builder.create().show();
            } else {
                // Installation is keyed on package filename, version and reference together; an
                // installed catalog is never added to or removed from the queue below.
                boolean installed = Session.isCatalogDownloaded(Session.catalogInfos.get(position).packageFilename,
                        Session.catalogInfos.get(position).version, Session.catalogInfos.get(position).reference);
                Toast toast;
                // Any reference other than "mbc_cloud" goes through the local download queue; the
                // cloud entry instead opens its own downloader screen.
                if (!Session.catalogInfos.get(position).reference.equals("mbc_cloud")) {
                    CatalogInfo selectedCatalog = null;
                    ArrayList<CatalogInfo> selectedCatalogs = Session.downloadQueue;
                    if (selectedCatalogs != null) {
                        if (!installed) {
                            // An entry matches only if reference, package filename and version all
                            // equal the clicked catalog's; the loop does not stop early, so with
                            // duplicates the last match is the one removed.
                            for (CatalogInfo catalog : selectedCatalogs) {
                                if (catalog.reference.equals(Session.catalogInfos.get(position).reference)
                                        && catalog.packageFilename.equals(Session.catalogInfos.get(position).packageFilename)
                                        && catalog.version.equals(Session.catalogInfos.get(position).version)) {
                                    selectedCatalog = catalog;
                                    alreadySelected = true;
                                }
                            }
                        }
                    } else {
                        // A null queue is replaced by an empty list so the toggle below can add to
                        // it; nothing can be found in it on this click.
                        Session.downloadQueue = new ArrayList<>();
                    }
                    // Toggle the catalog in the selection
                    if (!installed) {
                        ArrayList<CatalogInfo> selection = Session.downloadQueue;
                        // Two clicks on the same uninstalled catalog add and then remove it,
                        // leaving the queue as it was.
                        if (!alreadySelected) {
                            selection.add(Session.catalogInfos.get(position));
                        } else {
                            selection.remove(selectedCatalog);
                            activity.catalogAdapter.notifyDataSetChanged();
                        }
                    }
                    // The toggle has already happened, so a click during a catalog download still
                    // changes the queue; the click then only points the running task's callback at
                    // this activity and stops.
                    if (CatalogDownloadManager.getInstance().isBusy()) {
                        Toast.makeText(activity.getApplicationContext(), R.string.please_wait_until_end_of_download,
                                Toast.LENGTH_LONG).show();
                        CatalogDownloadManager.getInstance().task.callback = activity;
                        return;
                    }
                    // The clicked catalog is the one being downloaded: show its progress
                    if (DownloadManager.getInstance().isBusy()
                            && DownloadManager.getInstance().task.packageFilename.equals(Session.catalogInfos.get(position).packageFilename)
                            && DownloadManager.getInstance().task.version.equals(Session.catalogInfos.get(position).version)
                            && DownloadManager.getInstance().task.reference.equals(Session.catalogInfos.get(position).reference)) {
                        // The extras come from the running task's fields, not the clicked row,
                        // with object and picture counts turned into strings.
                        Intent intent = new Intent(activity.getApplication(), CatalogDownloadActivity.class);
                        intent.putExtra("com.calmenia.mbc.MESSAGE", DownloadManager.getInstance().task.packageFilename);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_VERSION", DownloadManager.getInstance().task.version);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE", DownloadManager.getInstance().task.reference);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME", DownloadManager.getInstance().task.packageName);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE", DownloadManager.getInstance().task.packageSize);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT", String.valueOf(DownloadManager.getInstance().task.nbObjects));
                        intent.putExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE", String.valueOf(DownloadManager.getInstance().task.nbPictures));
                        activity.startActivity(intent);
                        return;
                    }
                    // Busy with another catalog: the queue change is only reflected in the list,
                    // and no second download starts.
                    if (DownloadManager.getInstance().isBusy()) {
                        activity.catalogAdapter.notifyDataSetChanged();
                        activity.refreshCatalogsView();
                        return;
                    }
                    // Idle and not installed: the download starts at once and the activity is set
                    // as the task's listener right after start.
                    if (!installed) {
                        DownloadManager.getInstance()
                                .start(Session.catalogInfos.get(position).packageFilename,
                                        Session.catalogInfos.get(position).version,
                                        Session.catalogInfos.get(position).reference,
                                        Session.catalogInfos.get(position).name,
                                        Session.catalogInfos.get(position).nbObjects,
                                        Session.catalogInfos.get(position).nbPictures,
                                        Session.catalogInfos.get(position).packageSize);
                        DownloadManager.getInstance().task.listener = activity;
                        activity.catalogAdapter.notifyDataSetChanged();
                        activity.refreshCatalogsView();
                        return;
                    }
                    // Reached only when the catalog is installed and no download is busy.
                    toast = Toast.makeText(activity.getApplicationContext(), R.string.you_already_installed_this_catalog,
                            Toast.LENGTH_LONG);
                } else {
                    // The cloud entry opens its downloader only while no download runs; otherwise
                    // the user is asked to wait.
                    if (!DownloadManager.getInstance().isBusy()) {
                        Intent intent = new Intent(activity.getApplication(), CatalogCloudDownloaderActivity.class);
                        intent.putExtra("com.calmenia.mbc.MESSAGE", Session.catalogInfos.get(position).packageFilename);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_VERSION", Session.catalogInfos.get(position).version);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE", Session.catalogInfos.get(position).reference);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME", Session.catalogInfos.get(position).name);
                        // Integer division by 1000, e.g. "2500000" gives "2500" and "999" gives
                        // "0"; a non-numeric packageSize makes parseInt throw
                        // NumberFormatException.
                        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE",
                                String.valueOf(Integer.parseInt(Session.catalogInfos.get(position).packageSize) / 1000));
                        intent.putExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT", Session.catalogInfos.get(position).nbObjects);
                        intent.putExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE", Session.catalogInfos.get(position).nbPictures);
                        activity.startActivity(intent);
                        return;
                    }
                    toast = Toast.makeText(activity.getApplicationContext(), R.string.please_wait_until_end_of_download,
                            Toast.LENGTH_LONG);
                }
                // Shows whichever message the local or the cloud branch left in toast.
                toast.show();
            }
        }
    }
}
