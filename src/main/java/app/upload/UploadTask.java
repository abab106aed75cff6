package app.upload;

import app.files.FileUtils;
import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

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
        // Set before any I/O, so UploadManager.isBusy reports true as soon as work begins, even if
        // the upload then fails.
        state = 2;
        File sourceFileInfo = new File(filePath);
        File sourceFileInfo2 = new File(secondFilePath);
        String filename = "";
        String zipFilename = "";
        // Holds the total bytes of both files. Only files that exist and uploaded without error
        // are added.
        int filesize = 0;

        // Each file goes out in its own POST to the same url. A missing file is skipped, not
        // treated as a failure.
        if (sourceFileInfo.exists()) {
            try {
                FileInputStream fileInputStream;
                byte[] buffer;
                int bufferSize;
                int bytesRead;
                int maxBufferSize = 1024*1024;
                File sourceFile = new File(filePath);
                fileInputStream = new FileInputStream(sourceFile);
                URL urlConnect = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) urlConnect.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + "*****");

                DataOutputStream out = new DataOutputStream(
                        connection.getOutputStream());
                out.writeBytes("--" + "*****" + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename="
                        + "\"" + filePath + "\"" + "\r\n");
                out.writeBytes("\r\n");
                // available() sets the chunk size, capped at 1 MiB (1048576 bytes). For a 3 MB
                // file this gives chunks of 1048576, 1048576, then 945728.
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];

                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    // Writes bufferSize bytes, not bytesRead, so the loop depends on read filling
                    // the whole chunk.
                    out.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                out.writeBytes("\r\n");
                out.writeBytes("--" + "*****" + "--" + "\r\n");
                // Reading the response code is what makes the request complete and waits for the
                // server's reply. A status other than 200 fails the task, as an I/O error does.
                int responseCode = connection.getResponseCode();
                connection.getResponseMessage();
                fileInputStream.close();
                out.flush();
                out.close();
                if (responseCode != HttpsURLConnection.HTTP_OK) return false;
            } catch (Exception e) {
                // Any I/O or network error stops the whole task before the catalog entry is
                // registered, and onPostExecute gets false.
                return false;
            }
            filename = sourceFileInfo.getName();
            filesize += sourceFileInfo.length();
        }

        if (sourceFileInfo2.exists()) {
            try {
                FileInputStream fileInputStream;
                byte[] buffer;
                int bufferSize;
                int bytesRead;
                int maxBufferSize = 1024*1024;
                File sourceFile = new File(secondFilePath);
                fileInputStream = new FileInputStream(sourceFile);
                URL urlConnect = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) urlConnect.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + "*****");

                DataOutputStream out = new DataOutputStream(
                        connection.getOutputStream());
                out.writeBytes("--" + "*****" + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename="
                        + "\"" + secondFilePath + "\"" + "\r\n");
                out.writeBytes("\r\n");
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];

                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    out.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                out.writeBytes("\r\n");
                out.writeBytes("--" + "*****" + "--" + "\r\n");
                int responseCode = connection.getResponseCode();
                connection.getResponseMessage();
                fileInputStream.close();
                out.flush();
                out.close();
                if (responseCode != HttpsURLConnection.HTTP_OK) return false;
            } catch (Exception e) {
                return false;
            }
            // Stays empty when the second file is absent. In that case an empty zip_filename
            // parameter is sent.
            zipFilename = sourceFileInfo2.getName();
            filesize += sourceFileInfo2.length();
        }

        // Date
        Date currentTime = new Date();
        // The display strings follow the device locale. formattedDate2 gives a fixed numeric form,
        // e.g. 05-03-2024:14:07.
        String formattedDate = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(currentTime);
        String formattedTime = new SimpleDateFormat("H:mm", Locale.getDefault()).format(currentTime);
        String formattedDate2 = new SimpleDateFormat("dd-MM-yyyy:HH:mm", Locale.getDefault()).format(currentTime);
        String description = Session.appContext.getString(R.string.description_mbcloud, nbObjects, nbPictures, formattedDate, formattedTime);

        try {
            // Registers the catalog after the uploads. The result is ignored, so true is returned
            // whatever the server answers.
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
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public final void onCancelled() {
        state = 3;
        // Dropping the listener ensures a cancelled task never reports completion.
        listener = null;
    }

    @Override
    public final void onPostExecute() {
        state = 3;
        // The callback fires only when a listener is still attached and a result exists.
        if (listener != null && result != null) {
            listener.onUploadFinished(result);
        }
    }
}
