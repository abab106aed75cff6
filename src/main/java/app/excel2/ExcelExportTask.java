/*
 * Builds an .xls workbook with Apache POI from the app's database and session data, off the UI
 * thread, and writes it to a file. doInBackground runs exportWorkbook. That method creates a
 * collection sheet, then one sheet each for to-buy, to-sold and to-exchange when that sheet's
 * title string is non-empty, and finally a notes sheet. Each list sheet is filled by
 * writeCatalogBlock, which calls writeHeaderRow and then queries object_table joined with
 * collection_table, reading the shared Session.priceNames to decide which type columns appear.
 * onPostExecute hands the Boolean outcome to the listener, which must be an ExcelExportActivity.
 */
package app.excel2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.catalog.Catalog;
import app.catalog.NoteRecord;
import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;

import com.calmenia.mbc.gui.ExcelExportActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import asynctask.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Background task whose Boolean result says whether the whole workbook was built and written.
 * status tracks its progress for callers that poll it.
 */
public final class ExcelExportTask extends BackgroundTask<Void, Void, Boolean> {
    /**
     * Receives the outcome in onPostExecute, where it is cast to ExcelExportActivity, so any
     * non-null value must be that activity or the cast throws. onCancelled sets it back to null so
     * a cancelled task reports nothing.
     */
    public ExportHolder.ExportListener listener;
    /**
     * Progress marker: 1 after construction, 2 once doInBackground starts, 3 after cancellation or
     * after onPostExecute.
     */
    public int status;
    /**
     * Target file that exportWorkbook overwrites; it is fixed for the life of the task.
     */
    public final File file;

    /**
     * Only records the target file and marks the task as created (status 1); no work starts here.
     */
    public ExcelExportTask(File file) {
        this.status = 1;
        this.file = file;
    }

