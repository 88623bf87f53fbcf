/*
 * Converts the three points of a cubic curve operator to transformed space and records them
 * through GridExtractor's static recordCurve, but only while a GridExtractor is the running
 * engine. Operand count and types are checked before any point is transformed.
 */
package paradise.operators;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.MissingOperandException;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import paradise.pdf.GridExtractor;

/**
 * Handles the {@code c} operator and passes the transformed curve points to
 * the grid extractor when one is active.
 */
public final class CurveTo extends OperatorProcessor {
    @Override
    public final void process(@NotNull Operator operator, @NotNull List<COSBase> arguments) throws IOException {
        Intrinsics.checkNotNullParameter(operator, "");
        Intrinsics.checkNotNullParameter(arguments, "");
        // Fewer than six operands throws. If any operand is not a number, the curve is skipped
        // silently.
        if (arguments.size() < 6) {
            throw new MissingOperandException(operator, arguments);
        } else if (!checkArrayTypesClass(arguments, COSNumber.class)) {
            return;
        } else {
            // Under the PDF operator, the three pairs are the first control point, the second
            // control point and the end point. The current point where the curve begins is not
            // among them.
            Object operand = arguments.get(0);
            Intrinsics.checkNotNull(operand);
            COSNumber x1Number = (COSNumber) operand;
            operand = arguments.get(1);
            Intrinsics.checkNotNull(operand);
            COSNumber y1Number = (COSNumber) operand;
            operand = arguments.get(2);
            Intrinsics.checkNotNull(operand);
            COSNumber x2Number = (COSNumber) operand;
            operand = arguments.get(3);
            Intrinsics.checkNotNull(operand);
            COSNumber y2Number = (COSNumber) operand;
            operand = arguments.get(4);
            Intrinsics.checkNotNull(operand);
            COSNumber x3Number = (COSNumber) operand;
            operand = arguments.get(5);
            Intrinsics.checkNotNull(operand);
            COSNumber y3Number = (COSNumber) operand;
            // Each pair goes through the engine's transformedPoint, so the recorded values are
            // transformed coordinates rather than the raw operands. The variable start holds the
            // first control point and end2 the end point.
            Point2D.Float start = this.context.transformedPoint(x1Number.floatValue(), y1Number.floatValue());
            Point2D.Float end1 = this.context.transformedPoint(x2Number.floatValue(), y2Number.floatValue());
            Point2D.Float end2 = this.context.transformedPoint(x3Number.floatValue(), y3Number.floatValue());
            PDFStreamEngine engine = this.context;
            // The operand variable is reused to hold the extractor check. recordCurve is static,
            // so it is called directly on GridExtractor, and the instance is used only as a flag.
            operand = engine instanceof GridExtractor ? (GridExtractor) engine : null;
            // Only the six transformed coordinates are passed on, in the order first control
            // point, second control point, end point.
            if (operand != null) {
                GridExtractor.recordCurve(start.x, start.y, end1.x, end1.y, end2.x, end2.y);
            }

        }
    }

    @Override
    @NotNull
    public final String getName() {
        return "c";
    }
}
