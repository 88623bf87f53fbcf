/*
 * Builds small PDF charts with PDFBox and checks the PDF import against them. chartPdf draws
 * chartPages identical chart pages, each a 4x3 grid of 20 pt cells holding the symbols of CHART
 * plus a red diagonal line, and then one legend page whose rows are split on "|" into a symbol and
 * text cells. detect runs PatternDetector on such a file to guess ConversionSettings; a test may
 * change settings, and convert runs PdfConverter with FLOSSES as the thread list to produce a
 * pattern. Other tests call GridExtractor directly on one page, list embedded files through the
 * name tree, or extract font bytes.
 */
package paradise.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javafx.application.Platform;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import paradise.model.Floss;
import paradise.model.Material;
import paradise.model.PaletteRegistry;
import paradise.pattern2.CrossStitchPattern;
import paradise.shapes.Piece;
import paradise.shapes.Rectangle2;
import paradise.shapes.StitchType;

public class PdfConverterTest {
    @TempDir Path dir;

    /**
     * The rows of every drawn chart page; in the legends X stands for 310 and O for 321, which is
     * what the stitch checks expect.
     */
    private static final String[] CHART = {"XXOO", "XOOX", "OOOX"};
    /**
     * The thread list given to every conversion; it includes code 2 so that the code-rule test can
     * match a lone "2".
     */
    private static final Floss[] FLOSSES = {floss("310", "Black", 0xFF000000), floss("321", "Red", 0xFFC72B3B),
            floss("3865", "Winter White", 0xFFF9F7F1), floss("2", "Tin", 0xFFA0A0A0)};

    @BeforeAll
    static void startFx() {
        // Starts the JavaFX toolkit; a second startup throws IllegalStateException, which is
        // swallowed because the toolkit may already be running.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    private static Floss floss(String code, String name, int color) {
        Floss f = new Floss();
        f.brandCode = 0;
        f.colorCode = code;
        f.colorName = name;
        f.color = color;
        return f;
    }

    private static void text(PDPageContentStream s, float x, float y, String text) throws Exception {
        s.beginText();
        s.setFont(PDType1Font.HELVETICA, 10);
        s.newLineAtOffset(x, y);
        s.showText(text);
        s.endText();
    }

