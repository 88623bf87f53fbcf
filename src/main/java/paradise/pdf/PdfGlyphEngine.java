package paradise.pdf;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetLineWidth;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.MoveText;
import org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading;
import org.apache.pdfbox.contentstream.operator.text.NextLine;
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextLeading;
import org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode;
import org.apache.pdfbox.contentstream.operator.text.SetTextRise;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import paradise.geometry.PdfPoint;
import paradise.security.ResourceLoader;

/**
 * Content stream engine that turns each shown glyph into a TextPosition in crop-box coordinates;
 * subclasses receive glyphs through processTextPosition and path events through the on* hooks.
 */
public class PdfGlyphEngine extends PDFStreamEngine {

    protected int rotation;

    protected PDRectangle cropBox;
    /**
     * Null when the crop box starts at the origin, so the common case skips an extra matrix
     * product per glyph.
     */
    private Matrix offsetMatrix;
    // Glyph list for character to Unicode mapping
    private final GlyphList glyphList;
    // Cache of glyph heights per font, in text space
    private final Map<COSDictionary, Float> fontHeightCache = new WeakHashMap<>();

    /**
     * Only the registered operators are acted on; any operator missing from this list is passed to
     * unsupportedOperator and otherwise ignored.
     */
    PdfGlyphEngine() throws IOException {
        addOperator(new BeginText()); // BT
        addOperator(new Concatenate()); // cm
        addOperator(new DrawObject()); // Do
        addOperator(new EndText()); // ET
        addOperator(new SetGraphicsStateParameters()); // gs
        addOperator(new Save()); // q
        addOperator(new Restore()); // Q
        addOperator(new NextLine()); // T*
        addOperator(new SetCharSpacing()); // Tc
        addOperator(new MoveText()); // Td
        addOperator(new MoveTextSetLeading()); // TD
        addOperator(new SetFontAndSize()); // Tf
        addOperator(new SetTextLeading()); // TL
        addOperator(new SetMatrix()); // Tm
        addOperator(new SetTextRenderingMode()); // Tr
        addOperator(new SetTextRise()); // Ts
        addOperator(new SetWordSpacing()); // Tw
        addOperator(new SetTextHorizontalScaling()); // Tz
        addOperator(new ShowTextLine()); // '
        addOperator(new ShowTextLineAndSpace()); // "
        addOperator(new SetNonStrokingDeviceRGBColor()); // rg
        addOperator(new SetStrokingDeviceRGBColor()); // RG
        addOperator(new SetNonStrokingColor()); // sc
        addOperator(new SetStrokingColor()); // SC
        addOperator(new SetStrokingColorN()); // SCN
        addOperator(new SetStrokingDeviceGrayColor());
        addOperator(new SetNonStrokingColorN()); // scn
        addOperator(new SetStrokingColorSpace()); // CS
        addOperator(new SetNonStrokingColorSpace()); // cs
        // Path and image operators come from the paradise.operators package so that drawing can be
        // reported through the on* hooks.
        addOperator(new paradise.operators.FillEvenOddPath());

        addOperator(new paradise.operators.StrokePath());
        addOperator(new paradise.operators.AppendRectangle());

        addOperator(new paradise.operators.MoveTo());
        addOperator(new paradise.operators.LineTo());

        addOperator(new paradise.operators.FillPath());
        addOperator(new SetLineWidth()); // w
        addOperator(new paradise.operators.ShowTextCapture());
        addOperator(new paradise.operators.ShowTextAdjustedCapture());
        addOperator(new paradise.operators.ClosePath());

        addOperator(new paradise.operators.InvokeXObject());
        addOperator(new paradise.operators.BeginInlineImage());
        addOperator(new paradise.operators.CurveTo());
        // Adds extra name mappings on top of the Adobe glyph list, used when a font maps codes by
        // glyph name.
        glyphList = new GlyphList(GlyphList.getAdobeGlyphList(),
                ResourceLoader.openResource("glyphlist/additional.txt"));
    }

