package paradise.shapes

import paradise.geometry.PdfPoint
import paradise.model.Material

/** An outline of a specialty stitch. */
class Polygon(
    @JvmField var points: Array<PdfPoint>,
    @JvmField var part: Material,
) {
    /** Point i (in cells) multiplied by scale, e.g. the cell size in pixels. */
    fun scaledPoint(i: Int, scale: Float): PdfPoint = PdfPoint(points[i].x * scale, points[i].y * scale)
}
