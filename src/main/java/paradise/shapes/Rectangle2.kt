package paradise.shapes

import paradise.model.Material
import kotlin.math.hypot

/** A line stitch between two points in half-cell units. */
class Rectangle2(
    kind: StitchType,
    @JvmField var x1: Int,
    @JvmField var y1: Int,
    @JvmField var x2: Int,
    @JvmField var y2: Int,
    part: Material,
) : Stitch(kind, part) {
    /** Length of the line in cells (the half-cell length halved). */
    fun halfDiagonal(): Double = hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()) / 2.0
}
