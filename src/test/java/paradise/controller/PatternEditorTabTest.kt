/*
 * Drives the pattern editor tab of one shared EditorFx through real dialogs, menus and save
 * routines. Each test writes the sample pattern into its own temporary directory and opens it with
 * the tab, which replaces whatever pattern an earlier test left active. Every read or change of
 * scene objects goes through ShellFx.fx, which runs it on the FX thread and waits for it. Results
 * that arrive later are polled with waitFor. Two private tab methods, syncPatternFields and
 * savePatternFile, are reached by reflection so the watermark save can run without a file chooser.
 */
package paradise.controller

import java.io.File
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.TextField
import javafx.stage.Window
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.buffer.PatternFile
import paradise.controller.ShellFx.fx
import paradise.controller.ShellFx.waitFor
import paradise.dialog.DialogFactory
import paradise.io2.FileUtil
import paradise.io2.PatternLoader
import paradise.security.ContrastChecker

class PatternEditorTabTest {
    companion object {
        /**
         * Created once in startUp and shared by every test of the class, so each test must open
         * its own pattern before relying on the active one.
         */
        lateinit var ui: EditorFx

        @JvmStatic
        @BeforeAll
        fun startUp() {
            ui = EditorFx()
        }

        @JvmStatic
        @AfterAll
        fun tearDown() = ui.close()
    }

    /**
     * JUnit gives each test a fresh directory, so files written by one test never reach another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * loadPatternFile reports success as a Boolean, and the assertion fails the test on false; the
     * call itself runs on the FX thread.
     */
    private fun open(file: File) = assertTrue(fx { ui.tab.loadPatternFile(file.path) })

    /**
     * Colour codes of the palette list in the order it shows them, read on the FX thread because
     * the list belongs to the scene.
     */
    private fun codes() = fx { ui.tab.lvPalette.items.map { it.colorCode } }

    @Test
    fun openShowsThePatternInBothTabsAndRemembersIt() {
        val file = EditorFx.writePattern(dir)
        open(file)
        assertEquals(listOf("310", "321", "699"), codes())
        assertEquals(3, fx { ui.palette.fxTablePaletteEditor.items.size })
        assertTrue(fx { ui.tab.patternInfo.text }.contains("4x3"))
        // The combo of recent files shows the path just opened.
        assertEquals(file.path, fx { ui.tab.cbLastFiles.value })
    }

    @Test
    fun editMaterialAppliesAPaletteCodeAndRefusesAnUnknownOne() {
        open(EditorFx.writePattern(dir))
        // The material checked at 71 as having code 321.
        val material = fx { ui.main.activePattern.blocks[1] }
        val dialog = fx {
            DialogFactory.createEditMaterialDialog(ui.stage, ShellFx.bundle(), ui.main.activePattern, material)
                .also { it.show() }
        }
        val code = fx { dialog.dialogPane.lookup("#fxComboColor1") as ComboBox<*> }
        val apply = fx { dialog.dialogPane.lookupButton(ButtonType.APPLY) as Button }
        // The dialog fills its code field only after it is shown, so the field is polled rather
        // than read once.
        assertTrue(waitFor { code.editor.text == "321" })

        // A code missing from the palette leaves the material as it was and keeps the dialog open.
        fx { code.editor.text = "99999"; apply.fire() }
        assertEquals("321", material.colorCode)
        assertTrue(fx { dialog.isShowing })

        fx { code.editor.text = "797"; apply.fire() }
        assertEquals("797", material.colorCode)
        assertEquals("Royal Blue", material.colorName)
        // The Long literal is converted to Int so it compares with the material's Int colour; the
        // top byte FF is full alpha.
        assertEquals(0xFF13477D.toInt(), material.color)
        fx { dialog.close() }
    }

