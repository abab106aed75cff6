/*
 * Builds a single-sheet .xls workbook for one catalog with Apache POI as a background task, then
 * writes it to outputFile. doInBackground calls buildWorkbook, which loads the catalog, its
 * sublevels and its notes, creates the shared cell styles and column widths, and writes the labels
 * and parameter definitions in header rows 0 to 7. It then calls writeGroupNotes and writeObjects,
 * which fill the data rows from row 8 through setCell, mergeAndStyle and addImageCell. These
 * methods share the workbook, sheet, styles and loaded lists held in fields, so buildWorkbook must
 * set them before any other writer runs. When at least one picture path is written, the catalog's
 * personal picture folder is zipped, and taskState and listener report how the task ended.
 */
package app.catalog.export;

import app.catalog.Catalog;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import app.files.FileUtils;

import asynctask.BackgroundTask;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * The Boolean result is true only when buildWorkbook gets to its end after writing the file. Early
 * exits, a failed write and any error caught in doInBackground all give false, and onPostExecute
 * passes that value to the listener.
 */
public final class CatalogExcelExporter extends BackgroundTask<Void, Void, Boolean> {

    /**
     * Destination of the workbook; it is opened with a plain FileOutputStream, so any existing
     * content of that file is replaced.
     */
    public final File outputFile;
    /**
     * Key for the catalog lookup, the note filter and the picture folders. It must be non-null
     * because length() is called on it, and an empty value makes buildWorkbook return false before
     * anything is created.
     */
    public final String catalogReference;

    /**
     * Receives onExportFinished from onPostExecute; while it is null, or after onCancelled clears
     * it, no callback is made.
     */
    public CatalogPublishState.ExportListener listener;
    /**
     * Set to 1 at construction, to 2 when doInBackground starts, and to 3 after onCancelled or
     * onPostExecute.
     */
    public int taskState = 1;

    public CatalogExcelExporter(File outputFile, String catalogReference) {
        this.outputFile = outputFile;
        this.catalogReference = catalogReference;
    }

    /**
     * Created in buildWorkbook. Every writer goes through sheet, so calling setCell, writeObjects
     * or writeGroupNotes before buildWorkbook ends in a NullPointerException.
     */
    public HSSFWorkbook workbook;
    public Sheet sheet;
    /**
     * styleNote uses a grey fill with thin borders and centered, wrapped text. styleData uses a
     * green fill, wrapped and left-aligned. styleValue is the same as styleData but without
     * wrapping, and only addImageCell uses it, for picture paths.
     */
    public CellStyle styleNote;
    public CellStyle styleData;
    public CellStyle styleValue;

    /**
     * Copied from the first matching catalog record during buildWorkbook.
     */
    public String catalogName;
    public String catalogIcon;
    public String catalogNbObject;
    public String catalogNbPicture;

    /**
     * Lists loaded by buildWorkbook and read by the writer methods. Only element 0 of catalogs is
     * used, even when the lookup returns several records.
     */
    public ArrayList<Catalog> catalogs;
    public ArrayList<SublevelRecord> sections;
    public ArrayList<NoteRecord> notes;

    /**
     * styleTitle is right-aligned with no fill or border, for the left-hand labels. styleHeader
     * has a red fill and a bold yellow font, for the banner in row 0. styleBold is grey, bordered
     * and bold, for the group titles in row 3.
     */
    public CellStyle styleTitle;
    public CellStyle styleHeader;
    public CellStyle styleBold;

    /**
     * Number of picture cells that addImageCell filled during writeObjects; a total above zero
     * triggers the zip step.
     */
    public int imageCount;