    public int operatorCount = 0;

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        operator.getName().equals("BT");
        operator.getName().equals("Q");
        super.processOperator(operator, operands);
        operator.getName().equals("ET");
        operator.getName().equals("RG");
        operator.getName().equals("rg");
        operator.getName().equals("sc");
        operator.getName().equals("SC");
        operatorCount++;
    }

    @Override
    public void processPage(PDPage page) throws IOException {
        // Rotation and crop box are stored per page and read by showGlyph, so they must be set
        // before super.processPage runs the content stream.
        rotation = page.getRotation();
        cropBox = page.getCropBox();
        if (cropBox.getLowerLeftX() == 0 && cropBox.getLowerLeftY() == 0) {
            offsetMatrix = null;
        } else {
            // translation matrix for cropbox
            offsetMatrix = Matrix.getTranslateInstance(-cropBox.getLowerLeftX(), -cropBox.getLowerLeftY());
        }
        super.processPage(page);
    }

    /**
     * Static, so the count is shared across all engines and pages and is never reset here.
     */
    public static int glyphCount = 0;

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode, Vector displacement) throws IOException {
        if (!(displacement.getY() > 0)) {
            displacement.getY();
        }

        PDGraphicsState graphicsState = getGraphicsState();
        Matrix ctm = graphicsState.getCurrentTransformationMatrix();
        float fontSize = graphicsState.getTextState().getFontSize();
        float horizontalScaling = graphicsState.getTextState().getHorizontalScaling() / 100f;
        Matrix textMatrix = getTextMatrix();
        // Non-Type-3 glyph widths are in thousandths of text space, so 500 units gives 0.5.
        float glyphSpaceToTextSpaceFactor = 1 / 1000f;
        if (font instanceof PDType3Font) {
            // Type 3 fonts define their own glyph space scale
            glyphSpaceToTextSpaceFactor = font.getFontMatrix().getScaleX();
        }

        float spaceWidthText = 0;
        // Catches Throwable, so a font that fails to report a space width falls through to the
        // fallbacks below instead of aborting the page.
        try {
            spaceWidthText = font.getSpaceWidth() * glyphSpaceToTextSpaceFactor;
        } catch (Throwable exception) {
            exception.printStackTrace();
        }

        // A width of zero means no usable space glyph; 80% of the average width is used instead,
        // so an average of 600 units gives 0.48 in text space.
        if (spaceWidthText == 0) {
            spaceWidthText = font.getAverageFontWidth() * glyphSpaceToTextSpaceFactor;
            // fall back to a fraction of the average glyph width
            spaceWidthText *= .80f;
        }
        if (spaceWidthText == 0) {
            spaceWidthText = 1.0f; // generic fallback value
        }

        // the space width has to be transformed into display units
        float spaceWidthDisplay = spaceWidthText * textRenderingMatrix.getScalingFactorX();

        // displacement of the glyph in text space
        float tx = displacement.getX();
        boolean negativeShear = false;
        // Vertical fonts arrive with a vertical displacement; the axes are swapped so tx holds the
        // glyph width and the advance computed below stays horizontal.
        if (font.isVertical()) {
            font.getPositionVector(code);
            // vertical writing: swap the axes and advance by the glyph width
            displacement = new Vector(displacement.getY(), displacement.getX());
            tx = font.getWidth(code) / 1000f;
            // A negative shear makes the glyph box run the other way, so x and y are moved back
            // below by one advance and one height.
            if (textRenderingMatrix.getShearX() < 0) {
                negativeShear = true;
            }
        }
        float ty = displacement.getY();

        // use our additional glyph list for Unicode mapping
        String unicodeText = font.toUnicode(code, glyphList);

        // when there is no usable Unicode mapping, move the code out of the control character range
        if (unicodeText == null && code < 32 || (unicode != null && unicode.charAt(0) < 32)) {
            code += 0xff;
            unicodeText = String.valueOf(Character.toChars(code));
        }

        glyphCount++;
        // Reached by a code outside the control character range that has no mapping: the code
        // itself stands for the glyph, by code type.
        if (unicodeText == null) {
            if (font instanceof PDSimpleFont) {
                unicodeText = new String(new char[]{(char) code});
            } else {
                // no mapping for a composite font: put the glyph code itself into the string,
                // moved out of the control character range
                if (code <= 32) {
                    // Code 32 becomes 64, so no blank reaches the string.
                    code += 32;
                }
                unicodeText = String.valueOf(Character.toChars(code));
            }
        }
        // Text-space advance scaled by font size (and horizontal scaling for x), then applied to
        // the text matrix and CTM to find where the next glyph starts.
        Matrix td = Matrix.getTranslateInstance(tx * fontSize * horizontalScaling, ty * fontSize);
        Matrix nextTm = td.multiply(textMatrix).multiply(ctm);
        // position of the next glyph
        float x = nextTm.getTranslateX();
        float y = nextTm.getTranslateY();
        // advance of this glyph
        float dx = x - textRenderingMatrix.getTranslateX();

        Matrix translatedTextRenderingMatrix;
        if (offsetMatrix == null) {
            translatedTextRenderingMatrix = textRenderingMatrix;
        } else {
            // apply the cropBox offset translation matrix
            translatedTextRenderingMatrix = Matrix.concatenate(offsetMatrix, textRenderingMatrix);

            // adjust values to take cropbox offset into account
            x -= cropBox.getLowerLeftX();
            y -= cropBox.getLowerLeftY();
        }
        int fillRGBColor = getGraphicsState().getNonStrokingColor().toRGB();

        // Keyed by the font dictionary in a WeakHashMap, so entries go away once the document's
        // font objects are collected.
        Float height = fontHeightCache.get(font.getCOSObject());
        if (height == null) {
            height = getHeight(font, font.getBoundingBox());
            fontHeightCache.put(font.getCOSObject(), height);
        }

        // glyph height in display units
        float glyphHeight = height * textRenderingMatrix.getScalingFactorY();

        if (negativeShear) {
            // Matrix.translate changes the matrix in place. Without the offset it is
            // textRenderingMatrix itself, so this also shifts the caller's matrix.
            translatedTextRenderingMatrix.translate(0, 1);
            x -= dx;
            y -= glyphHeight;
        }

        // Height and space width are given as absolute values because flipped or mirrored matrices
        // give negative scaling factors.
        processTextPosition(new TextPosition(rotation,
                cropBox.getWidth(), cropBox.getHeight(),
                translatedTextRenderingMatrix,
                x, y,
                Math.abs(glyphHeight),
                dx, // individual width
                Math.abs(spaceWidthDisplay), // space width
                unicodeText,
                new int[]{code},
                font,
                fontSize,
                fillRGBColor
        ));
    }

    /**
     * Receives the position of each shown glyph. Subclasses override this to
     * collect the text positions.
     *
     * @param text The position of the glyph being shown.
     */
    protected void processTextPosition(TextPosition text) {
    }

    /**
     * Computes the height of the font's glyphs in text space.
     *
     * @param font        The font that the text is drawn with.
     * @param boundingBox The bounding box of the font.
     * @return The glyph height in text space.
     */
    private float getHeight(PDFont font, BoundingBox boundingBox) throws IOException {
        // A lower bound of -40000 becomes -(-40000 + 65536) = -25536.
        if (boundingBox.getLowerLeftY() < Short.MIN_VALUE) {
            // bring a lower bound stored as an unsigned 16-bit value back into range
            boundingBox.setLowerLeftY(-(boundingBox.getLowerLeftY() + 65536));
        }
        float glyphHeight = boundingBox.getHeight() / 2;

        //check the FontDescriptor
        PDFontDescriptor desc = font.getFontDescriptor();
        if (desc != null) {
            float capHeight = desc.getCapHeight();
            // A cap height of zero is treated as absent and never replaces the height.
            if (Float.compare(capHeight, 0) != 0 && (capHeight < glyphHeight || Float.compare(glyphHeight, 0) == 0)) {
                glyphHeight = capHeight;
            }
            float ascent = desc.getAscent();
            float descent = desc.getDescent();
            if (capHeight > ascent &&
                    ascent > 0 &&
                    descent < 0 &&
                    ((ascent - descent) / 2 < glyphHeight || Float.compare(glyphHeight, 0) == 0)) {
                glyphHeight = (ascent - descent) / 2;
            }
        }

        // transformPoint from glyph space -> text space
        if (font instanceof PDType3Font) {
            // Type 3 glyph space is defined by the font matrix, so its y scale converts the height
            // instead of dividing by 1000.
            return font.getFontMatrix().transformPoint(0, glyphHeight).y;
        } else {
            return glyphHeight / 1000;
        }

    }

    public void onLineTo(PdfPoint point) {
    }

    public void onMoveTo(PdfPoint point) {
    }

    public void onRectangle(PdfPoint point1, PdfPoint point2, PdfPoint point3, PdfPoint point4) {
    }

    public void onText(String text) {
    }

    /**
     * Maps a user-space point to device space through the current CTM; the input values are not
     * changed.
     */
    public final PdfPoint transformPoint(float x, float y) {
        float[] pt = {x, y};
        this.getGraphicsState().getCurrentTransformationMatrix().createAffineTransform().transform(pt, 0, pt, 0, 1);
        return new PdfPoint(pt[0], pt[1]);
    }
}
