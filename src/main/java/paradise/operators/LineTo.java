/*
 * Maps the end point of a line-segment operator to transformed space and passes it to the engine's
 * onLineTo. The context is cast to PdfGlyphEngine without a check, so the engine must be one.
 */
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
 * Handles the {@code l} operator and passes the transformed point to the glyph engine.
 */
public final class LineTo extends OperatorProcessor {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        // Fewer than two operands throws. Any operands past the first two are ignored.
        if (arguments.size() < 2) {
            throw new MissingOperandException(operator, arguments);
        } else {
            COSBase first = arguments.get(0);
            COSBase second = arguments.get(1);
            // If either coordinate is not a number, the segment is dropped silently and the engine
            // is told nothing.
            if (first instanceof COSNumber && second instanceof COSNumber) {
                COSNumber xNumber = (COSNumber) first;
                COSNumber yNumber = (COSNumber) second;
                PdfPoint point = ((PdfGlyphEngine) this.context).transformPoint(xNumber.floatValue(), yNumber.floatValue());
                ((PdfGlyphEngine) this.context).onLineTo(point);
            }
        }
    }

    @Override
    public final String getName() {
        return "l";
    }
}
