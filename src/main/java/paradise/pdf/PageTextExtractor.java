package paradise.pdf;

import java.io.IOException;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Minimal {@link org.apache.pdfbox.contentstream.PDFStreamEngine} that
 * collects the text shown by PDFBox text operators.
 */
public final class PageTextExtractor extends PDFStreamEngine {
    /**
     * This buffer is replaced on each getPageText call, so text from one page does not carry over
     * to the next.
     */
    private StringBuilder buffer;
    private final org.apache.pdfbox.pdmodel.font.encoding.GlyphList glyphList;

    /**
     * Creates a text extractor with the text-related operators registered.
     *
     * @throws IOException if the glyph list resource cannot be read
     */
    public PageTextExtractor() throws IOException {
        // Only these operators are registered. Operators that are not registered are ignored while
        // the page is processed, so no path or image operators run here.
        addOperator(new org.apache.pdfbox.contentstream.operator.text.BeginText());
        addOperator(new org.apache.pdfbox.contentstream.operator.DrawObject());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.EndText());
        addOperator(new org.apache.pdfbox.contentstream.operator.state.Save());
        addOperator(new org.apache.pdfbox.contentstream.operator.state.Restore());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.NextLine());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.SetCharSpacing());
        addOperator(new paradise.operators.ShowTextCapture());
        addOperator(new paradise.operators.ShowTextAdjustedCapture());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.SetTextLeading());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.ShowTextLine());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace());
        addOperator(new org.apache.pdfbox.contentstream.operator.text.SetFontAndSize());
        // The Adobe glyph list is extended with the entries from the bundled additional list, and
        // that merged list is used for Unicode lookup.
        glyphList = new org.apache.pdfbox.pdmodel.font.encoding.GlyphList(
                org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList(),
                paradise.security.ResourceLoader.openResource("glyphlist/additional.txt"));
    }

    /**
     * Extracts the full text content of a page.
     *
     * @param document source PDF document
     * @param pageNumber 1-based page number
     * @return concatenated page text
     * @throws IOException if page content cannot be processed
     */
    public final String getPageText(PDDocument document, int pageNumber) throws IOException {
        buffer = new StringBuilder();
        // The page number is 1-based. getPage is 0-based, so page 1 maps to index 0.
        super.processPage(document.getPage(pageNumber - 1));
        return buffer.toString();
    }

    /**
     * Appends one glyph to the page text using extractor-specific fallback rules.
     *
     * @param textRenderingMatrix text rendering matrix for the glyph
     * @param font active font
     * @param code glyph character code
     * @param unicode glyph unicode text
     * @param displacement glyph displacement vector
     * @throws IOException if the glyph cannot be mapped to Unicode
     */
    @Override
    protected final void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode,
                                   Vector displacement) throws IOException {
        String text;
        // The code is remapped when the font gives no Unicode, or when the supplied Unicode starts
        // with a control character (below 32).
        if ((text = font.toUnicode(code, glyphList)) == null || (unicode != null && unicode.charAt(0) < 32)) {
            // The shift adds 0xFF, so for example code 0x41 becomes U+0140.
            text = String.valueOf(Character.toChars(code + 0xFF));
        }

        // After the block above, text is never null, so this fallback is never reached.
        if (text == null) {
            if (font instanceof org.apache.pdfbox.pdmodel.font.PDSimpleFont) {
                text = new String(new char[]{(char) code});
            } else {
                if (code <= 32) {
                    code += 32;
                }
                text = String.valueOf(Character.toChars(code));
            }
        }
        // All spaces are removed, so words on the page run together in the result.
        text = text.replace(" ", "");
        buffer.append(text);
    }
}