    @Override
    public final Boolean doInBackground() {
        this.status = 2;
        try {
            exportWorkbook(this.file);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public final void onCancelled() {
        this.status = 3;
        this.listener = null;
    }

    @Override
    public final void onPostExecute() {
        this.status = 3;
        if (this.listener != null && this.result != null) {
            ((ExcelExportActivity) this.listener).showExportResult(this.result.booleanValue());
        }
    }

    /**
     * Writes every sheet in a fixed order: collection, the optional to-buy, to-sold and
     * to-exchange sheets, then notes. Only then is the file opened and the workbook written, so a
     * failure while building leaves the file untouched. Any exception propagates to
     * doInBackground.
     */
    public static void exportWorkbook(File file) throws IOException {
        HSSFWorkbook workbook = new HSSFWorkbook();
        // The four resource strings are used as SQL column names for the unit prices.
        // writeCatalogBlock places them inside REPLACE expressions and multiplies each by the
        // matching count column.
        String unitPriceColumn1 = Session.appContext.getString(R.string.prix_type1);
        String unitPriceColumn2 = Session.appContext.getString(R.string.prix_type2);
        String unitPriceColumn3 = Session.appContext.getString(R.string.prix_type3);
        String unitPriceColumn4 = Session.appContext.getString(R.string.prix_type4);
        // The collection sheet is created unconditionally; the other three list sheets depend on
        // their title strings being non-empty.
        Sheet collectionSheet = workbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_collection));
        // When this flag string equals "yes", one block per catalog is stacked down the sheet,
        // each limited to that catalog by a WHERE fragment. Otherwise a single block with an empty
        // label and no extra filter covers all objects.
        if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
            // Tracks where the next block's name row goes. writeCatalogBlock returns the index of
            // its totals row, and adding 3 leaves that row plus two blank rows. Example: a block
            // at row 0 with data in rows 2 to 4 returns 5, so the next block starts at row 8.
            int blockRow = 0;
            for (Catalog catalog : Session.catalogs) {
                // Appended verbatim to the WHERE clause in writeCatalogBlock, so it must begin
                // with " AND".
                String catalogFilter = " AND (object_catalog_reference='" + catalog.reference + "')";
                // Runs right before each block is written, because writeCatalogBlock and
                // writeHeaderRow read Session.priceNames at write time.
                Session.loadCatalogParamsByReference(catalog.reference);
                blockRow = writeCatalogBlock(blockRow, catalog.name, "collection_nb_t1", "collection_nb_t2", "collection_nb_t3", "collection_nb_t4", "collection_price", workbook, collectionSheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, catalogFilter) + 3;
            }
        } else {
            // Single-block case: the returned row index is not needed because nothing is written
            // below this block.
            writeCatalogBlock(0, "", "collection_nb_t1", "collection_nb_t2", "collection_nb_t3", "collection_nb_t4", "collection_price", workbook, collectionSheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, "");
        }
        // An empty title string turns off the whole to-buy sheet. The same test decides later
        // whether the notes sheet gets a to-buy column.
        if (!Session.appContext.getString(R.string.change_mode_choice_to_buy).isEmpty()) {
            Sheet toBuySheet = workbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_to_buy));
            // Restarts at row 0 because this is a new sheet; the blocks follow the same +3
            // stacking as on the collection sheet.
            int blockRow = 0;
            if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                for (Catalog catalog : Session.catalogs) {
                    String catalogFilter = " AND (object_catalog_reference='" + catalog.reference + "')";
                    Session.loadCatalogParamsByReference(catalog.reference);
                    blockRow = writeCatalogBlock(blockRow, catalog.name, "to_buy_nb_t1", "to_buy_nb_t2", "to_buy_nb_t3", "to_buy_nb_t4", "to_buy_price", workbook, toBuySheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, catalogFilter) + 3;
                }
            } else {
                writeCatalogBlock(0, "", "to_buy_nb_t1", "to_buy_nb_t2", "to_buy_nb_t3", "to_buy_nb_t4", "to_buy_price", workbook, toBuySheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, "");
            }
        }
        // Same pattern as the to-buy sheet, using the to_sold count and price columns.
        if (!Session.appContext.getString(R.string.change_mode_choice_to_sold).isEmpty()) {
            Sheet toSoldSheet = workbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_to_sold));
            int blockRow = 0;
            if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                for (Catalog catalog : Session.catalogs) {
                    String catalogFilter = " AND (object_catalog_reference='" + catalog.reference + "')";
                    Session.loadCatalogParamsByReference(catalog.reference);
                    blockRow = writeCatalogBlock(blockRow, catalog.name, "to_sold_nb_t1", "to_sold_nb_t2", "to_sold_nb_t3", "to_sold_nb_t4", "to_sold_price", workbook, toSoldSheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, catalogFilter) + 3;
                }
            } else {
                writeCatalogBlock(0, "", "to_sold_nb_t1", "to_sold_nb_t2", "to_sold_nb_t3", "to_sold_nb_t4", "to_sold_price", workbook, toSoldSheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, "");
            }
        }
        // Same pattern again for exchanges, but the price column argument is empty, so these
        // blocks have no price column and no price totals.
        if (!Session.appContext.getString(R.string.change_mode_choice_to_exchange).isEmpty()) {
            Sheet toExchangeSheet = workbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_to_exchange));
            int blockRow = 0;
            if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                for (Catalog catalog : Session.catalogs) {
                    String catalogFilter = " AND (object_catalog_reference='" + catalog.reference + "')";
                    Session.loadCatalogParamsByReference(catalog.reference);
                    // The empty priceColumn makes writeCatalogBlock leave the price expression out
                    // of the SELECT and skip the price cell, header and total.
                    blockRow = writeCatalogBlock(blockRow, catalog.name, "to_exchange_nb_t1", "to_exchange_nb_t2", "to_exchange_nb_t3", "to_exchange_nb_t4", "", workbook, toExchangeSheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, catalogFilter) + 3;
                }
            } else {
                writeCatalogBlock(0, "", "to_exchange_nb_t1", "to_exchange_nb_t2", "to_exchange_nb_t3", "to_exchange_nb_t4", "", workbook, toExchangeSheet, unitPriceColumn1, unitPriceColumn2, unitPriceColumn3, unitPriceColumn4, "");
            }
        }
        // The notes sheet lists one row per entry in Session.noteRecords under a single header
        // row. Its optional columns follow the same title-string tests as the list sheets.
        Sheet noteSheet = workbook.createSheet(Session.appContext.getString(R.string.note_excel));
        Row headerRow = noteSheet.createRow(0);
        // A new yellow, solid-fill style is used for every header cell on this sheet.
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillForegroundColor(HSSFColor.YELLOW.index);
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        Cell catalogTitle = headerRow.createCell(0);
        catalogTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col0));
        catalogTitle.setCellStyle(headerStyle);
        Cell sublevelTitle = headerRow.createCell(1);
        sublevelTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col1));
        sublevelTitle.setCellStyle(headerStyle);
        Cell objectTitle = headerRow.createCell(2);
        objectTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col2));
        objectTitle.setCellStyle(headerStyle);
        Cell catalogNoteTitle = headerRow.createCell(3);
        catalogNoteTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col3));
        catalogNoteTitle.setCellStyle(headerStyle);
        Cell collectionNoteTitle = headerRow.createCell(4);
        collectionNoteTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col4));
        collectionNoteTitle.setCellStyle(headerStyle);
        // Index of the next free header cell after the five fixed columns. It moves right once for
        // each optional column that is present. Example: to-buy off, sold and exchange on gives
        // sold at 5, exchange at 6 and the date at 7.
        int headerColumn;
        if (Session.appContext.getString(R.string.change_mode_choice_to_buy).isEmpty()) {
            headerColumn = 5;
        } else {
            Cell toBuyNoteTitle = headerRow.createCell(5);
            toBuyNoteTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col5));
            toBuyNoteTitle.setCellStyle(headerStyle);
            headerColumn = 6;
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_sold).isEmpty()) {
            Cell toSoldNoteTitle = headerRow.createCell(headerColumn);
            toSoldNoteTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col6));
            toSoldNoteTitle.setCellStyle(headerStyle);
            headerColumn++;
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_exchange).isEmpty()) {
            Cell toExchangeNoteTitle = headerRow.createCell(headerColumn);
            toExchangeNoteTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col7));
            toExchangeNoteTitle.setCellStyle(headerStyle);
            headerColumn++;
        }
        // The date column always comes last, at whatever index the optional columns left.
        Cell dateTitle = headerRow.createCell(headerColumn);
        dateTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col8));
        dateTitle.setCellStyle(headerStyle);
        // Data rows start at 1, directly under the header row at 0.
        int rowIndex = 1;
        for (NoteRecord noteRecord : Session.noteRecords) {
            String description = noteRecord.description;
            String collectionDescription = noteRecord.collectionDescription;
            String toBuyDescription = noteRecord.toBuyDescription;
            String soldDescription = noteRecord.soldDescription;
            String exchangeDescription = noteRecord.exchangeDescription;
            // Null descriptions are replaced with empty strings so every written cell gets a
            // string value.
            if (description == null) {
                description = "";
            }
            if (collectionDescription == null) {
                collectionDescription = "";
            }
            if (toBuyDescription == null) {
                toBuyDescription = "";
            }
            if (soldDescription == null) {
                soldDescription = "";
            }
            if (exchangeDescription == null) {
                exchangeDescription = "";
            }
            // Resolves the catalog name by scanning every catalog for a matching reference. The
            // last match wins, and the name stays empty when none matches.
            String catalogName = "";
            for (Catalog catalog : Session.catalogs) {
                if (catalog.reference.equals(noteRecord.catalogReference)) {
                    catalogName = catalog.name;
                }
            }
            // Only the first record found is used for the sublevel and object names; an empty
            // result leaves the name blank.
            ArrayList<SublevelRecord> sublevels = SublevelRecord.findBySublevel(noteRecord.sublevelReference);
            String sublevelName = !sublevels.isEmpty() ? sublevels.get(0).sublevelName : "";
            ArrayList<ObjectRecord> objects = ObjectRecord.getByObjectReference(noteRecord.objectReference);
            String objectName = !objects.isEmpty() ? objects.get(0).name : "";
            Row row = noteSheet.createRow(rowIndex);
            row.createCell(0).setCellValue(catalogName);
            row.createCell(1).setCellValue(sublevelName);
            row.createCell(2).setCellValue(objectName);
            row.createCell(3).setCellValue(description);
            row.createCell(4).setCellValue(collectionDescription);
            // Repeats the header's column logic with the same tests, so each value lands under its
            // own header. Both places must be changed together.
            int column;
            if (Session.appContext.getString(R.string.change_mode_choice_to_buy).isEmpty()) {
                column = 5;
            } else {
                row.createCell(5).setCellValue(toBuyDescription);
                column = 6;
            }
            if (!Session.appContext.getString(R.string.change_mode_choice_to_sold).isEmpty()) {
                row.createCell(column).setCellValue(soldDescription);
                column++;
            }
            if (!Session.appContext.getString(R.string.change_mode_choice_to_exchange).isEmpty()) {
                row.createCell(column).setCellValue(exchangeDescription);
                column++;
            }
            // The date goes in the same last column that the header loop computed for the date
            // title.
            row.createCell(column).setCellValue(noteRecord.date);
            rowIndex++;
        }
        // The stream is closed whether or not the write succeeded; a failed write fails the
        // export. Close errors are ignored.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            workbook.write(fileOutputStream);
        } finally {
            // The stream is null when the FileOutputStream constructor itself threw, so there is
            // nothing to close.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception unused2) {
                }
            }
        }
    }

    /**
     * Writes one block starting at row startRow. Row startRow holds the catalog name, row
     * startRow+1 holds the headers, and data starts at row startRow+2. countColumn1 to
     * countColumn4 are the four count columns, priceColumn is the price column (empty means none),
     * and unitPriceColumn1 to unitPriceColumn4 are the four unit-price columns. catalogFilter is
     * an extra WHERE fragment. Returns the row index just after the last data row, which is also
     * where the totals row goes.
     */
    public static int writeCatalogBlock(int startRow, String catalogName, String countColumn1, String countColumn2, String countColumn3, String countColumn4, String priceColumn, HSSFWorkbook workbook, Sheet sheet, String unitPriceColumn1, String unitPriceColumn2, String unitPriceColumn3, String unitPriceColumn4, String catalogFilter) {
        // The name row and header row are created first, at startRow and startRow+1, so data rows
        // can follow from startRow+2.
        Row nameRow = sheet.createRow(startRow);
        int headerRowIndex = startRow + 1;
        Row headerRow = sheet.createRow(headerRowIndex);
        int rowIndex = headerRowIndex + 1;
        // Argument order matters: headerRow (startRow+1) receives the headers and nameRow (startRow)
        // receives the catalog name.
        writeHeaderRow(workbook, headerRow, nameRow, catalogName, priceColumn);
        // This is the 1-based spreadsheet number of the first data row, used in the SUM ranges.
        // Example: with startRow=0, data starts at index 2, so firstDataRow is "3".
        String firstDataRow = String.valueOf(rowIndex + 1);
        String countSelect = "";
        // Replacing the comma with a dot lets SQLite and getDouble read prices stored with a
        // decimal comma as numbers. An empty priceColumn leaves the price out of the SELECT.
        String priceSelect = priceColumn.length() > 0 ? ", REPLACE(" + priceColumn + ", ',', '.')" : "";
        // Opened through the shared helper. The cursor below is closed in finally, but the
        // database itself is not closed here.
        SQLiteDatabase db = Session.databaseHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // sum of the selected count columns, used to skip objects that have none
            String countSum = "";
            // For each type whose name is set, adds two SELECT columns: the count and count times
            // unit price. The count is also added to the WHERE sum. Example with types 1 and 2 on:
            // countSum becomes "collection_nb_t1+collection_nb_t2".
            if (Session.priceNames[0].length() > 0) {
                countSelect = countSelect + ", " + countColumn1 + ", REPLACE(" + unitPriceColumn1 + ", ',', '.')*" + countColumn1;
                countSum = countColumn1 + "+";
            }
            if (Session.priceNames[1].length() > 0) {
                countSelect = countSelect + ", " + countColumn2 + ", REPLACE(" + unitPriceColumn2 + ", ',', '.')*" + countColumn2;
                countSum = countSum + countColumn2 + "+";
            }
            if (Session.priceNames[2].length() > 0) {
                countSelect = countSelect + ", " + countColumn3 + ", REPLACE(" + unitPriceColumn3 + ", ',', '.')*" + countColumn3;
                countSum = countSum + countColumn3 + "+";
            }
            if (Session.priceNames[3].length() > 0) {
                countSelect = countSelect + ", " + countColumn4 + ", REPLACE(" + unitPriceColumn4 + ", ',', '.')*" + countColumn4;
                countSum = countSum + countColumn4 + "+";
            }
            // Drops the trailing "+" that each enabled type appends.
            if (countSum.length() > 0) {
                countSum = countSum.substring(0, countSum.length() - 1);
            }
            // Joins each object to its collection row and keeps only rows whose enabled counts add
            // up to more than zero. catalogFilter is appended last, so it extends the WHERE
            // clause.
            String query = "SELECT object_catalog_name, object_sublevel_name, object_name, object_description"
                    + countSelect + priceSelect
                    + " FROM object_table, collection_table WHERE object_reference=collection_object_reference AND ("
                    + countSum + " > 0)" + catalogFilter;
            // The query has no bound arguments; every value is already spliced into the SQL text.
            cursor = db.rawQuery(query, null);
            // moveToFirst together with the count check lets the do-while process the first row
            // before advancing.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    // Columns 0 to 3 are the fixed text columns in the SELECT order above.
                    String objectCatalogName = cursor.getString(0);
                    String objectSublevelName = cursor.getString(1);
                    String objectName = cursor.getString(2);
                    String objectDescription = cursor.getString(3);
                    int count1;
                    double estimate1;
                    int cursorColumn;
                    // The cursor columns start at index 4, after the four fixed text columns. cursorColumn
                    // advances by 2 for each enabled type, so after all enabled types it points at
                    // the price column. Example: with types 0 and 2 enabled, the price is at index
                    // 8.
                    if (Session.priceNames[0].length() > 0) {
                        count1 = cursor.getInt(4);
                        estimate1 = cursor.getDouble(5);
                        cursorColumn = 6;
                    } else {
                        count1 = 0;
                        cursorColumn = 4;
                        estimate1 = 0.0d;
                    }
                    int count2;
                    double estimate2;
                    if (Session.priceNames[1].length() > 0) {
                        count2 = cursor.getInt(cursorColumn);
                        estimate2 = cursor.getDouble(cursorColumn + 1);
                        cursorColumn += 2;
                    } else {
                        count2 = 0;
                        estimate2 = 0.0d;
                    }
                    int count3;
                    double estimate3;
                    if (Session.priceNames[2].length() > 0) {
                        count3 = cursor.getInt(cursorColumn);
                        estimate3 = cursor.getDouble(cursorColumn + 1);
                        cursorColumn += 2;
                    } else {
                        count3 = 0;
                        estimate3 = 0.0d;
                    }
                    int count4;
                    double estimate4;
                    if (Session.priceNames[3].length() > 0) {
                        count4 = cursor.getInt(cursorColumn);
                        estimate4 = cursor.getDouble(cursorColumn + 1);
                        cursorColumn += 2;
                    } else {
                        count4 = 0;
                        estimate4 = 0.0d;
                    }
                    // Rows whose counts for the enabled types add up to zero are not written, and
                    // rowIndex does not advance for them.
                    if (count1 + count2 + count3 + count4 > 0) {
                        // cursorColumn now sits just past the last enabled pair, which is where
                        // priceSelect put the price.
                        double price = priceColumn.length() > 0 ? cursor.getDouble(cursorColumn) : 0.0d;
                        // The sheet row is taken from rowIndex, not from the cursor position, so
                        // skipped rows leave no gaps.
                        Row row = sheet.createRow(rowIndex);
                        row.createCell(0).setCellValue(objectCatalogName);
                        row.createCell(1).setCellValue(objectSublevelName);
                        row.createCell(2).setCellValue(objectName);
                        row.createCell(3).setCellValue(objectDescription);
                        // The cell layout mirrors the SELECT: two cells per enabled type starting
                        // at column 4, then the price, matching the headers from writeHeaderRow.
                        int column;
                        if (Session.priceNames[0].length() > 0) {
                            row.createCell(4).setCellValue(count1);
                            row.createCell(5).setCellValue(estimate1);
                            column = 6;
                        } else {
                            column = 4;
                        }
                        if (Session.priceNames[1].length() > 0) {
                            row.createCell(column).setCellValue(count2);
                            row.createCell(column + 1).setCellValue(estimate2);
                            column += 2;
                        }
                        if (Session.priceNames[2].length() > 0) {
                            row.createCell(column).setCellValue(count3);
                            row.createCell(column + 1).setCellValue(estimate3);
                            column += 2;
                        }
                        if (Session.priceNames[3].length() > 0) {
                            row.createCell(column).setCellValue(count4);
                            row.createCell(column + 1).setCellValue(estimate4);
                            column += 2;
                        }
                        if (priceColumn.length() > 0) {
                            row.createCell(column).setCellValue(price);
                        }
                        rowIndex++;
                    }
                } while (cursor.moveToNext());
                // The totals row is written at row index rowIndex, right after the last data row.
                // Because indices are 0-based, rowIndex is also the 1-based number of the last data row.
                // Example: data in rows 2 to 5 gives rowIndex=6 and "SUM(E3:E6)".
                if (rowIndex > 2) {
                    // Column 3, under the description header, holds the total label, and the
                    // formula cells follow in the type columns.
                    Row totalRow = sheet.createRow(rowIndex);
                    totalRow.createCell(3).setCellValue(Session.getAppContext().getString(R.string.export_collection_excel_total));
                    // Tracks the next cell index for the totals of types after the first, in the
                    // same way the data row layout does.
                    int column;
                    if (Session.priceNames[0].length() > 0) {
                        Cell count1Total = totalRow.createCell(4);
                        count1Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        // Each formula spans firstDataRow to rowIndex as 1-based row numbers. With
                        // data at indices 2 to 5, this cell holds "SUM(E3:E6)".
                        count1Total.setCellFormula("SUM(E" + firstDataRow + ":E" + rowIndex + ")");
                        Cell estimate1Total = totalRow.createCell(5);
                        estimate1Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        estimate1Total.setCellFormula("SUM(F" + firstDataRow + ":F" + rowIndex + ")");
                        if (priceColumn.length() > 0) {
                            Cell priceTotal = totalRow.createCell(6);
                            priceTotal.setCellType(Cell.CELL_TYPE_FORMULA);
                            priceTotal.setCellFormula("SUM(G" + firstDataRow + ":G" + rowIndex + ")");
                        }
                        column = 6;
                    } else {
                        column = 4;
                    }
                    if (Session.priceNames[1].length() > 0) {
                        // The column letters in these formulas are written out as fixed text,
                        // while the cell index comes from column.
                        Cell count2Total = totalRow.createCell(column);
                        count2Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        count2Total.setCellFormula("SUM(G" + firstDataRow + ":G" + rowIndex + ")");
                        Cell estimate2Total = totalRow.createCell(column + 1);
                        estimate2Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        estimate2Total.setCellFormula("SUM(H" + firstDataRow + ":H" + rowIndex + ")");
                        column += 2;
                        if (priceColumn.length() > 0) {
                            Cell priceTotal = totalRow.createCell(column);
                            priceTotal.setCellType(Cell.CELL_TYPE_FORMULA);
                            priceTotal.setCellFormula("SUM(I" + firstDataRow + ":I" + rowIndex + ")");
                        }
                    }
                    if (Session.priceNames[2].length() > 0) {
                        Cell count3Total = totalRow.createCell(column);
                        count3Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        count3Total.setCellFormula("SUM(I" + firstDataRow + ":I" + rowIndex + ")");
                        Cell estimate3Total = totalRow.createCell(column + 1);
                        estimate3Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        estimate3Total.setCellFormula("SUM(J" + firstDataRow + ":J" + rowIndex + ")");
                        column += 2;
                        if (priceColumn.length() > 0) {
                            Cell priceTotal = totalRow.createCell(column);
                            priceTotal.setCellType(Cell.CELL_TYPE_FORMULA);
                            priceTotal.setCellFormula("SUM(K" + firstDataRow + ":K" + rowIndex + ")");
                        }
                    }
                    if (Session.priceNames[3].length() > 0) {
                        Cell count4Total = totalRow.createCell(column);
                        count4Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        count4Total.setCellFormula("SUM(K" + firstDataRow + ":K" + rowIndex + ")");
                        Cell estimate4Total = totalRow.createCell(column + 1);
                        estimate4Total.setCellType(Cell.CELL_TYPE_FORMULA);
                        estimate4Total.setCellFormula("SUM(L" + firstDataRow + ":L" + rowIndex + ")");
                        if (priceColumn.length() > 0) {
                            Cell priceTotal = totalRow.createCell(column + 2);
                            priceTotal.setCellType(Cell.CELL_TYPE_FORMULA);
                            priceTotal.setCellFormula("SUM(M" + firstDataRow + ":M" + rowIndex + ")");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Query or cell errors are logged and fail the export.
            e.printStackTrace();
            // Precise rethrow lets this compile without a throws clause. The exception reaches
            // exportWorkbook and then doInBackground, which turns it into a false result.
            throw e;
        } finally {
            // Closing in finally releases the cursor whether the loop finished or threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns the index just after the last data row. When no row was written, that is still
        // startRow+2.
        return rowIndex;
    }

    /**
     * headerRow receives the styled headers and nameRow receives the group label (catalogName) in
     * column 0. The header columns follow the same type/pair layout as the data rows, with the
     * price title last when priceColumn is non-empty.
     */
    public static void writeHeaderRow(HSSFWorkbook workbook, Row headerRow, Row nameRow, String catalogName, String priceColumn) {
        // Each call creates its own yellow, solid-fill style, so every block adds another style to
        // the workbook.
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillForegroundColor(HSSFColor.YELLOW.index);
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // Column 0 of the name row gets the label; in the single-block case it is an empty string.
        nameRow.createCell(0).setCellValue(catalogName);
        Cell catalogTitle = headerRow.createCell(0);
        catalogTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col0));
        catalogTitle.setCellStyle(headerStyle);
        Cell sublevelTitle = headerRow.createCell(1);
        sublevelTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col1));
        sublevelTitle.setCellStyle(headerStyle);
        Cell objectTitle = headerRow.createCell(2);
        objectTitle.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col2));
        objectTitle.setCellStyle(headerStyle);
        Cell descriptionTitle = headerRow.createCell(3);
        descriptionTitle.setCellValue(Session.appContext.getString(R.string.description));
        descriptionTitle.setCellStyle(headerStyle);
        // Starts after the four fixed text headers. It advances by two for each enabled type, in
        // the same order writeCatalogBlock uses for SELECT columns and data cells.
        int column = 4;
        if (Session.priceNames[0].length() > 0) {
            Cell count1Title = headerRow.createCell(4);
            // The format resources take the type name as an argument, giving one count title and
            // one estimate title per enabled type.
            count1Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[0]));
            count1Title.setCellStyle(headerStyle);
            Cell estimate1Title = headerRow.createCell(5);
            estimate1Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[0]));
            estimate1Title.setCellStyle(headerStyle);
            column = 6;
        }
        if (Session.priceNames[1].length() > 0) {
            Cell count2Title = headerRow.createCell(column);
            count2Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[1]));
            count2Title.setCellStyle(headerStyle);
            Cell estimate2Title = headerRow.createCell(column + 1);
            estimate2Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[1]));
            estimate2Title.setCellStyle(headerStyle);
            column += 2;
        }
        if (Session.priceNames[2].length() > 0) {
            Cell count3Title = headerRow.createCell(column);
            count3Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[2]));
            count3Title.setCellStyle(headerStyle);
            Cell estimate3Title = headerRow.createCell(column + 1);
            estimate3Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[2]));
            estimate3Title.setCellStyle(headerStyle);
            column += 2;
        }
        if (Session.priceNames[3].length() > 0) {
            Cell count4Title = headerRow.createCell(column);
            count4Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[3]));
            count4Title.setCellStyle(headerStyle);
            Cell estimate4Title = headerRow.createCell(column + 1);
            estimate4Title.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[3]));
            estimate4Title.setCellStyle(headerStyle);
            column += 2;
        }
        // The price title goes after all enabled type pairs. It is left out for empty priceColumn,
        // which is the case for exchange blocks.
        if (priceColumn.length() > 0) {
            Cell priceTitle = headerRow.createCell(column);
            priceTitle.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_price_collection));
            priceTitle.setCellStyle(headerStyle);
        }
    }
}
