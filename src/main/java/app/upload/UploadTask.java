/*
 * Uploads up to two files to a URL in the background, then registers a catalog entry on the server
 * with their names, counts, total size and a localized description. The state field moves from 1
 * to 2 when work starts and to 3 when it ends or is cancelled, which the manager reads to decide
 * whether it is busy. After completion the boolean result goes to the listener, unless
 * cancellation has already dropped it.
 */
package app.upload;

import app.files.FileUtils;
import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UploadTask extends BackgroundTask<Void, Void, Boolean> {

    public final String url;
    public final String filePath;
    public final String secondFilePath;
    public final String icon;
    public final String name;
    public final String nbObjects;
    public final String nbPictures;

    public UploadManager.UploadListener listener;

    // 1 = not started, 2 = running, 3 = finished or cancelled
    public int state = 1;

    public UploadTask(String url, String filePath, String secondFilePath, String icon, String name, String nbObjects, String nbPictures) {
        this.url = url;
        this.filePath = filePath;
        this.secondFilePath = secondFilePath;
        this.icon = icon;
        this.name = name;
        this.nbObjects = nbObjects;
        this.nbPictures = nbPictures;
    }

    @Override
    public final Boolean doInBackground() {
        state = 2;
        File sourceFileInfo = new File(filePath);
        // A missing file is skipped rather than treated as an error, leaving its name empty and
        // adding nothing to the size.
        File sourceFileInfo2 = new File(secondFilePath);
        String filename = "";
        String zipFilename = "";
        int filesize = 0;

        if (sourceFileInfo.exists()) {
            // Any I/O or network error, or a status other than 200, stops the whole task before
            // the catalog entry is registered, and onPostExecute gets false.
            if (!FileUtils.uploadFile(url, filePath)) return false;
            filename = sourceFileInfo.getName();
            filesize += sourceFileInfo.length();
        }

        if (sourceFileInfo2.exists()) {
            // A failed second upload ends the task with false even when the first file is already
            // on the server.
            if (!FileUtils.uploadFile(url, secondFilePath)) return false;
            zipFilename = sourceFileInfo2.getName();
            filesize += sourceFileInfo2.length();
        }

        // Date
        Date currentTime = new Date();
        String formattedDate = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(currentTime);
        String formattedTime = new SimpleDateFormat("H:mm", Locale.getDefault()).format(currentTime);
        // The date parameter joins day-month-year and 24-hour time with colons. The two formats
        // above only feed the human-readable description.
        String formattedDate2 = new SimpleDateFormat("dd-MM-yyyy:HH:mm", Locale.getDefault()).format(currentTime);
        String description = Session.appContext.getString(R.string.description_mbcloud, nbObjects, nbPictures, formattedDate, formattedTime);

        try {
            // Each value is URL-encoded so that spaces or separators in names and the description
            // cannot break the query string. The size is sent in kilobytes by integer division, so
            // 2,500,999 bytes becomes 2500. The returned text is not checked.
            FileUtils.fetchUrlText(Session.appContext.getString(R.string.url_add_catalog)
                    + "?product=" + Session.appContext.getString(R.string.folder_catalog)
                    + "&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&excel_filename=" + URLEncoder.encode(filename, "UTF-8")
                    + "&zip_filename=" + URLEncoder.encode(zipFilename, "UTF-8")
                    + "&icon=" + URLEncoder.encode(icon, "UTF-8")
                    + "&nb_object=" + URLEncoder.encode(nbObjects, "UTF-8")
                    + "&nb_picture=" + URLEncoder.encode(nbPictures, "UTF-8")
                    + "&user_email=" + URLEncoder.encode(Session.getUserEmail(), "UTF-8")
                    + "&package_file_size_kbytes=" + URLEncoder.encode(String.valueOf(filesize / 1000), "UTF-8")
                    + "&date=" + URLEncoder.encode(formattedDate2, "UTF-8")
                    + "&description=" + URLEncoder.encode(description, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected,
            // and the task still returns true.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public final void onCancelled() {
        state = 3;
        listener = null;
    }

    @Override
    public final void onPostExecute() {
        state = 3;
        // The callback takes a primitive boolean, and unboxing a null result would throw.
        if (listener != null && result != null) {
            listener.onUploadFinished(result);
        }
    }
}
