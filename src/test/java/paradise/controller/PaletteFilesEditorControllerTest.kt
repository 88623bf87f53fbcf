/*
 * Edits palette data through the palette files editor and its dialogs, then checks that the
 * changes are written and read back. The first test renames a colour through the colour dialog,
 * saves all palettes to a folder and loads them into a second editor from palettes.json, comparing
 * the brands. The second test feeds code lists separated by double spaces to the palette dialog.
 * Both call ShellFx.start themselves, as the class has no setup method.
 */
package paradise.controller

import java.io.File
import javafx.scene.control.Button
import javafx.scene.control.TextField
import javafx.scene.Group
import javafx.scene.Scene
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.controller.ShellFx.waitFor
import paradise.dialog.DialogFactory
import paradise.model.ThreadBrand

class PaletteFilesEditorControllerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun editedColorIsSavedAndLoadsBack() {
        ShellFx.start()
        val (_, editor) = fx { ShellFx.load<PaletteFilesEditorController>("/fxml/paletteFilesEditor.fxml") }
        val floss = fx {
            editor.fxListPalettes.selectionModel.select(editor.fxListPalettes.items.first { it.code == 0 })
            editor.fxListColors.items.first { it.colorCode == "321" }
        }
        // The name is changed on the floss object itself, so finally puts the old one back even
        // when a check fails.
        val oldName = floss.colorName
        try {
            val dialog = fx { DialogFactory.createColorEditDialog(Stage().apply { scene = Scene(Group()) }, ShellFx.bundle(), floss).also { it.show() } }
            assertTrue(waitFor { dialog.dialogPane.lookup("#fxEditDescription") != null })
            fx {
                (dialog.dialogPane.lookup("#fxEditDescription") as TextField).text = " Cardinal "
                (dialog.dialogPane.lookupButton(dialog.dialogPane.buttonTypes[0]) as Button).fire()
            }
            assertEquals("Cardinal", floss.colorName)

            // The save writes dmc.pal and palettes.json into the folder, the two files read below.
            fx { editor.saveToFolder(dir) }
            assertTrue(File(dir, "dmc.pal").isFile)

            val (_, reader) = fx { ShellFx.load<PaletteFilesEditorController>("/fxml/paletteFilesEditor.fxml") }
            fx { reader.loadFromFile(File(dir, "palettes.json")) }
            fx {
                assertEquals(editor.fxListPalettes.items.map { it.name }, reader.fxListPalettes.items.map { it.name })
                // the brands read back equal the ones written, code lists included
                assertEquals(editor.fxListPalettes.items.toList(), reader.fxListPalettes.items.toList())
                val dmc = reader.fxListPalettes.items.first { it.code == 0 }
                assertEquals("Cardinal", dmc.findColor("321")!!.colorName)
                // The colour value is checked along with the name, so editing the name must leave
                // the colour as it was.
                assertEquals(0xFFC72B3B.toInt(), dmc.findColor("321")!!.color)
            }
        } finally {
            floss.colorName = oldName
        }
    }

    @Test
    fun paletteCodesSeparatedBySeveralSpacesAreSaved() {
        ShellFx.start()
        val palette = ThreadBrand().apply { code = 300; name = "Own"; pmCodes = intArrayOf(300) }
        val dialog = fx { DialogFactory.createPaletteEditDialog(Stage().apply { scene = Scene(Group()) }, ShellFx.bundle(), palette).also { it.show() } }
        fx {
            (dialog.dialogPane.lookup("#fxEditPMCodes") as TextField).text = "300  301"
            (dialog.dialogPane.lookup("#fxEditXSPCodes") as TextField).text = "A1  B2"
            (dialog.dialogPane.lookupButton(dialog.dialogPane.buttonTypes[0]) as Button).fire()
        }
        assertEquals(listOf(300, 301), palette.pmCodes.toList())
        assertEquals(listOf("A1", "B2"), palette.xspCodes.toList())
        // waitFor polls until the dialog no longer shows after the confirm button fired.
        assertTrue(waitFor { !dialog.isShowing })
    }
}
