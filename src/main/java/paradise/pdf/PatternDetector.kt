package paradise.pdf

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification
import paradise.S.ContrastChecker

/**
 * Detects known source chart formats and returns a tuned [ConversionSettings].
 */
class PatternDetector(
    private val document: PDDocument,
    private val extractor: PageTextExtractor
) {
    /**
     * Detection order matters: first-page markers, then second-page markers, then the last page.
     * The first match wins, and null means no known format was recognised.
     */
    fun detectDesign(): ConversionSettings? {
        val first = extractor.getPageText(document, 1)
        if (first.contains("HeavenandEarthDesigns") || first.contains("HAED")) {
            return ConversionSettings().apply {
                setName("Heaven and Earth Designs")
                setSingleSided(false); setGrid(true); setDoubleSided(false)
                tableEnd = 0; setPerPage(3); setReversed(false)
                lastPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("FlossUsed")) { flossPage = p; break }
                // usagePage is the page before the first page showing either the summary heading
                // or the marker row, so the usage block ends just ahead of it.
                for (p in flossPage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("UsageSummary") || t.contains("10203040")) { usagePage = p - 1; break } }
                for (p in usagePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { setMarkerPage(p); break }
            }
        }
        // Pattern-maker detection runs before the name checks, so a first page containing "Page1"
        // is treated as that layout even if it also carries a design name.
        detectPatternMaker(first, 1)?.let { return it }
        when {
            first.contains("Artecy") -> ConversionSettings().apply {
                setName("Artecy")
                setSingleSided(false); setGrid(false); setDoubleSided(true)
                tableEnd = 0; setPerPage(3)
                for (p in 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { setMarkerPage(p); break }
                // Searching downward finds the last usage page rather than the first. The floss
                // search below is bounded by it, so it must run after this loop.
                for (p in document.numberOfPages downTo markerPage + 1) if (extractor.getPageText(document, p).contains("UsageSummary")) { usagePage = p - 1; break }
                for (p in usagePage downTo markerPage + 1) if (extractor.getPageText(document, p).contains("FlossUsed")) { flossPage = p; lastPage = p - 1; break }
            }
            first.contains("\u042d\u0441\u0442\u042d") || first.contains("fondu4ok") -> ConversionSettings().apply {
                setName("\u042d\u0441\u0442\u042d")
                setSingleSided(true); setGrid(false); setDoubleSided(true)
                tableEnd = 0; setPerPage(3); flossPage = 2
                for (p in 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("\u0440\u0430\u0441\u0445\u043e\u0434") || t.contains("10203040")) { usagePage = p - 1; break } }
                for (p in usagePage..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { setMarkerPage(p); break }
                lastPage = document.numberOfPages
                // lastPage becomes the page before the first page from markerPage on whose text
                // lacks "Page". If every page has it, lastPage stays at numberOfPages.
                for (p in markerPage..document.numberOfPages) if (!extractor.getPageText(document, p).contains("Page")) { lastPage = p - 1; break }
            }
            first.contains("GoldenKite") -> ConversionSettings().apply {
                setName("Golden Kite")
                setSingleSided(true); setGrid(false); setDoubleSided(false)
                tableEnd = 0; setPerPage(3)
                lastPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("SolidColor")) { flossPage = p; break }
                for (p in flossPage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("Thistable") || t.contains("10203040")) { usagePage = p - 1; break } }
                for (p in usagePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { setMarkerPage(p); break }
            }
            first.contains("TiltonCrafts") -> ConversionSettings().apply {
                setName("Tilton Crafts")
                setSingleSided(false); setGrid(true); setDoubleSided(false)
                tableEnd = 0; setPerPage(0)
                lastPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("SymbolTypeNumber")) { flossPage = p; break }
                for (p in flossPage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { usagePage = p - 1; setMarkerPage(p); break }
                // tableEnd counts the pages from the last marker page through lastPage, inclusive.
                // For example, lastPage 20 with the final marker on page 18 gives 20 - 18 + 1 = 3.
                for (p in lastPage downTo markerPage + 1) if (extractor.getPageText(document, p).contains("10203040")) { tableEnd = lastPage - p + 1; break }
            }
            first.contains("ChartingCreations") -> ConversionSettings().apply {
                setName("Charting Creations")
                setSingleSided(false); setGrid(false); setDoubleSided(false)
                tableEnd = 0; setPerPage(3)
                lastPage = document.numberOfPages
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("FlossUsed")) { flossPage = p; break }
                for (p in flossPage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("UsageSummary") || t.contains("10203040")) { usagePage = p - 1; break } }
                for (p in usagePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("10203040")) { setMarkerPage(p); break }
            }
            first.contains("Crosti.Ru") -> ConversionSettings().apply {
                setName("Crosti.Ru")
                setSingleSided(false); setGrid(false); setDoubleSided(false)
                tableEnd = 0; setPerPage(0); flossPage = 2; usagePage = 2; setMarkerPage(3)
                lastPage = document.numberOfPages; setPageLabel(true); setHasDesigner(true); setBrand("DMC")
                // Page 2 is only inspected when there are more than two pages. Otherwise the DMC
                // default and double-sided setting stay.
                if (document.numberOfPages > 2) {
                    val t2 = extractor.getPageText(document, 2)
                    // These checks run in order, so when several brand names appear the last
                    // matching one overrides the earlier ones.
                    if (t2.contains("\u0413\u0430\u043c\u043c\u0430")) setBrand("Gamma")
                    if (t2.contains("\u041f\u041d\u041a")) setBrand("PNK_Kirova")
                    if (t2.contains("Anchor")) setBrand("Anchor")
                    if (t2.contains("BLEND")) setSingleSided(true)
                }
                // Same inclusive count, measured from the document end. With 12 pages and the last
                // marker on page 11, tableEnd is 2.
                for (p in document.numberOfPages downTo markerPage + 1) if (extractor.getPageText(document, p).contains("10203040")) { tableEnd = document.numberOfPages - p + 1; break }
            }
            else -> null
        }?.let { return it }
        // The second-page formats are only tried when the document has a second page, so a
        // one-page document goes straight to the last-page check.
        if (document.numberOfPages > 1) {
            val t2 = extractor.getPageText(document, 2)
            detectPatternMaker(t2, 2)?.let { return it }
            when {
                t2.contains("BonnyArt") -> ConversionSettings().apply {
                    setName("Bonny Art")
                    setSingleSided(true); setGrid(false); setDoubleSided(false)
                    tableEnd = 0; setPerPage(3); flossPage = 2; setRepeatRow(true)
                    setOffset(2); setLandscape(true)
                    for (p in flossPage..document.numberOfPages) {
                        val t = extractor.getPageText(document, p)
                        // This format matches a shorter marker string than the others, so both
                        // loops here look for "203040".
                        if (t.contains("\u0420\u0430\u0441\u0445\u043e\u0434\u00a0\u043d\u0438\u0442\u043e\u043a") || t.contains("203040")) { usagePage = p - 1; break }
                    }
                    for (p in usagePage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("203040")) { setMarkerPage(p); break }
                    lastPage = document.numberOfPages
                }
                t2.contains("ScarletQuince") -> ConversionSettings().apply {
                    setName("Scarlet Quince")
                    setSingleSided(true); setGrid(false); setDoubleSided(true)
                    tableEnd = 0; setPerPage(0); flossPage = 2; usagePage = 2; setMarkerPage(4)
                    // The final two pages are excluded from the chart range.
                    lastPage = document.numberOfPages - 2; setPageLabel(true)
                    setHasDesigner(true); setBrand("DMC"); setShowSymbols(true)
                }
                else -> null
            }?.let { return it }
        }
        // For a one-page document this reads the same page already checked as the first page.
        val lastText = extractor.getPageText(document, document.numberOfPages)
        return when {
            lastText.contains("\u0441\u043b\u043e\u043d\u0438\u043a\u043e\u0432") -> ConversionSettings().apply {
                setName("7 \u0421\u043b\u043e\u043d\u0438\u043a\u043e\u0432")
                setSingleSided(true); setGrid(false); setDoubleSided(false)
                tableEnd = 0; setPerPage(0); lastPage = document.numberOfPages; setSkipFirst(false); setShowBorder(true)
                for (p in 2..document.numberOfPages) if (extractor.getPageText(document, p).contains("\u0421\u043e\u043b\u0438\u0434\u044b")) { flossPage = p; break }
                for (p in flossPage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("\u0440\u0430\u0441\u0445\u043e\u0434")) { usagePage = p - 1; break }
                for (p in usagePage + 1..document.numberOfPages) { val t = extractor.getPageText(document, p); if (t.contains("Page1") || t.contains("10203040")) { setMarkerPage(p); break } }
                // lastPage stops before the first page after the marker page that carries
                // "Fabric:". tableEnd is then measured against that trimmed end.
                for (p in markerPage + 1..document.numberOfPages) if (extractor.getPageText(document, p).contains("Fabric:")) { lastPage = p - 1; break }
                for (p in lastPage downTo markerPage + 1) if (extractor.getPageText(document, p).contains("10203040")) { tableEnd = lastPage - p + 1; break }
            }
            else -> null
        }
    }

    fun listEmbeddedFiles(): List<PdfEmbeddedFile> {
        val names = document.documentCatalog.names
        if (names?.embeddedFiles?.names != null) {
            val map = names.embeddedFiles.names
            map.keys.forEach { name ->
                val spec = map[name] as PDComplexFileSpecification
                val stream = spec.getEmbeddedFile()
                stream.getSize()
            }
            // Only names accepted by ContrastChecker.isSupported are returned. Other attachments
            // are dropped.
            return map.keys
                .filter { ContrastChecker.isSupported(it) }
                .map { name ->
                    val spec = map[name] as PDComplexFileSpecification
                    val stream = spec.getEmbeddedFile()
                    PdfEmbeddedFile(name, stream)
                }
        }
        
        // A document with no name dictionary or no embedded-files tree yields an empty list, not
        // null.
        return emptyList()
    }

    private fun detectPatternMaker(text: String, pageNum: Int): ConversionSettings? {
        // A pattern-maker layout is only assumed when the given page contains "Page1". That page
        // becomes the marker page.
        if (!text.contains("Page1")) return null
        val settings = ConversionSettings().apply {
            setName("Pattern Maker")
            setFlossPage(defaultFlossPage()); setTwoColumn(true); setGrid(false); setDoubleSided(false)
            tableEnd = 0; setFixedSize(true); setPerPage(3); setMarkerPage(pageNum); usagePage = document.numberOfPages
        }
        // This marker on the detection page switches per-page to 0, independent of the brand
        // chosen later.
        if (text.contains("Luca-S")) settings.setPerPage(0)
        // The scan runs from the last page down to just after the marker page. usagePage is
        // overwritten on every hit, so it ends at one below the lowest usage page reached before a
        // "Fabric:" page.
        for (p in document.numberOfPages downTo settings.markerPage + 1) {
            val t = extractor.getPageText(document, p)
            if (t.contains("\u0420\u0430\u0441\u0445\u043e\u0434") || t.contains("Usage")) settings.usagePage = p - 1
            // The first "Fabric:" page found from the end ends the scan. It becomes the floss
            // page, and the chart ends on the page before it.
            if (t.contains("Fabric:")) {
                settings.setFlossPage(p); settings.lastPage = p - 1
                // Brand checks are ordered, so a page naming several brands takes the first listed
                // match. A page naming none still returns the settings without a brand.
                when {
                    t.contains("DMC") -> { settings.setBrand("DMC"); return settings }
                    t.contains("Anchor") -> { settings.setBrand("Anchor"); return settings }
                    t.contains("\u0413\u0430\u043c\u043c\u0430") || t.contains("Gamma") -> { settings.setBrand("Gamma"); return settings }
                    t.contains("Luca-S") -> { settings.setBrand("Luca-S"); return settings }
                    else -> return settings
                }
            }
        }
        // With no "Fabric:" page found, the result is kept only if flossPage differs from 1.
        // Otherwise null is returned so the name-based checks can run.
        return if (settings.flossPage != 1) settings else null
    }
}
