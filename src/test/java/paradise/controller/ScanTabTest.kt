package paradise.controller

import com.garrorel.crossstitch.Main
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.dither.PixelBuffer
import paradise.io2.FileUtil
import paradise.pattern2.CrossStitchPattern
import paradise.pattern4.ScanFileWriter

/** The scan tab, loaded behind the licence gate from its own view and joined to the main window. */
class ScanTabTest {
    companion object {
        /**
         * Three opaque colours shared by the chart builder and the expected results.
         */
        val COLORS = intArrayOf(0xFFD02020.toInt(), 0xFF20A040.toInt(), 0xFF2040C0.toInt())
        /**
         * Each row shifts the colour by two. For example, cell (1, 2) gives (1 + 4) % 3 = 2, the
         * third colour. In any chart whose width is a multiple of 3, each colour covers a third of
         * the cells.
         */
        fun colorAt(col: Int, row: Int) = COLORS[(col + 2 * row) % 3]

        lateinit var mc: MainWindowController
        lateinit var scan: ScanTab
        lateinit var stage: Stage

        @BeforeAll @JvmStatic fun up() {
            ShellFx.start()
            ShellFx.savePrefs()
            fx {
                ShellFx.mainWindow().let { mc = it.first; stage = it.second }
            }
        }

        @AfterAll @JvmStatic fun down() {
            fx { stage.close() }
            ShellFx.restorePrefs()
        }
    }

    @TempDir lateinit var dir: File

    /**
     * A fresh tab before each test, so references and materials never carry over between tests.
     */
    @BeforeEach fun newTab() = fx { scan = ShellFx.tab<ScanTab>("/fxml/scanProcessor.fxml", mc, stage) }

    /** A chart of [cols]x[rows] cells of [cell] px in the colours of [color], loaded into the tab. */
    private fun loadChart(cols: Int, rows: Int, cell: Int, color: (Int, Int) -> Int = ::colorAt) {
        val image = BufferedImage(cols * cell, rows * cell, BufferedImage.TYPE_INT_RGB)
        // x / cell and y / cell give the chart cell of each pixel, so every cell is a solid
        // colour.
        for (x in 0 until cols * cell) for (y in 0 until rows * cell) image.setRGB(x, y, color(x / cell, y / cell))
        val file = File(dir, "chart.png").also { ImageIO.write(image, "png", it) }
        fx {
            scan.fxEditScanChartWidth.text = "$cols"
            scan.fxEditScanChartHeight.text = "$rows"
            scan.fxEditScanSampleSize.text = "5"
            scan.loadScan(file.path)
        }
    }

    /**
     * The default cell size of 100 fits the 10 x 10 chart.
     */
    private fun clickCell(col: Int, row: Int, cell: Int = 100, button: MouseButton = MouseButton.PRIMARY) = fx { click(col, row, cell, button) }

    /** Clicks the middle of a cell; on the FX thread. */
    private fun click(col: Int, row: Int, cell: Int, button: MouseButton = MouseButton.PRIMARY) {
        // Scan pixel of the cell's middle. For example, column 7 with 40 px cells gives 7 * 40 +
        // 20 = 300.
        val x = col * cell + cell / 2.0
        val y = row * cell + cell / 2.0
        val scene = scan.fxImageScan.localToScene(x, y)
        // The pressed-button flags follow the button, so a secondary click does not look like a
        // primary one.
        Event.fireEvent(scan.fxImageScan, MouseEvent(MouseEvent.MOUSE_CLICKED, scene.x, scene.y, scene.x, scene.y, button, 1,
            false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null))
    }

    @Test
    fun referencesMatchEveryCellAndBecomeAPattern() {
        // larger than the view, so it scrolls from 0
        loadChart(10, 10, 100)
        // one reference per colour: the first goes to the blank material the tab starts with
        clickCell(0, 0)
        // Each further colour needs a new material before its reference is clicked.
        fx { scan.onAddNewScanMaterialClick(null) }
        clickCell(1, 0)
        fx { scan.onAddNewScanMaterialClick(null) }
        clickCell(2, 0)
        // Matching runs in the background, so the pattern is rebuilt until all 10 x 10 = 100 cells
        // are matched.
        assertTrue(ShellFx.waitFor {
            scan.onScanCreatePatternClick(null)
            mc.activePattern.fullStitches.size == 100
        })
        val pattern = fx { mc.activePattern }
        assertEquals(10, pattern.width)
        assertEquals(3, pattern.blocks.size)
        // Each material's expected colour is read from the first stitch that uses it.
        val colorOf = pattern.blocks.associateWith { b -> colorAt(pattern.fullStitches.first { it.part === b }.column, pattern.fullStitches.first { it.part === b }.row) }
        for (stitch in pattern.fullStitches) assertEquals(colorAt(stitch.column, stitch.row), colorOf[stitch.part])
        // each new material has its own colour, and its code text comes from that colour
        assertEquals(3, pattern.blocks.map { it.color }.toSet().size)
        // The code is the hex text of the absolute colour value. For example, a colour of -255
        // gives "ff".
        for (b in pattern.blocks) assertEquals(abs(b.color.toLong()).toString(16), b.colorCode)
        assertEquals(mc.fxTabEncryption, fx { mc.tabPane.selectionModel.selectedItem })
    }

