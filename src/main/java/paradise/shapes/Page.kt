package paradise.shapes

import paradise.model.Material

/** A specialty stitch: named group of polygons, lines and circles anchored at column/row. */
class Page(
    kind: StitchType,
    @JvmField var column: Int,
    @JvmField var row: Int,
    part: Material,
) : Stitch(kind, part) {
    /**
     * Empty defaults let updateBounds run before any shapes are set.
     */
    @JvmField var name: String = ""
    @JvmField var label: String = ""
    @JvmField var note: String = ""
    @JvmField var polygons: Array<Polygon> = arrayOf()
    @JvmField var rectangles: Array<Rectangle2> = arrayOf()
    @JvmField var circles: Array<Circle> = arrayOf()

    /** Bounds of all shapes in half-cell units; empty pages keep 0. */
    @JvmField var left: Int = 0
    @JvmField var top: Int = 0
    @JvmField var right: Int = 0
    @JvmField var bottom: Int = 0

    /**
     * Polygon points are in cells; doubling converts them to half cells, and toInt truncates. For
     * example, x 1.75 becomes 3.
     */
    fun updateBounds() {
        val xs = rectangles.flatMap { listOf(it.x1, it.x2) } + circles.map { it.column } +
            polygons.flatMap { p -> p.points.map { (it.x * 2).toInt() } }
        val ys = rectangles.flatMap { listOf(it.y1, it.y2) } + circles.map { it.row } +
            polygons.flatMap { p -> p.points.map { (it.y * 2).toInt() } }
        // Each axis falls back to 0 when there are no shapes.
        left = xs.minOrNull() ?: 0
        right = xs.maxOrNull() ?: 0
        top = ys.minOrNull() ?: 0
        bottom = ys.maxOrNull() ?: 0
    }
}
