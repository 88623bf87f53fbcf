package paradise.export

import java.io.File
import javafx.scene.control.Button
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.Group
import javafx.scene.Scene
import javafx.stage.Stage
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
        assertTrue(waitFor { (pane.lookup("#fxEditPatternName") as TextField).text == "Chart" })
        fx { (pane.lookup("#fxEditWatermark") as TextArea).text = "Anna" }
        fx { (pane.lookupButton(pane.buttonTypes[0]) as Button).fire() }
        assertTrue(waitFor { !dialog.isShowing })
        fx { owner.close() }
        assertEquals("Anna", PatternLoader.loadPattern(File(dir, "chart.dize"))!!.notes)
    }
}