    @Test
    fun editMaterialOfABrandOutsideTheRegistryShowsAPaletteAndApplies() {
        open(EditorFx.writePattern(dir))
        // a blend of free codes, as the editor stores it on the generic palette
        val material = fx { ui.main.activePattern.blocks[2].apply { brandCode = 252; colorCode = "310 + 321"; colorName = "Blend" } }
        val dialog = fx {
            DialogFactory.createEditMaterialDialog(ui.stage, ShellFx.bundle(), ui.main.activePattern, material)
                .also { it.show() }
        }
        val code = fx { dialog.dialogPane.lookup("#fxComboColor1") as ComboBox<*> }
        val palette = fx { dialog.dialogPane.lookup("#fxComboPalette") as ChoiceBox<*> }
        val apply = fx { dialog.dialogPane.lookupButton(ButtonType.APPLY) as Button }
        // The blend text stays in the code field as stored, and a palette is still selected for
        // the unknown brand.
        assertTrue(waitFor { code.editor.text == "310 + 321" })
        assertNotNull(fx { palette.value })

        fx {
            @Suppress("UNCHECKED_CAST")
            (palette as ChoiceBox<paradise.model.ThreadBrand>).value = palette.items.first { it?.code == 0 }
            code.editor.text = "797"
            apply.fire()
        }
        // After the palette switch and Apply, the material moves to brand 0 with the typed code.
        assertEquals(0, material.brandCode)
        assertEquals("797", material.colorCode)
        fx { dialog.close() }
    }

    @Test
    fun makeAllHalfStitchesClosesWithAResultSoTheTabRefreshes() {
        open(EditorFx.writePattern(dir))
        val material = fx { ui.main.activePattern.blocks[0] }
        val dialog = fx {
            DialogFactory.createEditMaterialDialog(ui.stage, ShellFx.bundle(), ui.main.activePattern, material)
                .also { it.show() }
        }
        assertTrue(waitFor { (dialog.dialogPane.lookup("#fxComboColor1") as ComboBox<*>).editor.text == "310" })
        fx {
            // The button is found by its English label among nodes with the button style class, so
            // it depends on the en bundle from ShellFx.bundle.
            val half = dialog.dialogPane.lookupAll(".button").first { (it as Button).text == "Make all half stitches" } as Button
            half.fire()
        }
        // The dialog closes with APPLY as its result even though Apply itself was not pressed.
        assertEquals(ButtonType.APPLY, fx { dialog.result })
        // Identity (===) selects the stitches of exactly this material object, and each must now
        // be a HalfBottom stitch.
        fx { assertTrue(ui.main.activePattern.fullStitches.filter { it.part === material }.all { it.kind == paradise.shapes.StitchType.HalfBottom }) }
    }

