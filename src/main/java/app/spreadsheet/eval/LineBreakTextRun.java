package app.spreadsheet.eval;

import org.apache.poi.xssf.usermodel.XSSFTextParagraph;
import org.apache.poi.xssf.usermodel.XSSFTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;

/**
 * A text run for a line break that returns its own character properties rather than the run's.
 */
public final class LineBreakTextRun extends XSSFTextRun {
	public final CTTextCharacterProperties properties;
	
	public LineBreakTextRun(
			CTRegularTextRun r,
			XSSFTextParagraph p,
			CTTextCharacterProperties properties) {
		super(r, p);
		this.properties = properties;
	}

	@Override
	public final CTTextCharacterProperties getRPr() {
		return properties;
	}

	@Override
	public final void setText(String text) {
		// The text is fixed as a newline, so any change is rejected.
		throw new IllegalStateException("You cannot change text of a line break, it is always '\\n'");
	}
}
