/*
 * Static helpers for the app's file work: building archive paths under the session's picture
 * folder, HTTPS downloads and multipart uploads, local copy, delete, zip and unzip, and text
 * formatting of prices and file names. The path builders, the downloads, the network check, the
 * catalog cleanup and the avatar upload read shared Session state (currentPictureFolder,
 * appContext, the user id), so Session must be set up before they are called. The download methods
 * check isNetworkAvailable first and return quietly when it fails. Many I/O errors are printed
 * rather than thrown, so callers learn of failure only through boolean results or missing files.
 * uploadAvatar chains decodeSampledBitmap and uploadFile, and formatPriceLabel dispatches to
 * formatPrice or formatThousands, both of which test input with numericPattern.
 */
package app.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import asynctask.BackgroundTask;

import app.importer.ImportTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public final class FileUtils {
    /**
     * Accepts text in decimal and hexadecimal floating-point forms, including NaN, Infinity, an
     * exponent and an optional f/F/d/D suffix, with optional control or space characters around
     * it. A match is checked before each Double.parseDouble call in the formatters, so those calls
     * only see text in these forms.
     */
    public static final Pattern numericPattern = Pattern.compile("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*");

    /**
     * The three path builders share one layout: currentPictureFolder, then the archive folder
     * resource, then a name keyed by the current user id, so each user's archive and uploads get
     * separate names.
     */
    public static String archiveFilePath(Context c) {
        return Session.currentPictureFolder + "/" + c.getString(R.string.folder_archive) + "/archive_" + Session.getIdUser() + "_" + c.getString(R.string.folder_catalog) + ".xml";
    }

    /**
     * Same name as archiveFilePath with a tmp_ prefix, in the same folder, so both files sit side
     * by side.
     */
    public static String tmpArchiveFilePath(Context c) {
        return Session.currentPictureFolder + "/" + c.getString(R.string.folder_archive) + "/tmp_archive_" + Session.getIdUser() + "_" + c.getString(R.string.folder_catalog) + ".xml";
    }

    /**
     * A folder rather than a file: the uploads prefix resource followed directly by the user id,
     * with no separator or extension.
     */
    public static String uploadsFolderPath(Context c) {
        return Session.currentPictureFolder + "/" + c.getString(R.string.folder_archive) + "/" + c.getString(R.string.prefix_uploads) + Session.getIdUser();
    }

    /**
     * Decodes the image at src, sampled down so that it is not much larger than w x h,
     * keeping its proportions.
     *
     * @param src : path of source image
     */
    public static Bitmap decodeSampledBitmap(int w, int h, String src) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so the size
        // check costs little memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within the requested box keep inSampleSize 1 and are decoded at full
        // size; nothing is scaled up.
        if (height > h || width > w) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) h);
            // Ratios are rounded, so a 4000x3000 image requested at 250x250 gives 16 and 12 and
            // picks 12, keeping the tighter side close to the request instead of shrinking it
            // below.
            final int widthRatio = Math.round((float) width / (float) w);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = Math.min(heightRatio, widthRatio);

            // An image with an unusual aspect ratio may still have too many pixels

            final float totalPixels = width * height;
            /* Anything more than 2x the requested pixels we'll sample down further */
            final float totalReqPixelsCap = w * h * 2;

            // Raises the factor until the remaining pixel count fits within twice the requested
            // area. Example: 1000x100 at 100x100 gives ratios 1 and 10, so 1; then 100000 > 20000
            // steps to 2 (25000, still over) and to 3 (about 11111), ending at 3.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Returns null when the file is missing or cannot be decoded; uploadAvatar checks for
        // that.
        return BitmapFactory.decodeFile(src, options);
    }

    /**
     * Reads the whole response as text, joining lines with no separator, so the server's line
     * breaks are lost. An I/O or URI syntax failure yields an empty string, the same result as an
     * empty body.
     */
    public static String fetchUrlText(String from) {
        try {
            URL url = new URI(from).toURL();
            URLConnection c = url.openConnection();
            c.setDoInput(true);
            BufferedReader in = null;
            in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String inputLine;
            StringBuilder ret = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                ret.append(inputLine);
            }
            in.close();
            return ret.toString();
        } catch (IOException e1) {
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * The URL is catalogsUrl, then the catalog folder, each followed by a slash, then the
     * catalogsFilename resource; the file is saved straight into currentPictureFolder.
     */
    public static void downloadCatalog() {
        if (!isNetworkAvailable()) return;
        FileUtils.downloadFile(Session.appContext.getString(R.string.catalogsUrl) + "/" + Session.appContext.getString(R.string.folder_catalog) + "/", Session.appContext.getString(R.string.catalogsFilename),"");
    }

    /**
     * Like downloadFile, but path is the full URL and the file always lands in
     * currentPictureFolder, with progress mapped onto the range pctStart to pctEnd for one step of
     * a larger task.
     */
    public static void downloadFileWithProgress(String path, String filename, BackgroundTask bgTask, int taskNumber, int pctStart, int pctEnd) {
        if (!isNetworkAvailable()) return;
        try {
            URL u = new URL(path);
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();

            File file = new File(Session.currentPictureFolder);
            File outputFile = new File(file, filename);
            // Any previous copy is removed after connecting but before the body is read, so a
            // download that fails from here on, or declares an empty body, leaves no file of that
            // name.
            if(outputFile.exists()) {
                outputFile.delete();
            }

            InputStream is = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            double downloadedBytes = 0;
            int intPct = 0;
            double ttlBytes = c.getContentLength();
            // A declared length of zero ends the method before the output file is created.
            if (ttlBytes == 0) return;
            FileOutputStream fos = new FileOutputStream(outputFile);
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                if (bgTask != null) {
                    downloadedBytes += len;
                    // Example: with pctStart 20, pctEnd 60 and 512 of 2048 bytes received, the
                    // value is 20 + (int)(40 × 0.25) = 30. Truncation means pctEnd is reached only
                    // when the count equals the declared length.
                    int newPct = pctStart + ((int) ((pctEnd - pctStart) * (downloadedBytes / ttlBytes)));
                    // Publishing only on change stops many 1024-byte reads that map to the same
                    // percentage from each sending an update.
                    if (newPct != intPct) {
                        intPct = newPct;
                        // Compares exact classes, so only an ImportTask itself, not a subclass or
                        // another BackgroundTask, receives progress; the percentage is still
                        // tracked for the others.
                        if (bgTask.getClass() == ImportTask.class) {
                            ((ImportTask) bgTask).publishProgress(taskNumber, intPct);
                        }
                    }
                }
            }
            fos.close();
        } catch (UnknownHostException e1) {
        } catch (FileNotFoundException ex) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests path + filename, so path must end with a separator; folder, when non-empty, names a
     * subfolder of currentPictureFolder that receives the file.
     */
    public static void downloadFile(String path, String filename, String folder) {
        if (!isNetworkAvailable()) return;
        try {
            URL u = new URL(path + filename);
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();

            File file = null;
            if(folder.length() > 0) {
                file = new File(Session.currentPictureFolder + "/" + folder);
            }
            else {
                file = new File(Session.currentPictureFolder);
            }
            File outputFile = new File(file, filename);
            if(outputFile.exists()) {
                outputFile.delete();
            }

            InputStream is = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            double ttlBytes = c.getContentLength();
            // A declared length of zero returns after the old file was already deleted, leaving no
            // file.
            if (ttlBytes == 0) return;
            FileOutputStream fos = new FileOutputStream(outputFile);
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent folders and the target file, then copies the whole source with one
     * channel transfer from offset 0; an existing target is truncated when its stream opens and
     * then overwritten. Errors propagate to the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        destination.transferFrom(source, 0, source.size());
        destination.close();
        source.close();
    }

    public static void copyFileToDirectory(File fileToCopy,String destinationPath, String destinationFile) throws IOException {

        // A missing source is skipped without error, unlike copyFile.
        if (!fileToCopy.exists()) return;

        File newDirectory = new File(destinationPath);
        File newFile = new File(newDirectory, destinationFile);
        // if destination folder does not exist
        if (!newDirectory.exists()) {
            // The folder is created even when the same-path check below then skips the copy.
            newDirectory.mkdirs();
        }
        // make sure the file or directory is not itself
        if (Objects.equals(fileToCopy.getAbsolutePath(), newFile.getAbsolutePath())) return;

        InputStream in = new FileInputStream(fileToCopy);
        OutputStream out = new FileOutputStream(newFile);
        byte[] buf = new byte[1024];
        int len;

        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Copies a bundled asset to dest; the folder holding dest must already exist. A failure is
     * printed and leaves whatever was written so far, and both streams are closed in finally
     * however the copy ends.
     */
    public static  void copyAsset(Context context, String filename, File dest) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(filename);
            out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Recreates sourcePath inside destinationPath under its own name, so copying "/a/pics" to "/b"
     * yields "/b/pics/...". Each recursive call passes the new folder as its destination, adding
     * one level per depth, and folders are created by copyFile as files land, so empty folders are
     * not copied.
     */
    public static void copyDirectory(String sourcePath, String destinationPath) {
        try {
            File sourceF = new File(sourcePath);
            File destinationF = new File(destinationPath, sourceF.getName());
            if (sourceF.isDirectory()) {
                String files[] = sourceF.list();
                for (String file : files) {
                    File srcFile = new File(sourceF, file);
                    copyDirectory(srcFile.getPath(), destinationF.getPath());
                }
            } else {
                copyFile(sourceF, destinationF);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty label unless enabledStr is exactly "YES". With hideZeros "YES", a value of
     * exactly "0" or blank clears value and unit; PRICE then gives "", while the other formats
     * still join the two with a space and give " ". "0.0" is not hidden. Example: value "12,5",
     * unit "€", fmt "PRICE" yields "12.50 €" in an English locale.
     */
    public static String formatPriceLabel(String value, String unit, String fmt, String hideZeros, String enabledStr) {
        if (!enabledStr.equals("YES")) {
            return "";
        }
        if (hideZeros.equals("YES") && (value.equals("0") || value.trim().equals(""))) {
            value = "";
            unit = "";
        }
        switch (fmt) {
            case "PRICE":
                return formatPrice(value, unit);
            case "MILLIER":
                return formatThousands(value, unit);
            default:
                return value + " " + unit;
        }
    }

    /**
     * Adds the number of directories at every depth below directory to documentCount and returns
     * the total; plain files are not counted. Example: a folder holding A and B, with C inside A,
     * turns a start of 0 into 3. A missing path or a plain file returns documentCount unchanged.
     */
    public static double countSubdirectories(File directory, double documentCount) {
        if (!directory.exists()) return documentCount;

        if (!directory.isDirectory())
            return documentCount;

        String[] files = directory.list();
        if (files != null) {
            for (String file : files) {
                File document = new File(directory, file);
                if (document.isDirectory()) {
                    documentCount = countSubdirectories(document, documentCount + 1.0);
                }
            }
        }
        return documentCount;
    }

    public static boolean isNumeric(String strNum) {
        return numericPattern.matcher(strNum).matches();
    }

    /**
     * A comma decimal mark is swapped for a dot before parsing. Values under 100 keep two decimals
     * ("7" becomes "7.00"); larger ones are rounded to whole units with grouping ("1234.7" becomes
     * "1,235" in an English locale). Non-numeric text passes through unchanged, and an empty value
     * returns "" without the unit.
     */
    public static String formatPrice(String strDouble, String priceCurrency) {
        if (strDouble.length() == 0) {
            // mark no price
            return "";
        } else {
            strDouble = strDouble.replace(',','.');
            priceCurrency = priceCurrency.replace("0.0mm", "mm");
            String res = "";
            if (isNumeric(strDouble)) {
                double value = Double.parseDouble(strDouble);
                NumberFormat price;
                if (value < 100) {
                    price = new DecimalFormat("###,###,##0.00");
                } else {
                    price = new DecimalFormat("###,###");
                }
                res = price.format(value);
            } else {
                res = String.format("%s", strDouble);
            }
            return res + " " + priceCurrency;
        }
    }

    /**
     * Unlike formatPrice, an empty value gets no special case: it fails the numeric test and
     * yields a space plus the unit. Numbers are always rounded to whole units with grouping, so
     * "12.6" gives "13".
     */
    public static String formatThousands(String strDouble, String priceCurrency) {
        priceCurrency = priceCurrency.replace("0.0mm", "mm");
        String res = "";
        strDouble = strDouble.replace(',','.');
        if (isNumeric(strDouble)) {
            double value = Double.parseDouble(strDouble);
            NumberFormat price = new DecimalFormat("###,###");
            res = String.format("%s", price.format(value));
        } else {
            res = String.format("%s", strDouble);
        }
        return res + " " + priceCurrency;
    }

    /**
     * Acts only on directories; a plain file passed in is left in place. Subfolders are emptied
     * first, and the first plain file that cannot be deleted ends the walk of that folder, leaving
     * it and its remaining entries.
     */
    public static void deleteRecursively(File fileOrDirectory) {

        if (!fileOrDirectory.exists()) {
            return ;
        }

        if (!fileOrDirectory.isDirectory()) {
            return ;
        }

        String[] files = fileOrDirectory.list();
        if (files != null) {
            for (String file : files) {
                File child = new File(fileOrDirectory, file);
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    if (!child.delete())
                        return ;
                }
            }
        }

        // File.delete removes only empty directories, so a folder that still holds entries stays.
        fileOrDirectory.delete();
    }

    /**
     * Removes entries whose names contain ".zip" or ".xml" anywhere, such as "a.xml.bak", from the
     * catalog folder without entering subfolders. A missing or unreadable folder makes listFiles
     * return null, and requireNonNull then throws.
     */
    public static void deleteCatalogFiles() {
        File[] files = new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog) + "/").listFiles();
        for (File f : Objects.requireNonNull(files)) {
            if (f.getName().contains(".zip")) {
                f.delete();
            }
            if (f.getName().contains(".xml")) {
                f.delete();
            }
        }
    }

    /**
     * Turns free text into a lowercase file-name stem: punctuation and symbols become underscores,
     * common accented Latin letters become plain letters, underscore runs shrink, and lowercasing
     * with Locale.US keeps the result the same whatever the device language. Example: "Été & Co."
     * becomes "ete_co_".
     */
    public static String sanitizeFileName(String str) {
        str = str.replace(" ", "_");
        str = str.replace("&", "_");
        str = str.replace("'", "_");
        str = str.replace(".", "_");
        str = str.replace(",", "_");
        str = str.replace(";", "_");
        str = str.replace(":", "_");
        str = str.replace("°", "_");
        str = str.replace("-", "_");
        str = str.replace("`", "_");
        str = str.replace("!", "_");
        str = str.replace("§", "_");
        str = str.replace("@", "_");
        str = str.replace("~", "_");
        str = str.replace("<", "_");
        str = str.replace(">", "_");
        str = str.replace("\"", "_");
        str = str.replace("/", "_");
        str = str.replace("\\", "_");
        str = str.replace("#", "_");
        str = str.replace("?", "_");
        str = str.replace("=", "_");
        str = str.replace("+", "_");
        str = str.replace("*", "_");
        str = str.replace("$", "_");
        str = str.replace("€", "_");
        str = str.replace("£", "_");
        str = str.replace("?", "_");
        str = str.replace("%", "_");
        str = str.replace("{", "_");
        str = str.replace("}", "_");
        str = str.replace("(", "_");
        str = str.replace(")", "_");
        str = str.replace("[", "_");
        str = str.replace("]", "_");
        str = str.replace("Ç", "c");
        str = str.replace("ç", "c");
        str = str.replace("É", "e");
        str = str.replace("È", "e");
        str = str.replace("Ê", "e");
        str = str.replace("Ë", "e");
        str = str.replace("é", "e");
        str = str.replace("è", "e");
        str = str.replace("ê", "e");
        str = str.replace("ë", "e");
        str = str.replace("â", "a");
        str = str.replace("à", "a");
        str = str.replace("ä", "a");
        str = str.replace("Ä", "a");
        str = str.replace("Â", "a");
        str = str.replace("Û", "u");
        str = str.replace("û", "u");
        str = str.replace("Ü", "u");
        str = str.replace("ü", "u");
        str = str.replace("ô", "o");
        str = str.replace("Ô", "o");
        str = str.replace("ï", "i");
        str = str.replace("Ï", "i");
        str = str.replace("î", "i");
        str = str.replace("Î", "i");
        str = str.replace("ÿ", "y");
        str = str.replace("²", "y");
        // Longer runs are replaced first, and each replace is one left-to-right pass; seven
        // underscores become "__" here and "_" at the last of these lines.
        str = str.replace("______", "_");
        str = str.replace("_____", "_");
        str = str.replace("____", "_");
        str = str.replace("___", "_");
        str = str.replace("__", "_");
        str = str.toLowerCase(Locale.US);
        return str;
    }

    /**
     * Returns the first locale in the app's current configuration, the one with highest priority.
     */
    public static Locale getCurrentLocale() {
        LocaleListCompat list = ConfigurationCompat.getLocales(Session.appContext.getResources().getConfiguration());
        return list.get(0);
    }

    /**
     * True only when there is an active network whose transports include Wi-Fi, cellular or
     * Ethernet; the server is not contacted, so the download methods can still fail after this
     * check passes.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) Session.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connMgr.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities actNw = connMgr.getNetworkCapabilities(network);
        return actNw != null &&
                (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Resizes the user's avatar, uploads it to the server and replaces the avatar file
     * with the resized image.
     */
    public static boolean uploadAvatar(Context ctx) {
        // Also returns true without doing anything when no user is set or the user id is empty;
        // false comes only from a missing bitmap, a rejected upload or an I/O error.
        try {
            /* upload avatar in JPEG format */
            if (Session.user != null && !Session.getIdUser().equals("")) {
                final File avatarTmpFile = new File(Session.currentPictureFolder, Session.getIdUser() + ".jpg");
                // The avatar is scaled toward 250x250 and written as a JPEG at quality 100 to
                // <user id>.jpg in currentPictureFolder, which is the file uploaded.
                final Bitmap bmp = decodeSampledBitmap(250, 250, Session.getAvatarFile().getPath());
                // A missing or undecodable avatar has nothing to upload.
                if (bmp == null) return false;
                final FileOutputStream out = new FileOutputStream(avatarTmpFile);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                // The resized image replaces the avatar file only once the server accepted it.
                if (!FileUtils.uploadFile(ctx.getString(R.string.url_uploads) + "?rep=avatar", avatarTmpFile.getPath())) return false;
                // Moving the uploaded file onto the avatar path makes the resized JPEG the local
                // avatar as well.
                avatarTmpFile.renameTo(Session.getAvatarFile());
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Zips one file or a whole folder into _outputPath. A folder keeps its own name as the top
     * level: zipping "/x/pics" gives entries such as "pics/a.jpg", because names are cut after the
     * parent path's length. A single file is stored under its last "/" segment. Errors are printed
     * and may leave a partial archive.
     */
    public static void zipFile(String _zipSourcePath, String _outputPath) {
        File sourceFile = new File(_zipSourcePath);
        try {
            FileOutputStream dest = new FileOutputStream(_outputPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (sourceFile.isDirectory())
                addFolderToZip(out, sourceFile, sourceFile.getParent().length());
            else {
                byte data[] = new byte[2048];
                FileInputStream fi = new FileInputStream(_zipSourcePath);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(_zipSourcePath.split("/")[_zipSourcePath.split("/").length - 1]);
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks depth-first and adds only files, so empty folders produce no entries. basePathLength
     * stays fixed through recursion, and the +1 skips the separator after the base, so every entry
     * name is relative to the same root.
     */
    public static void addFolderToZip(ZipOutputStream _zipFileOutputStream, File _sourceFolder, int basePathLength) throws IOException {
        File[] files = _sourceFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    addFolderToZip(_zipFileOutputStream, file, basePathLength);
                else {
                    byte data[] = new byte[2048];
                    String unmodifiedFilePath = file.getPath();
                    String relativePath = unmodifiedFilePath.substring(basePathLength + 1);
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                    ZipEntry entry = new ZipEntry(relativePath);
                    _zipFileOutputStream.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        _zipFileOutputStream.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    /**
     * Entry names are joined to unzipLocation by plain concatenation, so it must end with a
     * separator, and it must already be in canonical form for the containment check to pass.
     * Returns true only after every entry has been read.
     */
    public static boolean unzip(String zipFilePath, String unzipLocation) {
        final int BUFFER = 4096;
        boolean success = false;
        try {
            FileInputStream inputStream = new FileInputStream(zipFilePath);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                File zef = new File(unzipLocation, ze.getName());
                // An entry whose resolved path falls outside unzipLocation, such as one named
                // "../x", stops extraction and returns false; entries written before it stay.
                if (zef.getCanonicalPath().startsWith(unzipLocation)) {
                    /* check if file exists */
                    String fname = ze.getName();
                    String outpath = unzipLocation + fname;
                    File zefile = new File(outpath);
                    // When the target already exists nothing is extracted for it: an existing
                    // folder has its direct children deleted (non-empty subfolders survive because
                    // File.delete fails on them), and an existing file is kept as is, so
                    // extraction never overwrites a file.
                    if (zefile.exists()) {
                        if (zefile.isDirectory()) {
                            String[] fl = zefile.list();
                            if (fl != null) {
                                for (String f : fl) {
                                    if (f.equals(".")) continue;
                                    if (f.equals("..")) continue;
                                    File todel = new File(zefile.getAbsolutePath() + "/" + f);
                                    todel.delete();
                                }
                            }
                        }
                    } else if (ze.isDirectory()) {
                        zefile.mkdirs();
                    } else {
                        // Parent folders are created for each file entry, so archives without
                        // separate folder entries still extract.
                        if (zefile.getParent() != null) {
                            new File(zefile.getParent()).mkdirs();
                            // create file
                            byte[] buffer = new byte[BUFFER];
                            FileOutputStream fileOutputStream = new FileOutputStream(zefile);
                            BufferedOutputStream bufferOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
                            int count;
                            // ZipInputStream reports -1 at the end of the current entry, not of
                            // the archive, so this loop copies exactly one entry.
                            while ((count = zipInputStream.read(buffer, 0, BUFFER)) != -1) {
                                bufferOutputStream.write(buffer, 0, count);
                            }
                            bufferOutputStream.flush();
                            bufferOutputStream.close();
                        }
                    }
                } else {
                    return success;
                }
            }
            zipInputStream.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return success;
    }

    /**
     * Sends the file as a single-part multipart/form-data POST with field "uploadedfile" and
     * boundary "*****", and returns true only for HTTP 200. The filename header carries the path
     * exactly as given, not just the base name. Any exception, including a plain HTTP URL failing
     * the HttpsURLConnection cast, returns false.
     */
    public static boolean uploadFile(String url, String filename) {
        // nothing to upload if the file does not exist
        if (!new File(filename).exists()) return false;
        FileInputStream fileInputStream = null;
        try {
            File sourceFile = new File(filename);

            fileInputStream = new FileInputStream(sourceFile);
            URL urln = new URL(url);

            HttpsURLConnection conn = (HttpsURLConnection) urln.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes("--"+"*****"+"\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filename +"\"" + "\r\n");
            outputStream.writeBytes("\r\n");

            // create a buffer of maximum size
            int bytesAvailable = fileInputStream.available();

            // 1MB max buffer size
            int maxBufferSize = 1024*1024;
            // The chunk size is what available() reports, capped at 1 MB: a 300 KB file is read in
            // one chunk, a 2.5 MB file in chunks of about 1 MB. When available() reaches 0 the
            // read asks for 0 bytes and returns 0, which ends the loop.
            int bytesBuffer = Math.min(bytesAvailable, maxBufferSize);

            // read file and write it into form...
            byte[] buffer = new byte[bytesBuffer];

            int bytesRead = fileInputStream.read(buffer, 0, bytesBuffer);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesBuffer);
                bytesAvailable = fileInputStream.available();
                bytesBuffer = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bytesBuffer);
            }

            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("--"+"*****"+"--"+"\r\n");
            // Reading the response code is what makes the request complete; only a 200 counts as
            // uploaded.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
            return serverResponseCode == HttpsURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the files at the root of the zip; a missing zip is created with them.
     */
    public static void addFilesToExistingZip(File zipFile, File[] files) {
        // The new archive is built in a side file ending in ".tmp", so the original stays intact
        // if anything fails; it is replaced only after the output stream closed without an
        // exception.
        File tmp = new File(zipFile.getPath() + ".tmp");
        byte[] buffer = new byte[4096];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            if (zipFile.exists()) {
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        // Only entry names are carried over; sizes, times and comments of old
                        // entries are not copied, and contents are recompressed.
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                }
            }
            for (File file : files) {
                // Entries are named by the file's simple name, so a name already in the archive or
                // repeated in files makes ZipOutputStream throw a duplicate-entry ZipException;
                // the catch then returns with the original zip unchanged and the partial .tmp file
                // left behind.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Deleting first frees the name for renameTo, which moves the finished archive into place.
        zipFile.delete();
        tmp.renameTo(zipFile);
    }
}
