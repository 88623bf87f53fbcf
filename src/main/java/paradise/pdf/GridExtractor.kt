package paradise.pdf

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage
import org.apache.pdfbox.text.TextPosition
import paradise.geometry.PdfPoint

/**
 * Collects what one PDF page draws: glyphs, filled rectangles (PdfCell, index = ARGB fill), images
 * and stroked segments (rulings), all in page coordinates with y pointing down like TextPosition,
 * and finds the chart grid (horizontal and vertical grid lines, min..max bounds) among the rulings.
 */
class GridExtractor(val settings: ConversionSettings) : PdfGlyphEngine() {

    val textPositions = ArrayList<TextPosition>()
    val fillRects = ArrayList<PdfCell>()
    val imageRects = ArrayList<PdfCell>()
    val rulings = ArrayList<PdfLine>()
    val horizontalLines = ArrayList<PdfLine>()
    val verticalLines = ArrayList<PdfLine>()
    var min = PdfPoint()
    var max = PdfPoint()

    /** Grid pitch in page units; 0 when the page has no grid. */
    var cellWidth = 0f
    var cellHeight = 0f

    // path under construction: segments and rectangles since the last paint operator
    private val pathSegments = ArrayList<Pair<PdfPoint, PdfPoint>>()
    private val pathRects = ArrayList<Array<PdfPoint>>()
    private var subpathStart: PdfPoint? = null
    private var current: PdfPoint? = null
    private var pathCurves = 0

    /**
     * Runs the page (1-based) through the operators and rebuilds every list. With filterGridLines,
     * the grid lines are taken out of [rulings], so only the other strokes (back stitches) stay.
     */
    fun extractTable(document: PDDocument, page: Int, roundX: Boolean, roundY: Boolean, filterGridLines: Boolean) {
        // The lists are reused for every page. A reference kept from an earlier page now shows
        // this page's contents.
        textPositions.clear(); fillRects.clear(); imageRects.clear(); rulings.clear()
        horizontalLines.clear(); verticalLines.clear()
        // Besides emptying the path, this saves the current curveCount, so curves from an earlier
        // page cannot cause the first path here to be dropped.
        clearPath()
        processPage(document.getPage(page - 1))
        buildGrid(roundX, roundY, filterGridLines)
    }

    private fun buildGrid(roundX: Boolean, roundY: Boolean, filterGridLines: Boolean) {
        // Grid lines are grey horizontal or vertical strokes; back stitches are usually coloured.
        val candidates = rulings.filter { (it.isHorizontal || it.isVertical) && GrayPixel.isGray(it.strokeColor) && it.extent > 2 }
        // Horizontal lines give the row y values and vertical lines give the column x values.
        val ys = coordinates(candidates.filter { it.isHorizontal }.map { it.start.y }, roundY)
        val xs = coordinates(candidates.filter { it.isVertical }.map { it.start.x }, roundX)
        // The pitch is worked out before the size check. With fewer than two lines in one
        // direction the pitch there is 0, and PdfConverter then treats the page as having no grid.
        cellWidth = pitch(xs)
        cellHeight = pitch(ys)
        if (xs.size < 2 || ys.size < 2) {
            min = PdfPoint(); max = PdfPoint()
            return
        }
        min = PdfPoint(xs.first(), ys.first())
        max = PdfPoint(xs.last(), ys.last())
        ys.forEach { horizontalLines.add(PdfLine(PdfPoint(min.x, it), PdfPoint(max.x, it))) }
        xs.forEach { verticalLines.add(PdfLine(PdfPoint(it, min.y), PdfPoint(it, max.y))) }
        if (filterGridLines) {
            // A line along the grid that spans three cells or more is taken as a grid line.
            val grid = candidates.toHashSet()
            rulings.removeAll { it in grid && (it.isHorizontal && it.extent >= 3 * cellWidth || it.isVertical && it.extent >= 3 * cellHeight) }
        }
    }