    /**
     * Returns false without creating a file when the reference is empty, when no catalog matches,
     * or when writing fails; otherwise it returns true after the file is written. Exceptions from
     * the lookups or the cell writes are not caught here and reach doInBackground.
     */
    public final boolean buildWorkbook() {
        if (catalogReference.length() == 0) {
            return false;
        }

        // The result must be a non-null list, since size() is called on it at once.
        catalogs = Catalog.findByCatalogReference(catalogReference);
        if (catalogs.size() == 0) {
            return false;
        }

        catalogName = catalogs.get(0).name;
        catalogIcon = catalogs.get(0).iconFilename;
        catalogNbObject = catalogs.get(0).nbObject;
        catalogNbPicture = catalogs.get(0).nbPicturePerso;
        sections = SublevelRecord.findByCatalog(catalogReference);
        // All notes of the catalog come back in one list, at catalog, sublevel and object level,
        // and are told apart later by which of their references are empty. The filter is built as
        // SQL text with each single quote doubled, so a reference a'b is sent as 'a''b'.
        notes = NoteRecord.CREATOR.getList(
                Session.databaseHelper,
                "note_catalog_reference='" + catalogReference.replace("'", "''") + "'",
                null
        );

        // HSSFWorkbook writes the binary .xls format, which matches the ".xls" suffix that the zip
        // naming replaces.
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet(Session.appContext.getString(R.string.catalog_excel_sheet));

        // Each style is created once here and shared by many cells instead of one per cell; the
        // .xls format has a fixed upper limit on the number of cell styles a workbook can hold.
        styleNote = workbook.createCellStyle();
        styleNote.setWrapText(true);
        styleNote.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        styleNote.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        styleNote.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        styleNote.setBorderTop(HSSFCellStyle.BORDER_THIN);
        styleNote.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        styleNote.setBorderRight(HSSFCellStyle.BORDER_THIN);
        styleNote.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
        // The fill color only shows because the pattern is SOLID_FOREGROUND; with no pattern the
        // foreground color set above is not drawn.
        styleNote.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

        styleData = workbook.createCellStyle();
        styleData.setWrapText(true);
        styleData.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        styleData.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        styleData.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        styleData.setBorderTop(HSSFCellStyle.BORDER_THIN);
        styleData.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        styleData.setBorderRight(HSSFCellStyle.BORDER_THIN);
        styleData.setFillForegroundColor(HSSFColor.LIGHT_GREEN.index);
        styleData.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

        styleValue = workbook.createCellStyle();
        styleValue.setWrapText(false);
        styleValue.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        styleValue.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        styleValue.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        styleValue.setBorderTop(HSSFCellStyle.BORDER_THIN);
        styleValue.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        styleValue.setBorderRight(HSSFCellStyle.BORDER_THIN);
        styleValue.setFillForegroundColor(HSSFColor.LIGHT_GREEN.index);
        styleValue.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

        styleTitle = workbook.createCellStyle();
        styleTitle.setWrapText(true);
        styleTitle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        styleTitle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

        styleHeader = workbook.createCellStyle();
        styleHeader.setWrapText(true);
        styleHeader.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        styleHeader.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        styleHeader.setFillForegroundColor(HSSFColor.RED.index);
        styleHeader.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        Font styleMinHeaderFont = workbook.createFont();
        styleMinHeaderFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        styleMinHeaderFont.setColor(HSSFColor.YELLOW.index);
        styleHeader.setFont(styleMinHeaderFont);

        styleBold = workbook.createCellStyle();
        styleBold.setWrapText(true);
        styleBold.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        styleBold.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        styleBold.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        styleBold.setBorderTop(HSSFCellStyle.BORDER_THIN);
        styleBold.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        styleBold.setBorderRight(HSSFCellStyle.BORDER_THIN);
        styleBold.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
        styleBold.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        Font styleBoldFont = workbook.createFont();
        styleBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        styleBold.setFont(styleBoldFont);

        // POI widths are in 1/256 of a character, so 1500 is about 5.9 characters, 4000 about
        // 15.6, and 15000 about 58.6 for the description column 7. The column layout is as
        // follows: 0 to 4 hold picture paths, 5 to 7 hold sublevel, object and description, 8 to
        // 17 hold ten parameters, 18 and 19 hold the note and favorite, 20 to 38 hold the
        // collection, to-buy, to-sell and exchange blocks, 40 to 44 hold catalog notes, 46 to 51
        // hold sublevel notes, and 52 to 54 hold keys. Columns 39 and 45 get no cells.
        sheet.setColumnWidth(0, 1500);
        sheet.setColumnWidth(1, 1500);
        sheet.setColumnWidth(2, 1500);
        sheet.setColumnWidth(3, 1500);
        sheet.setColumnWidth(4, 1500);
        sheet.setColumnWidth(5, 4000);
        sheet.setColumnWidth(6, 4000);
        sheet.setColumnWidth(7, 15000);
        sheet.setColumnWidth(8, 4000);
        sheet.setColumnWidth(9, 4000);
        sheet.setColumnWidth(10, 4000);
        sheet.setColumnWidth(11, 4000);
        sheet.setColumnWidth(12, 4000);
        sheet.setColumnWidth(13, 4000);
        sheet.setColumnWidth(14, 4000);
        sheet.setColumnWidth(15, 4000);
        sheet.setColumnWidth(16, 4000);
        sheet.setColumnWidth(17, 4000);
        sheet.setColumnWidth(18, 10000);
        sheet.setColumnWidth(19, 2000);
        sheet.setColumnWidth(20, 2000);
        sheet.setColumnWidth(21, 2000);
        sheet.setColumnWidth(22, 2000);
        sheet.setColumnWidth(23, 2000);
        sheet.setColumnWidth(24, 10000);
        sheet.setColumnWidth(25, 2000);
        sheet.setColumnWidth(26, 2000);
        sheet.setColumnWidth(27, 2000);
        sheet.setColumnWidth(28, 2000);
        sheet.setColumnWidth(29, 10000);
        sheet.setColumnWidth(30, 2000);
        sheet.setColumnWidth(31, 2000);
        sheet.setColumnWidth(32, 2000);
        sheet.setColumnWidth(33, 2000);
        sheet.setColumnWidth(34, 10000);
        sheet.setColumnWidth(35, 2000);
        sheet.setColumnWidth(36, 2000);
        sheet.setColumnWidth(37, 2000);
        sheet.setColumnWidth(38, 10000);
        sheet.setColumnWidth(40, 10000);
        sheet.setColumnWidth(41, 10000);
        sheet.setColumnWidth(42, 10000);
        sheet.setColumnWidth(43, 10000);
        sheet.setColumnWidth(44, 10000);
        sheet.setColumnWidth(46, 4000);
        sheet.setColumnWidth(47, 10000);
        sheet.setColumnWidth(48, 10000);
        sheet.setColumnWidth(49, 10000);
        sheet.setColumnWidth(50, 10000);
        sheet.setColumnWidth(51, 10000);
        sheet.setColumnWidth(52, 10000);
        sheet.setColumnWidth(53, 10000);
        sheet.setColumnWidth(54, 10000);

        // mergeAndStyle takes rows before columns, while setCell takes the column before the row.
        // For example, mergeAndStyle(1, 1, 0, 4) merges row 1 across columns 0 to 4, and
        // setCell(0, 1, ...) writes the region's top-left cell, which is the cell Excel displays
        // for the merge.
        mergeAndStyle(1, 1, 0, 4, styleTitle);
        setCell(0, 1, Session.appContext.getString(R.string.catalog_excel_catalog_name), styleTitle);

        mergeAndStyle(2, 2, 0, 4, styleTitle);
        setCell(0, 2, Session.appContext.getString(R.string.catalog_icon), styleTitle);

        mergeAndStyle(0, 0, 5, 7, styleHeader);
        setCell(5, 0, Session.appContext.getString(R.string.catalog_excel_only_green_cells), styleHeader);

        mergeAndStyle(3, 3, 40, 44, styleNote);
        // The merge first gives every cell in the region styleNote, and setCell then restyles only
        // the anchor with styleBold. If the two calls were swapped, the anchor would lose its bold
        // style.
        setCell(40, 3, Session.appContext.getString(R.string.export_note_excel_title_col0), styleBold);

        // Each column label is merged down over rows 4 to 7, the four header rows that hold name,
        // type, unit and visibility in the parameter columns.
        mergeAndStyle(4, 7, 40, 40, styleNote);
        setCell(40, 4, Session.appContext.getString(R.string.catalog_excel_catalog_notes), styleNote);

        mergeAndStyle(4, 7, 41, 41, styleNote);
        setCell(41, 4, Session.appContext.getString(R.string.catalog_excel_catalog_notes_in_collection), styleNote);

        mergeAndStyle(4, 7, 42, 42, styleNote);
        setCell(42, 4, Session.appContext.getString(R.string.catalog_excel_catalog_notes_to_buy), styleNote);

        mergeAndStyle(4, 7, 43, 43, styleNote);
        setCell(43, 4, Session.appContext.getString(R.string.catalog_excel_catalog_notes_to_sell), styleNote);

        mergeAndStyle(4, 7, 44, 44, styleNote);
        setCell(44, 4, Session.appContext.getString(R.string.catalog_excel_catalog_notes_to_exchange), styleNote);

        mergeAndStyle(3, 3, 46, 51, styleNote);
        setCell(46, 3, Session.appContext.getString(R.string.sublevels), styleBold);

        mergeAndStyle(4, 7, 46, 46, styleNote);
        setCell(46, 4, Session.appContext.getString(R.string.sublevel), styleNote);

        mergeAndStyle(4, 7, 47, 47, styleNote);
        setCell(47, 4, Session.appContext.getString(R.string.catalog_excel_category_notes), styleNote);

        mergeAndStyle(4, 7, 48, 48, styleNote);
        setCell(48, 4, Session.appContext.getString(R.string.catalog_excel_category_notes_in_collection), styleNote);

        mergeAndStyle(4, 7, 49, 49, styleNote);
        setCell(49, 4, Session.appContext.getString(R.string.catalog_excel_category_notes_to_buy), styleNote);

        mergeAndStyle(4, 7, 50, 50, styleNote);
        setCell(50, 4, Session.appContext.getString(R.string.catalog_excel_category_notes_to_sell), styleNote);

        mergeAndStyle(4, 7, 51, 51, styleNote);
        setCell(51, 4, Session.appContext.getString(R.string.catalog_excel_category_notes_to_exchange), styleNote);

        // These row 3 titles span the blocks of the data rows: columns 5 to 7, 8 to 19, 20 to 24,
        // 25 to 29, 30 to 34 and 35 to 38.
        mergeAndStyle(3, 3, 5, 7, styleNote);
        setCell(5, 3, Session.appContext.getString(R.string.catalog_excel_text1), styleBold);

        mergeAndStyle(3, 3, 8, 19, styleNote);
        setCell(8, 3, Session.appContext.getString(R.string.catalog_excel_text2), styleBold);

        mergeAndStyle(3, 3, 20, 24, styleNote);
        setCell(20, 3, Session.appContext.getString(R.string.catalog_excel_objects_in_collection), styleBold);

        mergeAndStyle(3, 3, 25, 29, styleNote);
        setCell(25, 3, Session.appContext.getString(R.string.catalog_excel_objects_to_buy), styleBold);

        mergeAndStyle(3, 3, 30, 34, styleNote);
        setCell(30, 3, Session.appContext.getString(R.string.catalog_excel_objects_to_sell), styleBold);

        mergeAndStyle(3, 3, 35, 38, styleNote);
        setCell(35, 3, Session.appContext.getString(R.string.catalog_excel_objects_to_exchange), styleBold);

        // The left-hand labels of rows 4 to 7 name what those rows hold further right: the name,
        // type, unit and visibility of each column.
        mergeAndStyle(4, 4, 0, 4, styleTitle);
        setCell(0, 4, Session.appContext.getString(R.string.catalog_excel_parameters_name), styleTitle);

        mergeAndStyle(5, 5, 0, 4, styleTitle);
        setCell(0, 5, Session.appContext.getString(R.string.catalog_excel_type_value), styleTitle);

        mergeAndStyle(6, 6, 0, 4, styleTitle);
        setCell(0, 6, Session.appContext.getString(R.string.catalog_excel_unit_value), styleTitle);

        mergeAndStyle(7, 7, 0, 4, styleTitle);
        setCell(0, 7, Session.appContext.getString(R.string.catalog_excel_visibility_object_in_the_list), styleTitle);

        // Columns 5 to 7 hold fixed text fields. They get their names in row 4, the text type in
        // row 5, an empty unit in row 6 and the yes text in row 7, all grey instead of green.
        setCell(5, 4, Session.appContext.getString(R.string.sublevels), styleNote);
        setCell(6, 4, Session.appContext.getString(R.string.object), styleNote);
        setCell(7, 4, Session.appContext.getString(R.string.description), styleNote);

        setCell(5, 5, Session.appContext.getString(R.string.catalog_excel_text), styleNote);
        setCell(6, 5, Session.appContext.getString(R.string.catalog_excel_text), styleNote);
        setCell(7, 5, Session.appContext.getString(R.string.catalog_excel_text), styleNote);

        setCell(5, 6, "", styleNote);
        setCell(6, 6, "", styleNote);
        setCell(7, 6, "", styleNote);

        setCell(5, 7, Session.appContext.getString(R.string.catalog_excel_yes), styleNote);
        setCell(6, 7, Session.appContext.getString(R.string.catalog_excel_yes), styleNote);
        setCell(7, 7, Session.appContext.getString(R.string.catalog_excel_yes), styleNote);

        // Here setCell runs before the merge. mergeAndStyle passes a null value, so setCell keeps
        // the label and only resets its style to styleNote, and the result is the same as with the
        // opposite order.
        setCell(18, 4, Session.appContext.getString(R.string.catalog_excel_personal_object_note), styleNote);
        mergeAndStyle(4, 7, 18, 18, styleNote);

        setCell(19, 4, Session.appContext.getString(R.string.catalog_excel_favorite_object), styleNote);
        mergeAndStyle(4, 7, 19, 19, styleNote);

        setCell(23, 4, Session.appContext.getString(R.string.catalog_excel_objects_price_in_collection), styleNote);
        mergeAndStyle(4, 7, 23, 23, styleNote);

        setCell(24, 4, Session.appContext.getString(R.string.catalog_excel_objects_notes_in_collection), styleNote);
        mergeAndStyle(4, 7, 24, 24, styleNote);

        // The count columns of the four blocks (20 to 22, 25 to 27, 30 to 32 and 35 to 37) are
        // labelled with parameters 5 to 7. With param05Name "Gold", the label is the localized
        // number-of-objects text followed by " Gold". An empty name gives an empty label rather
        // than the prefix alone.
        String paramName05 = Session.appContext.getString(R.string.catalog_excel_number_of_objects) + " " + catalogs.get(0).param05Name;
        if (catalogs.get(0).param05Name.length() == 0) paramName05 = "";
        setCell(20, 4, paramName05, styleNote);
        mergeAndStyle(4, 7, 20, 20, styleNote);
        setCell(25, 4, paramName05, styleNote);
        mergeAndStyle(4, 7, 25, 25, styleNote);
        setCell(30, 4, paramName05, styleNote);
        mergeAndStyle(4, 7, 30, 30, styleNote);
        setCell(35, 4, paramName05, styleNote);
        mergeAndStyle(4, 7, 35, 35, styleNote);

        String paramName06 = Session.appContext.getString(R.string.catalog_excel_number_of_objects) + " " + catalogs.get(0).param06Name;
        if (catalogs.get(0).param06Name.length() == 0) paramName06 = "";
        setCell(21, 4, paramName06, styleNote);
        mergeAndStyle(4, 7, 21, 21, styleNote);
        setCell(26, 4, paramName06, styleNote);
        mergeAndStyle(4, 7, 26, 26, styleNote);
        setCell(31, 4, paramName06, styleNote);
        mergeAndStyle(4, 7, 31, 31, styleNote);
        setCell(36, 4, paramName06, styleNote);
        mergeAndStyle(4, 7, 36, 36, styleNote);

        String paramName07 = Session.appContext.getString(R.string.catalog_excel_number_of_objects) + " " + catalogs.get(0).param07Name;
        if (catalogs.get(0).param07Name.length() == 0) paramName07 = "";
        setCell(22, 4, paramName07, styleNote);
        mergeAndStyle(4, 7, 22, 22, styleNote);
        setCell(27, 4, paramName07, styleNote);
        mergeAndStyle(4, 7, 27, 27, styleNote);
        setCell(32, 4, paramName07, styleNote);
        mergeAndStyle(4, 7, 32, 32, styleNote);
        setCell(37, 4, paramName07, styleNote);
        mergeAndStyle(4, 7, 37, 37, styleNote);

        // The to-buy and to-sell blocks end with a price column and then a note column. The
        // exchange block ends with its note at column 38 and has no price column.
        setCell(28, 4, Session.appContext.getString(R.string.catalog_excel_objects_price_to_buy), styleNote);
        mergeAndStyle(4, 7, 28, 28, styleNote);
        setCell(29, 4, Session.appContext.getString(R.string.catalog_excel_objects_notes_to_buy), styleNote);
        mergeAndStyle(4, 7, 29, 29, styleNote);

        setCell(33, 4, Session.appContext.getString(R.string.catalog_excel_objects_price_to_sell), styleNote);
        mergeAndStyle(4, 7, 33, 33, styleNote);
        setCell(34, 4, Session.appContext.getString(R.string.catalog_excel_objects_notes_to_sell), styleNote);
        mergeAndStyle(4, 7, 34, 34, styleNote);

        setCell(38, 4, Session.appContext.getString(R.string.catalog_excel_objects_notes_to_exchange), styleNote);
        mergeAndStyle(4, 7, 38, 38, styleNote);

        // The has_edit_param_names string resource is compared with the literal "yes". When it
        // matches, the definitions come from the first catalog record, with parameters 5 to 7 in
        // columns 15 to 17 and parameters 8 to 10 in columns 12 to 14. writeObjects uses the same
        // mapping, so each definition stays above its values.
        if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
            writeParameter(catalogs.get(0).param01Name, catalogs.get(0).param01Type, catalogs.get(0).param01Unit, 8, catalogs.get(0).param01Show);
            writeParameter(catalogs.get(0).param02Name, catalogs.get(0).param02Type, catalogs.get(0).param02Unit, 9, catalogs.get(0).param02Show);
            writeParameter(catalogs.get(0).param03Name, catalogs.get(0).param03Type, catalogs.get(0).param03Unit, 10, catalogs.get(0).param03Show);
            writeParameter(catalogs.get(0).param04Name, catalogs.get(0).param04Type, catalogs.get(0).param04Unit, 11, catalogs.get(0).param04Show);

            writeParameter(catalogs.get(0).param05Name, catalogs.get(0).param05Type, catalogs.get(0).param05Unit, 15, catalogs.get(0).param05Show);
            writeParameter(catalogs.get(0).param06Name, catalogs.get(0).param06Type, catalogs.get(0).param06Unit, 16, catalogs.get(0).param06Show);
            writeParameter(catalogs.get(0).param07Name, catalogs.get(0).param07Type, catalogs.get(0).param07Unit, 17, catalogs.get(0).param07Show);

            writeParameter(catalogs.get(0).param08Name, catalogs.get(0).param08Type, catalogs.get(0).param08Unit, 12, catalogs.get(0).param08Show);
            writeParameter(catalogs.get(0).param09Name, catalogs.get(0).param09Type, catalogs.get(0).param09Unit, 13, catalogs.get(0).param09Show);
            writeParameter(catalogs.get(0).param10Name, catalogs.get(0).param10Type, catalogs.get(0).param10Unit, 14, catalogs.get(0).param10Show);

        } else {
            // Runs before the Session parameter arrays are read at indexes 0 to 9 below. In this
            // branch, index i goes to column 8 + i.
            Session.loadCatalogParams(null);

            writeParameter(Session.paramNames[0], Session.paramTypes[0], Session.paramUnits[0], 8, Session.paramDisplays[0]);
            writeParameter(Session.paramNames[1], Session.paramTypes[1], Session.paramUnits[1], 9, Session.paramDisplays[1]);
            writeParameter(Session.paramNames[2], Session.paramTypes[2], Session.paramUnits[2], 10, Session.paramDisplays[2]);
            writeParameter(Session.paramNames[3], Session.paramTypes[3], Session.paramUnits[3], 11, Session.paramDisplays[3]);

            writeParameter(Session.paramNames[4], Session.paramTypes[4], Session.paramUnits[4], 12, Session.paramDisplays[4]);
            writeParameter(Session.paramNames[5], Session.paramTypes[5], Session.paramUnits[5], 13, Session.paramDisplays[5]);
            writeParameter(Session.paramNames[6], Session.paramTypes[6], Session.paramUnits[6], 14, Session.paramDisplays[6]);

            writeParameter(Session.paramNames[7], Session.paramTypes[7], Session.paramUnits[7], 15, Session.paramDisplays[7]);
            writeParameter(Session.paramNames[8], Session.paramTypes[8], Session.paramUnits[8], 16, Session.paramDisplays[8]);
            writeParameter(Session.paramNames[9], Session.paramTypes[9], Session.paramUnits[9], 17, Session.paramDisplays[9]);
        }

