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
import paradise.dither.PixelBuffer
import paradise.pattern4.ScanFileWriter

/** The scan tab, loaded behind the licence gate from its own view and joined to the main window. */
class ScanTabTest {
    companion object {
        val COLORS = intArrayOf(0xFFD02020.toInt(), 0xFF20A040.toInt(), 0xFF2040C0.toInt())
        fun colorAt(col: Int, row: Int) = COLORS[(col + 2 * row) % 3]

        lateinit var mc: MainWindowController
        lateinit var scan: ScanTab
        lateinit var stage: Stage

        @BeforeAll @JvmStatic fun up() {
            ShellFx.start()
            ShellFx.savePrefs()
            fx {
                ShellFx.mainWindow().let { mc = it.first; stage = it.second }
                scan = ShellFx.tab("/fxml/scanProcessor.fxml", mc, stage)
            }
        }

        @AfterAll @JvmStatic fun down() {
            fx { stage.close() }
            ShellFx.restorePrefs()
        }
    }

    @TempDir lateinit var dir: File

    /** A 10x10 chart of 100 px cells in three colours, larger than the view so it scrolls from 0. */
    private fun chartImage(): File {
        val image = BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 1000) for (y in 0 until 1000) image.setRGB(x, y, colorAt(x / 100, y / 100))
        return File(dir, "chart.png").also { ImageIO.write(image, "png", it) }
    }

    private fun clickCell(col: Int, row: Int) = fx {
        val x = col * 100 + 50.0
        val y = row * 100 + 50.0
        val scene = scan.fxImageScan.localToScene(x, y)
        Event.fireEvent(scan.fxImageScan, MouseEvent(MouseEvent.MOUSE_CLICKED, scene.x, scene.y, scene.x, scene.y, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, false, false, false, null))
    }

    @Test
    fun referencesMatchEveryCellAndBecomeAPattern() {
        val image = chartImage()
        fx {
            scan.fxEditScanChartWidth.text = "10"
            scan.fxEditScanChartHeight.text = "10"
            scan.fxEditScanSampleSize.text = "5"
            scan.loadScan(image.path)
        }
        // one reference per colour: the first goes to the blank material the tab starts with
        clickCell(0, 0)
        fx { scan.onAddNewScanMaterialClick(null) }
        clickCell(1, 0)
        fx { scan.onAddNewScanMaterialClick(null) }
        clickCell(2, 0)
        assertTrue(ShellFx.waitFor {
            scan.onScanCreatePatternClick(null)
            mc.activePattern.fullStitches.size == 100
        })
        val pattern = fx { mc.activePattern }
        assertEquals(10, pattern.width)
        assertEquals(3, pattern.blocks.size)
        val colorOf = pattern.blocks.associateWith { b -> colorAt(pattern.fullStitches.first { it.part === b }.column, pattern.fullStitches.first { it.part === b }.row) }
        for (stitch in pattern.fullStitches) assertEquals(colorAt(stitch.column, stitch.row), colorOf[stitch.part])
        assertEquals(mc.fxTabEncryption, fx { mc.tabPane.selectionModel.selectedItem })
    }

    @Test
    fun scanFileKeepsReferencesWithTheirCellAndTolerance() {
        val material = ScanTab.ScanMaterial()
        material.material.colorCode = "321"
        val pixels = PixelBuffer(4, 4).apply { fill(COLORS[0]) }
        material.samples.add(ScanTab.ScanSample(7, 3, 5, 900, pixels))
        val file = File(dir, "refs.scan")
        ScanFileWriter(mutableListOf(material), 5).save(file)

        val loaded = mutableListOf<ScanTab.ScanMaterial>()
        ScanFileWriter(loaded, 5).load(file, null)
        val sample = loaded.single().samples.single()
        assertEquals("321", loaded.single().material.colorCode)
        assertEquals(listOf(7, 3, 900), listOf(sample.column, sample.row, sample.getTolerance()))
        assertEquals(COLORS[0], sample.getImage().getPixel(3, 3))
    }
}