    @Test
    fun symbolPickerSetsTheClickedCode() {
        open(EditorFx.writePattern(dir))
        val material = fx { ui.main.activePattern.blocks[0] }
        val dialog = fx { DialogFactory.createSymbolsDialog(ui.stage, ShellFx.bundle(), ui.main.activePattern, material).also { it.show() } }
        val canvas = fx { dialog.dialogPane.lookup("#fxSymbolsPreviewCanvas") as javafx.scene.canvas.Canvas }
        // The canvas gets its size only after layout, so the test waits until it is wider than 100
        // before working out cell positions.
        assertTrue(waitFor { canvas.width > 100 })
        fx {
            // second cell of the first row (cells are 35 x 45): code 34; the event takes scene coordinates
            val at = canvas.localToScene(52.0, 20.0)
            // The primary-button-down and synthesized flags are set; screen coordinates are 0
            // because the handler uses the scene position.
            canvas.fireEvent(javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, at.x, at.y, 0.0, 0.0,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null))
        }
        assertEquals(34, material.symbols.code)
        fx { dialog.close() }
    }

    @Test
    fun replaceColorsGivesGenericNumberedCodes() {
        open(EditorFx.writePattern(dir))
        assertTrue(waitFor { ui.tab.fxPanePreview.content is javafx.scene.canvas.Canvas })
        val preview = fx { ui.tab.fxPanePreview.content }
        // The handler is posted with runLater instead of fx, so the test thread does not wait on
        // it while its dialog is up; the dialog is then found by polling every window for the
        // prefix field.
        Platform.runLater { ui.tab.fxMenuReplaceColorsClick(null) }
        assertTrue(waitFor { Window.getWindows().any { it.scene?.root?.lookup("#fxEditPrefix") != null } })
        fx {
            val pane = Window.getWindows().first { it.scene?.root?.lookup("#fxEditPrefix") != null }.scene.root
            (pane.lookup("#fxEditPrefix") as TextField).text = "G"
            (pane.lookup("#fxEditColorName") as TextField).text = "Generic"
            val dialogPane = pane as javafx.scene.control.DialogPane
            (dialogPane.lookupButton(dialogPane.buttonTypes[0]) as Button).fire()
        }
        // Codes become the prefix followed by 1-based numbers: with prefix G and three colours,
        // G1, G2 and G3.
        assertTrue(waitFor { ui.tab.lvPalette.items.map { it.colorCode } == listOf("G1", "G2", "G3") })
        fx { ui.main.activePattern.blocks.forEach { assertEquals(251, it.brandCode); assertEquals("Generic", it.colorName) } }
        // the preview is drawn again with the new colours
        assertTrue(waitFor { ui.tab.fxPanePreview.content.let { it is javafx.scene.canvas.Canvas && it !== preview } })
    }

    @Test
    fun savesInEveryFormatAndReopens() {
        open(EditorFx.writePattern(dir))
        val pattern = fx { ui.main.activePattern }
        // Extension mapped to save routine; saveSaga returns a Result, whose success is asserted
        // instead of relying on an exception.
        val saves = mapOf<String, (File) -> Unit>(
            "dize" to { f -> FileUtil.saveDize(pattern, f, null) },
            "oxs" to { f -> FileUtil.saveOxs(pattern, f) },
            "xsd" to { f -> FileUtil.saveXsd(pattern, f) },
            "saga" to { f -> assertTrue(FileUtil.saveSaga(pattern, f).isSuccess) },
        )
        for ((ext, save) in saves) {
            val file = File(dir, "copy.$ext")
            // Every format is written from the pattern captured at 167; opening a copy replaces
            // the active pattern but not this reference.
            save(file)
            open(file)
            // The extension is the assertion message, so a failure names the format.
            assertEquals(listOf("310", "321", "699"), codes(), ext)
            assertEquals(6, fx { ui.main.activePattern.fullStitches.size }, ext)
        }
    }

    @Test
    fun accountExportWritesTheWatermarkUnderTheAccountKey() {
        open(EditorFx.writePattern(dir))
        val file = File(dir, "account.dize")
        val account = "reader.one@example.com"
        // The same account string is typed into the watermark field and used to derive the save
        // key.
        val key = ContrastChecker.deriveMd5Key(account)
        fx {
            ui.tab.fxEditWatermark.text = account
            val p = ui.main.activePattern
            // Kotlin's Boolean::class.java is the primitive boolean class, so this matches a
            // parameter declared as non-null Boolean.
            val sync = PatternEditorTab::class.java.getDeclaredMethod(
                "syncPatternFields", paradise.pattern2.CrossStitchPattern::class.java, Boolean::class.java)
            sync.isAccessible = true
            // Sync runs before the save, and the notes read back at 202 show the typed watermark
            // reaching the written file.
            sync.invoke(ui.tab, p, true)
            val save = PatternEditorTab::class.java.getDeclaredMethod(
                "savePatternFile", paradise.pattern2.CrossStitchPattern::class.java, File::class.java, ByteArray::class.java)
            save.isAccessible = true
            save.invoke(ui.tab, p, file, key)
        }
        // runCatching turns a failed load, including a null result hit by !!, into null, so a
        // wrong key yields null instead of an exception.
        fun notes(k: ByteArray) = runCatching { with(PatternLoader) { PatternFile.load(file, k)!!.finishPattern().notes } }.getOrNull()
        assertEquals(account, notes(key))
        assertNotEquals(account, notes(ContrastChecker.deriveMd5Key("someone.else")))
    }
}
