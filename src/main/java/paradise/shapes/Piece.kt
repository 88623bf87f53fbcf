package paradise.shapes

import paradise.model.Material

/** A stitch inside one cell; column and row are cell units. */
class Piece(
    kind: StitchType,
    @JvmField var column: Int,
    @JvmField var row: Int,
    part: Material,
) : Stitch(kind, part) {
    /** Left edge of the stitch in cells: right-hand quadrants start half a cell in. */
    val leftEdge: Double
        get() = column + if (kind.name.endsWith("TR") || kind.name.endsWith("BR")) 0.5 else 0.0

    /** Top edge of the stitch in cells: bottom quadrants start half a cell down. */
    val topEdge: Double
        get() = row + if (kind.name.endsWith("BL") || kind.name.endsWith("BR")) 0.5 else 0.0

    /** Width in cells: quarters, petites and vertical splits cover half a cell. */
    val widthFactor: Double
        get() = if (kind.name.startsWith("Quarter") || kind.name.startsWith("Petite") || kind.name.startsWith("SplitVertical")) 0.5 else 1.0

    /** Height in cells: quarters, petites and horizontal splits cover half a cell. */
    val heightFactor: Double
        get() = if (kind.name.startsWith("Quarter") || kind.name.startsWith("Petite") || kind.name.startsWith("SplitHorizontal")) 0.5 else 1.0
}
