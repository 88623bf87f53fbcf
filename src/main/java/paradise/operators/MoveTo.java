package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.MissingOperandException;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;
import paradise.geometry.PdfPoint;
import paradise.pdf.PdfGlyphEngine;

/**
 * Handles the {@code m} operator and starts a new line subpath.
 *
 * <p>The engine's operator count is reset before the transformed point is passed on.
 */
public final class MoveTo extends OperatorProcessor {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        // Same operand rules as LineTo: fewer than two throws, and non-numeric operands are
        // skipped.
        if (arguments.size() < 2) {
            throw new MissingOperandException(operator, arguments);
        } else {
            COSBase first = arguments.get(0);
            COSBase second = arguments.get(1);
            if (first instanceof COSNumber && second instanceof COSNumber) {
                COSNumber xNumber = (COSNumber) first;
                COSNumber yNumber = (COSNumber) second;
                // The count is reset before onMoveTo, so any counting done by the engine for
                // this subpath starts at 0 with this point.
                PdfPoint point = ((PdfGlyphEngine) this.context).transformPoint(xNumber.floatValue(), yNumber.floatValue());
                ((PdfGlyphEngine) this.context).operatorCount = 0;
                ((PdfGlyphEngine) this.context).onMoveTo(point);
            }
        }
    }

    @Override
    public final String getName() {
        return "m";
    }
}
