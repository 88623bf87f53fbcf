/*
 * Drives the convert-file dialog end to end, with every UI step run through fx on the JavaFX
 * thread. Each test writes an .xsd chart into the temporary folder, opens the dialog for it over a
 * shown owner stage, waits for the dialog to show the chart's name, types the watermark and fires
 * the first button. It then reloads the written .dize files with PatternLoader and compares their
 * notes to the watermark. The companion calls ShellFx.start and savePrefs once before all tests
 * and restorePrefs after them.
 */
package paradise.export

import java.io.File
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.DialogPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.Group
import javafx.scene.Scene
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx
import paradise.controller.ShellFx.fx
import paradise.controller.ShellFx.waitFor
import paradise.dialog.DialogFactory
import paradise.io2.PatternLoader

class ExportControllerTest {
    companion object {
        @BeforeAll @JvmStatic fun up() { ShellFx.start(); ShellFx.savePrefs() }
        @AfterAll @JvmStatic fun down() = ShellFx.restorePrefs()
    }

    @TempDir lateinit var dir: File

    @Test
    fun saveWritesADizeThatReloadsWithTheWatermark() {
        val source = ShellFx.writeXsd(File(dir, "chart.xsd"), "Chart")
        val owner = fx { Stage().apply { scene = Scene(Group()); show() } }
        val dialog = fx { DialogFactory.createConvertFileDialog(owner, ShellFx.bundle(), source).apply { show() } }
        val pane = dialog.dialogPane
        // The edits and the button press below wait until the dialog shows the pattern name
        // "Chart" read from the source file.
        assertTrue(waitFor { (pane.lookup("#fxEditPatternName") as TextField).text == "Chart" })
        fx { (pane.lookup("#fxEditWatermark") as TextArea).text = "Anna" }
        // The first button type is the one fired; waitFor then holds the test until the dialog has
        // closed, so the load below runs only after that.
        fx { (pane.lookupButton(pane.buttonTypes[0]) as Button).fire() }
        assertTrue(waitFor { !dialog.isShowing })
        fx { owner.close() }
        // The .dize takes the source's base name, and the watermark comes back as the pattern's
        // notes.
        assertEquals("Anna", PatternLoader.loadPattern(File(dir, "chart.dize"))!!.notes)
    }

    @Test
    fun watermarkListGoesOnPastAFileThatCannotBeWritten() {
        val source = ShellFx.writeXsd(File(dir, "chart.xsd"), "Chart")
        // a folder where the second file would go, so that one write fails
        File(dir, "chart_Bob.dize").mkdir()
        val owner = fx { Stage().apply { scene = Scene(Group()); show() } }
        val dialog = fx { DialogFactory.createConvertFileDialog(owner, ShellFx.bundle(), source).apply { show() } }
        val pane = dialog.dialogPane
        assertTrue(waitFor { (pane.lookup("#fxEditPatternName") as TextField).text == "Chart" })
        fx {
            (pane.lookup("#fxCheckWatermarksList") as CheckBox).isSelected = true
            (pane.lookup("#fxEditWatermark") as TextArea).text = "Anna\nBob\nCarl"
        }
        // Windows already open before the press are recorded so that new error dialogs can be told
        // apart from them.
        val before = fx { Window.getWindows().toSet() }
        fx { (pane.lookupButton(pane.buttonTypes[0]) as Button).fire() }
        assertTrue(waitFor { !dialog.isShowing })
        // An error window is any new window whose scene root is a DialogPane; the failed write
        // must raise at least one.
        val errors = fx { Window.getWindows().filter { it !in before && it.scene?.root is DialogPane } }
        assertTrue(errors.isNotEmpty())
        fx { errors.forEach { (it as Stage).close() }; owner.close() }
        // Each mark gets its own file named chart_<mark>.dize. Anna, written before the failing
        // Bob, and Carl, written after it, both load, so the list goes on past the failure.
        assertEquals("Anna", PatternLoader.loadPattern(File(dir, "chart_Anna.dize"))!!.notes)
        assertEquals("Carl", PatternLoader.loadPattern(File(dir, "chart_Carl.dize"))!!.notes)
    }
}
