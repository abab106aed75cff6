/*
 * Builds a PDF of one catalog with iText on the background thread. The catalog found by reference
 * gives the title, then its sublevels and each sublevel's objects follow as paragraphs in smaller
 * font sizes. Session's parameter names and units are loaded from that catalog first, because each
 * object's ten parameter values are printed beside them. The outcome goes back through the
 * PdfExportManager listener, which must be a PdfExportActivity, and status shows whether the task
 * is running.
 */
package export;

import com.calmenia.mbc.gui.PdfExportActivity;
import com.calmenia.mbc.gui.Session;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.catalog.Catalog;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;
import asynctask.BackgroundTask;

/**
 * Writes a catalog to a PDF file: its name, then each sublevel with its objects, their
 * descriptions and their filled parameters. The result goes to the PdfExportActivity listener.
 */
public final class PdfExportTask extends BackgroundTask<Void, Void, Boolean> {
    public final File file;
    public final String catalogReference;
    public PdfExportManager.Listener listener;
    // 1 = not started, 2 = running, 3 = finished or cancelled
    public int status = 1;

    public PdfExportTask(File file, String catalogReference) {
        this.file = file;
        this.catalogReference = catalogReference;
    }

    @Override
    public Boolean doInBackground() {
        status = 2;
        ArrayList<Catalog> catalogs = Catalog.findByCatalogReference(catalogReference);
        // An unknown reference returns false before any file is opened, so no PDF file is created.
        if (catalogs.isEmpty()) return false;
        // This must come before the loop, because Session.paramNames and paramUnits are read for
        // every object.
        Session.loadCatalogParams(catalogs.get(0));
        Document document = new Document();
        // The stream is closed even when a write fails. Any exception, including a failed open,
        // ends in false, possibly leaving a partly written file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            PdfWriter.getInstance(document, out);
            document.open();
            // The font sizes 18, 14, 11 and 10 mark the catalog name, sublevel name, object name
            // and object text.
            document.add(new Paragraph(catalogs.get(0).name, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18)));
            for (SublevelRecord sublevel : SublevelRecord.findByCatalog(catalogReference)) {
                document.add(new Paragraph(sublevel.sublevelName, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14)));
                for (ObjectRecord object : ObjectRecord.getBySublevelReference(sublevel.reference)) {
                    document.add(new Paragraph(object.name, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11)));
                    StringBuilder text = new StringBuilder(object.description == null ? "" : object.description);
                    String[] values = {object.param01, object.param02, object.param03, object.param04, object.param05,
                            object.param06, object.param07, object.param08, object.param09, object.param10};
                    for (int i = 0; i < values.length; i++) {
                        // A parameter is printed only when both its value and its name are
                        // non-empty. For example, param03 = "12" with paramNames[2] = "Weight" and
                        // paramUnits[2] = "g" adds the line "Weight : 12 g"; a filled value under
                        // an empty name is left out.
                        if (values[i] != null && values[i].length() > 0 && Session.paramNames[i].length() > 0) {
                            text.append("\n").append(Session.paramNames[i]).append(" : ").append(values[i])
                                    .append(" ").append(Session.paramUnits[i]);
                        }
                    }
                    document.add(new Paragraph(text.toString(), FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL)));
                }
            }
            // The document is closed inside the try, before the stream itself is closed when the
            // block ends.
            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPostExecute() {
        status = 3;
        // The listener is cast to PdfExportActivity, so only that screen may register; a null
        // result sends nothing.
        if (listener != null && result != null) {
            ((PdfExportActivity) listener).showResult(result);
        }
    }

    @Override
    public void onCancelled() {
        // Dropping the listener stops a cancelled task from keeping a reference to the screen.
        status = 3;
        listener = null;
    }
}
