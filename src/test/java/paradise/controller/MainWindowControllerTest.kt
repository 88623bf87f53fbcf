/*
 * Checks how the main window answers files dropped on its root and the language menu. A drop is
 * simulated by putting files onto a dragboard built over a local clipboard and firing a
 * DRAG_DROPPED event at the root. One main window and stage serve all tests and are closed after
 * the last.
 */
package paradise.controller

import com.garrorel.crossstitch.Main
import com.sun.javafx.scene.input.DragboardHelper
import com.sun.javafx.tk.Toolkit
import java.io.File
import javafx.event.Event
import javafx.scene.Parent
import javafx.scene.control.Menu
import javafx.scene.control.MenuBar
import javafx.scene.control.MenuItem
import javafx.scene.input.ClipboardContent
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx

class MainWindowControllerTest {
    companion object {
        lateinit var root: Parent
        lateinit var mc: MainWindowController
        lateinit var stage: Stage

        @BeforeAll @JvmStatic fun up() {
            ShellFx.start()
            ShellFx.savePrefs()
            fx {
                ShellFx.mainWindow().let { mc = it.first; stage = it.second }
                root = stage.scene.root
            }
        }

        @AfterAll @JvmStatic fun down() {
            fx { stage.close() }
            ShellFx.restorePrefs()
        }
    }

    @TempDir lateinit var dir: File

    private fun drop(vararg files: File) = fx {
        // The dragboard carries the file list that the drop event hands to the window.
        val db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard())
        db.setContent(ClipboardContent().apply { putFiles(files.toList()) })
        Event.fireEvent(root, DragEvent(DragEvent.DRAG_DROPPED, db, 0.0, 0.0, 0.0, 0.0, TransferMode.COPY, null, null, null))
    }

    private fun menuItem(text: String): MenuItem {
        // Menus are searched depth first, with each submenu's items listed before the submenu
        // itself, so when a menu and an item share a text, first returns the item.
        fun all(items: List<MenuItem>): List<MenuItem> = items.flatMap { if (it is Menu) all(it.items) + it else listOf(it) }
        return all((root.lookup(".menu-bar") as MenuBar).menus).first { it.text == text }
    }

    @Test
    fun dropOfAPatternFileOpensItInThePatternTab() {
        val file = ShellFx.writeXsd(File(dir, "dropped.xsd"), "Dropped")
        fx { mc.showTab(mc.fxTabBrowser) }
        drop(file)
        assertEquals("Dropped", fx { mc.activePattern.info.patternName })
        assertSame(mc.fxTabEncryption, fx { mc.tabPane.selectionModel.selectedItem })
    }

    @Test
    fun dropOfSeveralFilesFillsTheBatchList() {
        // Of three dropped files only the .xsd and .xsp ones are expected in the batch list, in
        // the order dropped; the .txt file is left out.
        val a = File(dir, "a.xsd").apply { writeText("") }
        val b = File(dir, "b.xsp").apply { writeText("") }
        val other = File(dir, "c.txt").apply { writeText("") }
        drop(a, b, other)
        assertEquals(listOf(a, b), fx { mc.multipleFilesController.fxTableFiles.items.map { it.file } })
        assertSame(mc.fxTabMultipleFiles, fx { mc.tabPane.selectionModel.selectedItem })
    }

    @Test
    fun languageMenuStoresTheLocale() {
        // Each language item stores its locale code under PREF_LOCALE; the null default makes an
        // unset key fail the check.
        fx { menuItem("English").fire() }
        assertEquals("en", Main.preferences.get("PREF_LOCALE", null))
        fx { menuItem("Русский").fire() }
        assertEquals("ru", Main.preferences.get("PREF_LOCALE", null))
    }
}
