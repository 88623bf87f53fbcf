/*
 * Lets PDFBox show a text array with its spacing adjustments, then reports each string element of
 * that array to a PdfGlyphEngine when one is running.
 */
package paradise.operators;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSString;
import paradise.pdf.PdfGlyphEngine;

/**
 * {@code TJ} operator that reports the strings of its array to the glyph
 * engine after showing them.
 */
public final class ShowTextAdjustedCapture extends ShowTextAdjusted {
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        // The glyphs are shown first, so onText for these strings arrives after the engine has
        // already handled them glyph by glyph.
        super.process(operator, arguments);
        Iterator iterator = arguments.iterator();

        while (iterator.hasNext()) {
            COSBase argument = (COSBase) iterator.next();
            if (argument instanceof COSArray) {
                Iterator elements = ((COSArray) argument).iterator();

                while (elements.hasNext()) {
                    COSBase element = (COSBase) elements.next();
                    // Number elements, which only adjust spacing, are skipped. Each string is
                    // reported whole, not split into glyphs.
                    if (element instanceof COSString && this.context instanceof PdfGlyphEngine) {
                        ((PdfGlyphEngine) this.context).onText(((COSString) element).getString());
                    }
                }
            }
        }

    }
}
