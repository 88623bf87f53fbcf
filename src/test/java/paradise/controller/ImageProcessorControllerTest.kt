/*
 * Loads the image tab into one main window for the whole class, turns a generated three-band
 * picture into a pattern and checks the result and the paint and replace edit modes. Each test
 * goes through convert(), which writes the picture, sets width, colour count and dithering, loads
 * it and asks for a pattern until it has 300 stitches. Cells are clicked by firing mouse events at
 * scene coordinates computed from CELL_SIZE. The tab, main controller and stage are shared by all
 * tests and closed once after the last.
 */
package paradise.controller

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javafx.event.Event
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.controller.ImageProcessorController.EditMode
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern

/** The image tab, loaded behind the licence gate from its own view and joined to the main window. */
class ImageProcessorControllerTest {
    companion object {
        lateinit var mc: MainWindowController
        lateinit var image: ImageProcessorController
        lateinit var stage: Stage

        @BeforeAll @JvmStatic fun up() {
            ShellFx.start()
            ShellFx.savePrefs()
            fx {
                ShellFx.mainWindow().let { mc = it.first; stage = it.second }
                image = ShellFx.tab("/fxml/imageProcessor.fxml", mc, stage)
            }
        }

        @AfterAll @JvmStatic fun down() {
            fx { stage.close() }
            ShellFx.restorePrefs()
        }
    }

    @TempDir lateinit var dir: File

    /** 40x30 pixels in three horizontal bands: red, green, blue. */
    private fun bands(): File {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        val colors = intArrayOf(0xC72B3B, 0x3E8A4A, 0x2A4B9A)
        // colors[y / 10] gives rows 0 to 9 the first colour, rows 10 to 19 the second and rows 20
        // to 29 the third.
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, colors[y / 10])
        return File(dir, "bands.png").also { ImageIO.write(img, "png", it) }
    }

    private fun convert(): List<Material?> {
        val file = bands()
        // The tab's itemsByColor has to be non-empty before any setting changes; otherwise the
        // test stops here.
        assertTrue(ShellFx.waitFor { image.itemsByColor.isNotEmpty() })
        fx {
            mc.activePattern = CrossStitchPattern("none")
            image.fxEditWidth.text = "20"
            image.fxEditColors.text = "3"
            image.fxCheckDither.isSelected = false
            image.loadImage(file.path)
        }
        // onCreatePatternClick is called again on each poll, so a call made before loading
        // finishes is retried; a 40x30 picture at width 20 gives 20 columns by 15 rows, the 300
        // stitches waited for.
        assertTrue(ShellFx.waitFor {
            image.onCreatePatternClick(null)
            mc.activePattern.fullStitches.size == 300
        })
        val p = fx { mc.activePattern }
        // Column 0 is read row by row, with null for a row without a stitch; 15 rows over three
        // equal bands give each band 5 rows, which the counts of 5, 5, 5 check.
        return (0 until 15).map { row -> p.fullStitches.firstOrNull { it.column == 0 && it.row == row }?.part }
    }

    @Test
    fun imageBecomesAPatternOfItsBands() {
        val column = convert()
        val p = fx { mc.activePattern }
        assertEquals(listOf(20, 15), listOf(p.width, p.height))
        // named by its source file, whose extension Save as cuts off
        assertEquals("bands.png", File(p.name).name)
        assertEquals(3, column.toSet().size)
        assertEquals(listOf(5, 5, 5), column.groupingBy { it }.eachCount().values.toList())
        assertEquals(mc.fxTabEncryption, fx { mc.tabPane.selectionModel.selectedItem })
    }

    /**
     * Cell (x, y) is hit one pixel inside its top-left corner, converted from the result pane's
     * content to scene coordinates; with a CELL_SIZE of s, cell (5, 5) is hit at (5s + 1, 5s + 1).
     */
    private fun click(x: Int, y: Int) = fx {
        val cx = x * ImageProcessorController.CELL_SIZE + 1
        val cy = y * ImageProcessorController.CELL_SIZE + 1
        val node = image.fxPaneResult.content
        val scene = node.localToScene(cx, cy)
        Event.fireEvent(node, MouseEvent(MouseEvent.MOUSE_CLICKED, scene.x, scene.y, scene.x, scene.y, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, false, false, false, null))
    }

    @Test
    fun paintChangesOneCellAndReplaceAWholeColour() {
        // bottom is the colour of row 14 in column 0, which lies in the third band.
        val bottom = convert().last()!!.color
        fx {
            image.fxListSelected.selectionModel.select(image.fxListSelected.items.first { it.color == bottom })
            image.fxBtnPaint.isSelected = true
            image.onPaintClick(null)
        }
        assertTrue(ShellFx.waitFor { image.editMode.value == EditMode.PAINT && image.fxBtnPaint.isSelected })
        click(0, 0)
        fx { image.onCreatePatternClick(null) }
        fun colorAt(x: Int, y: Int) = fx { mc.activePattern.fullStitches.first { it.column == x && it.row == y }.part.color }
        // Painting (0, 0) with the bottom colour changes only that cell: (1, 0) keeps the first
        // band's colour, which (0, 1) still has.
        assertEquals(bottom, colorAt(0, 0))
        assertEquals(colorAt(0, 1), colorAt(1, 0))

        fx {
            image.fxBtnColorReplace.isSelected = true
            image.onColorReplaceClick(null)
        }
        assertTrue(ShellFx.waitFor { image.editMode.value == EditMode.REPLACE && !image.fxBtnPaint.isSelected })
        // Row 5 lies in the middle band (rows 5 to 9), so replacing at (5, 5) turns the whole
        // middle band into the bottom colour, (19, 7) included, and leaves two distinct colours: a
        // set size of 2 minus 1 gives the 1 checked.
        click(5, 5)
        fx { image.onCreatePatternClick(null) }
        assertEquals(bottom, colorAt(19, 7))
        assertEquals(1, fx { mc.activePattern.fullStitches.map { it.part.color }.toSet().size } - 1)
    }
}
