/*
 * Reads the embedded font program of a PDFBox font into a byte array, choosing the source by font
 * class. Simple and CID TrueType fonts use their parsed TrueType data; the other classes use the
 * font file streams of their descriptor. Every failure, including a missing descriptor, is caught
 * and gives null. A font with no embedded program, or of a class none of the checks match, also
 * gives null.
 */
package paradise.pdf;

import org.apache.pdfbox.pdmodel.font.PDFont;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility for extracting embedded font data from various PDFBox font types.
 *
 * <p>Supported font types:
 * <ul>
 *   <li>TrueType</li>
 *   <li>Type0 (with TrueType or CFF descendants)</li>
 *   <li>Type1</li>
 *   <li>Type1C (CFF)</li>
 *   <li>Type3</li>
 * </ul>
 */
public final class FontDataExtractor {

    /**
     * Extracts embedded font data from a PDFBox {@link PDFont}.
     *
     * @param font font instance
     * @return embedded font bytes, or {@code null} if no embedded data is available or reading fails
     */
    @Nullable
    public static final byte[] extractFontBytes(@NotNull org.apache.pdfbox.pdmodel.font.PDFont font) {
        // A null font throws here, before the try, so that case does not become a null result.
        Intrinsics.checkNotNullParameter(font, "");
        try {
            java.io.InputStream stream = null;
            // The class checks run in order and the first match wins. A font that matches none of
            // them leaves stream null.
            if (font instanceof org.apache.pdfbox.pdmodel.font.PDTrueTypeFont) {
                org.apache.pdfbox.pdmodel.font.PDTrueTypeFont ttf = (org.apache.pdfbox.pdmodel.font.PDTrueTypeFont) font;
                // For a simple TrueType font the whole original font file is returned, as it was
                // read; a font that is not embedded has none.
                if (ttf.isEmbedded()) stream = ttf.getTrueTypeFont().getOriginalData();
            } else if (font instanceof org.apache.pdfbox.pdmodel.font.PDType0Font) {
                org.apache.pdfbox.pdmodel.font.PDType0Font type0 = (org.apache.pdfbox.pdmodel.font.PDType0Font) font;
                // For a composite font the descendant decides the path. A TrueType-based
                // descendant gives its original TrueType data when embedded. A CFF-based
                // descendant reads its own descriptor's streams. Any other descendant falls back
                // to the composite font's descriptor.
                if (type0.getDescendantFont() instanceof org.apache.pdfbox.pdmodel.font.PDCIDFontType2) {
                    org.apache.pdfbox.pdmodel.font.PDCIDFont descendantFont = type0.getDescendantFont();
                    Intrinsics.checkNotNull(descendantFont);
                    org.apache.pdfbox.pdmodel.font.PDCIDFontType2 cid = (org.apache.pdfbox.pdmodel.font.PDCIDFontType2) descendantFont;
                    // Reading is guarded by isEmbedded, so a non-embedded descendant leaves stream
                    // null.
                    if (cid.isEmbedded()) stream = cid.getTrueTypeFont().getOriginalData();
                } else if (type0.getDescendantFont() instanceof org.apache.pdfbox.pdmodel.font.PDCIDFontType0) {
                    org.apache.pdfbox.pdmodel.font.PDCIDFont descendantFont = type0.getDescendantFont();
                    Intrinsics.checkNotNull(descendantFont);
                    org.apache.pdfbox.pdmodel.font.PDCIDFontType0 cid0 = (org.apache.pdfbox.pdmodel.font.PDCIDFontType0) descendantFont;
                    // If the descriptor is null, the call on it throws and the catch returns null.
                    org.apache.pdfbox.pdmodel.font.PDFontDescriptor descriptor = cid0.getFontDescriptor();
                    // All three font file slots are read, and each one present replaces the stream
                    // chosen before it. FontFile3 therefore wins over FontFile2, which wins over
                    // FontFile.
                    org.apache.pdfbox.pdmodel.common.PDStream fontFile = descriptor.getFontFile();
                    if (fontFile != null) stream = fontFile.createInputStream();
                    org.apache.pdfbox.pdmodel.common.PDStream fontFile2 = descriptor.getFontFile2();
                    if (fontFile2 != null) stream = fontFile2.createInputStream();
                    org.apache.pdfbox.pdmodel.common.PDStream fontFile3 = descriptor.getFontFile3();
                    if (fontFile3 != null) stream = fontFile3.createInputStream();
                } else {
                    // The same three-slot order, with the last present slot winning, applies here
                    // and in the Type1, Type1C and Type3 branches below.
                    org.apache.pdfbox.pdmodel.font.PDFontDescriptor descriptor = type0.getFontDescriptor();
                    org.apache.pdfbox.pdmodel.common.PDStream fontFile = descriptor.getFontFile();
                    if (fontFile != null) stream = fontFile.createInputStream();
                    org.apache.pdfbox.pdmodel.common.PDStream fontFile2 = descriptor.getFontFile2();
                    if (fontFile2 != null) stream = fontFile2.createInputStream();
                    org.apache.pdfbox.pdmodel.common.PDStream fontFile3 = descriptor.getFontFile3();
                    if (fontFile3 != null) stream = fontFile3.createInputStream();
                }
            } else if (font instanceof org.apache.pdfbox.pdmodel.font.PDType1Font) {
                org.apache.pdfbox.pdmodel.font.PDType1Font type1 = (org.apache.pdfbox.pdmodel.font.PDType1Font) font;
                org.apache.pdfbox.pdmodel.font.PDFontDescriptor descriptor = type1.getFontDescriptor();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile = descriptor.getFontFile();
                if (fontFile != null) stream = fontFile.createInputStream();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile2 = descriptor.getFontFile2();
                if (fontFile2 != null) stream = fontFile2.createInputStream();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile3 = descriptor.getFontFile3();
                if (fontFile3 != null) stream = fontFile3.createInputStream();
            } else if (font instanceof org.apache.pdfbox.pdmodel.font.PDType1CFont) {
                org.apache.pdfbox.pdmodel.font.PDType1CFont type1c = (org.apache.pdfbox.pdmodel.font.PDType1CFont) font;
                org.apache.pdfbox.pdmodel.font.PDFontDescriptor descriptor = type1c.getFontDescriptor();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile = descriptor.getFontFile();
                if (fontFile != null) stream = fontFile.createInputStream();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile2 = descriptor.getFontFile2();
                if (fontFile2 != null) stream = fontFile2.createInputStream();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile3 = descriptor.getFontFile3();
                if (fontFile3 != null) stream = fontFile3.createInputStream();
            } else if (font instanceof org.apache.pdfbox.pdmodel.font.PDType3Font) {
                org.apache.pdfbox.pdmodel.font.PDType3Font type3 = (org.apache.pdfbox.pdmodel.font.PDType3Font) font;
                org.apache.pdfbox.pdmodel.font.PDFontDescriptor descriptor = type3.getFontDescriptor();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile = descriptor.getFontFile();
                if (fontFile != null) stream = fontFile.createInputStream();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile2 = descriptor.getFontFile2();
                if (fontFile2 != null) stream = fontFile2.createInputStream();
                org.apache.pdfbox.pdmodel.common.PDStream fontFile3 = descriptor.getFontFile3();
                if (fontFile3 != null) stream = fontFile3.createInputStream();
            }
            // The whole chosen stream is read into memory. A stream with no bytes gives an empty
            // array, while null means no stream was chosen.
            return stream == null ? null : org.apache.pdfbox.io.IOUtils.toByteArray(stream);
        } catch (Exception ignored) {
            return null;
        }
    }
}
