/*
 * Acts on a path-closing operator only when the engine is a GridExtractor, which is asked to flush
 * its pending line. Any other engine ignores the operator, and the operands are never read.
 */
package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import paradise.pdf.GridExtractor;

/**
 * Handles the {@code h} (close path) operator and notifies the grid extractor.
 */
public final class ClosePath extends OperatorProcessor {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        if (this.context instanceof GridExtractor) {
            ((GridExtractor) this.context).flushPendingLine();
        }
    }

    @Override
    public final String getName() {
        return "h";
    }
}
