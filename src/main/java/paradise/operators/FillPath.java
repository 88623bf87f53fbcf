package paradise.operators;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import paradise.pdf.PdfGlyphEngine;

/**
 * Handles the {@code f} operator and emits fill events for path objects.
 *
 * <p>When a text matrix is set and the engine's operator count is 9, the
 * glyph with code {@code 0x81} is shown in the Symbol font.
 */
public final class FillPath extends OperatorProcessor {

    /**
     * Finalizes the current filled path.
     *
     * @param operator operator instance (unused)
     * @param arguments operator operands
     * @throws IOException if a nested drawing operation fails
     */
    @Override
    public final void process(Operator operator, List<COSBase> arguments) throws IOException {
        // The text matrix is non-null only while a text object is open.
        if (this.context.getTextMatrix() != null) {
            PdfGlyphEngine glyphEngine = (PdfGlyphEngine) this.context;
            // The glyph is drawn only when operatorCount is exactly 9. MoveTo resets it to 0; the
            // place where it is raised is not shown here. The code byte (byte)-127 is 0x81.
            if (glyphEngine.operatorCount == 9) {
                byte[] codeBytes = new byte[]{(byte) -127};
                // Setting the font changes the current text state, and that change stays in effect
                // for the text that follows.
                this.context.getGraphicsState().getTextState().setFont(PDType1Font.SYMBOL);
                this.context.showTextString(codeBytes);
            }
        }

        // The path is finished after the optional glyph has been drawn.
        if (this.context instanceof paradise.pdf.GridExtractor) {
            ((paradise.pdf.GridExtractor) this.context).finishPath();
        }

    }

    @Override
    public final String getName() {
        return "f";
    }
}
