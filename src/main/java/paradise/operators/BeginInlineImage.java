/*
 * Builds an inline image from the operator's parameters and data, resolved against the engine's
 * current resources. The image goes to a GridExtractor when that is the running engine; on any
 * other engine it is built and then dropped.
 */
package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import paradise.pdf.GridExtractor;

/**
 * Handles inline image blocks ({@code BI}) and forwards them to the grid
 * extractor.
 */
public final class BeginInlineImage extends OperatorProcessor {
    @Override
    public final void process(@NotNull Operator operator, @NotNull List<COSBase> arguments) throws IOException {
        Intrinsics.checkNotNullParameter(operator, "");
        Intrinsics.checkNotNullParameter(arguments, "");
        // An operator whose image data is null or zero-length creates nothing and reports nothing.
        if (operator.getImageData() != null && operator.getImageData().length != 0) {
            PDInlineImage image = new PDInlineImage(operator.getImageParameters(), operator.getImageData(), this.context.getResources());
            PDFStreamEngine engine = this.context;
            GridExtractor extractor = engine instanceof GridExtractor ? (GridExtractor) engine : null;
            if (extractor != null) {
                extractor.addInlineImage(image);
            }

        }
    }

    @Override
    @NotNull
    public final String getName() {
        return "BI";
    }
}