        // The catalog name and icon file name go into green cells at column 5 of rows 1 and 2, to
        // the right of their labels merged over columns 0 to 4.
        setCell(5, 1, catalogs.get(0).name, styleData);
        setCell(5, 2, catalogs.get(0).iconFilename, styleData);

        // A catalog-level note is one whose object and sublevel references are both empty. The
        // first such note fills columns 40 to 44 of row 8, and break ignores any later duplicates.
        // When there is none, the same cells are still created blank with styleData so the block
        // keeps its fill and borders.
        boolean is_note_group_ok = false;
        for (NoteRecord recordNote : notes) {
            if (recordNote.objectReference.length() == 0 && recordNote.sublevelReference.length() == 0) {
                setCell(40, 8, recordNote.description, styleData);
                setCell(41, 8, recordNote.collectionDescription, styleData);
                setCell(42, 8, recordNote.toBuyDescription, styleData);
                setCell(43, 8, recordNote.soldDescription, styleData);
                setCell(44, 8, recordNote.exchangeDescription, styleData);
                is_note_group_ok = true;
                break;
            }
        }
        if (!is_note_group_ok) {
            setCell(40, 8, "", styleData);
            setCell(41, 8, "", styleData);
            setCell(42, 8, "", styleData);
            setCell(43, 8, "", styleData);
            setCell(44, 8, "", styleData);
        }

