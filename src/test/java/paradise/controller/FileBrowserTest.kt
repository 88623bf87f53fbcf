/*
 * Drives the file browser view through its controller and through synthetic key, mouse and dialog
 * events. Each test writes pattern and other files into a temporary folder, shows the browser on
 * its own stage and waits for the matching grid cells before pressing them, as cellOf fails when
 * no such cell is shown. Selection is read back from which visible cells carry a background, and
 * dialogs are found as new windows whose root is a DialogPane.
 */
package paradise.controller

import com.garrorel.crossstitch.Main
import java.io.File
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.controller.ShellFx.waitFor

class FileBrowserTest {
    companion object {
        @BeforeAll @JvmStatic fun up() { ShellFx.start(); ShellFx.savePrefs() }
        @AfterAll @JvmStatic fun down() = ShellFx.restorePrefs()
    }

    @TempDir lateinit var dir: File

    @Test
    fun listsTheUpEntryFoldersAndPatternFilesOfAFolder() {
        // The folder holds a subfolder, one .xsd pattern, a text file and a hidden .xsd; the
        // expected grid is the parent folder entry, the subfolder and the visible pattern, in that
        // order.
        val sub = File(dir, "sub").apply { mkdir() }
        val pattern = ShellFx.writeXsd(File(dir, "chart.xsd"), "Chart")
        File(dir, "readme.txt").writeText("not a pattern")
        ShellFx.writeXsd(File(dir, ".hidden.xsd"), "Hidden")
        val browser = fx { ShellFx.load<FileBrowser>("/fxml/filesBrowser.fxml").second }
        fx { browser.showFiles(dir) }
        assertEquals(listOf(dir.parentFile, sub, pattern), fx { browser.fxFilesGridView.items.map { it.file } })
        // Showing a folder also stores its path under LAST_BROWSER_DIR; the empty default makes an
        // unset key fail the check.
        assertEquals(dir.path, Main.preferences.get("LAST_BROWSER_DIR", ""))
    }

    /** The browser shown on its own stage, listing [folder]. */
    private fun shownBrowser(folder: File): Pair<FileBrowser, Stage> = fx {
        val (root, browser) = ShellFx.load<FileBrowser>("/fxml/filesBrowser.fxml")
        val stage = Stage().apply { scene = Scene(root, 900.0, 600.0); show() }
        browser.showFiles(folder)
        browser to stage
    }

    /**
     * Cells that are hidden or hold another file are passed over; first throws
     * NoSuchElementException when no shown cell holds the file.
     */
    private fun cellOf(browser: FileBrowser, file: File) =
        browser.fxFilesGridView.lookupAll(".grid-cell").filterIsInstance<FileBrowser.FileCell>()
            .first { it.isVisible && it.item?.file == file }

    /**
     * A SHIFT key press carrying the shift flag goes to the grid first, then a primary mouse press
     * with the same shift state to the file's cell, so both events agree on the modifier.
     */
    private fun press(browser: FileBrowser, file: File, shift: Boolean = false) = fx {
        browser.fxFilesGridView.fireEvent(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.SHIFT, shift, false, false, false))
        cellOf(browser, file).fireEvent(MouseEvent(MouseEvent.MOUSE_PRESSED, 10.0, 10.0, 10.0, 10.0,
            MouseButton.PRIMARY, 1, shift, false, false, false, true, false, false, false, false, true, null))
    }

    /** Waits until the shown cells carrying the selection highlight are those of [names]. */
    private fun highlighted(browser: FileBrowser, vararg names: String) = waitFor {
        // A cell counts as highlighted when it is visible, holds an item and has a background; the
        // names of those cells must equal names as a set, so passing no names means nothing is
        // highlighted.
        browser.fxFilesGridView.lookupAll(".grid-cell").filterIsInstance<FileBrowser.FileCell>()
            .filter { it.isVisible && it.item != null && it.background != null }.map { it.item.file.name }.toSet() == names.toSet()
    }

    @Test
    fun shiftClickSelectsARangeAndUnselectsTheOnlySelectedFile() {
        val files = listOf("a", "b", "c").map { ShellFx.writeXsd(File(dir, "$it.xsd"), it) }
        val (browser, stage) = shownBrowser(dir)
        assertTrue(waitFor { files.all { f -> browser.fxFilesGridView.lookupAll(".grid-cell").any { (it as FileBrowser.FileCell).item?.file == f } } })

        // Pressing a and then shift-pressing c selects a through c; a plain press on b leaves only
        // b; a shift-press on b while b is the only selected file clears the selection.
        press(browser, files[0])
        press(browser, files[2], shift = true)
        assertTrue(highlighted(browser, "a.xsd", "b.xsd", "c.xsd"))
        press(browser, files[1])
        assertTrue(highlighted(browser, "b.xsd"))
        press(browser, files[1], shift = true)
        assertTrue(highlighted(browser))
        fx { stage.close() }
    }

    @Test
    fun shiftClickInAnotherFolderStartsAFreshSelection() {
        val first = ShellFx.writeXsd(File(dir, "first.xsd"), "First")
        val other = File(dir, "other").apply { mkdir() }
        val inOther = listOf("x", "y").map { ShellFx.writeXsd(File(other, "$it.xsd"), it) }
        val (browser, stage) = shownBrowser(dir)
        assertTrue(waitFor { browser.fxFilesGridView.lookupAll(".grid-cell").any { (it as FileBrowser.FileCell).item?.file == first } })
        // The press on first.xsd happens in the old folder; after switching to other, a
        // shift-press on y.xsd must select y alone instead of a range reaching back to first.xsd.
        press(browser, first)
        fx { browser.showFiles(other) }
        assertTrue(waitFor { browser.fxFilesGridView.lookupAll(".grid-cell").any { (it as FileBrowser.FileCell).item?.file == inOther[1] } })
        press(browser, inOther[1], shift = true)
        assertTrue(highlighted(browser, "y.xsd"))
        fx { stage.close() }
    }

    @Test
    fun moveToTrashEitherRemovesTheFileOrSaysItStays() {
        val file = ShellFx.writeXsd(File(dir, "gone.xsd"), "Gone")
        val (browser, stage) = shownBrowser(dir)
        assertTrue(waitFor { browser.fxFilesGridView.lookupAll(".grid-cell").any { (it as FileBrowser.FileCell).item?.file == file } })
        press(browser, file)
        // Windows already open are remembered so that dialogs() only returns those the menu action
        // opens.
        val before = fx { Window.getWindows().toSet() }
        // runLater queues firing the last context-menu item without waiting for it, so this thread
        // goes on to look for the confirmation dialog and answer it.
        Platform.runLater { cellOf(browser, file).contextMenu.items.last().fire() }
        fun dialogs() = Window.getWindows().filter { it !in before && it.scene?.root is DialogPane }
        assertTrue(waitFor { dialogs().isNotEmpty() })
        fx {
            val confirm = dialogs().single().scene.root as DialogPane
            (confirm.lookupButton(ButtonType.YES) as Button).fire()
        }
        // where the desktop has no trash the file stays, and an error says so
        assertTrue(waitFor { !file.exists() || dialogs().any { (it.scene.root as DialogPane).contentText.let { t -> !t.startsWith("Delete") && t.contains("gone.xsd") } } })
        // Every new dialog is closed along with the browser stage, so none stays open after the
        // test.
        fx { dialogs().forEach { (it as Stage).close() }; stage.close() }
    }
}
