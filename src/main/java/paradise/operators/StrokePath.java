/*
 * Handles the PDF stroke-path operator "S" during content stream processing by calling strokePath
 * on the running context when that context is a GridExtractor.
 */
package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;

import paradise.pdf.GridExtractor;

public final class StrokePath extends OperatorProcessor {

	@Override
	public final void process(Operator operator, List<COSBase> operands) throws IOException {
		// Operands are ignored, and with any other context the operator does nothing.
		if(this.context instanceof GridExtractor) ((GridExtractor)this.context).strokePath();
	}

	@Override
	public final String getName() {
		return "S";
	}

}
