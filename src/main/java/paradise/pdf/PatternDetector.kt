/*
 * Works out the page layout of a chart PDF by searching page text from the extractor for fixed
 * markers. Detection runs in a fixed order: two first-page name checks, a "Page1" layout check on
 * page 1, more first-page name checks, the same kind of checks on page 2, and then a last-page
 * check. The first match returns, and null means nothing matched. Each match fills a new
 * ConversionSettings inside apply, mostly with loops that stop at the first page found. The class
 * also lists embedded attachments by flattening the catalog's name tree and keeping project-file
 * names.
 */
package paradise.pdf

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification
import paradise.security.ContrastChecker

/**
 * Detects known source chart formats and returns a tuned [ConversionSettings].
 */
class PatternDetector(
    private val document: PDDocument,
    private val extractor: PageTextExtractor
) {
    /**
     * Pages are numbered from 1 to numberOfPages. A Kotlin range whose start is past its end runs
     * zero times, so a search that finds nothing leaves the earlier field value as it was.
     */
    fun detectDesign(): ConversionSettings? {
        val first = extractor.getPageText(document, 1)
        // This check runs before detectPatternMaker, so these two markers win even when page 1
        // also contains "Page1".
        if (first.contains("HeavenandEarthDesigns") || first.contains("HAED")) {
            return ConversionSettings().apply {
                preset = "Heaven and Earth Designs"
                haveBlends = false
                pagesInRow = 0; overlap = 3
                lastChartPage = document.numberOfPages
                // The search starts at page 2 and stops at the first page with "FlossUsed". If no
                // page has it, firstPalettePage keeps the value ConversionSettings starts with.
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("FlossUsed")) { firstPalettePage = p; break }
                // lastPalettePage is the page before the first page showing either the summary heading
                // or the marker row, so the usage block ends just ahead of it.
                for (p in firstPalettePage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("UsageSummary") || t.contains("10203040")) { lastPalettePage = p - 1; break } }
                // The chart starts at the first marker page after the palette block. With palette
                // pages 3 to 5, the summary on 6 and the marker on 7, firstChartPage is 7.
                for (p in lastPalettePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { firstChartPage = p; break }
            }
        }
        // This returns only when a "Fabric:" page is found. Otherwise the name checks below still
        // run.
        detectPatternMaker(first, 1)?.let { return it }
        when {
            // In this layout the palette follows the chart. The chart start is found going
            // forward, and the palette bounds are found going backward from the end.
            first.contains("Artecy") -> ConversionSettings().apply {
                preset = "Artecy"
                haveBlends = false
                pagesInRow = 0; overlap = 3
                for (p in 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { firstChartPage = p; break }
                // The downward scan finds the highest-numbered summary page above the chart start,
                // and the palette ends one page before it.
                for (p in document.numberOfPages downTo firstChartPage + 1) if (extractor.getPageText(document, p).contains("UsageSummary")) { lastPalettePage = p - 1; break }
                // Going down from lastPalettePage picks the highest "FlossUsed" page. The chart
                // then ends just before it. With the chart starting on 3, "FlossUsed" on 15 and
                // the summary on 18, the chart covers 3 to 14 and the palette 15 to 17.
                for (p in lastPalettePage downTo firstChartPage + 1) if (extractor.getPageText(document, p).contains("FlossUsed")) { firstPalettePage = p; lastChartPage = p - 1; break }
            }
            // The palette is fixed to start on page 2. Only its end and the chart range are
            // searched.
            first.contains("\u042d\u0441\u0442\u042d") || first.contains("fondu4ok") -> ConversionSettings().apply {
                preset = "\u042d\u0441\u0442\u042d"
                haveBlends = true
                pagesInRow = 0; overlap = 3; firstPalettePage = 2
                // This search starts at page 1, so the first page that has either the escaped word
                // or the marker ends the palette one page earlier.
                for (p in 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("\u0440\u0430\u0441\u0445\u043e\u0434") || t.contains("10203040")) { lastPalettePage = p - 1; break } }
                // The search starts at lastPalettePage itself. When the marker ended the palette,
                // that same page p becomes firstChartPage.
                for (p in lastPalettePage..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { firstChartPage = p; break }
                lastChartPage = document.numberOfPages
                // lastChartPage becomes the page before the first page from firstChartPage on whose text
                // lacks "Page". If every page has it, lastChartPage stays at numberOfPages.
                for (p in firstChartPage..document.numberOfPages) if (!extractor.getPageText(document, p).contains("Page")) { lastChartPage = p - 1; break }
            }
            // Same forward three-step layout as the first branch, using "SolidColor" and
            // "Thistable" as the palette markers.
            first.contains("GoldenKite") -> ConversionSettings().apply {
                preset = "Golden Kite"
                haveBlends = true
                pagesInRow = 0; overlap = 3
                lastChartPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("SolidColor")) { firstPalettePage = p; break }
                for (p in firstPalettePage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("Thistable") || t.contains("10203040")) { lastPalettePage = p - 1; break } }
                for (p in lastPalettePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { firstChartPage = p; break }
            }
            // Overlap is 0 here, and a single loop sets both the palette end and the chart start
            // from the first marker page.
            first.contains("TiltonCrafts") -> ConversionSettings().apply {
                preset = "Tilton Crafts"
                haveBlends = false
                pagesInRow = 0; overlap = 0
                lastChartPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("SymbolTypeNumber")) { firstPalettePage = p; break }
                for (p in firstPalettePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { lastPalettePage = p - 1; firstChartPage = p; break }
                // pagesInRow counts the pages from the last marker page through lastChartPage, inclusive.
                // For example, lastChartPage 20 with the final marker on page 18 gives 20 - 18 + 1 = 3.
                for (p in lastChartPage downTo firstChartPage + 1) if (extractor.getPageText(document, p).contains("10203040")) { pagesInRow = lastChartPage - p + 1; break }
            }
            first.contains("ChartingCreations") -> ConversionSettings().apply {
                preset = "Charting Creations"
                haveBlends = false
                pagesInRow = 0; overlap = 3
                lastChartPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("FlossUsed")) { firstPalettePage = p; break }
                for (p in firstPalettePage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("UsageSummary") || t.contains("10203040")) { lastPalettePage = p - 1; break } }
                for (p in lastPalettePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { firstChartPage = p; break }
            }
            first.contains("Crosti.Ru") -> ConversionSettings().apply {
                preset = "Crosti.Ru"
                haveBlends = false
                // Fixed layout with no page search: the palette is on page 2 and the chart runs
                // from page 3 to the last page.
                pagesInRow = 0; overlap = 0; firstPalettePage = 2; lastPalettePage = 2; firstChartPage = 3
                lastChartPage = document.numberOfPages; paletteName = "DMC"
                // Page 2 is only inspected when there are more than two pages. Otherwise the DMC
                // default and the blends setting stay.
                if (document.numberOfPages > 2) {
                    val t2 = extractor.getPageText(document, 2)
                    // Each check can overwrite paletteName, so the last matching line wins. Text
                    // with both the escaped word and "Anchor" ends up as Anchor.
                    if (t2.contains("\u0413\u0430\u043c\u043c\u0430")) paletteName = "Gamma"
                    if (t2.contains("\u041f\u041d\u041a")) paletteName = "PNK_Kirova"
                    if (t2.contains("Anchor")) paletteName = "Anchor"
                    if (t2.contains("BLEND")) haveBlends = true
                }
                // Same inclusive count, measured from the document end. With 12 pages and the last
                // marker on page 11, pagesInRow is 2.
                for (p in document.numberOfPages downTo firstChartPage + 1) if (extractor.getPageText(document, p).contains("10203040")) { pagesInRow = document.numberOfPages - p + 1; break }
            }
            else -> null
        }?.let { return it }
        // Page 2 is only read when it exists.
        if (document.numberOfPages > 1) {
            val t2 = extractor.getPageText(document, 2)
            // Same layout check as for page 1, but with page 2 as the chart start.
            detectPatternMaker(t2, 2)?.let { return it }
            when {
                t2.contains("BonnyArt") -> ConversionSettings().apply {
                    preset = "Bonny Art"
                    haveBlends = true
                    pagesInRow = 0; overlap = 3; firstPalettePage = 2
                    for (p in firstPalettePage..document.numberOfPages) {
                        val t = extractor.getPageText(document, p)
                        // Matching "203040" also matches any text that contains "10203040".
                        if (t.contains("\u0420\u0430\u0441\u0445\u043e\u0434\u00a0\u043d\u0438\u0442\u043e\u043a") || t.contains("203040")) { lastPalettePage = p - 1; break }
                    }
                    for (p in lastPalettePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("203040")) { firstChartPage = p; break }
                    lastChartPage = document.numberOfPages
                }
                // Fixed layout: the palette is on page 2 and the chart runs from page 4 to two
                // pages before the end, with no scanning.
                t2.contains("ScarletQuince") -> ConversionSettings().apply {
                    preset = "Scarlet Quince"
                    haveBlends = true
                    pagesInRow = 0; overlap = 0; firstPalettePage = 2; lastPalettePage = 2; firstChartPage = 4
                    lastChartPage = document.numberOfPages - 2; paletteName = "DMC"
                }
                else -> null
            }?.let { return it }
        }
        // Last fallback: the escaped word on the final page chooses the remaining layout, or the
        // result is null.
        val lastText = extractor.getPageText(document, document.numberOfPages)
        return when {
            lastText.contains("\u0441\u043b\u043e\u043d\u0438\u043a\u043e\u0432") -> ConversionSettings().apply {
                preset = "7 \u0421\u043b\u043e\u043d\u0438\u043a\u043e\u0432"
                haveBlends = true
                pagesInRow = 0; overlap = 0; lastChartPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("\u0421\u043e\u043b\u0438\u0434\u044b")) { firstPalettePage = p; break }
                for (p in firstPalettePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("\u0440\u0430\u0441\u0445\u043e\u0434")) { lastPalettePage = p - 1; break }
                // The chart starts at the first page after the palette that has either "Page1" or
                // the marker.
                for (p in lastPalettePage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("Page1") || t.contains("10203040")) { firstChartPage = p; break } }
                // lastChartPage stops before the first page after the marker page that carries
                // "Fabric:". pagesInRow is then measured against that trimmed end.
                for (p in firstChartPage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("Fabric:")) { lastChartPage = p - 1; break }
                // For example, with lastChartPage 30 and the last marker on page 28, pagesInRow is
                // 3.
                for (p in lastChartPage downTo firstChartPage + 1) if (extractor.getPageText(document, p).contains("10203040")) { pagesInRow = lastChartPage - p + 1; break }
            }
            else -> null
        }
    }

    /**
     * Returns an empty list when the catalog has no names dictionary or no embedded-files tree.
     */
    fun listEmbeddedFiles(): List<PdfEmbeddedFile> {
        val names = document.documentCatalog.names
        if (names?.embeddedFiles != null) {
            // The map holds entries from every level of the tree, so attachments stored under
            // child nodes are included.
            val map = namesOf(names.embeddedFiles)
            map.keys.forEach { name ->
                val spec = map[name] as PDComplexFileSpecification
                val stream = spec.getEmbeddedFile()
                stream.getSize()
            }
            // Only names accepted by ContrastChecker.isProjectFile are returned. Other attachments
            // are dropped.
            return map.keys
                .filter { ContrastChecker.isProjectFile(it) }
                .map { name ->
                    val spec = map[name] as PDComplexFileSpecification
                    val stream = spec.getEmbeddedFile()
                    // Each result pairs the attachment name with the embedded file stream taken
                    // from its specification.
                    PdfEmbeddedFile(name, stream)
                }
        }
        
        return emptyList()
    }

    /** The entries of a name tree node and of all its child nodes. */
    private fun namesOf(node: PDNameTreeNode<PDComplexFileSpecification>): Map<String, PDComplexFileSpecification> =
        node.kids.orEmpty().fold(node.names.orEmpty()) { all, kid -> all + namesOf(kid) }

    /**
     * Returns null at once unless the text contains "Page1". The starting values assume the
     * palette spans the whole document and the chart begins on pageNum.
     */
    private fun detectPatternMaker(text: String, pageNum: Int): ConversionSettings? {
        if (!text.contains("Page1")) return null
        val settings = ConversionSettings().apply {
            preset = "Pattern Maker"
            firstPalettePage = 1
            pagesInRow = 0; overlap = 3; firstChartPage = pageNum; lastPalettePage = document.numberOfPages
        }
        // This marker on the detection page switches the overlap to 0, independent of the brand
        // chosen later.
        if (text.contains("Luca-S")) settings.overlap = 0
        // The scan runs from the last page down to just after the marker page. lastPalettePage is
        // overwritten on every hit, so it ends at one below the lowest usage page reached before a
        // "Fabric:" page.
        for (p in document.numberOfPages downTo settings.firstChartPage + 1) {
            // The scan goes from the last page down to the page after pageNum. For example, with
            // 20 pages and pageNum 1, a "Usage" hit on page 20 sets lastPalettePage to 19.
            val t = extractor.getPageText(document, p)
            if (t.contains("\u0420\u0430\u0441\u0445\u043e\u0434") || t.contains("Usage")) settings.lastPalettePage = p - 1
            // The first "Fabric:" page reached, which is the highest-numbered one, ends the scan.
            // The palette starts there and the chart ends just before it. Continuing the example,
            // "Fabric:" on page 18 gives palette 18 to 19 and chart 1 to 17.
            if (t.contains("Fabric:")) {
                settings.firstPalettePage = p; settings.lastChartPage = p - 1
                // The palette name comes from the first marker in the order DMC, Anchor, Gamma,
                // Luca-S, so DMC wins when several appear. If none appears, paletteName keeps its
                // starting value.
                when {
                    t.contains("DMC") -> { settings.paletteName = "DMC"; return settings }
                    t.contains("Anchor") -> { settings.paletteName = "Anchor"; return settings }
                    t.contains("\u0413\u0430\u043c\u043c\u0430") || t.contains("Gamma") -> { settings.paletteName = "Gamma"; return settings }
                    t.contains("Luca-S") -> { settings.paletteName = "Luca-S"; return settings }
                    else -> return settings
                }
            }
        }
        // With no "Fabric:" page found, the result is kept only if firstPalettePage differs from 1.
        // Otherwise null is returned so the name-based checks can run.
        return if (settings.firstPalettePage != 1) settings else null
    }
}
