/*
 * Adapts a POI XSSF cell to the EvaluationCell interface that the formula evaluator reads,
 * forwarding each value call to the wrapped cell. The cell itself is the identity key, so two
 * wrappers of one cell count as the same cell. The sheet wrapper is either supplied by the caller
 * or built for each cell.
 */
package app.spreadsheet.eval;

import org.apache.poi.ss.formula.EvaluationCell;
import org.apache.poi.ss.formula.EvaluationSheet;
import org.apache.poi.xssf.usermodel.XSSFCell;

public final class XssfEvaluationCell implements EvaluationCell {
	public final XSSFCell cell;
	public final XssfEvaluationSheet sheet;

	public XssfEvaluationCell(XSSFCell cell) {
		this(cell, new XssfEvaluationSheet(cell.getSheet()));
	}

	public XssfEvaluationCell(XSSFCell cell, XssfEvaluationSheet sheet) {
		this.cell = cell;
		this.sheet = sheet;
	}

	public final boolean getBooleanCellValue() {
		return cell.getBooleanCellValue();
	}
	public final int getCachedFormulaResultType() {
		return cell.getCachedFormulaResultType();
	}
	public final int getCellType() {
		return cell.getCellType();
	}
	public final int getColumnIndex() {
		return cell.getColumnIndex();
	}
	public final int getErrorCellValue() {
		return cell.getErrorCellValue();
	}
	public final Object getIdentityKey() {
		return cell;
	}
	public final double getNumericCellValue() {
		return cell.getNumericCellValue();
	}
	public final int getRowIndex() {
		return cell.getRowIndex();
	}
	public final EvaluationSheet getSheet() {
		return sheet;
	}
	public final String getStringCellValue() {
		// Text comes from the rich string, without its formatting runs.
		return cell.getRichStringCellValue().getString();
	}
}
