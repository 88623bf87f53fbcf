/*
 * Reads legend pages first, then chart pages, each through one reused GridExtractor, and builds a
 * CrossStitchPattern wrapped in a ConversionResult. readLegend fills `materials`, and readChart
 * looks glyphs and cell fills up in that list, so the legend pass has to run before the chart
 * pass. backStitchMaterial appends more entries to the same list. Stitches collect in two maps
 * keyed by grid position, which lets repeated overlap cells merge. Once the pages are done,
 * convert sorts and renumbers the materials, renders each legend symbol, finishes the pattern and
 * writes the report text.
 */
package paradise.pdf

import java.awt.geom.Rectangle2D
import java.io.File
import javafx.application.Platform
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.TextPosition
import paradise.dither.PixelBuffer
import paradise.io2.PatternLoader
import paradise.model.Floss
import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.model.Symbols
import paradise.pattern2.CrossStitchPattern
import paradise.pattern2.SymbolFonts
import paradise.pdf.PdfConverter.FontHelper.matchText
import paradise.pdf.PdfConverter.FontHelper.symbolCode
import paradise.pdf.PdfConverter.FontHelper.symbolFontName
import paradise.pdf.TextLineExtractor.TextChunk
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

/**
 * Turns a PDF chart into a pattern: the legend pages give the materials (symbol -> floss code),
 * the chart pages give the stitches. Chart pages are laid out pagesInRow to a row (0 = all in one
 * row), neighbouring pages repeating `overlap` columns or rows.
 *
 * In the result, part stitches are the half and diagonal ones, and texts are the chart symbols
 * missing from the legend.
 */
