package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import paradise.pdf.GridExtractor;

/**
 * Handles the {@code f*} operator and finalizes the current path geometry.
 *
 * <p>Used for even-odd fill painting operations.
 */
public final class FillEvenOddPath extends OperatorProcessor {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        // The even-odd fill ends the current path the same way as the f operator, but without the
        // glyph step.
        if (this.context instanceof GridExtractor) {
            ((GridExtractor) this.context).finishPath();
        }

    }

    @Override
    public final String getName() {
        return "f*";
    }
}