    /** Sorted distinct coordinates; values closer than sameCoordinateTolerance are merged. */
    private fun coordinates(values: List<Float>, round: Boolean): List<Float> {
        val result = ArrayList<Float>()
        for (v in values.map { if (round) it.roundToInt().toFloat() else it }.sorted()) {
            // Each value is compared with the last kept value, not its neighbour. With tolerance
            // 0.5, the values 10.0, 10.4 and 10.8 keep 10.0 and 10.8.
            if (result.isEmpty() || v - result.last() > settings.sameCoordinateTolerance) result.add(v)
        }
        return result
    }

    /** The most common gap between neighbouring coordinates (the median). */
    private fun pitch(values: List<Float>): Float {
        if (values.size < 2) return 0f
        // A median gap copes with one missing or extra line. For example, the coordinates 0, 10,
        // 20, 25, 35 give the gaps 5, 10, 10, 10, and the pitch is 10. With an even count the
        // upper middle gap is used.
        val gaps = values.zipWithNext { a, b -> b - a }.sorted()
        return gaps[gaps.size / 2]
    }

    fun findRectAt(x: Double, y: Double, zoom: Float): PdfCell? {
        // The zoom factor converts view coordinates back to page units.
        val px = (x / zoom).toFloat()
        val py = (y / zoom).toFloat()
        // The last match is the one drawn last, which is the rectangle painted on top.
        return fillRects.lastOrNull { px >= it.minX && px <= it.maxX && py >= it.minY && py <= it.maxY }
    }

    fun findTextsAt(x: Double, y: Double, zoom: Float): List<TextPosition> {
        val px = (x / zoom).toFloat()
        val py = (y / zoom).toFloat()
        // TextPosition.y is the baseline, so the glyph box spans y - height up to y.
        return textPositions.filter { px >= it.x && px <= it.x + it.width && py >= it.y - it.height && py <= it.y }
    }

    fun findRulingAt(x: Double, y: Double, zoom: Float): PdfLine? {
        val p = PdfPoint((x / zoom).toFloat(), (y / zoom).toFloat())
        // The hit tolerance is at least 2 units, so hairlines can still be picked.
        return rulings.firstOrNull { distanceToSegment(p, it.start, it.end) <= max(2f, it.lineWidth) }
    }

    override fun processTextPosition(text: TextPosition) {
        // Blank glyphs such as spaces never become symbols or chart text.
        if (text.unicode.isBlank()) return
        if (settings.ignoreZeroWidth && text.width == 0f) return
        textPositions.add(text)
    }

    // m
    override fun onMoveTo(point: PdfPoint) {
        current = toPage(point)
        subpathStart = current
    }

    // l
    override fun onLineTo(point: PdfPoint) {
        val p = toPage(point)
        // A lineto with no current point adds no segment and only sets the point.
        current?.let { pathSegments.add(it to p) }
        current = p
    }

    // re: the four corners of the rectangle
    override fun onRectangle(point1: PdfPoint, point2: PdfPoint, point3: PdfPoint, point4: PdfPoint) {
        pathRects.add(arrayOf(toPage(point1), toPage(point2), toPage(point3), toPage(point4)))
        // A rectangle starts a new subpath at its first corner, so a later h closes back to that
        // corner.
        current = toPage(point1)
        subpathStart = current
    }

    // h
    fun flushPendingLine() {
        val c = current
        val s = subpathStart
        // The closing segment is added only when the current point does not equal the subpath
        // start. For example, m l l l h gives three lines plus the closing one, four in all.
        if (c != null && s != null && c != s) pathSegments.add(c to s)
        current = s
    }

