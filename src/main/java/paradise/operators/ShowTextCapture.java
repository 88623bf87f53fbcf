/*
 * Reports every string operand of a show-text operator to a PdfGlyphEngine, then lets PDFBox show
 * the text.
 */
package paradise.operators;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSString;
import paradise.pdf.PdfGlyphEngine;

/**
 * {@code Tj} operator that reports each shown string to the glyph engine
 * before showing it.
 */
public final class ShowTextCapture extends ShowText {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        Iterator iterator = arguments.iterator();

        // The outer loop runs only once. All strings are reported before super.process shows any
        // glyph, which is the reverse of the order in the adjusted-array variant.
        while (true) {
            while (iterator.hasNext()) {
                COSBase argument = (COSBase) iterator.next();
                if (argument instanceof COSString && this.context instanceof PdfGlyphEngine) {
                    ((PdfGlyphEngine) this.context).onText(((COSString) argument).getString());
                }
            }

            super.process(operator, arguments);
            return;
        }
    }
}
