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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Builds one HSSF (.xls) workbook in the background. It has one sheet per enabled mode
 * (collection, to buy, to sold, to exchange) and a final notes sheet. The result is reported to
 * the listener, which must be an ExcelExportActivity.
 */
public final class ExcelExportTask extends BackgroundTask<Void, Void, Boolean> {
    public ExportHolder.ExportListener listener;
    /**
     * Lifecycle marker: 1 when constructed, 2 once work starts, 3 after cancel or completion.
     */
    public int status;
    public final File file;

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

    /**
     * Dropping the listener keeps a cancelled task from calling back into the activity.
     */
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
     * Sheet order is fixed: collection first, then the optional to-buy, to-sold and to-exchange
     * sheets, then notes. A mode sheet is skipped when its label string is empty.
     */
    public static void exportWorkbook(File file) throws IOException {
        HSSFWorkbook hSSFWorkbook = new HSSFWorkbook();
        String string = Session.appContext.getString(R.string.prix_type1);
        String string2 = Session.appContext.getString(R.string.prix_type2);
        String string3 = Session.appContext.getString(R.string.prix_type3);
        String string4 = Session.appContext.getString(R.string.prix_type4);
        Sheet createSheet = hSSFWorkbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_collection));
        // When the flag is "yes", each catalog gets its own block on the same sheet, filtered by
        // catalog reference. Otherwise a single block without a catalog name or filter is written.
        if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
            int i6 = 0;
            for (Catalog catalog : Session.catalogs) {
                // Appended verbatim to the WHERE clause in writeCollectionSheet, so it must begin
                // with " AND".
                String str = " AND (object_catalog_reference='" + catalog.reference + "')";
                Session.loadCatalogParamsByReference(catalog.reference);
                // The returned value is the row index of the block's totals row. Adding 3 leaves
                // two blank rows before the next block's name row. Example: a block that returns 6
                // is followed by a block starting at row 9.
                i6 = writeCollectionSheet(i6, catalog.name, "collection_nb_t1", "collection_nb_t2", "collection_nb_t3", "collection_nb_t4", "collection_price", hSSFWorkbook, createSheet, string, string2, string3, string4, str) + 3;
            }
        } else {
            writeCollectionSheet(0, "", "collection_nb_t1", "collection_nb_t2", "collection_nb_t3", "collection_nb_t4", "collection_price", hSSFWorkbook, createSheet, string, string2, string3, string4, "");
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_buy).isEmpty()) {
            Sheet createSheet2 = hSSFWorkbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_to_buy));
            int i7 = 0;
            if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                for (Catalog catalog2 : Session.catalogs) {
                    String str2 = " AND (object_catalog_reference='" + catalog2.reference + "')";
                    Session.loadCatalogParamsByReference(catalog2.reference);
                    i7 = writeCollectionSheet(i7, catalog2.name, "to_buy_nb_t1", "to_buy_nb_t2", "to_buy_nb_t3", "to_buy_nb_t4", "to_buy_price", hSSFWorkbook, createSheet2, string, string2, string3, string4, str2) + 3;
                }
            } else {
                writeCollectionSheet(0, "", "to_buy_nb_t1", "to_buy_nb_t2", "to_buy_nb_t3", "to_buy_nb_t4", "to_buy_price", hSSFWorkbook, createSheet2, string, string2, string3, string4, "");
            }
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_sold).isEmpty()) {
            Sheet createSheet3 = hSSFWorkbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_to_sold));
            int i8 = 0;
            if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                for (Catalog catalog3 : Session.catalogs) {
                    String str3 = " AND (object_catalog_reference='" + catalog3.reference + "')";
                    Session.loadCatalogParamsByReference(catalog3.reference);
                    i8 = writeCollectionSheet(i8, catalog3.name, "to_sold_nb_t1", "to_sold_nb_t2", "to_sold_nb_t3", "to_sold_nb_t4", "to_sold_price", hSSFWorkbook, createSheet3, string, string2, string3, string4, str3) + 3;
                }
            } else {
                writeCollectionSheet(0, "", "to_sold_nb_t1", "to_sold_nb_t2", "to_sold_nb_t3", "to_sold_nb_t4", "to_sold_price", hSSFWorkbook, createSheet3, string, string2, string3, string4, "");
            }
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_exchange).isEmpty()) {
            Sheet createSheet4 = hSSFWorkbook.createSheet(Session.appContext.getString(R.string.change_mode_choice_to_exchange));
            int i10 = 0;
            if (Session.appContext.getString(R.string.has_edit_param_names).equals("yes")) {
                for (Catalog catalog4 : Session.catalogs) {
                    String str4 = " AND (object_catalog_reference='" + catalog4.reference + "')";
                    Session.loadCatalogParamsByReference(catalog4.reference);
                    // Exchange blocks pass an empty price column, so they get no price column and
                    // no price total.
                    i10 = writeCollectionSheet(i10, catalog4.name, "to_exchange_nb_t1", "to_exchange_nb_t2", "to_exchange_nb_t3", "to_exchange_nb_t4", "", hSSFWorkbook, createSheet4, string, string2, string3, string4, str4) + 3;
                }
            } else {
                writeCollectionSheet(0, "", "to_exchange_nb_t1", "to_exchange_nb_t2", "to_exchange_nb_t3", "to_exchange_nb_t4", "", hSSFWorkbook, createSheet4, string, string2, string3, string4, "");
            }
        }
        Sheet createSheet5 = hSSFWorkbook.createSheet(Session.appContext.getString(R.string.note_excel));
        Row createRow = createSheet5.createRow(0);
        CellStyle createCellStyle = hSSFWorkbook.createCellStyle();
        createCellStyle.setFillForegroundColor((short) 13);
        createCellStyle.setFillPattern((short) 1);
        Cell createCell = createRow.createCell(0);
        createCell.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col0));
        createCell.setCellStyle(createCellStyle);
        Cell createCell2 = createRow.createCell(1);
        createCell2.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col1));
        createCell2.setCellStyle(createCellStyle);
        Cell createCell3 = createRow.createCell(2);
        createCell3.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col2));
        createCell3.setCellStyle(createCellStyle);
        Cell createCell4 = createRow.createCell(3);
        createCell4.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col3));
        createCell4.setCellStyle(createCellStyle);
        Cell createCell5 = createRow.createCell(4);
        createCell5.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col4));
        createCell5.setCellStyle(createCellStyle);
        // Note header columns 0 to 4 are always present. The to-buy, to-sold and to-exchange
        // columns appear only when their mode is enabled, and the date column always comes last.
        // Example: with only to-sold enabled, the date goes in column 6.
        int headerColumn;
        if (Session.appContext.getString(R.string.change_mode_choice_to_buy).isEmpty()) {
            headerColumn = 5;
        } else {
            Cell createCell6 = createRow.createCell(5);
            createCell6.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col5));
            createCell6.setCellStyle(createCellStyle);
            headerColumn = 6;
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_sold).isEmpty()) {
            Cell createCell7 = createRow.createCell(headerColumn);
            createCell7.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col6));
            createCell7.setCellStyle(createCellStyle);
            headerColumn++;
        }
        if (!Session.appContext.getString(R.string.change_mode_choice_to_exchange).isEmpty()) {
            Cell createCell8 = createRow.createCell(headerColumn);
            createCell8.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col7));
            createCell8.setCellStyle(createCellStyle);
            headerColumn++;
        }
        Cell createCell9 = createRow.createCell(headerColumn);
        createCell9.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col8));
        createCell9.setCellStyle(createCellStyle);
        int i9 = 1;
        // Data rows start at row 1, under the header row. Each row must skip the same disabled
        // columns as the header so that values stay under their titles.
        for (NoteRecord noteRecord : Session.noteRecords) {
            String str5 = noteRecord.description;
            String str6 = noteRecord.collectionDescription;
            String str7 = noteRecord.toBuyDescription;
            String str8 = noteRecord.soldDescription;
            String str9 = noteRecord.exchangeDescription;
            // Null descriptions become empty strings so every enabled column gets a cell.
            if (str5 == null) {
                str5 = "";
            }
            if (str6 == null) {
                str6 = "";
            }
            if (str7 == null) {
                str7 = "";
            }
            if (str8 == null) {
                str8 = "";
            }
            if (str9 == null) {
                str9 = "";
            }
            String str10 = "";
            // If several catalogs share the reference, the last match wins. If none match, the
            // name stays empty.
            for (Catalog catalog5 : Session.catalogs) {
                if (catalog5.reference.equals(noteRecord.catalogReference)) {
                    str10 = catalog5.name;
                }
            }
            ArrayList<SublevelRecord> findBySublevel = SublevelRecord.findBySublevel(noteRecord.sublevelReference);
            // Only the first matching sublevel or object name is used. An empty lookup gives an
            // empty cell.
            String str11 = !findBySublevel.isEmpty() ? findBySublevel.get(0).sublevelName : "";
            ArrayList<ObjectRecord> byObjectReference = ObjectRecord.getByObjectReference(noteRecord.objectReference);
            String str12 = !byObjectReference.isEmpty() ? byObjectReference.get(0).name : "";
            Row createRow2 = createSheet5.createRow(i9);
            createRow2.createCell(0).setCellValue(str10);
            createRow2.createCell(1).setCellValue(str11);
            createRow2.createCell(2).setCellValue(str12);
            createRow2.createCell(3).setCellValue(str5);
            createRow2.createCell(4).setCellValue(str6);
            int i5;
            // This must mirror the header logic above: column 5 is used only when to-buy is
            // enabled.
            if (Session.appContext.getString(R.string.change_mode_choice_to_buy).isEmpty()) {
                i5 = 5;
            } else {
                createRow2.createCell(5).setCellValue(str7);
                i5 = 6;
            }
            if (!Session.appContext.getString(R.string.change_mode_choice_to_sold).isEmpty()) {
                createRow2.createCell(i5).setCellValue(str8);
                i5++;
            }
            if (!Session.appContext.getString(R.string.change_mode_choice_to_exchange).isEmpty()) {
                createRow2.createCell(i5).setCellValue(str9);
                i5++;
            }
            createRow2.createCell(i5).setCellValue(noteRecord.date);
            i9++;
        }
        // The stream is closed whether or not the write succeeded; a failed write fails the
        // export. Close errors are ignored.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            hSSFWorkbook.write(fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception unused2) {
                }
            }
        }
    }

    /**
     * Writes one block starting at row i5. Row i5 holds the catalog name (str), row i5+1 holds the
     * headers, and data starts at row i5+2. str2 to str5 are the four count columns, str6 is the
     * price column (empty means none), and str7 to str10 are the four unit-price columns. str11 is
     * an extra WHERE fragment. Returns the row index just after the last data row, which is also
     * where the totals row goes.
     */
    public static int writeCollectionSheet(int i5, String str, String str2, String str3, String str4, String str5, String str6, HSSFWorkbook hSSFWorkbook, Sheet sheet, String str7, String str8, String str9, String str10, String str11) {
        Row createRow = sheet.createRow(i5);
        int i11 = i5 + 1;
        Row createRow2 = sheet.createRow(i11);
        int i6 = i11 + 1;
        // Argument order matters: createRow2 (i5+1) receives the headers and createRow (i5)
        // receives the catalog name.
        writeHeaderRow(hSSFWorkbook, createRow2, createRow, str, str6);
        // This is the 1-based spreadsheet number of the first data row, used in the SUM ranges.
        // Example: with i5=0, data starts at index 2, so valueOf is "3".
        String valueOf = String.valueOf(i6 + 1);
        String str14 = "";
        // REPLACE turns a decimal comma into a dot so SQLite can read the text as a number. The
        // price column, when present, is always selected last.
        String str15 = str6.length() > 0 ? ", REPLACE(" + str6 + ", ',', '.')" : "";
        SQLiteDatabase writableDatabase = Session.databaseHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // sum of the selected count columns, used to skip objects that have none
            String str12 = "";
            // A type contributes columns only when its name is non-empty. Each enabled type adds a
            // count column and a count*unit-price estimate column, in type order 0 to 3. The
            // cursor reads below depend on exactly this order.
            if (Session.priceNames[0].length() > 0) {
                str14 = str14 + ", " + str2 + ", REPLACE(" + str7 + ", ',', '.')*" + str2;
                str12 = str2 + "+";
            }
            if (Session.priceNames[1].length() > 0) {
                str14 = str14 + ", " + str3 + ", REPLACE(" + str8 + ", ',', '.')*" + str3;
                str12 = str12 + str3 + "+";
            }
            if (Session.priceNames[2].length() > 0) {
                str14 = str14 + ", " + str4 + ", REPLACE(" + str9 + ", ',', '.')*" + str4;
                str12 = str12 + str4 + "+";
            }
            if (Session.priceNames[3].length() > 0) {
                str14 = str14 + ", " + str5 + ", REPLACE(" + str10 + ", ',', '.')*" + str5;
                str12 = str12 + str5 + "+";
            }
            // Drops the trailing "+". Example: "a+b+" becomes "a+b".
            if (str12.length() > 0) {
                str12 = str12.substring(0, str12.length() - 1);
            }
            String query = "SELECT object_catalog_name, object_sublevel_name, object_name, object_description"
                    + str14 + str15
                    + " FROM object_table, collection_table WHERE object_reference=collection_object_reference AND ("
                    + str12 + " > 0)" + str11;
            cursor = writableDatabase.rawQuery(query, null);
            cursor.moveToFirst();
            // moveToFirst is called before the count check, so the do-while always starts on a
            // valid row.
            if (cursor.getCount() > 0) {
                do {
                    String string = cursor.getString(0);
                    String string2 = cursor.getString(1);
                    String string3 = cursor.getString(2);
                    String string4 = cursor.getString(3);
                    int i12;
                    double d6;
                    int i22;
                    // The cursor columns start at index 4, after the four fixed text columns. i22
                    // advances by 2 for each enabled type, so after all enabled types it points at
                    // the price column. Example: with types 0 and 2 enabled, the price is at index
                    // 8.
                    if (Session.priceNames[0].length() > 0) {
                        i12 = cursor.getInt(4);
                        d6 = cursor.getDouble(5);
                        i22 = 6;
                    } else {
                        i12 = 0;
                        i22 = 4;
                        d6 = 0.0d;
                    }
                    int i13;
                    double d9;
                    if (Session.priceNames[1].length() > 0) {
                        i13 = cursor.getInt(i22);
                        d9 = cursor.getDouble(i22 + 1);
                        i22 += 2;
                    } else {
                        i13 = 0;
                        d9 = 0.0d;
                    }
                    int i17;
                    double d10;
                    if (Session.priceNames[2].length() > 0) {
                        i17 = cursor.getInt(i22);
                        d10 = cursor.getDouble(i22 + 1);
                        i22 += 2;
                    } else {
                        i17 = 0;
                        d10 = 0.0d;
                    }
                    int i20;
                    double d11;
                    if (Session.priceNames[3].length() > 0) {
                        i20 = cursor.getInt(i22);
                        d11 = cursor.getDouble(i22 + 1);
                        i22 += 2;
                    } else {
                        i20 = 0;
                        d11 = 0.0d;
                    }
                    // Rows whose counts for the enabled types add up to zero are not written, and
                    // i6 does not advance for them.
                    if (i12 + i13 + i17 + i20 > 0) {
                        double d12 = str6.length() > 0 ? cursor.getDouble(i22) : 0.0d;
                        Row createRow3 = sheet.createRow(i6);
                        createRow3.createCell(0).setCellValue(string);
                        createRow3.createCell(1).setCellValue(string2);
                        createRow3.createCell(2).setCellValue(string3);
                        createRow3.createCell(3).setCellValue(string4);
                        int i23;
                        // The sheet columns mirror the cursor layout: four text columns, then a
                        // count/estimate pair per enabled type, then the price.
                        if (Session.priceNames[0].length() > 0) {
                            createRow3.createCell(4).setCellValue(i12);
                            createRow3.createCell(5).setCellValue(d6);
                            i23 = 6;
                        } else {
                            i23 = 4;
                        }
                        if (Session.priceNames[1].length() > 0) {
                            createRow3.createCell(i23).setCellValue(i13);
                            createRow3.createCell(i23 + 1).setCellValue(d9);
                            i23 += 2;
                        }
                        if (Session.priceNames[2].length() > 0) {
                            createRow3.createCell(i23).setCellValue(i17);
                            createRow3.createCell(i23 + 1).setCellValue(d10);
                            i23 += 2;
                        }
                        if (Session.priceNames[3].length() > 0) {
                            createRow3.createCell(i23).setCellValue(i20);
                            createRow3.createCell(i23 + 1).setCellValue(d11);
                            i23 += 2;
                        }
                        if (str6.length() > 0) {
                            createRow3.createCell(i23).setCellValue(d12);
                        }
                        i6++;
                    }
                } while (cursor.moveToNext());
                // The totals row is written at row index i6, right after the last data row.
                // Because indices are 0-based, i6 is also the 1-based number of the last data row.
                // Example: data in rows 2 to 5 gives i6=6 and "SUM(E3:E6)".
                if (i6 > 2) {
                    Row createRow4 = sheet.createRow(i6);
                    createRow4.createCell(3).setCellValue(Session.getAppContext().getString(R.string.export_collection_excel_total));
                    int i24;
                    if (Session.priceNames[0].length() > 0) {
                        Cell createCell = createRow4.createCell(4);
                        // In POI, cell type 2 is the formula type, set here before assigning the
                        // formula.
                        createCell.setCellType(2);
                        createCell.setCellFormula("SUM(E" + valueOf + ":E" + i6 + ")");
                        Cell createCell2 = createRow4.createCell(5);
                        createCell2.setCellType(2);
                        createCell2.setCellFormula("SUM(F" + valueOf + ":F" + i6 + ")");
                        if (str6.length() > 0) {
                            Cell createCell3 = createRow4.createCell(6);
                            createCell3.setCellType(2);
                            createCell3.setCellFormula("SUM(G" + valueOf + ":G" + i6 + ")");
                        }
                        i24 = 6;
                    } else {
                        i24 = 4;
                    }
                    if (Session.priceNames[1].length() > 0) {
                        Cell createCell4 = createRow4.createCell(i24);
                        createCell4.setCellType(2);
                        createCell4.setCellFormula("SUM(G" + valueOf + ":G" + i6 + ")");
                        Cell createCell5 = createRow4.createCell(i24 + 1);
                        createCell5.setCellType(2);
                        createCell5.setCellFormula("SUM(H" + valueOf + ":H" + i6 + ")");
                        i24 += 2;
                        if (str6.length() > 0) {
                            Cell createCell6 = createRow4.createCell(i24);
                            createCell6.setCellType(2);
                            createCell6.setCellFormula("SUM(I" + valueOf + ":I" + i6 + ")");
                        }
                    }
                    if (Session.priceNames[2].length() > 0) {
                        Cell createCell7 = createRow4.createCell(i24);
                        createCell7.setCellType(2);
                        createCell7.setCellFormula("SUM(I" + valueOf + ":I" + i6 + ")");
                        Cell createCell8 = createRow4.createCell(i24 + 1);
                        createCell8.setCellType(2);
                        createCell8.setCellFormula("SUM(J" + valueOf + ":J" + i6 + ")");
                        i24 += 2;
                        if (str6.length() > 0) {
                            Cell createCell9 = createRow4.createCell(i24);
                            createCell9.setCellType(2);
                            createCell9.setCellFormula("SUM(K" + valueOf + ":K" + i6 + ")");
                        }
                    }
                    if (Session.priceNames[3].length() > 0) {
                        Cell createCell10 = createRow4.createCell(i24);
                        createCell10.setCellType(2);
                        createCell10.setCellFormula("SUM(K" + valueOf + ":K" + i6 + ")");
                        Cell createCell11 = createRow4.createCell(i24 + 1);
                        createCell11.setCellType(2);
                        createCell11.setCellFormula("SUM(L" + valueOf + ":L" + i6 + ")");
                        if (str6.length() > 0) {
                            Cell createCell12 = createRow4.createCell(i24 + 2);
                            createCell12.setCellType(2);
                            createCell12.setCellFormula("SUM(M" + valueOf + ":M" + i6 + ")");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Query or cell errors are logged and fail the export.
            e.printStackTrace();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return i6;
    }

    /**
     * row receives the styled headers and row2 receives the group label (str) in column 0. The
     * header columns follow the same type/pair layout as the data rows, with the price title last
     * when str2 is non-empty.
     */
    public static void writeHeaderRow(HSSFWorkbook hSSFWorkbook, Row row, Row row2, String str, String str2) {
        CellStyle createCellStyle = hSSFWorkbook.createCellStyle();
        createCellStyle.setFillForegroundColor((short) 13);
        createCellStyle.setFillPattern((short) 1);
        // The label is written unstyled, unlike the header cells.
        row2.createCell(0).setCellValue(str);
        Cell createCell = row.createCell(0);
        createCell.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col0));
        createCell.setCellStyle(createCellStyle);
        Cell createCell2 = row.createCell(1);
        createCell2.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col1));
        createCell2.setCellStyle(createCellStyle);
        Cell createCell3 = row.createCell(2);
        createCell3.setCellValue(Session.appContext.getString(R.string.export_note_excel_title_col2));
        createCell3.setCellStyle(createCellStyle);
        Cell createCell4 = row.createCell(3);
        createCell4.setCellValue(Session.appContext.getString(R.string.description));
        createCell4.setCellStyle(createCellStyle);
        // Columns 0 to 3 are fixed. Each enabled type adds two titles formatted with its type
        // name. Example: with only types 1 and 3 enabled, the titles go in columns 4-5 and 6-7.
        int i5 = 4;
        if (Session.priceNames[0].length() > 0) {
            Cell createCell5 = row.createCell(4);
            createCell5.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[0]));
            createCell5.setCellStyle(createCellStyle);
            Cell createCell6 = row.createCell(5);
            createCell6.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[0]));
            createCell6.setCellStyle(createCellStyle);
            i5 = 6;
        }
        if (Session.priceNames[1].length() > 0) {
            Cell createCell7 = row.createCell(i5);
            createCell7.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[1]));
            createCell7.setCellStyle(createCellStyle);
            Cell createCell8 = row.createCell(i5 + 1);
            createCell8.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[1]));
            createCell8.setCellStyle(createCellStyle);
            i5 += 2;
        }
        if (Session.priceNames[2].length() > 0) {
            Cell createCell9 = row.createCell(i5);
            createCell9.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[2]));
            createCell9.setCellStyle(createCellStyle);
            Cell createCell10 = row.createCell(i5 + 1);
            createCell10.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[2]));
            createCell10.setCellStyle(createCellStyle);
            i5 += 2;
        }
        if (Session.priceNames[3].length() > 0) {
            Cell createCell11 = row.createCell(i5);
            createCell11.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_type, Session.priceNames[3]));
            createCell11.setCellStyle(createCellStyle);
            Cell createCell12 = row.createCell(i5 + 1);
            createCell12.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_estim_type, Session.priceNames[3]));
            createCell12.setCellStyle(createCellStyle);
            i5 += 2;
        }
        if (str2.length() > 0) {
            Cell createCell13 = row.createCell(i5);
            createCell13.setCellValue(Session.appContext.getString(R.string.export_collection_excel_title_price_collection));
            createCell13.setCellStyle(createCellStyle);
        }
    }
}