        // writeGroupNotes and writeObjects both start at row 8 with separate counters. They share
        // rows but write different columns, 46 to 51 against 0 to 38 and 52 to 54, so neither
        // overwrites the other or the catalog notes at 40 to 44.
        writeGroupNotes();

        // Reset here because writeObjects only adds to it.
        imageCount = 0;
        writeObjects();
        if (imageCount > 0) {
            // The pictures referenced in the sheet are zipped next to the export file
            // The zip goes into the app's external files directory, named after the export file
            // with ".xls" replaced by ".zip". When that directory is unavailable, requireNonNull
            // throws, and doInBackground turns this into a false result.
            String complete_pict_zip_path_name = Objects.requireNonNull(Session.appContext.getExternalFilesDir("")).getAbsolutePath() + "/" + outputFile.getName().replace(".xls", ".zip");

            // The source is this catalog's folder under the personal picture folder of
            // Session.currentPictureFolder. The folder path is passed to the zip call, not the
            // list of counted files.
            FileUtils.zipFile(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_perso) + "/" + catalogReference + "/", complete_pict_zip_path_name);
        }

        // With gridlines hidden, only the borders set by the styles show on screen.
        sheet.setDisplayGridlines(false);

        // The stream is declared outside the try so that finally can close it even when write
        // throws. A write failure, including OutOfMemoryError, returns false once finally has run.
        // A failure on close is only printed, and true is still returned.
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(outputFile);
            workbook.write(fileOut);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        } finally {
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Writes one row per object from row 8, taking sublevels in list order and, within each,
     * objects in the order the lookup returns them. For example, sublevels with 2 and 3 objects
     * fill rows 8 to 9 and then 10 to 12. Every column of a row is written, with empty values as
     * "" in styleData, so the whole row gets fill and borders.
     */
    public final void writeObjects() {
        sheet.createDrawingPatriarch();

        int line = 0;
        for (SublevelRecord record : sections) {
            ArrayList<ObjectRecord> objects = ObjectRecord.getBySublevelReference(record.reference);
            for (ObjectRecord object : objects) {
                // The sublevel name is repeated on every object row of that sublevel.
                setCell(5, 8 + line, record.sublevelName, styleData);
                setCell(6, 8 + line, object.name, styleData);
                setCell(7, 8 + line, object.description, styleData);

                setCell(8, 8 + line, object.param01, styleData);
                setCell(9, 8 + line, object.param02, styleData);
                setCell(10, 8 + line, object.param03, styleData);
                setCell(11, 8 + line, object.param04, styleData);

                // The same resource check as in buildWorkbook chooses the column order here. The
                // two must agree, or values would sit under the wrong parameter definitions.
                if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                    setCell(12, 8 + line, object.param08, styleData);
                    setCell(13, 8 + line, object.param09, styleData);
                    setCell(14, 8 + line, object.param10, styleData);

                    setCell(15, 8 + line, object.param05, styleData);
                    setCell(16, 8 + line, object.param06, styleData);
                    setCell(17, 8 + line, object.param07, styleData);
                } else {
                    setCell(12, 8 + line, object.param05, styleData);
                    setCell(13, 8 + line, object.param06, styleData);
                    setCell(14, 8 + line, object.param07, styleData);

                    setCell(15, 8 + line, object.param08, styleData);
                    setCell(16, 8 + line, object.param09, styleData);
                    setCell(17, 8 + line, object.param10, styleData);
                }

                // An object note must match both the object reference and the sublevel reference,
                // so the same object reference under another sublevel does not match. The first
                // match wins, and its five texts close the five blocks at columns 18, 24, 29, 34
                // and 38.
                boolean is_note_object_ok = false;
                for (NoteRecord recordNote : notes) {
                    if (recordNote.objectReference.equals(object.reference) && recordNote.sublevelReference.equals(record.reference)) {
                        setCell(18, 8 + line, recordNote.description, styleData);
                        setCell(24, 8 + line, recordNote.collectionDescription, styleData);
                        setCell(29, 8 + line, recordNote.toBuyDescription, styleData);
                        setCell(34, 8 + line, recordNote.soldDescription, styleData);
                        setCell(38, 8 + line, recordNote.exchangeDescription, styleData);
                        is_note_object_ok = true;
                        break;
                    }
                }
                if (!is_note_object_ok) {
                    setCell(18, 8 + line, "", styleData);
                    setCell(24, 8 + line, "", styleData);
                    setCell(29, 8 + line, "", styleData);
                    setCell(34, 8 + line, "", styleData);
                    setCell(38, 8 + line, "", styleData);
                }

                // A null flag gives a blank cell. A value "Y" becomes "YES" and then the localized
                // yes text.
                String isFavoriteObjectString = object.isObjectFavorite;
                if (isFavoriteObjectString != null) {
                    isFavoriteObjectString = isFavoriteObjectString.replace("Y", "YES");
                    isFavoriteObjectString = isFavoriteObjectString.replace("YES", Session.appContext.getString(R.string.catalog_excel_yes));
                } else {
                    isFavoriteObjectString = "";
                }
                setCell(19, 8 + line, isFavoriteObjectString, styleData);

                // Without progress, all fifteen count and price cells are blank. Otherwise each
                // zero is blank and any other value is written as its String.valueOf text, so
                // collectionNbT1 = 3 gives "3" and 0 gives "". These are text cells, not numeric
                // ones.
                if (object.progress != null) {
                    String nbObjectColl1 = String.valueOf(object.progress.collectionNbT1);
                    if (object.progress.collectionNbT1 == 0) nbObjectColl1 = "";
                    setCell(20, 8 + line, nbObjectColl1, styleData);
                    String nbObjectColl2 = String.valueOf(object.progress.collectionNbT2);
                    if (object.progress.collectionNbT2 == 0) nbObjectColl2 = "";
                    setCell(21, 8 + line, nbObjectColl2, styleData);
                    String nbObjectColl3 = String.valueOf(object.progress.collectionNbT3);
                    if (object.progress.collectionNbT3 == 0) nbObjectColl3 = "";
                    setCell(22, 8 + line, nbObjectColl3, styleData);

                    String priceObjectColl = String.valueOf(object.progress.collectionPrice);
                    if (object.progress.collectionPrice == 0) priceObjectColl = "";
                    setCell(23, 8 + line, priceObjectColl, styleData);

                    String nbObjectBuy1 = String.valueOf(object.progress.toBuyNbT1);
                    if (object.progress.toBuyNbT1 == 0) nbObjectBuy1 = "";
                    setCell(25, 8 + line, nbObjectBuy1, styleData);
                    String nbObjectBuy2 = String.valueOf(object.progress.toBuyNbT2);
                    if (object.progress.toBuyNbT2 == 0) nbObjectBuy2 = "";
                    setCell(26, 8 + line, nbObjectBuy2, styleData);
                    String nbObjectBuy3 = String.valueOf(object.progress.toBuyNbT3);
                    if (object.progress.toBuyNbT3 == 0) nbObjectBuy3 = "";
                    setCell(27, 8 + line, nbObjectBuy3, styleData);

                    String priceObjectBuy = String.valueOf(object.progress.toBuyPrice);
                    if (object.progress.toBuyPrice == 0) priceObjectBuy = "";
                    setCell(28, 8 + line, priceObjectBuy, styleData);

                    String nbObjectSolde1 = String.valueOf(object.progress.toSoldNbT1);
                    if (object.progress.toSoldNbT1 == 0) nbObjectSolde1 = "";
                    setCell(30, 8 + line, nbObjectSolde1, styleData);
                    String nbObjectSolde2 = String.valueOf(object.progress.toSoldNbT2);
                    if (object.progress.toSoldNbT2 == 0) nbObjectSolde2 = "";
                    setCell(31, 8 + line, nbObjectSolde2, styleData);
                    String nbObjectSolde3 = String.valueOf(object.progress.toSoldNbT3);
                    if (object.progress.toSoldNbT3 == 0) nbObjectSolde3 = "";
                    setCell(32, 8 + line, nbObjectSolde3, styleData);

                    String priceObjectSolde = String.valueOf(object.progress.toSoldPrice);
                    if (object.progress.toSoldPrice == 0) priceObjectSolde = "";
                    setCell(33, 8 + line, priceObjectSolde, styleData);

                    String nbObjectEchange1 = String.valueOf(object.progress.toExchangeNbT1);
                    if (object.progress.toExchangeNbT1 == 0) nbObjectEchange1 = "";
                    setCell(35, 8 + line, nbObjectEchange1, styleData);
                    String nbObjectEchange2 = String.valueOf(object.progress.toExchangeNbT2);
                    if (object.progress.toExchangeNbT2 == 0) nbObjectEchange2 = "";
                    setCell(36, 8 + line, nbObjectEchange2, styleData);
                    String nbObjectEchange3 = String.valueOf(object.progress.toExchangeNbT3);
                    if (object.progress.toExchangeNbT3 == 0) nbObjectEchange3 = "";
                    setCell(37, 8 + line, nbObjectEchange3, styleData);
                } else {
                    setCell(20, 8 + line, "", styleData);
                    setCell(21, 8 + line, "", styleData);
                    setCell(22, 8 + line, "", styleData);
                    setCell(23, 8 + line, "", styleData);
                    setCell(25, 8 + line, "", styleData);
                    setCell(26, 8 + line, "", styleData);
                    setCell(27, 8 + line, "", styleData);
                    setCell(28, 8 + line, "", styleData);
                    setCell(30, 8 + line, "", styleData);
                    setCell(31, 8 + line, "", styleData);
                    setCell(32, 8 + line, "", styleData);
                    setCell(33, 8 + line, "", styleData);
                    setCell(35, 8 + line, "", styleData);
                    setCell(36, 8 + line, "", styleData);
                    setCell(37, 8 + line, "", styleData);
                }

                // The five picture slots go to columns 0 to 4, and each call adds 1 when its file
                // is found. For example, if only pictures 1 and 3 exist, nbImageAddedLine is 2 and
                // those two paths appear in columns 0 and 2.
                int addImage = addImageCell(object.catalogReference, object.sublevelReference, object.pictureFilename, 0, 8 + line);
                int nbImageAddedLine = addImage;
                addImage = addImageCell(object.catalogReference, object.sublevelReference, object.pictureFilename2, 1, 8 + line);
                nbImageAddedLine = nbImageAddedLine + addImage;
                addImage = addImageCell(object.catalogReference, object.sublevelReference, object.pictureFilename3, 2, 8 + line);
                nbImageAddedLine = nbImageAddedLine + addImage;
                addImage = addImageCell(object.catalogReference, object.sublevelReference, object.pictureFilename4, 3, 8 + line);
                nbImageAddedLine = nbImageAddedLine + addImage;
                addImage = addImageCell(object.catalogReference, object.sublevelReference, object.pictureFilename5, 4, 8 + line);
                nbImageAddedLine = nbImageAddedLine + addImage;

                imageCount = imageCount + nbImageAddedLine;

                // The catalog reference, sublevel reference and object reference are written in the note
                // style in columns 52 to 54. Each row carries these keys next to its data.
                setCell(52, 8 + line, object.catalogReference, styleNote);
                setCell(53, 8 + line, object.sublevelReference, styleNote);
                setCell(54, 8 + line, object.reference, styleNote);

                // The row counter only advances per object. A sublevel with no objects takes no
                // row here but still gets its row in writeGroupNotes.
                line++;
            }
        }
    }

    /**
     * Writes one row per sublevel from row 8, in the same order as sections, with the name in
     * column 46 and its note in columns 47 to 51. A sublevel note has an empty object reference
     * and a matching sublevel reference, and the first match wins. Otherwise the five cells are
     * written blank in styleData.
     */
    public final void writeGroupNotes() {
        int line = 0;
        for (SublevelRecord sublevel : sections) {

            setCell(46, 8 + line, sublevel.sublevelName, styleData);

            boolean is_note_object_ok = false;
            for (NoteRecord recordNote : notes) {
                if (recordNote.objectReference.length() == 0 && recordNote.sublevelReference.equals(sublevel.reference)) {
                    setCell(47, 8 + line, recordNote.description, styleData);
                    setCell(48, 8 + line, recordNote.collectionDescription, styleData);
                    setCell(49, 8 + line, recordNote.toBuyDescription, styleData);
                    setCell(50, 8 + line, recordNote.soldDescription, styleData);
                    setCell(51, 8 + line, recordNote.exchangeDescription, styleData);
                    is_note_object_ok = true;
                    break;
                }
            }
            if (!is_note_object_ok) {
                setCell(47, 8 + line, "", styleData);
                setCell(48, 8 + line, "", styleData);
                setCell(49, 8 + line, "", styleData);
                setCell(50, 8 + line, "", styleData);
                setCell(51, 8 + line, "", styleData);
            }

            line++;
        }
    }

    /**
     * Puts the picture's relative path, catalog/sublevel/file, in the cell when the file exists
     * under the default catalog folder or, failing that, the personal folder. It returns 1 in that
     * case and 0 otherwise. The cell is first set empty with the data style, so missing or empty
     * names still leave a styled blank.
     */
    public final int addImageCell(String catalogReference, String sublevelReference, String imageName, int column, int line) {
        setCell(column, line, "", styleData);
        if (imageName != null && imageName.length() > 0) {
            // The default folder is checked before the personal one. Both cases write the same
            // relative path, so the sheet does not record which folder holds the file.
            if ((new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_default) + "/" + catalogReference + "/" + sublevelReference + "/" + imageName)).exists()) {
                setCell(column, line, catalogReference + "/" + sublevelReference + "/" + imageName, styleValue);
                return 1;
            }
            if ((new File(Session.currentPictureFolder + "/" + Session.appContext.getString(R.string.folder_catalog_perso) + "/" + catalogReference + "/" + sublevelReference + "/" + imageName)).exists()) {
                setCell(column, line, catalogReference + "/" + sublevelReference + "/" + imageName, styleValue);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Writes one parameter definition down column `column`: the name in row 4, the type in row 5,
     * the unit in row 6 and the visibility in row 7. The stored keywords NUMBER, PRICE, TEXT and
     * YES are replaced by their localized texts. name, type and isDisplayed must be non-null
     * because methods are called on them, while a null unit only leaves its cell styled and empty.
     */
    public final void writeParameter(String name, String type, String unit, int column, String isDisplayed) {
        type = type.replace("NUMBER", Session.appContext.getString(R.string.catalog_excel_number)).trim();
        type = type.replace("PRICE", Session.appContext.getString(R.string.catalog_excel_price)).trim();
        type = type.replace("TEXT", Session.appContext.getString(R.string.catalog_excel_text)).trim();
        isDisplayed = isDisplayed.replace("YES", Session.appContext.getString(R.string.catalog_excel_yes)).trim();

        setCell(column, 4, name, styleData);
        // A named parameter without a type is shown as text. A parameter with both name and type
        // blank stays blank.
        if (type.equals("") && name.length() > 0) type = Session.appContext.getString(R.string.catalog_excel_text);

        // A price type cell gets the grey styleNote; every other type gets the green styleData.
        // For example, "PRICE" becomes the localized price text and so takes the grey style.
        if (type.equals(Session.appContext.getString(R.string.catalog_excel_price))) {
            setCell(column, 5, type, styleNote);
        } else {
            setCell(column, 5, type, styleData);
        }
        setCell(column, 6, unit, styleData);
        // A named parameter with no visibility value is shown with the localized no text.
        if (isDisplayed.equals("") && name.length() > 0) isDisplayed = Session.appContext.getString(R.string.catalog_excel_no);
        setCell(column, 7, isDisplayed, styleData);
    }

    /**
     * Registers the merged region, then creates and styles every cell inside it. Styling every
     * cell lets borders and fill cover the whole merged area rather than only the anchor. The
     * value is null, so any text already in those cells is kept.
     */
    public final void mergeAndStyle(int firstRow, int lastRow, int firstCol, int lastCol, CellStyle style) {
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                setCell(col, row, null, style);
            }
        }
    }

    /**
     * Takes the column before the row. The method reuses the row and cell when they exist and
     * creates them otherwise. A null value leaves the cell's content unchanged, but the style is
     * always replaced, so the last call on a cell decides its style.
     */
    public final void setCell(int col, int line, String value, CellStyle style) {
        Row row = sheet.getRow(line);
        if (row == null) row = sheet.createRow(line);
        Cell cell = row.getCell(col);
        if (cell == null) cell = row.createCell(col);
        if (value != null) cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    /**
     * Sets taskState to 2 and runs buildWorkbook. Any Exception or OutOfMemoryError, such as a
     * null list from a lookup, is printed and turned into false, so the task reports failure
     * through its result rather than by throwing.
     */
    @Override
    public final Boolean doInBackground() {
        taskState = 2;
        try {
            return buildWorkbook();
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Marks the task as ended and drops the listener, so no export callback follows a cancel.
     */
    @Override
    public final void onCancelled() {
        taskState = 3;
        listener = null;
    }

    /**
     * result is the inherited field. The listener is called only when both it and the result are
     * non-null.
     */
    @Override
    public final void onPostExecute() {
        taskState = 3;
        if (listener != null && result != null) {
            listener.onExportFinished(result);
        }
    }
}