    /** A 6x6 chart with one reference per colour, the first on the blank material the tab starts with; waits for its pattern. */
    private fun referenceEachColour(): CrossStitchPattern {
        loadChart(6, 6, 40)
        clickCell(0, 0, 40)
        for (col in 1..2) { fx { scan.onAddNewScanMaterialClick(null) }; clickCell(col, 0, 40) }
        // 6 x 6 = 36 cells, all matched once the three references are in.
        assertTrue(ShellFx.waitFor { scan.onScanCreatePatternClick(null); mc.activePattern.fullStitches.size == 36 })
        return fx { mc.activePattern }
    }

    @Test
    fun patternOfAFreshTabReopensFromXsdInItsOwnColours() {
        ShellFx.assertReopensAlike(mc, referenceEachColour(), File(dir, "scan.xsd")) { p, f -> FileUtil.saveXsd(p, f) }
    }

    @Test
    fun aFailedScanFileLoadKeepsTheMaterialsAndTheirReferences() {
        referenceEachColour()
        val bad = File(dir, "bad.scan").apply { writeText("not a scan file") }
        val load = ScanTab::class.java.getDeclaredMethod("loadScanFile", File::class.java).apply { isAccessible = true }
        // Loading a file that is not a scan file reports failure.
        assertEquals(false, fx { load.invoke(scan, bad) })
        fx { mc.activePattern = CrossStitchPattern("none"); scan.onScanCreatePatternClick(null) }
        // The failed load left all three materials and their references, so the pattern is rebuilt
        // in full.
        assertEquals(listOf(3, 36), fx { listOf(mc.activePattern.blocks.size, mc.activePattern.fullStitches.size) })
    }

    @Test
    fun smallScanIsDrawnAtTheScaleItsClicksMapBy() {
        // 320x240 in a larger view: the last cell shows its own colour where a click takes it
        loadChart(8, 6, 40)
        // Pixel (300, 220) lies in cell (7, 5), since 300 / 40 = 7 and 220 / 40 = 5. The wait is
        // until it shows that cell's colour.
        assertTrue(ShellFx.waitFor { scan.fxImageScan.canvas.snapshot(null, null).pixelReader.getArgb(300, 220) == colorAt(7, 5) })
        clickCell(7, 5, 40)
        val reference = fx { scan.fxListScanMaterials.items.single().samples.single() }
        // The click landed on the cell that was drawn there.
        assertEquals(listOf(7, 5), listOf(reference.column, reference.row))
    }

    @Test
    fun applyToleranceGivesEveryReferenceTheSliderValueAndMatchesAgain() {
        // the right half is 25 lighter per channel: within 1000 of the left half, not within 100
        loadChart(8, 6, 40) { col, _ -> if (col < 4) 0xFF806040.toInt() else 0xFF997959.toInt() }
        // The tolerance is set before the click, so the new reference takes 1000.
        fx { scan.fxSlideTolerance.value = 1000.0 }
        clickCell(0, 0, 40)
        val stitches = { scan.onScanCreatePatternClick(null); mc.activePattern.fullStitches.size }
        // 8 x 6 = 48: both halves match at tolerance 1000.
        assertTrue(ShellFx.waitFor { stitches() == 48 })
        fx {
            scan.fxSlideTolerance.value = 100.0
            scan.onScanToleranceUpdateAllClick(ActionEvent())
        }
        // At 100 only the left half matches: 4 x 6 = 24 cells.
        assertTrue(ShellFx.waitFor { stitches() == 24 })
        assertEquals(100, fx { scan.fxListScanMaterials.items.single().samples.single().getTolerance() })
    }

