/*
 * Turns a PDF rectangle operator into four transformed corners and hands them to a PdfGlyphEngine.
 * The running engine must be a PdfGlyphEngine, because the context is cast without a check.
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
 * Handles the {@code re} operator and passes the four transformed corners of
 * the rectangle to the glyph engine.
 */
public final class AppendRectangle extends OperatorProcessor {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        // Fewer than four operands throws for the caller. If any operand is not a number, the
        // rectangle is dropped without notice.
        if (arguments.size() < 4) {
            throw new MissingOperandException(operator, arguments);
        } else if (!checkArrayTypesClass(arguments, COSNumber.class)) {
            return;
        } else {
            COSNumber xNumber = (COSNumber) arguments.get(0);
            COSNumber yNumber = (COSNumber) arguments.get(1);
            COSNumber widthNumber = (COSNumber) arguments.get(2);
            COSNumber heightNumber = (COSNumber) arguments.get(3);
            float x = xNumber.floatValue();
            float y = yNumber.floatValue();
            // The far corner is the origin plus width and height. For example, x=10, y=20, width
            // 30 and height 40 give the corners (10,20), (40,20), (40,60) and (10,60) in that
            // order before transforming. A negative width or height puts xe or ye below x or y,
            // but the corners keep the same order.
            float xe = widthNumber.floatValue() + x;
            float ye = heightNumber.floatValue() + y;
            PdfPoint point1 = ((PdfGlyphEngine) this.context).transformPoint(x, y);
            PdfPoint point2 = ((PdfGlyphEngine) this.context).transformPoint(xe, y);
            PdfPoint point3 = ((PdfGlyphEngine) this.context).transformPoint(xe, ye);
            PdfPoint point4 = ((PdfGlyphEngine) this.context).transformPoint(x, ye);
            ((PdfGlyphEngine) this.context).onRectangle(point1, point2, point3, point4);
        }
    }

    @Override
    public final String getName() {
        return "re";
    }
}
