package paradise.shapes

import paradise.model.Material

/** A knot or bead centred at column/row in half-cell units; for beads radius holds the angle drawn. */
class Circle(
    kind: StitchType,
    @JvmField var column: Int,
    @JvmField var row: Int,
    @JvmField var radius: Int,
    part: Material,
) : Stitch(kind, part)
