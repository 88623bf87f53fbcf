package paradise.preview

import javafx.scene.canvas.Canvas
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import paradise.controller.ShellFx
import paradise.controller.ShellFx.fx
import paradise.dither.PixelBuffer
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
        // A half cell is 5 px here: knot (1, 5) lands at pixel (5, 25), the bead (7, 5) at (35,
        // 25), and the back stitch at y 4 becomes pixel row 20.
        p.addSmallStitch(Circle(StitchType.FrenchKnot, 1, 5, 0, yellow))
        p.addSmallStitch(Circle(StitchType.Bead, 7, 5, 0, gray))

        val white = 0xFFFFFFFF.toInt()
        // At 10 px a cell, 4 x 3 cells make a 40 x 30 buffer.
        val buf = PreviewRenderer.createPreview(p, white, 10, null)

        assertEquals(40, buf.width)
        assertEquals(30, buf.height)
        assertEquals(red.color, buf.getPixel(5, 5))
        // The half stitch runs from the cell's top-left to its bottom-right corner.
        assertEquals(green.color, buf.getPixel(15, 5))
        // Pixel (19, 1) is the top-right corner of cell 1, off the diagonal, so it stays white.
        assertEquals(white, buf.getPixel(19, 1))
        assertEquals(blue.color, buf.getPixel(25, 20))
        assertEquals(yellow.color, buf.getPixel(5, 25))
        assertEquals(gray.color, buf.getPixel(35, 25))
        // Cell column 3, row 0 holds no stitch.
        assertEquals(white, buf.getPixel(35, 5))
    }

    @Test
    fun beadOnTheBottomEdgeStaysInsideAndTheSelectedColourComesBack() {
        // At 5 px a cell, a bead on the bottom edge (half-cell row 6 of 3 rows) spans rows that
        // round to the row below the last.
        val red = Material(color = 0xFFFF0000.toInt())
        val p = CrossStitchPattern("test")
        p.width = 3
        p.height = 3
        p.blocks = arrayOf(red)
        p.addSmallStitch(Circle(StitchType.Bead, 1, 6, 0, red))

        val buf = PreviewRenderer.createPreview(p, 0xFFFFFFFF.toInt(), 5, red)

        // Three rows of 5 px give 15 px, so the bead has to be clipped to row 14.
        assertEquals(15, buf.height)
        // Drawn in the selection colour, and the material gets its own colour back.
        assertEquals(0xFF00FFFF.toInt(), buf.getPixel(2, 14))
        assertEquals(0xFFFF0000.toInt(), red.color)
    }

    @Test
    fun overlayIsDrawnAtItsPosition() {
        val white = 0xFFFFFFFF.toInt()
        val red = 0xFFFF0000.toInt()
        val base = PixelBuffer(3, 3)
        base.fill(white)
        val overlay = PixelBuffer(1, 1)
        overlay.fill(red)
        base.drawOver(overlay, 2, 1)
        assertEquals(red, base.getPixel(2, 1))
        assertEquals(white, base.getPixel(0, 0))
    }

    @Test
    fun tallPatternFitsAWideView() {
        // One cell wide, two tall, in a 200x100 view: cells of 50 px, centred at x 75..125.
        ShellFx.start()
        val p = CrossStitchPattern("test")
        p.width = 1
        p.height = 2
        val pixels = fx {
            val canvas = Canvas(200.0, 100.0)
            PatternRenderer(p, canvas, 200.0, 100.0, 18.0, true).render()
            val image = canvas.snapshot(null, null)
            // Samples at 70 and 130 lie outside the 75..125 pattern and the other three inside it,
            // all on row 50.
            listOf(70, 80, 100, 120, 130).map { image.pixelReader.getArgb(it, 50) }
        }
        // Fabric inside the pattern, the snapshot's white beside it.
        val fabric = pixels[2]
        val white = 0xFFFFFFFF.toInt()
        assertNotEquals(white, fabric)
        assertEquals(listOf(white, fabric, fabric, fabric, white), pixels)
    }
}