    @Test
    fun scansStartedBackToBackMatchEachCellOnce() {
        loadChart(90, 90, 4)
        // a reference, then three full re-matches started at once while its scan runs
        fx { click(0, 0, 4); repeat(3) { scan.onScanToleranceUpdateAllClick(ActionEvent()) } }
        val reference = fx { scan.fxListScanMaterials.items.single().samples.single() }
        // 2700 of the 8100 cells have its colour: it matches the other 2699, each once
        assertTrue(ShellFx.waitFor { scan.onScanCreatePatternClick(null); mc.activePattern.fullStitches.size == 2700 && reference.getSamples().size >= 2699 })
        Thread.sleep(1000)
        // The extra second lets any late or duplicate scans finish, so a cell added twice would
        // show here. 2699 is 2700 minus the clicked cell, which is the reference itself.
        assertEquals(2699, fx { reference.getSamples().size })
        assertEquals(listOf(reference), fx { scan.fxListScanMaterials.items.single().samples })
    }

    @Test
    fun clicksOffTheChartAndListActionsWithNothingSelectedChangeNothing() {
        // the chart size saved last time is larger than the default 80x111
        fx {
            // These preferences are saved and restored around the class, so setting them here does
            // not leak.
            Main.preferences.putInt(ScanTab.PREF_LAST_SCAN_WIDTH, 100)
            Main.preferences.putInt(ScanTab.PREF_LAST_SCAN_HEIGHT, 150)
            scan = ShellFx.tab("/fxml/scanProcessor.fxml", mc, stage)
        }
        // before any scan there is no cell under a click
        clickCell(2, 1)
        clickCell(2, 1, button = MouseButton.SECONDARY)
        // nothing selected in either list: deleting or editing does nothing
        val first = fx { scan.fxListScanMaterials.items.single() }
        fx {
            scan.onDeleteScanMaterialSampleClick(null)
            scan.onDeleteScanMaterialClick(null)
            scan.onScanMaterialsListClicked(MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, false, false, false, null))
        }
        assertEquals(listOf(first), fx { scan.fxListScanMaterials.items.toList() })
        // the only material, selected before any scan, is deleted and a blank one takes its place
        fx { scan.fxListScanMaterials.selectionModel.select(0); scan.onDeleteScanMaterialClick(null) }
        // Deleting the only material leaves a new blank one in its place, never an empty list.
        assertNotSame(first, fx { scan.fxListScanMaterials.items.single() })

        // 320x240 in a larger view: a click right of the scan is off the chart
        loadChart(8, 6, 40)
        // Column 9 at 40 px starts at x = 360, beyond the 320 px scan, so neither click adds
        // anything.
        clickCell(9, 2, 40)
        clickCell(9, 2, 40, MouseButton.SECONDARY)
        clickCell(7, 5, 40)
        val material = fx { scan.fxListScanMaterials.items.single() }
        // Only the click on cell (7, 5) added a reference.
        assertEquals(1, material.samples.size)
        fx { scan.fxListScanMaterialSamples.selectionModel.clearSelection(); scan.onDeleteScanMaterialSampleClick(null) }
        // Deleting with no sample selected removes nothing.
        assertEquals(1, material.samples.size)
    }

    @Test
    fun anOpenedScanFileTakesTheNewReferencesAndTheUndo() {
        // a scan file whose one material has a reference of the first colour
        val material = ScanTab.ScanMaterial()
        material.samples.add(ScanTab.ScanSample(0, 0, 5, 900, PixelBuffer(4, 4).apply { fill(COLORS[0]) }))
        val file = File(dir, "refs.scan")
        ScanFileWriter(mutableListOf(material), 5).save(file)
        // opening asks for the file in a dialog, so the tab's own loading step is called directly
        val load = ScanTab::class.java.getDeclaredMethod("loadScanFile", File::class.java).apply { isAccessible = true }
        // opened before any scan, Ctrl+Z takes its reference back
        assertEquals(true, fx { load.invoke(scan, file) })
        // The event has the control flag set, so this is Ctrl+Z.
        fx { scan.onScanAreaKeyPressed(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false)) }
        // opened over a scan, a click adds a reference of the second colour to its material: the
        // scan uses both, 12 cells each
        loadChart(6, 6, 40)
        // opening matches the scan again with the loaded references
        assertEquals(true, fx { load.invoke(scan, file).also { scan.onScanToleranceUpdateAllClick(ActionEvent()) } })
        clickCell(1, 0, 40)
        // Two colours of 12 cells each give 24 stitches.
        assertTrue(ShellFx.waitFor { scan.onScanCreatePatternClick(null); mc.activePattern.fullStitches.size == 24 })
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
        // Pixel (3, 3) is the last of the 4 x 4 buffer, so the whole image came back, not just its
        // first pixel.
        assertEquals(COLORS[0], sample.getImage().getPixel(3, 3))
    }
}
