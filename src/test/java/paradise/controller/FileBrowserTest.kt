package paradise.controller

import com.garrorel.crossstitch.Main
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx

class FileBrowserTest {
    companion object {
        @BeforeAll @JvmStatic fun up() { ShellFx.start(); ShellFx.savePrefs() }
        @AfterAll @JvmStatic fun down() = ShellFx.restorePrefs()
    }

    @TempDir lateinit var dir: File

    @Test
    fun listsTheUpEntryFoldersAndPatternFilesOfAFolder() {
        val sub = File(dir, "sub").apply { mkdir() }
        val pattern = ShellFx.writeXsd(File(dir, "chart.xsd"), "Chart")
        File(dir, "readme.txt").writeText("not a pattern")
        ShellFx.writeXsd(File(dir, ".hidden.xsd"), "Hidden")
        val browser = fx { ShellFx.load<FileBrowser>("/fxml/filesBrowser.fxml").second }
        fx { browser.showFiles(dir) }
        assertEquals(listOf(dir.parentFile, sub, pattern), fx { browser.fxFilesGridView.items.map { it.file } })
        assertEquals(dir.path, Main.preferences.get("LAST_BROWSER_DIR", ""))
    }
}
