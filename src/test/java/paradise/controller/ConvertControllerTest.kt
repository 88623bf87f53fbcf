package paradise.controller

import com.garrorel.crossstitch.Main
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.controller.ShellFx.waitFor
import paradise.io2.PatternLoader

class ConvertControllerTest {
    companion object {
        @BeforeAll @JvmStatic fun up() { ShellFx.start(); ShellFx.savePrefs() }
        @AfterAll @JvmStatic fun down() = ShellFx.restorePrefs()
    }

    @TempDir lateinit var dir: File

    @Test
    fun batchConvertsEachFileIntoTheDestinationAndReportsIt() {
        val out = File(dir, "out").apply { mkdir() }
        // The test takes the conversion results from the folder stored in this preference.
        Main.preferences.put(ConvertController.PREF_RECENT_DESTINATION, out.path)
        // a broken .xsd first: it is reported as a format error and the others are still converted
        val broken = File(dir, "Broken.xsd").apply { writeText("not a pattern") }
        val sources = listOf(broken) + listOf("First", "Second").map { ShellFx.writeXsd(File(dir, "$it.xsd"), it) }
        val c = fx { ShellFx.load<ConvertController>("/fxml/multipleFiles.fxml").second }
        fx { c.addFilesList(sources); c.onBtnStartConversionClick(null) }
        // waitFor polls until progress reaches 1.0, which marks every file as done.
        assertTrue(waitFor { c.fxProgressConversion.progress == 1.0 })
        // Results follow the list order, so the broken file's error comes first.
        assertEquals(listOf(ShellFx.bundle().getString("format_error"), "OK", "OK"), fx { (0..2).map { c.fxTblColResult.getCellData(it) } })
        assertEquals("Second", PatternLoader.loadPattern(File(out, "Second.dize"))!!.info.patternName)
    }

    @Test
    fun clearingTheListDuringAConversionKeepsItConvertingTheStartedFiles() {
        val out = File(dir, "out").apply { mkdir() }
        Main.preferences.put(ConvertController.PREF_RECENT_DESTINATION, out.path)
        val sources = (1..20).map { ShellFx.writeXsd(File(dir, "P$it.xsd"), "P$it") }
        val c = fx { ShellFx.load<ConvertController>("/fxml/multipleFiles.fxml").second }
        // The list is cleared in the same FX call that starts the conversion, while files are
        // still pending.
        fx { c.addFilesList(sources); c.onBtnStartConversionClick(null); c.onBtnClearListClick(null) }
        assertTrue(waitFor { c.fxProgressConversion.progress == 1.0 })
        // Comparing sets also proves that no extra files were written: there is one .dize for each
        // of the 20 sources.
        assertEquals(sources.map { it.nameWithoutExtension + ".dize" }.toSet(), out.list()!!.toSet())
    }
}
