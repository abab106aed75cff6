/*
 * Builds the main menu screen: it inflates the layout, shows up to ten menu buttons chosen by
 * Session.getVisibleDrawerKeys(), and shows status bars for background jobs (catalog download,
 * removal, folder move, collection import, Excel export and publish), a link to outdated catalogs
 * and an archive reminder. Clicks all pass through onClick, which hands menu buttons to
 * onDrawerItemSelected and status bars to the open*Screen helpers; these read the busy flags of
 * the singleton managers before starting an activity. The fragment also registers itself on the
 * running CatalogUpdateTask and archive task, so their callbacks refresh the activation-code link
 * and the archive bar. Shared data lives in static Session fields (catalogInfos,
 * downloadedCatalogs, catalogsToUpdate, autoCheckCatalogs). The view fields are set in
 * onCreateView and read by onResume and the callbacks, so onCreateView must run before any of
 * them.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.catalog.CatalogUpdateChecker;
import app.catalog.CatalogUpdateTask;
import app.catalog.export.CatalogPublishState;
import app.catalog.CatalogInfo;
import app.catalog.DownloadedCatalog;
import app.download.DownloadManager;
import app.excel.CatalogDownloadManager;
import app.export.ArchiveManager;
import app.files.FileUtils;
import remove.RemoveManager;
import app.importer.CollectionImportState;
import move.DownloadTaskManager;
import app.upload.UploadManager;
import utils.DateUtils;

import com.calmenia.mbc.gui.AboutActivity;
import com.calmenia.mbc.gui.AllCatalogsToDownloadActivity;
import com.calmenia.mbc.gui.CatalogCloudDownloaderActivity;
import com.calmenia.mbc.gui.CatalogExportExcelActivity;
import com.calmenia.mbc.gui.CatalogImportExcelActivity;
import com.calmenia.mbc.gui.CatalogRemoveActivity;
import com.calmenia.mbc.gui.EnterActivationCodeActivity;
import com.calmenia.mbc.gui.ExcelExportActivity;
import com.calmenia.mbc.gui.FolderMoveActivity;
import com.calmenia.mbc.gui.HelpActivity;
import com.calmenia.mbc.gui.ImportExportCollectionActivity;
import com.calmenia.mbc.gui.ManageCollectionActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.SynthesisActivity;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Serves as the click listener for every view it wires, and as the listener for the catalog update
 * check and the collection archive, which call back into the methods below.
 */
public class MainScreenFragment extends Fragment implements View.OnClickListener, CatalogUpdateChecker.CatalogUpdateListener, ArchiveManager.ExportListener
{
    //region [fields]

    private TextView activationCodeText;
    /**
     * The five status bars below are shown by onResume only while their matching manager reports
     * work in progress; clicking one opens the screen for that job.
     */
    private LinearLayout downloadingLayout;
    private LinearLayout removingLayout;
    private LinearLayout movingLayout;
    private LinearLayout importingLayout;
    private LinearLayout excelExportLayout;
    /**
     * Hidden when the view is built; showUpdateAvailable shows it with the names of outdated
     * catalogs, and a click fills Session.catalogsToUpdate.
     */
    private TextView updateAvailableText;
    /**
     * The layout, progress bar and text of the archive reminder are driven only by
     * refreshWarnArchive, which sets all three together.
     */
    private LinearLayout warnArchiveLayout;
    private ProgressBar warnArchiveProgress;
    private TextView warnArchiveText;

    //endregion