    /** A symbol font as chart programs embed it: codes name glyphs that no glyph list knows, and no ToUnicode. */
    private static PDFont symbolFont() throws Exception {
        // The Differences array maps codes 'O' and 'X' to glyph names outside any glyph list; with
        // no ToUnicode either, text extraction cannot turn them into Unicode.
        COSArray differences = new COSArray();
        differences.add(COSInteger.get('O'));
        differences.add(COSName.getPDFName("sym79"));
        differences.add(COSInteger.get('X'));
        differences.add(COSName.getPDFName("sym88"));
        COSDictionary encoding = new COSDictionary();
        encoding.setItem(COSName.DIFFERENCES, differences);
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE1);
        // The font is a bare dictionary with base name CrossStitch2, the name that
        // setReplaceCrossStitch2 looks for.
        font.setName(COSName.BASE_FONT, "CrossStitch2");
        font.setItem(COSName.ENCODING, encoding);
        return new PDType1Font(font);
    }

    private static void symbol(PDPageContentStream s, PDFont font, float x, float y, String text) throws Exception {
        s.beginText();
        s.setFont(font, 10);
        s.newLineAtOffset(x, y);
        // The text goes out as a raw Tj operator, so its characters are written as the font's
        // character codes without going through the font's encoder.
        s.appendRawCommands("(" + text + ") Tj\n");
        s.endText();
    }

    /** Chart pages: a 4x3 grid of symbols (20 pt cells) and a red back stitch; last page: the legend. */
    private File chartPdf(int chartPages, String... legendRows) throws Exception {
        return chartPdf(dir, chartPages, legendRows);
    }

    /**
     * This overload draws the symbols in Helvetica, so they extract as ordinary text.
     */
    public static File chartPdf(Path dir, int chartPages, String... legendRows) throws Exception {
        return chartPdf(dir, PDType1Font.HELVETICA, chartPages, legendRows);
    }

    /** The symbols of the chart and of the legend's first column are shown in symbols, by their codes. */
    private static File chartPdf(Path dir, PDFont symbols, int chartPages, String... legendRows) throws Exception {
        File file = dir.resolve("chart.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int page = 1; page <= chartPages; page++) {
                PDPage chart = new PDPage();
                doc.addPage(chart);
                try (PDPageContentStream s = new PDPageContentStream(doc, chart)) {
                    // Each chart page carries a "Page n" heading above the grid.
                    text(s, 100, 700, "Page " + page);
                    s.setStrokingColor(0.5f, 0.5f, 0.5f);
                    s.setLineWidth(0.5f);
                    // Five vertical lines from x 100 to 180 and four horizontal ones from y 600
                    // down to 540 bound the 4x3 grid of 20 pt cells.
                    for (int i = 0; i <= 4; i++) { s.moveTo(100 + 20 * i, 600); s.lineTo(100 + 20 * i, 540); s.stroke(); }
                    for (int j = 0; j <= 3; j++) { s.moveTo(100, 600 - 20 * j); s.lineTo(180, 600 - 20 * j); s.stroke(); }
                    // Each symbol sits 6 pt right of its cell's left edge and 14 pt below its top;
                    // row 1, column 1 is drawn at 126, 566.
                    for (int row = 0; row < 3; row++)
                        for (int col = 0; col < 4; col++)
                            symbol(s, symbols, 100 + 20 * col + 6, 600 - 20 * row - 14, CHART[row].substring(col, col + 1));
                    // A 2 pt red stroke from 100,600 to 140,560 crosses two cells diagonally; the
                    // conversion test expects it as one back stitch from 0,0 to 4,4.
                    s.setStrokingColor(1f, 0f, 0f);
                    s.setLineWidth(2);
                    s.moveTo(100, 600);
                    s.lineTo(140, 560);
                    s.stroke();
                }
            }
            PDPage legend = new PDPage();
            doc.addPage(legend);
            try (PDPageContentStream s = new PDPageContentStream(doc, legend)) {
                // The legend page opens with a line of fabric text before the colour rows.
                text(s, 50, 750, "Fabric: 14 count DMC");
                for (int i = 0; i < legendRows.length; i++) {
                    // The first cell of a row is drawn as a symbol at x 50 and the others as text
                    // 40 pt apart; each row lies 20 pt below the previous one.
                    String[] cells = legendRows[i].split("\\|");
                    symbol(s, symbols, 50, 700 - 20 * i, cells[0]);
                    for (int c = 1; c < cells.length; c++) text(s, 50 + 40 * c, 700 - 20 * i, cells[c]);
                }
            }
            doc.save(file);
        }
        return file;
    }

    private ConversionSettings detect(File file) throws Exception {
        try (PDDocument doc = PDDocument.load(file)) {
            // Detection works on the loaded document only; the path is then stored in the
            // settings, which is all that convert passes to PdfConverter besides the listener and
            // FLOSSES.
            ConversionSettings settings = new PatternDetector(doc, new PageTextExtractor()).detectDesign();
            assertNotNull(settings);
            settings.setFilePath(file.getPath());
            return settings;
        }
    }

    private static ConversionResult convert(ConversionSettings settings) {
        // The listener ignores all progress reports.
        PdfConverter.ProgressListener listener = new PdfConverter.ProgressListener() {
            public void reset() { }
            public void onParseProgress(int page, int pagesCount) { }
            public void onRenderProgress(int page, int pagesCount) { }
        };
        return new PdfConverter(settings, listener, FLOSSES).convert();
    }

    private static Material byCode(CrossStitchPattern p, String code) {
        // orElseThrow makes a missing code fail the test instead of returning null.
        return Arrays.stream(p.blocks).filter(m -> m.colorCode.equals(code)).findFirst().orElseThrow();
    }

    @Test
    void convertsGeneratedChart() throws Exception {
        // The legend has three rows, but the # symbol never appears in the chart.
        ConversionSettings settings = detect(chartPdf(1, "X|310|Black", "O|321|Red", "#|3865|Winter White"));
        // Detection must report the Pattern Maker preset, the chart on page 1 and the legend on
        // page 2.
        assertEquals("Pattern Maker", settings.getPreset());
        assertEquals(1, settings.getFirstChartPage());
        assertEquals(2, settings.getFirstPalettePage());
        // Back stitch detection is off unless switched on here.
        settings.setDetectBackStitches(true);

        CrossStitchPattern p = convert(settings).getSource();
        assertEquals(4, p.width);
        assertEquals(3, p.height);
        // Four blocks: the three legend rows plus the BS block made for the red line.
        assertEquals(4, p.blocks.length);
        assertEquals("Black", byCode(p, "310").colorName);
        assertEquals(12, p.fullStitches.length);
        for (Piece piece : p.fullStitches) {
            assertEquals(StitchType.Full, piece.kind);
            // Each of the 12 cells must take the code its CHART symbol stands for.
            String expected = CHART[piece.row].charAt(piece.column) == 'X' ? "310" : "321";
            assertEquals(expected, piece.part.colorCode);
        }
        assertEquals(1, p.backStitches.length);
        Rectangle2 back = p.backStitches[0];
        assertArrayEquals(new int[]{0, 0, 4, 4}, new int[]{back.x1, back.y1, back.x2, back.y2});
        // The back stitch gets its own block with code BS and the stroke colour of the line,
        // opaque red.
        assertEquals("BS", back.part.colorCode);
        assertEquals(0xFFFF0000, back.part.color);
    }

    /** The preview and the click lookups (x, y in preview pixels at zoom 2). */
    @Test
    void extractsGridAndFindsWhatIsUnderTheCursor() throws Exception {
        File file = chartPdf(1, "X|310|Black");
        try (PDDocument doc = PDDocument.load(file)) {
            GridExtractor grid = new GridExtractor(new ConversionSettings());
            grid.extractTable(doc, 1, false, false, false);
            // The grid has four horizontal and five vertical lines, with 20 pt cells.
            assertEquals(4, grid.getHorizontalLines().size());
            assertEquals(5, grid.getVerticalLines().size());
            assertEquals(20f, grid.getCellWidth(), 0.01f);
            // cell (row 1, column 1) of the chart holds an "O"; page y runs down from 792
            float y = 792 - 600 + 20 + 10;
            // Preview coordinates are page coordinates times zoom 2, with y measured down from the
            // page top at 792. The centre of row 1, column 1 is at 130, 222, so it is looked up at
            // 260, 444 with tolerance 2.
            assertEquals("O", grid.findTextsAt(2 * (120 + 10), 2 * y, 2f).get(0).getUnicode());
            // 110, 202 in page terms is the point where the red line passes x 110 at PDF y 590.
            assertEquals(0xFFFF0000, grid.findRulingAt(2 * 110, 2 * (792 - 590), 2f).getStrokeColor());
        }
    }

    @Test
    void pagesAreJoinedByPagesInRowAndOverlap() throws Exception {
        // Two identical chart pages followed by the legend.
        ConversionSettings settings = detect(chartPdf(2, "X|310|Black", "O|321|Red"));
        assertEquals(2, settings.getLastChartPage());
        // With overlap 1 and two pages in a row, each 4-wide page shares one column, giving 4 + 4
        // - 1 = 7 columns and 12 + 12 - 3 = 21 stitches, because the shared column's three cells
        // count once.
        settings.setOverlap(1);
        settings.setPagesInRow(2);
        CrossStitchPattern p = convert(settings).getSource();
        assertEquals(7, p.width);
        assertEquals(3, p.height);
        assertEquals(21, p.fullStitches.length);

        // With one page per row the pages stack: 3 + 3 - 1 = 5 rows, 4 columns.
        settings.setPagesInRow(1);
        p = convert(settings).getSource();
        assertEquals(4, p.width);
        assertEquals(5, p.height);
    }

    @Test
    void secondCodeMakesBlendOnlyWithBlends() throws Exception {
        // The X row carries two codes, 310 and 3865.
        File file = chartPdf(1, "X|310|3865|Blend", "O|321|Red");
        ConversionSettings settings = detect(file);
        settings.setHaveBlends(true);
        // blocks[0] is the material of the X row.
        Material blend = convert(settings).getSource().blocks[0];
        assertTrue(blend.hasBlends());
        assertEquals("310", blend.blends[0].getColorCode());
        assertEquals("3865", blend.blends[1].getColorCode());

        // Detection runs again, so the second conversion starts from freshly guessed settings.
        settings = detect(file);
        settings.setHaveBlends(false);
        assertEquals("310", byCode(convert(settings).getSource(), "310").colorCode);

        // a row holding a code only blends into the material above it
        settings = detect(chartPdf(1, "X|310|Black", "3865", "O|321|Red"));
        // With nextFoundIsBlend, the row holding only 3865 becomes the second thread of the 310
        // block above it.
        settings.setNextFoundIsBlend(true);
        blend = convert(settings).getSource().blocks[0];
        assertEquals("3865", blend.blends[1].getColorCode());
    }

    @Test
    void codeRules() throws Exception {
        // "2" (strands) is a DMC code too; ignore2SymbolsDMC skips it, parentheses hide "(321)"
        File file = chartPdf(1, "X|2|310|Black", "O|(321)|3865");
        // With the detected defaults the first code cell, 2, wins for X, and "(321)" is skipped,
        // so O takes 3865.
        ConversionSettings settings = detect(file);
        CrossStitchPattern p = convert(settings).getSource();
        assertEquals("2", p.blocks[0].colorCode);
        assertEquals("3865", p.blocks[1].colorCode);

        settings = detect(file);
        // Skipping the 2 and reading parentheses picks 310 and 321 instead.
        settings.setIgnore2SymbolsDMC(true);
        settings.setIgnoreParenthesesData(false);
        p = convert(settings).getSource();
        assertEquals("310", p.blocks[0].colorCode);
        assertEquals("321", p.blocks[1].colorCode);
    }

    @Test
    void dmc032IsKreinik() throws Exception {
        ConversionSettings settings = detect(chartPdf(1, "X|032|Pearl", "O|321|Red"));
        // Code 032 is kept, but the block's brand becomes the registry code of kreinik_bf.
        settings.setDmc032isKreinik(true);
        Material kreinik = convert(settings).getSource().blocks[0];
        assertEquals("032", kreinik.colorCode);
        assertEquals(PaletteRegistry.INSTANCE.codeOf("kreinik_bf"), kreinik.brandCode);
    }

    /** Symbols in a font without Unicode mapping keep their codes; CrossStitch2 turns into the default font on request. */
    @Test
    void symbolFontWithoutUnicode() throws Exception {
        ConversionSettings settings = detect(chartPdf(dir, symbolFont(), 1, "X|310|Black", "O|321|Red"));
        // The blocks get CrossStitch3 in place of CrossStitch2, while their symbol codes stay the
        // raw character codes X and O.
        settings.setReplaceCrossStitch2(true);
        CrossStitchPattern p = convert(settings).getSource();
        assertEquals('X', byCode(p, "310").symbols.code);
        assertEquals('O', byCode(p, "321").symbols.code);
        assertEquals("CrossStitch3", byCode(p, "310").fontName);
        assertEquals(12, p.fullStitches.length);
    }

    /** Settings changed after detection: thin filled rectangles stay cells, a doubled grid line within the tolerance is one. */
    @Test
    void changedSettingsReachTheGrid() throws Exception {
        File file = dir.resolve("grid.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.setStrokingColor(0.5f, 0.5f, 0.5f);
                // The strokes at 140 and 143 are 3 pt apart, within tolerance 5, so they merge and
                // six vertical strokes give five lines.
                for (float x : new float[]{100, 120, 140, 143, 160, 180}) { s.moveTo(x, 600); s.lineTo(x, 540); s.stroke(); }
                for (int j = 0; j <= 3; j++) { s.moveTo(100, 600 - 20 * j); s.lineTo(180, 600 - 20 * j); s.stroke(); }
                s.setNonStrokingColor(1f, 0f, 0f);
                // A 60 by 1 pt filled rectangle; with linesFromRects off it stays a filled rect
                // instead of becoming a grid line.
                s.addRect(100, 500, 60, 1);
                s.fill();
            }
            doc.save(file);
        }
        ConversionSettings settings = new ConversionSettings();
        settings.setLinesFromRects(false);
        settings.setSameCoordinateTolerance(5);
        try (PDDocument doc = PDDocument.load(file)) {
            GridExtractor grid = new GridExtractor(settings);
            grid.extractTable(doc, 1, false, false, true);
            assertEquals(1, grid.getFillRects().size());
            assertEquals(5, grid.getVerticalLines().size());
        }
    }

    /** A vertical font whose TrueType program has 2048 units per em advances by its widths in thousandths. */
    @Test
    void verticalFontAdvancesByItsWidths() throws Exception {
        File file = dir.resolve("vertical.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // The bundled font is loaded as a vertical Type0 font.
            PDType0Font font = PDType0Font.loadVertical(doc, getClass().getResourceAsStream("/fonts/crossstitch3.ttf"));
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.beginText();
                s.setFont(font, 10);
                s.newLineAtOffset(100, 600);
                s.showText("X");
                s.endText();
            }
            doc.save(file);
        }
        try (PDDocument doc = PDDocument.load(file)) {
            GridExtractor grid = new GridExtractor(new ConversionSettings());
            grid.extractTable(doc, 1, false, false, false);
            TextPosition x = grid.getTextPositions().get(0);
            assertTrue(x.getFont().isVertical());
            // from the glyph's left edge, half its width left of the origin, to one advance right of it
            assertEquals(1.5f * x.getFont().getWidth(x.getCharacterCodes()[0]) / 100, x.getWidth(), 0.01f);
        }
    }

    /** The attachments of a document whose name tree keeps them in a child node. */
    @Test
    void listsEmbeddedFilesOfChildNodes() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("pattern.dize");
            spec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(new byte[]{1, 2, 3})));
            // The only name entry sits in the kid and the root holds only kids, so
            // listEmbeddedFiles must walk into child nodes to find it.
            PDEmbeddedFilesNameTreeNode kid = new PDEmbeddedFilesNameTreeNode();
            kid.setNames(Collections.singletonMap("pattern.dize", spec));
            PDEmbeddedFilesNameTreeNode root = new PDEmbeddedFilesNameTreeNode();
            root.setKids(Collections.singletonList(kid));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(root);
            doc.getDocumentCatalog().setNames(names);
            List<PdfEmbeddedFile> files = new PatternDetector(doc, new PageTextExtractor()).listEmbeddedFiles();
            assertEquals(1, files.size());
            assertEquals("pattern.dize", files.get(0).getName());
        }
    }

    /** A TrueType font that the document does not embed has no font bytes, an embedded one has. */
    @Test
    void fontBytesOnlyOfEmbeddedFonts() throws Exception {
        // A TrueType dictionary that names Arial but carries no font program, so there are no
        // bytes to extract.
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.FONT);
        dict.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
        dict.setName(COSName.BASE_FONT, "Arial");
        assertNull(FontDataExtractor.extractFontBytes(new PDTrueTypeFont(dict)));
        try (PDDocument doc = new PDDocument()) {
            // PDTrueTypeFont.load embeds the font program in the document, so bytes come back.
            PDFont embedded = PDTrueTypeFont.load(doc, getClass().getResourceAsStream("/fonts/crossstitch3.ttf"),
                    org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding.INSTANCE);
            assertNotNull(FontDataExtractor.extractFontBytes(embedded));
        }
    }
}
