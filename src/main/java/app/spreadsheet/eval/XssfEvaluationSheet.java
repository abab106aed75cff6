/*
 * Adapts a POI XSSF sheet for formula evaluation by looking cells up by row and column index. A
 * missing row or cell gives null rather than a blank cell, and each cell found is freshly wrapped
 * with this sheet.
 */
package app.spreadsheet.eval;

import org.apache.poi.ss.formula.EvaluationCell;
import org.apache.poi.ss.formula.EvaluationSheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public final class XssfEvaluationSheet implements EvaluationSheet {
	public final XSSFSheet xssfSheet;

	public XssfEvaluationSheet(XSSFSheet xssfSheet) {
		this.xssfSheet = xssfSheet;
	}

	public final EvaluationCell getCell(int rowIndex, int columnIndex) {
		XSSFRow row = xssfSheet.getRow(rowIndex);
		if (row == null) {
			return null;
		}
		XSSFCell cell = row.getCell(columnIndex);
		if (cell == null) {
			return null;
		}
		return new XssfEvaluationCell(cell, this);
	}
}