    //region [override lifecycle]

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the screen, looks up and wires its views, lays out the menu buttons from the
     * visible drawer keys, then may start a catalog update check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_main_screen_fragment, container, false);

        // Slot i holds textView_btn_(i+1) and matches position i of
        // Session.getVisibleDrawerKeys(); onClick relies on that same order.
        final TextView[] btnList = new TextView[12];
        btnList[0] = view.findViewById(R.id.textView_btn_01);
        btnList[1] = view.findViewById(R.id.textView_btn_02);
        btnList[2] = view.findViewById(R.id.textView_btn_03);
        btnList[3] = view.findViewById(R.id.textView_btn_04);
        btnList[4] = view.findViewById(R.id.textView_btn_05);
        btnList[5] = view.findViewById(R.id.textView_btn_06);
        btnList[6] = view.findViewById(R.id.textView_btn_07);
        btnList[7] = view.findViewById(R.id.textView_btn_08);
        btnList[8] = view.findViewById(R.id.textView_btn_09);
        btnList[9] = view.findViewById(R.id.textView_btn_10);
        btnList[10] = view.findViewById(R.id.textView_btn_11);
        btnList[11] = view.findViewById(R.id.textView_btn_12);

        final TextView textWelcome = view.findViewById(R.id.textWelcome);
        final ImageView imageFullScreen = view.findViewById(R.id.imageFullScreen);
        final TextView textInfo = view.findViewById(R.id.textInfo);
        activationCodeText = view.findViewById(R.id.textViewActivationCode);
        downloadingLayout = view.findViewById(R.id.linearLayoutDownloading);
        removingLayout = view.findViewById(R.id.linearLayoutRemoving);
        movingLayout = view.findViewById(R.id.linearLayoutMoving);
        importingLayout = view.findViewById(R.id.linearLayoutImporting);
        excelExportLayout = view.findViewById(R.id.linearLayoutExcelExportAndPublish);
        updateAvailableText = view.findViewById(R.id.textViewCheckUpdateAvailable);
        warnArchiveLayout = view.findViewById(R.id.linearLayoutWarnArchive);
        warnArchiveProgress = view.findViewById(R.id.progressBarWarnArchive);
        warnArchiveText = view.findViewById(R.id.textViewWarnArchive);

        // Marque le listener "onClick"
        btnList[0].setOnClickListener(this);
        // Slots 10 and 11 get no click listener; the loop below only hides them.
        btnList[1].setOnClickListener(this);
        btnList[2].setOnClickListener(this);
        btnList[3].setOnClickListener(this);
        btnList[4].setOnClickListener(this);
        btnList[5].setOnClickListener(this);
        btnList[6].setOnClickListener(this);
        btnList[7].setOnClickListener(this);
        btnList[8].setOnClickListener(this);
        btnList[9].setOnClickListener(this);
        // Status bars and the update link take clicks even while hidden, so onClick guards the
        // cases whose extras need a running task.
        downloadingLayout.setOnClickListener(this);
        removingLayout.setOnClickListener(this);
        movingLayout.setOnClickListener(this);
        importingLayout.setOnClickListener(this);
        excelExportLayout.setOnClickListener(this);
        updateAvailableText.setOnClickListener(this);
        // Stays hidden until onResume calls showUpdateAvailable and finds a catalog whose version
        // differs.
        updateAvailableText.setVisibility(View.GONE);
        textWelcome.setOnClickListener(this);
        imageFullScreen.setOnClickListener(this);
        textInfo.setOnClickListener(this);
        activationCodeText.setOnClickListener(this);
        warnArchiveLayout.setOnClickListener(this);
        // Must come after the warnArchive fields are looked up above, since refreshWarnArchive
        // writes to them.
        refreshWarnArchive();

        // Met en place dans l'interface les boutons du menu
        String[] sDrawerItems = Session.getVisibleDrawerKeys();

        // Cache tous les boutons d'abord
        for (int i = 0; i < 12; i++)
            btnList[i].setVisibility(View.GONE);

        // Autorise chaque bouton en fonction du menu
        for (int i = 0; i < 10; i++)
        {
            // A non-empty key makes button i visible and styles it; the first empty key ends the
            // loop. The loop reads indexes 0 to 9 at most, so the key array must hold an entry at
            // every index it reaches before an empty one.
            if (sDrawerItems[i].length() != 0)
            {
                btnList[i].setVisibility(View.VISIBLE);

                // The same key strings are matched in onDrawerItemSelected, so a new menu entry
                // needs a case in both switches. A key with no case here leaves the button visible
                // with the text and icon from the layout.
                switch (sDrawerItems[i])
                {
                    case "_bDrawerManageCollectionIsVisible":
                        btnList[i].setText(R.string.menu_archive_restore_collection);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save, 0, 0, 0);
                        break;

                    case "_bDrawerDownloadIsVisible":
                        btnList[i].setText(R.string.menu_download_catalogs);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_black, 0, 0, 0);
                        break;

                    case "_bDrawerImportExportIsVisible":
                        btnList[i].setText(R.string.menu_import_export_collection);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_import_export, 0, 0, 0);
                        break;

                    case "_bDrawerImportExcelIsVisible":
                        btnList[i].setText(R.string.import_catalog_excel);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_import_excel_black, 0, 0, 0);
                        break;

                    case "_bDrawerExportExcelIsVisible":
                        btnList[i].setText(R.string.export_collection_excel);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_excel_black, 0, 0, 0);
                        break;

                    case "_bDrawerSynthesisIsVisible":
                        btnList[i].setText(R.string.see_synthesis);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_synthesis_black, 0, 0, 0);
                        break;

                    case "_bDrawerHelpIsVisible":
                        btnList[i].setText(R.string.help);
                        btnList[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_help_black, 0, 0, 0);
                        break;

                }

                // Skips to the next slot; only an empty key reaches the alignment step and the
                // break below.
                continue;
            }

            // Cache si necessaire le dernier contrôle pour alignement
            if (i % 2 != 0)
            {
                // With three keys, the first empty key is at i = 3, which is odd, so button 3
                // keeps its space but shows nothing. With four keys, i = 4 is even and button 4
                // stays GONE.
                btnList[i].setVisibility(View.INVISIBLE);
            }

            // Keys after the first empty one are never read, so an empty key in the middle of the
            // array also hides every later entry.
            break;
        }

        // Both early returns still hand back the built view; only the update check is skipped, for
        // lack of network or when the build resource has_download_catalog is "no".
        if (!FileUtils.isNetworkAvailable())
            return view;

        // Vérifie la présence d'une nouvelle version du catalog?
        if (getString(R.string.has_download_catalog).equals("no"))
            return view;

        // Lance la vérification
        checkCatalogUpdates();

        // The check started just above runs in its CatalogUpdateTask; the view is returned without
        // waiting for its result.
        return view;
    }

    /**
     * Runs on every return to the screen and recomputes every state-dependent view, because
     * background jobs may have started or finished while another screen was in front.
     */
    @Override
    public final void onResume()
    {
        // Cache le bouton code d'activation si l'application est déjà activée
        if (Session.isPremium())
            activationCodeText.setVisibility(View.GONE);

        // Indique si necessaire si un téléchargement ou annulation est toujours en cours de traitement
        downloadingLayout.setVisibility(
                CatalogDownloadManager.getInstance().isBusy() || DownloadManager.getInstance().isBusy() ? View.VISIBLE : View.GONE);
        // Each bar reflects one job: removal, folder move and collection import; the download bar
        // above covers both the catalog downloader and the general download manager.
        removingLayout.setVisibility(RemoveManager.getInstance().isRunning() ? View.VISIBLE : View.GONE);
        movingLayout.setVisibility(DownloadTaskManager.getInstance().isRunning() ? View.VISIBLE : View.GONE);
        importingLayout.setVisibility(CollectionImportState.getInstance().isBusy() ? View.VISIBLE : View.GONE);
        // One bar stands for both the upload and the catalog publish step; onClick opens the
        // export screen if either is busy.
        excelExportLayout.setVisibility(
                UploadManager.getInstance().isBusy() || CatalogPublishState.getInstance().isBusy() ? View.VISIBLE : View.GONE);

        // Indique si un update est disponible
        showUpdateAvailable();

        // A running archive reports to this page (the pager makes the pages again on each refresh)
        if (ArchiveManager.getInstance().isActive())
            ArchiveManager.getInstance().task.listener = this;

        // Si activée affiche un avertissement pour l'archive de la collection
        refreshWarnArchive();

        // Vérifie la présence d'une nouvelle version du cataloque, si necessaire et si l'auto vérification est active
        if (FileUtils.isNetworkAvailable()
                && !getString(R.string.has_download_catalog).equals("no")
                && Session.autoCheckCatalogs)
        {
            // The flag is cleared before the check starts, so later resumes skip the automatic
            // check until something sets it to true again.
            Session.autoCheckCatalogs = false;

            // Lance la vérification
            checkCatalogUpdates();
        }

        // The view updates above use fields assigned in onCreateView, so onCreateView has run
        // before onResume reaches them.
        super.onResume();
    }

    //endregion

    //region [override listener]
    @Override
    public final void onProgress(int status)
    {
    }

    /**
     * Called when the archive task ends. On failure it saves no date and shows no message; in both
     * cases the bar is redrawn.
     */
    @Override
    public final void onExportFinished(boolean success)
    {
        // Only an archive that succeeded saves its date and shows the done message.
        if (success)
        {
            // Met à jour la date de dernier archivage
            Session.updateLastArchiveDate();

            // The saved date resets the day count in refreshWarnArchive to 0, so the call below
            // hides the reminder unless another archive is active.
            Toast.makeText(getActivity(), getString(R.string.warning_archive_collection_done), Toast.LENGTH_LONG).show();
        }

        refreshWarnArchive();
    }

    @Override
    public final void onExportStateChanged()
    {
        // The bar's visibility, progress and text come from refreshWarnArchive, which reads
        // ArchiveManager state each time.
        refreshWarnArchive();
    }

    //endregion

    //region [override callback]

    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id; ids that no branch lists do nothing.
        int id = view.getId();

        // Buttons 01 to 10 map to positions 0 to 9; onDrawerItemSelected reads the key at that
        // position again, so the action follows the key, not the button.
        if (id == R.id.textView_btn_01)
            onDrawerItemSelected(0);

        else if (id == R.id.textView_btn_02)
            onDrawerItemSelected(1);

        else if (id == R.id.textView_btn_03)
            onDrawerItemSelected(2);

        else if (id == R.id.textView_btn_04)
            onDrawerItemSelected(3);

        else if (id == R.id.textView_btn_05)
            onDrawerItemSelected(4);

        else if (id == R.id.textView_btn_06)
            onDrawerItemSelected(5);

        else if (id == R.id.textView_btn_07)
            onDrawerItemSelected(6);

        else if (id == R.id.textView_btn_08)
            onDrawerItemSelected(7);

        else if (id == R.id.textView_btn_09)
            onDrawerItemSelected(8);

        else if (id == R.id.textView_btn_10)
            onDrawerItemSelected(9);

        else if (id == R.id.textWelcome || id == R.id.imageFullScreen || id == R.id.textInfo)
            openAboutScreen();

        else if (id == R.id.linearLayoutDownloading)
            openDownloadScreen();

        else if (id == R.id.linearLayoutRemoving)
        {
            // Opens the removal screen with "empty" for both extras, the same intent
            // openDownloadScreen sends while a removal is running.
            Intent intentRemove = new Intent(getActivity(), CatalogRemoveActivity.class);
            intentRemove.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", "empty");
            intentRemove.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME", "empty");
            startActivity(intentRemove);
        }

        else if (id == R.id.linearLayoutMoving)
        {
            // Same intent that openDownloadScreen sends while a folder move is running.
            Intent intent = new Intent(getActivity(), FolderMoveActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER", "empty");
            intent.putExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER", "empty");
            startActivity(intent);
        }

        else if (id == R.id.linearLayoutImporting)
            openImportScreen();

        else if (id == R.id.linearLayoutExcelExportAndPublish)
        {
            // The bar can take a click while hidden, so nothing opens unless an upload or a
            // publish is busy.
            if (!UploadManager.getInstance().isBusy() && !CatalogPublishState.getInstance().isBusy())
                return;

            // Affiche l'état de transmission du catalogue
            Intent intent = new Intent(getActivity(), CatalogExportExcelActivity.class);
            // Every extra comes from the current task of the publish state.
            intent.putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", CatalogPublishState.getInstance().currentTask.outputFile.getAbsolutePath());
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF", CatalogPublishState.getInstance().currentTask.catalogReference);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", CatalogPublishState.getInstance().currentTask.catalogName);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME", CatalogPublishState.getInstance().currentTask.catalogIcon);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_OBJECT", CatalogPublishState.getInstance().currentTask.catalogNbObject);
            intent.putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NB_PICTURE", CatalogPublishState.getInstance().currentTask.catalogNbPicture);
            startActivity(intent);

            // Indique que l'export et la transmission sont en cours
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_export_and_upload), Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.textViewCheckUpdateAvailable)
        {
            // The list is only created here when null; this method adds to whatever it already
            // holds.
            if (Session.catalogsToUpdate == null)
                Session.catalogsToUpdate = new ArrayList<CatalogInfo>();

            // Reloads the installed catalogs from the database so the comparison sees the current
            // set.
            Session.downloadedCatalogs = DownloadedCatalog.CREATOR.getList(Session.databaseHelper, null, null);

            // Nothing is compared when no catalog is installed or when Session.catalogInfos is
            // null.
            if (Session.downloadedCatalogs.size() > 0 && Session.catalogInfos != null)
            {
                // An installed catalog is outdated when a listed catalog has the same reference
                // and package file name but a different version string. The test is plain string
                // equality, so "1.0" against "1" counts as an update.
                for (DownloadedCatalog downloadedCatalog : Session.downloadedCatalogs)
                {
                    for (CatalogInfo catalogInfo : Session.catalogInfos)
                    {
                        if (!downloadedCatalog.reference.equals(catalogInfo.reference))
                            continue;

                        if (!downloadedCatalog.packageFilename.equals(catalogInfo.packageFilename))
                            continue;

                        // Contrôle de la version du catalogue
                        if (!downloadedCatalog.version.equals(catalogInfo.version))
                        {
                            // Ajoute une copie du catalogue à mettre à jour
                            Session.catalogsToUpdate.add(new CatalogInfo(catalogInfo.id, catalogInfo.name,
                                    catalogInfo.reference, catalogInfo.description, catalogInfo.iconFilename,
                                    catalogInfo.nbObjects, catalogInfo.nbPictures, catalogInfo.packageFilename,
                                    catalogInfo.version, catalogInfo.packageSize, catalogInfo.language,
                                    catalogInfo.updateDate, catalogInfo.price, catalogInfo.folder));
                        }
                    }
                }
            }

            // When no catalog differs the click does nothing.
            if (Session.catalogsToUpdate.size() > 0)
                openDownloadScreen();
        }
        else if (id == R.id.textViewActivationCode)
            startActivity(new Intent(getActivity(), EnterActivationCodeActivity.class));

        else if (id == R.id.linearLayoutWarnArchive)
        {
            // Checks run in this order: a user email must be set, then no removal, download,
            // import or restore may be running; the first failing check shows its message and
            // stops. Only when all pass is an archive started.
            if(Session.getUserEmail().length() == 0)
                Toast.makeText(Session.appContext, getString(R.string.warning_user_email_not_valid), Toast.LENGTH_LONG).show();

            else if (RemoveManager.getInstance().isRunning())
                Toast.makeText(Session.appContext, getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();

            else if (DownloadManager.getInstance().isBusy())
                Toast.makeText(Session.appContext, getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();

            else if (CollectionImportState.getInstance().isBusy()
                    && !CollectionImportState.getInstance().currentTask.restoring)
                Toast.makeText(Session.appContext, getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();

            else if (CollectionImportState.getInstance().isBusy()
                    && CollectionImportState.getInstance().currentTask.restoring)
                Toast.makeText(Session.appContext, getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();

            else
            {
                // Si la précédente tache est finie
                if (!ArchiveManager.getInstance().isActive())
                {
                    // A click while an archive is already active starts nothing and does not
                    // reattach the listener; onResume does that.
                    ArchiveManager.getInstance().start(false, false);
                    // The listener is attached after start returns, so onExportFinished and onExportStateChanged
                    // reach this fragment. This assumes start has set task.
                    ArchiveManager.getInstance().task.listener = this;
                }
            }
        }
    }

    //endregion

    //region [methods]

    private void checkCatalogUpdates()
    {
        // Vérifie la présence d'une nouvelle version du cataloque
        if (CatalogUpdateChecker.instance == null)
            CatalogUpdateChecker.instance = new CatalogUpdateChecker();

        // A single checker instance is shared through a static field, so the task it holds
        // survives this fragment being rebuilt.
        CatalogUpdateTask task = CatalogUpdateChecker.instance.currentTask;

        // Ne fait rien si une vérification est déjà en cours
        if (task != null && task.status != 3 && task.status != 1)
            return;

        // The URL joins three string resources with "/": base URL, catalog folder and file name.
        String fileUrl = getString(R.string.catalogsUrl)
                + "/" + getString(R.string.folder_catalog)
                + "/" + getString(R.string.catalogsFilename);

        if ((task == null || task.status == 3 || task.status == 1))
        {
            // Replaces any finished task with a new one and starts it right away.
            CatalogUpdateChecker.instance.currentTask = new CatalogUpdateTask(fileUrl);
            CatalogUpdateChecker.instance.currentTask.execute();
        }

        // Déclare les listener
        if (CatalogUpdateChecker.instance == null)
            CatalogUpdateChecker.instance = new CatalogUpdateChecker();

        // The listener is set only on a task created above, since the early return leaves a task
        // whose status is neither 1 nor 3 untouched.
        CatalogUpdateChecker.instance.currentTask.listener = this;
    }

    /**
     * Sets the archive reminder from the saved last archive date and from whether an archive is
     * running; when has_manage_collection is "no" the reminder is only hidden.
     */
    private void refreshWarnArchive()
    {
        if (getString(R.string.has_manage_collection).equals("no"))
        {
            warnArchiveLayout.setVisibility(View.GONE);
        }

        else
        {
            // Chargement de la date de dernière archive en base
            Context context = Session.appContext;

            // The date is read from the preferences file named after the package, under the key
            // "last_archive_date".
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            // Both values are day strings from DateUtils, so they parse the same way below.
            String lastArchiveDate = pref.getString("last_archive_date", DateUtils.todayText());
            String today = DateUtils.todayText();

            // Vérifie le niveau d'alerte
            Date dateNow = DateUtils.parseDate(today);
            // Both dates come from DateUtils.parseDate, and their millisecond gap is turned into
            // days below.
            Date dateArchive = DateUtils.parseDate(lastArchiveDate);

            // Day count since the last archive. A missing preference defaults to
            // today, so the count starts at 0 and there is no warning until an archive date has
            // been saved.
            long diff = (dateNow.getTime() - dateArchive.getTime()) / (1000 * 60 * 60 * 24);

            // Integer division drops any fraction of a day. A gap of 35 days shows the reminder; a
            // gap of exactly 30 days does not.
            if (diff > 30)
            {
                warnArchiveLayout.setVisibility(View.VISIBLE);
                // The progress bar is hidden only here. When no archive is running and the gap is
                // 30 days or less, it keeps whatever visibility it had before.
                warnArchiveProgress.setVisibility(View.GONE);
            }

            else
                warnArchiveLayout.setVisibility(View.GONE);

            // This check runs after the age check and can override it: while an archive runs,
            // the layout is always shown with its progress bar and the in-progress text,
            // whatever the date gap.
            if (ArchiveManager.getInstance().isActive())
            {
                warnArchiveLayout.setVisibility(View.VISIBLE);
                warnArchiveProgress.setVisibility(View.VISIBLE);
                warnArchiveText.setText(getString(R.string.warning_archive_collection_in_progress));
            }

            else
                warnArchiveText.setText(getString(R.string.warning_archive_collection));
        }
    }

    /**
     * Takes a button position from 0 to 9, looks up the drawer key at that position and starts the
     * matching screen; a key with no case does nothing.
     */
    private void onDrawerItemSelected(int id)
    {
        switch (Session.getVisibleDrawerKeys()[id])
        {
            case "_bDrawerManageCollectionIsVisible":
                // Archive and restore of the collection open without any busy check here.
                startActivity(new Intent(getActivity(), ManageCollectionActivity.class));
                break;

            case "_bDrawerDownloadIsVisible":
                openDownloadScreen();
                break;

            case "_bDrawerImportExportIsVisible":
                startActivity(new Intent(getActivity(), ImportExportCollectionActivity.class));
                break;

            case "_bDrawerImportExcelIsVisible":
                // Excel import may start only when no removal, download, catalog download or
                // import is running; the first busy job found shows its wait message and nothing
                // opens.
                if (RemoveManager.getInstance().isRunning())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();

                else if (DownloadManager.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();

                else if (CatalogDownloadManager.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();

                else if (CollectionImportState.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import), Toast.LENGTH_LONG).show();

                else if (CatalogDownloadManager.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import_excel), Toast.LENGTH_LONG).show();

                else
                    startActivity(new Intent(getActivity(), CatalogImportExcelActivity.class));
                // The import screen opens only from the final else above.
                break;

            case "_bDrawerExportExcelIsVisible":
                // Same busy checks and messages as the Excel import case above.
                if (RemoveManager.getInstance().isRunning())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_remove), Toast.LENGTH_LONG).show();

                else if (DownloadManager.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();

                else if (CatalogDownloadManager.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_download), Toast.LENGTH_LONG).show();

                else if (CollectionImportState.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import), Toast.LENGTH_LONG).show();

                else if (CatalogDownloadManager.getInstance().isBusy())
                    Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_of_import_excel), Toast.LENGTH_LONG).show();

                else
                {
                    // The export goes to "export_" plus the app_name string plus ".xls", in the
                    // root of the app's external files folder.
                    String fileName = "export_" + getString(R.string.app_name) + ".xls";
                    // getExternalFilesDir can return null when shared storage is unavailable;
                    // requireNonNull then throws a NullPointerException instead of building a bad
                    // path.
                    String exportFolder = Objects.requireNonNull(Session.appContext.getExternalFilesDir("")).getAbsolutePath();
                    File file = new File(exportFolder, fileName);
                    Intent excelExport = new Intent(getActivity(), ExcelExportActivity.class);
                    excelExport.putExtra("com.calmenia.mbc.EXCEL_EXPORT_FILE", file.getAbsolutePath());
                    startActivity(excelExport);
                }
                break;

            case "_bDrawerSynthesisIsVisible":
                startActivity(new Intent(getActivity(), SynthesisActivity.class));
                break;

            case "_bDrawerHelpIsVisible":
                // Help is a web page, so it needs network. The language code "fr" picks the French
                // URL and any other language picks the English one.
                if (FileUtils.isNetworkAvailable())
                {
                    Intent intentHelp = new Intent(getActivity(), HelpActivity.class);

                    String url = getString(FileUtils.getCurrentLocale().getLanguage().equals("fr") ? R.string.urlHelp_fr : R.string.urlHelp_en);
                    intentHelp.putExtra("com.calmenia.mbc.MESSAGE_URL_WEBSITE", url);
                    intentHelp.putExtra("com.calmenia.mbc.MESSAGE_TITLE_WEBSITE", getString(R.string.menu_help));
                    startActivity(intentHelp);
                }
                else
                    Toast.makeText(getActivity(), getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Lists the installed catalogs whose version differs from the catalog listing, using the same
     * match as the update-link click, and shows or hides updateAvailableText.
     */
    private void showUpdateAvailable()
    {
        Session.downloadedCatalogs = DownloadedCatalog.CREATOR.getList(Session.databaseHelper, null, null);

        StringBuilder builder = new StringBuilder();

        if (Session.downloadedCatalogs.size() > 0 && Session.catalogInfos != null)
        {
            for (DownloadedCatalog downloadedCatalog : Session.downloadedCatalogs)
            {
                for (CatalogInfo catalogInfo : Session.catalogInfos)
                {
                    if (!downloadedCatalog.reference.equals(catalogInfo.reference))
                        continue;

                    if (!downloadedCatalog.packageFilename.equals(catalogInfo.packageFilename))
                        continue;

                    // Contrôle de la version du catalogue
                    if (!downloadedCatalog.version.equals(catalogInfo.version))
                    {
                        // Each match adds the package name and ", "; the final separator is cut
                        // off below.
                        builder.append(downloadedCatalog.packageName).append(", ");
                    }
                }
            }
        }

        // Two characters or fewer means no match was appended. During any download the link stays
        // hidden even if updates exist.
        if (CatalogDownloadManager.getInstance().isBusy() || DownloadManager.getInstance().isBusy() || builder.length() <= 2)
            updateAvailableText.setVisibility(View.GONE);

        else
        {
            updateAvailableText.setVisibility(View.VISIBLE);
            // With "A, B, " built above, substring gives "A, B", which fills the placeholder of
            // update_catalogue_available.
            updateAvailableText.setText(Session.appContext.getString(R.string.update_catalogue_available, builder.substring(0, builder.length() - 2)));
        }
    }

    /**
     * Met à jour la visibilité du bouton de saisie du code d'activation
     */
    @Override
    public void updateActivationCodeVisibility()
    {
        // A page that the pager removed while the check ran has no screen left to update
        if (!isAdded())
            return;

        // Cache le menu pour la saisie du code d'activation
        if (!Session.isPremium() && getString(R.string.has_validity_date).equals("no"))
        {
            // When the build has no validity date, a user who is not premium is made premium and
            // the link is hidden.
            Session.setPremium();
            activationCodeText.setVisibility(View.GONE);
            return;
        }

        // Affiche le menu pour la saisie du code d'activation
        if (!Session.isPremium() && getString(R.string.has_validity_date).equals("yes") && Session.getUserEmail().length() != 0)
        {
            // Shown only for a user who is not premium, in a build with a validity date and with a
            // non-empty email; in other cases it keeps its visibility unless the user is premium.
            activationCodeText.setVisibility(View.VISIBLE);
            return;
        }

        // Cache le menu pour la saisie du code d'activation (dans le cas general)
        if (Session.isPremium())
            activationCodeText.setVisibility(View.GONE);
    }

    //endregion

    //region [Activities]

    /**
     * Crée une nouvelle activité pour les informations générale
     */
    private void openAboutScreen()
    {
        // Opened from the welcome text, the full-screen image and the info text alike.
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Crée une nouvelle activité pour l'import ou l'export en archive de la collection
     */
    private void openImportScreen()
    {
        // Affiche l'import ou la restauration en cours
        if (CollectionImportState.getInstance().isBusy() && !CollectionImportState.getInstance().currentTask.restoring)
        {
            // Affiche les informations d'import
            Intent intentImport = new Intent(getActivity(), ImportExportCollectionActivity.class);
            // Shows the running import together with a wait message; when no import or restore is
            // busy, the method opens nothing.
            startActivity(intentImport);

            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_import), Toast.LENGTH_LONG).show();
        }
        else if (CollectionImportState.getInstance().isBusy() && CollectionImportState.getInstance().currentTask.restoring)
        {
            // Affiche les informations de restore
            Intent intentRestore = new Intent(getActivity(), ManageCollectionActivity.class);
            // A running restore opens the collection management screen instead of the import
            // screen.
            startActivity(intentRestore);

            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_restore), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Crée une nouvelle activité pour télécharger un catalogue
     */
    private void openDownloadScreen()
    {
        // Affiche le traitement en cours s'il y en a un
        if (DownloadTaskManager.getInstance().isRunning())
        {
            // Running jobs take priority over the catalog list in this order: folder move,
            // removal, upload, import, then downloads. The first one found opens its screen or
            // shows its message and returns.
            Intent intent = new Intent(getActivity(), FolderMoveActivity.class);
            intent.putExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER", "empty");
            intent.putExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER", "empty");
            startActivity(intent);
            return;
        }

        else if (RemoveManager.getInstance().isRunning())
        {
            //noinspection ConstantConditions
            startActivity(new Intent(getActivity(), CatalogRemoveActivity.class)
                    .putExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME", "empty")
                    .putExtra("com.calmenia.mbc.MESSAGE_CATALOG_FOLDER_NAME", "empty")
            );
            return;
        }

        else if (UploadManager.getInstance().isBusy())
        {
            // Attend la fin de l'export et de la transmission
            Toast.makeText(getActivity(), getString(R.string.please_wait_until_end_export_and_upload), Toast.LENGTH_LONG).show();
            return;
        }

        else if (CollectionImportState.getInstance().isBusy())
        {
            // Reuses openImportScreen, which tells an import from a restore by the restoring flag
            // of the current task.
            openImportScreen();
            return;
        }

        else if (DownloadManager.getInstance().isBusy() || CatalogDownloadManager.getInstance().isBusy())
        {
            if (DownloadManager.getInstance().isBusy())
            {
                // A general download shows the catalog list screen; only when it is idle does the
                // catalog downloader's screen open.
                Intent intentProcess = new Intent(getActivity(), AllCatalogsToDownloadActivity.class);
                startActivity(intentProcess);
            }

            else if (CatalogDownloadManager.getInstance().isBusy())
            {
                Intent intent = new Intent(getActivity(), CatalogCloudDownloaderActivity.class);
                // The file, package name and size come from the downloader's running task;
                // reference and object or picture counts are sent as "empty".
                intent.putExtra("com.calmenia.mbc.MESSAGE", CatalogDownloadManager.getInstance().task.excelFile.getAbsolutePath());
                intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_NAME", CatalogDownloadManager.getInstance().task.packageName);
                intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE", CatalogDownloadManager.getInstance().task.packageSize);
                intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_REFERENCE", "empty");
                intent.putExtra("com.calmenia.mbc.MESSAGE_NB_OBJECT", "empty");
                intent.putExtra("com.calmenia.mbc.MESSAGE_NB_PICTURE", "empty");
                startActivity(intent);
            }

            return;
        }

        // Vérifie si il y a une connexion internet
        if (FileUtils.isNetworkAvailable())
        {
            // Reached only when no job is running; the catalog list needs network, otherwise a
            // message is shown.
            Intent intentCatalog = new Intent(getActivity(), AllCatalogsToDownloadActivity.class);
            startActivity(intentCatalog);
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
        }
    }

    //endregion
}
