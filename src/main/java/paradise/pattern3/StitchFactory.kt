/*
 * Converts parsed palette entries, cell values and segments into model objects for the reader.
 * Parts get fixed font and symbol settings, and segment coordinates go through Scaler.
 */
package paradise.pattern3

import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

/* Factory that builds typed Material / Piece / Rectangle2 objects. */
object StitchFactory {

    @JvmStatic
    fun createPart(index: Int, entry: PatternReader.PaletteEntry): Material {

        val o = Material()
        o.index = index
        o.id = index
        o.color = entry.color
        o.colorCode = entry.code
        o.brandCode = PaletteRegistry.codeOf(entry.name)
        // Symbol codes start at 33 and follow the part order, so part 2 gets 35.
        o.symbols.code = 33 + index
        o.fontName = "Cross Stitch 2"

        return o
    }

    fun createStitch(column: Int, row: Int, material: Material, part: Int) : Piece {

        // The per-cell value picks the stitch kind. Any value above 2 gives Unknown, and the
        // stitch is still created.
        val type = when(part) {
            0 -> StitchType.Full
            1 -> StitchType.HalfBottom
            2 -> StitchType.HalfTop
            else -> StitchType.Unknown
        }

        return Piece(type, column, row, material)

    }

    @JvmStatic
    fun createBackStitch(material: Material, segment: PatternReader.Segment) : Rectangle2 {

        // All four endpoints are converted with the same Scaler call, which keeps the segment in
        // one coordinate space.
        return Rectangle2(StitchType.BackStitch,
            Scaler.toScaledInt(segment.x1),
            Scaler.toScaledInt(segment.y1),
            Scaler.toScaledInt(segment.x2),
            Scaler.toScaledInt(segment.y2),
            material)

    }

}
