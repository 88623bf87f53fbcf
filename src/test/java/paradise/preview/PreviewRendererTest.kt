package paradise.preview

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Circle
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

class PreviewRendererTest {
    @Test
    fun createPreviewDrawsEachStitchKindAtItsCell() {
        val red = Material(color = 0xFFFF0000.toInt())
        val green = Material(color = 0xFF00FF00.toInt())
        val blue = Material(color = 0xFF0000FF.toInt())
        val yellow = Material(color = 0xFFFFFF00.toInt())
        val gray = Material(color = 0xFF808080.toInt())
        val p = CrossStitchPattern("test")
        p.width = 4
        p.height = 3
        p.blocks = arrayOf(red, green, blue, yellow, gray)
        p.addFullStitches(arrayOf(Piece(StitchType.Full, 0, 0, red), Piece(StitchType.HalfTop, 1, 0, green)))
        // Lines, knots and beads are placed in half cells.
        p.addBackStitches(arrayOf(Rectangle2(StitchType.BackStitch, 0, 4, 8, 4, blue)))
        p.addSmallStitch(Circle(StitchType.FrenchKnot, 1, 5, 0, yellow))
        p.addSmallStitch(Circle(StitchType.Bead, 7, 5, 0, gray))

        val white = 0xFFFFFFFF.toInt()
        val buf = PreviewRenderer.createPreview(p, white, 10, null)

        assertEquals(40, buf.width)
        assertEquals(30, buf.height)
        assertEquals(red.color, buf.getPixel(5, 5))
        // The half stitch runs from the cell's top-left to its bottom-right corner.
        assertEquals(green.color, buf.getPixel(15, 5))
        assertEquals(white, buf.getPixel(19, 1))
        assertEquals(blue.color, buf.getPixel(25, 20))
        assertEquals(yellow.color, buf.getPixel(5, 25))
        assertEquals(gray.color, buf.getPixel(35, 25))
        assertEquals(white, buf.getPixel(35, 5))
    }
}