    // f, f*: filled rectangles become cells, thin ones lines when linesFromRects is set
    fun finishPath() {
        // A change in curveCount since clearPath means the path held a curve, and the whole path
        // is then ignored.
        if (curveCount == pathCurves) {
            val fill = graphicsState.nonStrokingColor.toRGB()
            val quads = ArrayList(pathRects)
            // a closed path of four segments is a quad as well
            if (pathSegments.size == 4) quads.add(pathSegments.map { it.first }.toTypedArray())
            for (q in quads) {
                // Alpha is forced to 255, so the index compares directly with opaque ARGB values
                // such as WHITE in PdfConverter.
                val cell = PdfCell(ColorUtil.withAlpha(fill, 255), q[0], q[1], q[2], q[3])
                val thin = minOf(cell.maxX - cell.minX, cell.maxY - cell.minY)
                val long = maxOf(cell.maxX - cell.minX, cell.maxY - cell.minY)
                // For example, a filled 1 x 10 rectangle (thin 1 < 1.5, long 10 > 3) becomes a
                // line of width 1 through its long axis.
                if (settings.linesFromRects && thin < 1.5f && long > 3 * thin) {
                    val line = if (cell.maxX - cell.minX > cell.maxY - cell.minY)
                        PdfLine(cell.leftMid, cell.rightMid, thin, fill, fill)
                    else PdfLine(cell.topMid, cell.bottomMid, thin, fill, fill)
                    rulings.add(line)
                } else fillRects.add(cell)
            }
        }
        clearPath()
    }

    // S: the segments of the path become rulings with the current stroke colour and width
    fun strokePath() {
        if (curveCount == pathCurves) {
            val state = graphicsState
            // The width is scaled by the CTM x scale, so it is in the same page units as the
            // coordinates.
            val width = state.lineWidth * state.currentTransformationMatrix.scalingFactorX
            val stroke = state.strokingColor.toRGB()
            val fill = state.nonStrokingColor.toRGB()
            val segments = ArrayList(pathSegments)
            // Each stroked rectangle adds its four edges, and the index wraps from corner 3 back
            // to corner 0.
            for (q in pathRects) for (i in 0..3) segments.add(q[i] to q[(i + 1) % 4])
            for ((a, b) in segments) rulings.add(PdfLine(a, b, width, fill, stroke))
        }
        clearPath()
    }

    fun addImage(image: PDImageXObject?) {
        if (image != null) addImageArea(image)
    }

    fun addInlineImage(image: PDInlineImage) {
        addImageArea(image)
    }

    // an image fills the unit square of the current transformation matrix
    private fun addImageArea(image: PDImage) {
        // In user space y points up, so (0,1) is the top left. The corners follow PdfCell's
        // topLeft, topRight, bottomRight, bottomLeft order.
        val p = arrayOf(toPage(transformPoint(0f, 1f)), toPage(transformPoint(1f, 1f)),
            toPage(transformPoint(1f, 0f)), toPage(transformPoint(0f, 0f)))
        imageRects.add(PdfCell(0, p[0], p[1], p[2], p[3]))
    }

    private fun clearPath() {
        pathSegments.clear()
        pathRects.clear()
        current = null
        subpathStart = null
        pathCurves = curveCount
    }

    // PDF user space (y up) to page space (y down from the crop box top), as TextPosition uses
    private fun toPage(p: PdfPoint) = PdfPoint(p.x - cropBox.lowerLeftX, cropBox.upperRightY - p.y)

    private fun distanceToSegment(p: PdfPoint, a: PdfPoint, b: PdfPoint): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // t is clamped to the segment, so points beyond an end are measured to that endpoint. A
        // zero-length segment is measured to a.
        val t = if (len2 == 0f) 0f else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
        return PdfPoint.distance(a.x + t * dx - p.x, a.y + t * dy - p.y)
    }

    companion object {
        /** Number of curve segments (c) seen; a path holding curves is no cell and no stitch line. */
        @JvmStatic
        var curveCount = 0
            private set

        @JvmStatic
        fun recordCurve(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
            curveCount++
        }
    }
}