class PdfConverter(
    private val settings: ConversionSettings,
    private val listener: ProgressListener,
    private val flosses: Array<Floss>
) {

    /**
     * convert posts every callback with Platform.runLater, so listener code runs on the JavaFX
     * application thread whatever thread calls convert.
     */
    interface ProgressListener {
        fun reset()
        fun onParseProgress(page: Int, pagesCount: Int)
        fun onRenderProgress(page: Int, pagesCount: Int)
    }

    /**
     * Helpers that readLegend, findMaterial and fontName use to key a glyph by its code and its
     * font.
     */
    object FontHelper {
        /** The glyph code in the font when useCharCodes is set, else the Unicode code point. */
        fun TextPosition.symbolCode(useCharCodes: Boolean): Int =
            if (useCharCodes) characterCodes[0] else unicode.codePointAt(0)

        /**
         * Character.toChars yields a surrogate pair for code points above U+FFFF, so the label can
         * be two chars long.
         */
        fun TextPosition.symbolLabel(useCharCodes: Boolean): String = String(Character.toChars(symbolCode(useCharCodes)))

        /** The font name, without the subset prefix ("ABCDEF+") when stripSubset is set. */
        fun TextPosition.symbolFontName(stripSubset: Boolean): String {
            val name = font.name ?: ""
            // substringAfter returns the whole name when there is no '+', so unsubsetted names
            // pass through unchanged.
            return if (stripSubset) name.substringAfter('+') else name
        }

        /**
         * Font family match: case, spaces, dashes and style suffixes are ignored; with
         * sameCrossStitchFonts every CrossStitch font counts as one family.
         */
        fun String.matchText(other: String, sameCrossStitchFonts: Boolean): Boolean {
            // Example: "ABCDEF+CrossStitch3-Bold" becomes "crossstitch3bold", which starts with
            // "crossstitch3" and so matches "CrossStitch3"; style suffixes are dropped only
            // through this prefix test.
            val a = normalize(this)
            val b = normalize(other)
            // An empty normalized name never matches, not even another empty one.
            if (a.isEmpty() || b.isEmpty()) return false
            if (a.startsWith(b) || b.startsWith(a)) return true
            return sameCrossStitchFonts && a.startsWith("crossstitch") && b.startsWith("crossstitch")
        }

        private fun normalize(name: String) = name.substringAfter('+').lowercase().filter { it.isLetterOrDigit() }
    }

    /**
     * Legend materials in reading order, followed by the back-stitch materials; ids equal list
     * positions until convert renumbers them after sorting.
     */
    private val materials = ArrayList<Material>()
    /**
     * One back-stitch material per stroke ARGB colour.
     */
    private val backStitchMaterials = HashMap<Int, Material>()

    /** Null when the settings name no chart page. */
    fun convert(): ConversionResult? {
        // An empty page range returns before the file is opened.
        if (settings.lastChartPage < settings.firstChartPage) return null
        Platform.runLater { listener.reset() }
        // use closes the document even when parsing throws.
        PDDocument.load(File(settings.filePath), settings.pass).use { document ->
            val extractor = GridExtractor(settings)
            val result = ConversionResult(CrossStitchPattern(settings.filePath))
            val legendPages = ArrayList<Pair<Material, Int>>()
            if (settings.processPalette) {
                for (page in settings.firstPalettePage..settings.lastPalettePage) {
                    extractor.extractTable(document, page, false, false, false)
                    // The materials added by this page are paired with the page number, so their
                    // symbols can later be rendered from that same page.
                    val before = materials.size
                    readLegend(extractor)
                    for (i in before until materials.size) legendPages.add(materials[i] to page)
                }
            }
            // Keyed by (column, row, type): putIfAbsent keeps the first piece, so overlap cells
            // read again on the next page are not doubled, and one cell can hold one stitch of
            // each type.
            val full = LinkedHashMap<Triple<Int, Int, StitchType>, Piece>()
            // Keyed by the endpoints in half-cell units (see readChart).
            val backs = LinkedHashMap<List<Int>, Rectangle2>()
            val pages = (settings.firstChartPage..settings.lastChartPage).toList()
            val perRow = if (settings.pagesInRow > 0) settings.pagesInRow else pages.size
            var left = 0
            var top = 0
            var rowHeight = 0
            var width = 0
            var height = 0
            for ((i, page) in pages.withIndex()) {
                Platform.runLater { listener.onParseProgress(i + 1, pages.size) }
                // A new row of pages starts below the last one. Example: previous page 60 rows,
                // overlap 2 gives a new top 58 rows lower.
                if (i > 0 && i % perRow == 0) {
                    top += rowHeight - settings.overlap
                    left = 0
                }
                extractor.extractTable(document, page, settings.roundX, settings.roundY, settings.filterGridLines)
                // A page without a grid leaves left unchanged, so the next page takes its slot.
                if (extractor.cellWidth <= 0f || extractor.cellHeight <= 0f) {
                    result.pagesWithoutGrid.add(page)
                    continue
                }
                result.chartPages.add(page)
                // Example: min.x 50, max.x 650, cellWidth 10 gives 60 columns.
                val columns = ((extractor.max.x - extractor.min.x) / extractor.cellWidth).roundToInt()
                val rows = ((extractor.max.y - extractor.min.y) / extractor.cellHeight).roundToInt()
                readChart(extractor, left, top, full, backs, result)
                width = maxOf(width, left + columns)
                height = maxOf(height, top + rows)
                // Example: 60 columns with overlap 3 means the next page starts 57 columns further
                // on.
                left += columns - settings.overlap
                rowHeight = rows
            }

            val pattern = result.source
            pattern.width = width
            pattern.height = height
            val sorted = if (settings.sortByCodes) materials.sortedWith(CodeComparator()) else materials.sortedWith { a, b -> BsFirstComparator(a, b) }
            // Stitches hold the Material objects themselves, so renumbering after the sort changes
            // no stitch.
            sorted.forEachIndexed { i, m -> m.index = i; m.id = i }
            pattern.blocks = sorted.toTypedArray()
            pattern.addFullStitches(full.values.toTypedArray())
            pattern.addBackStitches(backs.values.toTypedArray())

            // the symbol of each material, as the legend draws it
            val renderer = PdfPageRenderer(document)
            // Materials with no symbol glyph (swatch-only rows) have no textPosition and are
            // skipped.
            for ((i, entry) in legendPages.withIndex()) {
                val tp = entry.first.symbols.textPosition ?: continue
                // The glyph box runs from y - height to y in page space; the renderer takes a
                // 0-based page index.
                val image = renderer.renderRegion(entry.second - 1, Rectangle2D.Float(tp.x, tp.y - tp.height, tp.width, tp.height))
                entry.first.symbols.setFontStyle(PixelBuffer(image))
                Platform.runLater { listener.onRenderProgress(i + 1, legendPages.size) }
            }
            with(PatternLoader) { pattern.finishPattern() }

            result.materialCount = materials.size
            result.fullStitchCount = full.values.count { it.kind == StitchType.Full }
            // Every non-full entry counts as part: the half and diagonal stitches.
            result.partStitchCount = full.size - result.fullStitchCount
            result.backStitchCount = backs.size
            report(result)
            return result
        }
    }

    // legend: one material per row "symbol code [code] name"
    private fun readLegend(extractor: GridExtractor) {
        // pending holds a code from a code-only row that should blend into the next material
        // (prevFoundIsBlend). lastFloss holds the single code of the last material, so a following
        // code-only row can blend into it.
        var pending: Floss? = null
        var lastFloss: Floss? = null
        for (row in TextLineExtractor.rows(extractor.textPositions)) {
            val first = row.first()
            // A row needs a second chunk before its first chunk can be a symbol.
            val hasSymbol = row.size > 1 && isSymbol(first)
            val codes = findCodes(row.drop(if (hasSymbol) 1 else 0))
            // The swatch is the first fill to the left of the first chunk whose vertical span
            // overlaps the glyph.
            val swatch = if (settings.useRects) extractor.fillRects.firstOrNull {
                it.minX < first.x && it.minY <= first.y && it.maxY >= first.y - first.positions[0].height
            } else null
            // Rows with no known floss code, such as headers, are skipped.
            if (codes.isEmpty()) continue
            if (!hasSymbol && swatch == null) {
                // a row with a code only is one half of a blend
                val last = materials.lastOrNull()
                val single = lastFloss
                // Example: rows "X 310" then "3865": with nextFoundIsBlend, 310 becomes the blend
                // 310+3865. With prevFoundIsBlend instead, 3865 waits in pending and blends into
                // the next material.
                if (settings.nextFoundIsBlend && last != null && single != null && !last.hasBlends()) last.blend(single, codes[0])
                else if (settings.prevFoundIsBlend) pending = codes[0]
                continue
            }
            val material = Material()
            material.id = materials.size
            material.index = material.id
            if (hasSymbol) {
                val tp = first.positions[0]
                material.symbols = Symbols(tp.symbolCode(settings.useCharCodes))
                material.symbols.textPosition = tp
                // findMaterial and the ignoreWhite check in readChart build the same value from
                // chart glyphs, so the comparison there uses this exact formula.
                material.symbols.symbolColor = 0xFF000000.toInt() or tp.fontSizeInPt.toInt()
                material.fontName = fontName(tp)
            }
            // A swatch fill replaces that value. With useRects, readChart matches cells by this
            // colour.
            if (swatch != null) material.symbols.symbolColor = swatch.index
            val partner = pending
            when {
                partner != null -> material.blend(partner, codes[0])
                codes.size > 1 -> material.blend(codes[0], codes[1])
                else -> material.applyColor(codes[0])
            }
            // Only a plain single-code material can later take a code-only row as its partner.
            lastFloss = if (codes.size == 1 && partner == null) codes[0] else null
            pending = null
            materials.add(material)
        }
    }

    private fun isSymbol(chunk: TextChunk): Boolean {
        val n = chunk.text.codePointCount(0, chunk.text.length)
        // Without detectOnlySingleSymbols, a two-code-point chunk such as "XY" also counts as a
        // symbol.
        return if (settings.detectOnlySingleSymbols) n == 1 else n <= 2
    }

    /** The first floss code in the row, and the one right after it when the row is a blend. */
    private fun findCodes(chunks: List<TextChunk>): List<Floss> {
        var text = chunks.joinToString(" ") { it.text }
        // Example: "310 (Black)" becomes "310  ", which leaves the single word "310".
        if (settings.ignoreParenthesesData) text = text.replace(Regex("\\([^)]*\\)"), " ")
        // With useWordSeparator, "DMC-310" splits into "DMC" and "310"; without it, the whole
        // token must be a code.
        val words = text.split(if (settings.useWordSeparator) Regex("[^\\p{L}\\p{N}]+") else Regex("\\s+")).filter { it.isNotEmpty() }
        for ((i, word) in words.withIndex()) {
            val floss = findFloss(word) ?: continue
            // A second code is taken only when the very next word is a floss.
            val second = if (settings.haveBlends) words.getOrNull(i + 1)?.let { findFloss(it) } else null
            return listOfNotNull(floss, second)
        }
        return emptyList()
    }

    fun findFloss(code: String): Floss? {
        if (settings.ignore2SymbolsDMC && code.length <= 2) return null
        // "032" is looked up in the kreinik_bf palette; if there is no entry, a bare Floss is
        // made.
        if (settings.dmc032isKreinik && code == "032") {
            val kreinik = PaletteRegistry.codeOf("kreinik_bf")
            return PaletteRegistry.findEntry(kreinik, code) ?: Floss(brandCode = kreinik, colorCode = code)
        }
        // The first floss in array order wins, compared case-insensitively.
        return flosses.firstOrNull { it.colorCode.equals(code, true) }
    }

    private fun fontName(tp: TextPosition): String {
        val name = tp.symbolFontName(true)
        // && binds tighter than ||, so replaceWithDefaultFont on its own is enough to return the
        // default font.
        if (settings.replaceWithDefaultFont || settings.replaceCrossStitch2 && name.matchText("CrossStitch2", false)) return settings.defaultFont
        // The first known symbol font that matches by prefix replaces the PDF name.
        if (settings.lookAlternativeFont) SymbolFonts.fontNames.firstOrNull { name.matchText(it, false) }?.let { return it }
        return name
    }

    private fun findMaterial(tp: TextPosition): Material? {
        val code = tp.symbolCode(settings.useCharCodes)
        val color = 0xFF000000.toInt() or tp.fontSizeInPt.toInt()
        // Same code, and the same colour key unless ignoreSymbolColors is set.
        val candidates = materials.filter {
            it.symbols.code == code && (settings.ignoreSymbolColors || it.symbols.symbolColor == color)
        }
        // A material from the same font family is preferred; with lookAlternativeFont, any
        // candidate is accepted when none matches.
        return candidates.firstOrNull { it.fontName.matchText(fontName(tp), settings.sameCrossStitchFonts) }
            ?: if (settings.lookAlternativeFont) candidates.firstOrNull() else null
    }

    // chart page: glyphs (or cell fills) inside the grid become stitches, other strokes back stitches
    private fun readChart(extractor: GridExtractor, left: Int, top: Int,
                          full: MutableMap<Triple<Int, Int, StitchType>, Piece>, backs: MutableMap<List<Int>, Rectangle2>,
                          result: ConversionResult) {
        val cw = extractor.cellWidth
        val ch = extractor.cellHeight
        val min = extractor.min
        val max = extractor.max
        // A copy, so that half-stitch slashes can be removed without changing the extractor's
        // list.
        val lines = ArrayList(extractor.rulings)
        fun add(type: StitchType, cx: Float, cy: Float, material: Material) {
            // Example: cx 73, min.x 50, cw 10 gives floor(2.3) = 2, then left is added.
            val col = left + floor((cx - min.x) / cw).toInt()
            val row = top + floor((cy - min.y) / ch).toInt()
            full.putIfAbsent(Triple(col, row, type), Piece(type, col, row, material))
        }
        if (settings.useRects) {
            for (cell in extractor.fillRects) {
                // Only rectangles within a quarter cell of the grid pitch in both axes count as
                // cells.
                if (abs(cell.maxX - cell.minX - cw) > cw / 4 || abs(cell.maxY - cell.minY - ch) > ch / 4) continue
                if (settings.ignoreWhite && cell.index == WHITE) continue
                val material = materials.firstOrNull { it.symbols.symbolColor == cell.index } ?: continue
                add(StitchType.Full, cell.center.x, cell.center.y, material)
            }
        } else {
            for (tp in extractor.textPositions) {
                val cx = tp.x + tp.width / 2
                val cy = tp.y - tp.height / 2
                // The range is half-open, so a glyph centred on the max edge is dropped.
                if (cx < min.x || cx >= max.x || cy < min.y || cy >= max.y) continue
                if (settings.ignoreWhite && (0xFF000000.toInt() or tp.fontSizeInPt.toInt()) == WHITE) continue
                val material = findMaterial(tp)
                if (material == null) {
                    // Glyphs with no material are collected as unknown symbols.
                    result.addText(tp.unicode)
                    continue
                }
                // position inside the cell, 0..1
                val fx = (cx - min.x) / cw - floor((cx - min.x) / cw)
                val fy = (cy - min.y) / ch - floor((cy - min.y) / ch)
                var type = StitchType.Full
                // A small glyph becomes a diagonal stitch by quadrant. Example: fx 0.3, fy 0.7
                // gives DiagonalBL.
                if (settings.detectDiagonalStitches && tp.width <= settings.maxDiagonalSymbolSize * cw) {
                    type = if (fy < 0.5f) (if (fx < 0.5f) StitchType.DiagonalTL else StitchType.DiagonalTR)
                    else (if (fx < 0.5f) StitchType.DiagonalBL else StitchType.DiagonalBR)
                }
                if (settings.detectHalfStitches) {
                    // a one-cell slash through the symbol makes it a half stitch
                    val slash = lines.firstOrNull { isOneCellDiagonal(it, cw, ch) && abs((it.start.x + it.end.x) / 2 - cx) < cw / 2 && abs((it.start.y + it.end.y) / 2 - cy) < ch / 2 }
                    if (slash != null) {
                        // Removed so it is not read again as a back stitch.
                        lines.remove(slash)
                        // dx*dy > 0 means x and y grow together; in y-down page space the line
                        // runs top-left to bottom-right.
                        val falling = (slash.end.x - slash.start.x) * (slash.end.y - slash.start.y) > 0
                        type = if (falling) StitchType.HalfTop else StitchType.HalfBottom
                    }
                }
                add(type, cx, cy, material)
            }
        }
        if (!settings.detectBackStitches) return
        for (line in lines) {
            val length = GeometryUtil.distance(line.start, line.end)
            // Strokes shorter than 0.4 of a cell are skipped.
            if (length < 0.4f * cw) continue
            if (settings.filterSmallDiagonalGridLines && line.isDiagonal && length < 1.1f * cw) continue
            val p = listOf(line.start.x, line.start.y, line.end.x, line.end.y)
            // The line must lie within one cell of the grid bounds.
            if (p[0] < min.x - cw || p[2] > max.x + cw || p[1] < min.y - ch || p[3] > max.y + ch) continue
            // Endpoints are rounded to half cells. Example: x 65, min.x 50, cw 10 gives round(3.0)
            // = 3, which is 1.5 cells; page offsets are doubled to match.
            val key = listOf(left * 2 + ((p[0] - min.x) * 2 / cw).roundToInt(), top * 2 + ((p[1] - min.y) * 2 / ch).roundToInt(),
                left * 2 + ((p[2] - min.x) * 2 / cw).roundToInt(), top * 2 + ((p[3] - min.y) * 2 / ch).roundToInt())
            // A line that rounds to a single point is dropped.
            if (key[0] == key[2] && key[1] == key[3]) continue
            val material = backStitchMaterial(line.strokeColor)
            backs.putIfAbsent(key, Rectangle2(StitchType.BackStitch, key[0], key[1], key[2], key[3], material))
        }
    }

    /**
     * Both the x and y extents must be within a quarter cell of one pitch.
     */
    private fun isOneCellDiagonal(line: PdfLine, cw: Float, ch: Float) =
        abs(abs(line.end.x - line.start.x) - cw) < cw / 4 && abs(abs(line.end.y - line.start.y) - ch) < ch / 4

    /** Back stitches are grouped by line colour into "BS" materials, to be named by the user. */
    private fun backStitchMaterial(color: Int): Material = backStitchMaterials.getOrPut(color) {
        val material = Material()
        // The id is the list position at append time; convert renumbers it after sorting.
        material.id = materials.size
        material.index = material.id
        material.color = color
        material.colorCode = "BS"
        material.colorName = "Back stitch"
        materials.add(material)
        material
    }

    private fun report(result: ConversionResult) {
        val text = result.textBuffer
        text.append(settings.preset).append('\n')
        text.append("Size: ").append(result.source.width).append(" x ").append(result.source.height).append('\n')
        for (m in result.source.blocks) {
            // A blend is printed as "310+3865".
            val code = if (m.hasBlends()) m.blends.joinToString("+") { it.colorCode } else m.colorCode
            text.append(m.symbols.toString()).append('\t').append(code).append('\t').append(m.colorName).append('\n')
        }
        if (result.texts.isNotEmpty()) text.append("Unknown symbols: ").append(result.texts.joinToString(" ")).append('\n')
    }

    companion object {
        /**
         * Opaque white in ARGB.
         */
        private val WHITE = 0xFFFFFFFF.toInt()
    }
}
