package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.MissingOperandException;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;

/**
 * Handles the {@code w} (line width) operator. Nothing else sets the line width of the graphics
 * state, so without it every PdfLine would keep the default width of 1 and back stitches could not
 * be told from thin grid lines.
 */
public final class GraphicsOperatorJ extends OperatorProcessor {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        if (arguments.isEmpty()) {
            throw new MissingOperandException(operator, arguments);
        }
        COSBase width = arguments.get(0);
        if (width instanceof COSNumber) {
            this.context.getGraphicsState().setLineWidth(((COSNumber) width).floatValue());
        }
    }

    @Override
    public final String getName() {
        return "w";
    }
}
