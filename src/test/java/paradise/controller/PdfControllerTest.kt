/*
 * Drives the PDF tab of a real main window that is built once for the class, with the stored
 * preferences snapshotted before and restored afterwards. Each test writes a chart PDF with
 * PdfConverterTest.chartPdf, loads it into the tab and waits for it to be ready. It then starts
 * processing and polls the main controller until the converted pattern is active.
 */
package paradise.controller

import java.io.File
import javafx.event.ActionEvent
import javafx.scene.input.Clipboard
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.io2.FileUtil
import paradise.pattern2.CrossStitchPattern
import paradise.pdf.PdfConverterTest

/** The PDF tab of the main window: a dropped chart PDF is detected, processed and opened in the pattern tab. */
class PdfControllerTest {
    companion object {
        /**
         * Set on the FX thread in up and shared by all tests, so the PDF tab keeps its state from
         * one test to the next.
         */
        lateinit var mc: MainWindowController
        lateinit var stage: Stage

        @BeforeAll @JvmStatic fun up() {
            ShellFx.start()
            // Taken before mainWindow writes its update-check preference, so restorePrefs at 238
            // removes that key again.
            ShellFx.savePrefs()
            fx { ShellFx.mainWindow().let { mc = it.first; stage = it.second } }
        }

        @AfterAll @JvmStatic fun down() {
            fx { stage.close() }
            ShellFx.restorePrefs()
        }
    }

    @TempDir lateinit var dir: File

    /** Drops a chart PDF of [legendRows] on the tab and waits until it can be processed. */
    private fun load(vararg legendRows: String): PdfController {
        val pdf = PdfConverterTest.chartPdf(dir.toPath(), 1, *legendRows)
        val tab = mc.pdfConverterController
        fx { tab.loadPdf(pdf.path) }
        // Processing may only start once the process button is enabled and the page list holds two
        // entries.
        assertTrue(ShellFx.waitFor { !tab.btnProcessPdf.isDisable && tab.lvPages.items.size == 2 })
        return tab
    }

    @Test
    fun chartPdfBecomesThePatternOfThePatternTab() {
        val tab = load("X|310|Black", "O|321|Red")
        // The tab fills page 1 as the chart range and page 2 as the palette range.
        assertEquals(listOf("1", "1", "2", "2"), fx { listOf(tab.etStartPage.text, tab.etEndPage.text, tab.etPaletteStart.text, tab.etPaletteEnd.text) })
        // A blank pattern named none is set first, so the width of 4 polled for at 258 can only
        // come from processing the PDF.
        fx { mc.activePattern = CrossStitchPattern("none"); tab.processPdf() }
        // Processing completes later; it ends with a 4-wide pattern and the encryption tab
        // selected.
        assertTrue(ShellFx.waitFor { mc.activePattern.width == 4 && mc.tabPane.selectionModel.selectedItem == mc.fxTabEncryption })
        val pattern = fx { mc.activePattern }
        assertEquals(3, pattern.height)
        // named by its source file, whose extension Save as cuts off
        assertEquals("chart.pdf", File(pattern.name).name)
        // 4 x 3 cells, all holding full stitches: 12.
        assertEquals(12, pattern.fullStitches.size)
        assertEquals(setOf("310", "321"), pattern.fullStitches.map { it.part.colorCode }.toSet())
        assertTrue(fx { tab.fxEtReport.text }.isNotBlank())
        // the converted colours keep their PDF glyphs; copying them in the palette tab still works
        val palette = mc.paletteEditorController
        fx { palette.fxTablePaletteEditor.selectionModel.selectAll(); palette.onCopyPalette(ActionEvent()) }
        // Every converted row is selected, and the copied text must hold the code in quotes.
        assertTrue(fx { Clipboard.getSystemClipboard().string }.contains("\"310\""))
    }

    @Test
    fun chartWithABackStitchReopensFromOxsInItsOwnColours() {
        val tab = load("X|310|Black", "O|321|Red")
        // the back-stitch materials sort first
        fx { mc.activePattern = CrossStitchPattern("none"); tab.cbDetectBackStitches.isSelected = true; tab.processPdf() }
        assertTrue(ShellFx.waitFor { mc.activePattern.backStitches.isNotEmpty() })
        // The saved OXS file, reopened in the pattern tab, must give the same column, row and code
        // for every stitch.
        ShellFx.assertReopensAlike(mc, fx { mc.activePattern }, File(dir, "chart.oxs")) { p, f -> FileUtil.saveOxs(p, f) }
    }

    @Test
    fun debugPreviewDrawsWithThePaletteStartLeftEmpty() {
        val pdf = PdfConverterTest.chartPdf(dir.toPath(), 1, "X|310|Black")
        val tab = mc.pdfConverterController
        fx { tab.loadPdf(pdf.path) }
        assertTrue(ShellFx.waitFor { tab.lvPages.items.size == 2 && tab.ivPagePreview.image != null })
        val before = fx { tab.ivPagePreview.image }
        fx {
            // Both palette range fields are emptied before the debug preview is drawn.
            tab.etPaletteStart.text = ""
            tab.etPaletteEnd.text = ""
            tab.cbDebugDraw.isSelected = true
            tab.onPdfDebugClick(null)
        }
        // A fresh image object shows the preview was drawn again.
        assertTrue(fx { tab.ivPagePreview.image !== before })
        // Debug drawing is switched back off because the other tests share this tab.
        fx { tab.cbDebugDraw.isSelected = false; tab.onPdfDebugClick(null) }
    }
}
